/*
 * Keeps trending keys as (Id_Auto, Name) rows in the trendingkey table, converting them to and
 * from MutableIndexLabel's index and label. The two lookups report presence by row count, while
 * getAll returns the rows themselves.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class TrendingKeyTable {

    private final SQLiteDatabase database;

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("Create Table trendingkey(Id_Auto INTEGER,Name text)");
    }

    public TrendingKeyTable(SQLiteDatabase database) {
        this.database = database;
    }

    public void deleteKey(MutableIndexLabel key) {
        try {
            // Removes all rows that share this index, whatever their Name. Errors are printed and
            // not rethrown.
            database.delete("trendingkey", "Id_Auto = " + key.getIndex(), null);
        } catch (Exception nfe) {
            nfe.printStackTrace();
        }
    }

    public long insertKey(MutableIndexLabel key) {
        ContentValues values = new ContentValues();
        values.put("Id_Auto", key.getIndex());
        values.put("Name", key.getLabel());
        // The table has no key or unique constraint, so CONFLICT_IGNORE never skips a row;
        // inserting the same key twice stores two rows.
        return database.insertWithOnConflict("trendingkey", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public ArrayList<MutableIndexLabel> getAll() {
        ArrayList<MutableIndexLabel> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Sorted by Id_Auto, largest first. On a read error the partial list is returned, and
            // finally still closes the cursor.
            String selectQuery = "SELECT * FROM trendingkey ORDER BY Id_Auto DESC";
            cursor = database.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    MutableIndexLabel temp = new MutableIndexLabel();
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

    public boolean hasKey(String name) {
        String selectQuery = "SELECT * FROM trendingkey where Name = ?";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(name)});
        // Counts the rows whose Name equals the argument exactly; one or more gives true.
        boolean found = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        return found;
    }

    /**
     * Reports whether the table holds at least one row, using the row count of a full select.
     */
    public boolean hasAny() {
        String selectQuery = "SELECT * FROM trendingkey";
        Cursor cursor = database.rawQuery(selectQuery, null);
        boolean found = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        return found;
    }
}
