/*
 * Exposes search history entries, stored as IndexLabel index/label pairs, through
 * SearchHistoryTable. It creates a new table wrapper over Database.getDatabase(context) on every
 * call. Only addSearch runs between Database.beginTransaction and Database.endTransaction.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;

public class SearchHistoryManager {
    private Context context;

    public SearchHistoryManager(Context context) {
        this.context = context;
    }

    public void addSearch(IndexLabel item) {
        SearchHistoryTable searchHistoryTable = new SearchHistoryTable(Database.getDatabase(context));
        Database.beginTransaction();
        searchHistoryTable.insertEntry(item);
        Database.endTransaction();
    }

    public void removeSearch(IndexLabel item) {
        SearchHistoryTable searchHistoryTable = new SearchHistoryTable(Database.getDatabase(context));
        searchHistoryTable.deleteEntry(item);
    }

    public ArrayList<IndexLabel> getSearches() {
        SearchHistoryTable searchHistoryTable = new SearchHistoryTable(Database.getDatabase(context));
        return searchHistoryTable.getAll();
    }

    public IndexLabel getSearch(String name) {
        SearchHistoryTable searchHistoryTable = new SearchHistoryTable(Database.getDatabase(context));
        return searchHistoryTable.getByName(name);
    }

    /**
     * Reads every entry first, then deletes them one at a time by index. Because deleteEntry
     * matches on the index, entries that share an index all go on the first of their deletes, and
     * the later deletes remove nothing.
     */
    public void clearSearches() {
        SearchHistoryTable searchHistoryTable = new SearchHistoryTable(Database.getDatabase(context));
        ArrayList<IndexLabel> temp = searchHistoryTable.getAll();
        for(IndexLabel item: temp) {
            searchHistoryTable.deleteEntry(item);
        }
    }
}
