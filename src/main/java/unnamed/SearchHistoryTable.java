/*
 * Stores search history as (Id_Auto, Name) rows in the searchhistory table, filled from and read
 * back into IndexLabel's index and label. Reads map column 0 to the index and column 1 to the
 * label.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class SearchHistoryTable {

    private final SQLiteDatabase database;

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("Create Table searchhistory(Id_Auto INTEGER,Name text)");
    }

    public SearchHistoryTable(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Deletes by index only, so every row with that Id_Auto is removed whatever its Name. A
     * failure is printed and not rethrown.
     */
    public void deleteEntry(IndexLabel object) {
        try {
            database.delete("searchhistory", "Id_Auto = " + object.getIndex(), null);
        } catch (Exception nfe) {
            nfe.printStackTrace();
        }
    }

    public long insertEntry(IndexLabel object) {
        ContentValues values = new ContentValues();
        values.put("Id_Auto", object.getIndex());
        values.put("Name", object.getLabel());
        // The table has no key or unique constraint, so CONFLICT_IGNORE has nothing to clash with
        // and the row is always added. The return is the new row id, or -1 on error.
        return database.insertWithOnConflict("searchhistory", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public ArrayList<IndexLabel> getAll() {
        ArrayList<IndexLabel> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Highest index first. If reading fails partway, the rows gathered so far are returned
            // and finally still closes the cursor.
            String selectQuery = "SELECT * FROM searchhistory ORDER BY Id_Auto DESC";
            cursor = database.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    IndexLabel temp = new IndexLabel();
                    int index = cursor.getInt(0);
                    String label = cursor.getString(1);
                    temp.setIndex(index);
                    temp.setLabel(label);
                    result.add(temp);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public IndexLabel getByName(String name) {
        String selectQuery = "SELECT * FROM searchhistory where Name = ?";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(name)});
        // Returned unchanged as a blank IndexLabel when no row has that exact Name; with several
        // matches, only the first is read.
        IndexLabel temp = new IndexLabel();
        if (cursor.moveToFirst()) {
            int index = cursor.getInt(0);
            String label = cursor.getString(1);
            temp.setIndex(index);
            temp.setLabel(label);
        }
        cursor.close();
        return temp;
    }
}
