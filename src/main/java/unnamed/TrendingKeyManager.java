/*
 * Exposes trending keys, stored as MutableIndexLabel index/label pairs, through TrendingKeyTable.
 * It builds a new table wrapper over Database.getDatabase(context) on every call. Only addKey and
 * addKeys bracket their inserts with Database.beginTransaction and Database.endTransaction.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TrendingKeyManager {
    private Context context;

    public TrendingKeyManager(Context context) {
        this.context = context;
    }

    public void addKey(MutableIndexLabel key) {
        TrendingKeyTable trendingKeyTable = new TrendingKeyTable(Database.getDatabase(context));
        Database.beginTransaction();
        trendingKeyTable.insertKey(key);
        Database.endTransaction();
    }

    /**
     * All inserts for the list run inside one beginTransaction/endTransaction pair rather than one
     * pair per key. An empty list still opens and ends the pair, with no insert.
     */
    public void addKeys(List<MutableIndexLabel> keys) {
        TrendingKeyTable trendingKeyTable = new TrendingKeyTable(Database.getDatabase(context));
        Database.beginTransaction();
        for (int i = 0; i < keys.size(); i++) {
            trendingKeyTable.insertKey(keys.get(i));
        }
        Database.endTransaction();
    }

    public void removeKey(MutableIndexLabel key) {
        TrendingKeyTable trendingKeyTable = new TrendingKeyTable(Database.getDatabase(context));
        trendingKeyTable.deleteKey(key);
    }

    public ArrayList<MutableIndexLabel> getKeys() {
        TrendingKeyTable trendingKeyTable = new TrendingKeyTable(Database.getDatabase(context));
        return trendingKeyTable.getAll();
    }

    /**
     * Matches the Name column exactly, not the index.
     */
    public boolean hasKey(String name) {
        TrendingKeyTable trendingKeyTable = new TrendingKeyTable(Database.getDatabase(context));
        return trendingKeyTable.hasKey(name);
    }

    public boolean hasAny() {
        TrendingKeyTable trendingKeyTable = new TrendingKeyTable(Database.getDatabase(context));
        return trendingKeyTable.hasAny();
    }
}
