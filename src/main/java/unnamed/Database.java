/*
 * Holds one shared writable SQLite connection in static fields. It opens the connection on the
 * first request and again whenever it has been closed. The nested open helper calls the five
 * createTable methods the first time the database file is created, and the transaction helpers act
 * on that same connection.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Database {
    private static SQLiteOpenHelper helper;
    private static SQLiteDatabase database;

    public synchronized static SQLiteDatabase getDatabase(Context context) {
        // Reopens when the connection was never opened or has been closed. If opening throws, the
        // error is printed and the previous value, possibly null or closed, is returned.
        if (database == null || !database.isOpen()) {
            try {
                helper = new DatabaseOpenHelper(context);
                database = helper.getWritableDatabase();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return database;
    }
    public static void beginTransaction() {
        if (database != null && database.isOpen()) {
            database.beginTransaction();
        }
    }

    /**
     * Always marks success before ending, so every transaction ended here is committed.
     */
    public static void endTransaction() {
        if (database != null && database.isOpen()) {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
    }

    static class DatabaseOpenHelper extends SQLiteOpenHelper {
        public DatabaseOpenHelper(Context context) {
            super(context, "vData", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            PlaylistDao.createTable(db);
            PlaylistSongTable.createTable(db);
            VideoTable.createTable(db);
            SearchHistoryTable.createTable(db);
            TrendingKeyTable.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
