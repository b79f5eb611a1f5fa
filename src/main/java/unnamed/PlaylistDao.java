/*
 * Reads and writes playlist rows of mPlaylistTable through a connection handed to the constructor,
 * while the static createTable builds that table when the database is first created. Rows are
 * found by the playlistId column, not by the Id_Auto key. Reads take columns by position: 0
 * Id_Auto, 1 playlistId, 2 Name, 3 Image, 4 countVideo. Deleting a playlist also deletes its rows
 * in joinTable.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class PlaylistDao {
    // Declare Database
    private final SQLiteDatabase database;

    public static void createTable(SQLiteDatabase db) {
        // The column order here fixes the cursor indexes used in getAll and getById. Only Id_Auto
        // is a key, so several rows may share a playlistId or a Name.
        String createPlaylistSql = "Create Table mPlaylistTable(" + "Id_Auto INTEGER PRIMARY KEY AUTOINCREMENT," + "playlistId integer,"
                + "Name text," + "Image text," + "countVideo integer)";
        db.execSQL(createPlaylistSql);
    }

    public PlaylistDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Both deletes match by playlistId. Any exception is printed and swallowed, so the caller gets
     * no sign of failure.
     */
    public void deleteByPlaylistId(int playlistId) {
        try {
            database.delete("mPlaylistTable", "playlistId" + " = " + playlistId, null);
            database.delete("joinTable", "playlistId" + " = " + playlistId, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // insert playlist
    public long insert(PlaylistEntity playlist) {
        ContentValues values = new ContentValues();
        values.put("Name", playlist.getName());
        values.put("Image", playlist.getImage());
        values.put("playlistId", playlist.getPlaylistId());
        values.put("countVideo", playlist.getCount());
        // Returns the new row id, or -1 when the insert is ignored or fails.
        return database.insertWithOnConflict("mPlaylistTable", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    // Get All playlist
    public ArrayList<PlaylistEntity> getAll() {
        // Rows come with the highest playlistId first. If reading throws, the rows read so far are
        // returned and the cursor is still closed.
        Cursor cursor = null;
        ArrayList<PlaylistEntity> playlists = new ArrayList<>();

        try {
            String selectQuery = "SELECT * FROM mPlaylistTable";
            selectQuery += " ORDER BY playlistId DESC";
            cursor = database.rawQuery(selectQuery, null);
            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    PlaylistEntity item = new PlaylistEntity();
                    item.setAutoId(cursor.getInt(0));
                    item.setPlaylistId(cursor.getInt(1));
                    item.setName(cursor.getString(2));
                    item.setImage(cursor.getString(3));
                    item.setCount(cursor.getInt(4));
                    playlists.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return playlists;
    }

    // update playlist
    public int update(PlaylistEntity playlist) {
        ContentValues values = new ContentValues();
        values.put("Name", playlist.getName());
        values.put("Image", playlist.getImage());
        values.put("countVideo", playlist.getCount());
        // Rewrites every row with this playlistId, but not the playlistId itself, and returns the
        // number of rows changed: 0 when none match.
        return database.update("mPlaylistTable", values, "playlistId" + " = ?", new String[]{String.valueOf(playlist.getPlaylistId())});
    }

    public int updateCountAndImage(PlaylistEntity playlist) {
        ContentValues values = new ContentValues();
        values.put("Image", playlist.getImage());
        values.put("countVideo", playlist.getCount());
        // Matches rows the same way as update, but leaves Name untouched.
        return database.update("mPlaylistTable", values, "playlistId" + " = ?", new String[]{String.valueOf(playlist.getPlaylistId())});
    }

    // update image
    public int updateImage(PlaylistEntity playlist) {
        ContentValues values = new ContentValues();
        values.put("Image", playlist.getImage());
        return database.update("mPlaylistTable", values, "playlistId" + " = ?", new String[]{String.valueOf(playlist.getPlaylistId())});
    }

    // get by id Playlist
    public PlaylistEntity getById(int id) {
        Cursor cursor = null;
        // Starts as an empty entity, so a missing id returns it unfilled rather than null; with
        // duplicate ids, the first row read wins.
        PlaylistEntity item = new PlaylistEntity();

        try {
            String selectQuery = "SELECT * FROM " + "mPlaylistTable" + " where " + "playlistId" + " = " + id;
            cursor = database.rawQuery(selectQuery, null);
            // read the first matching row
            if (cursor.moveToFirst()) {
                item.setAutoId(cursor.getInt(0));
                item.setPlaylistId(cursor.getInt(1));
                item.setName(cursor.getString(2));
                item.setImage(cursor.getString(3));
                item.setCount(cursor.getInt(4));
                cursor.close();
            }
        } catch (Exception ex) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return item;
    }

    public boolean existsByName(String playlistName) {
        // The name goes in as a bound argument and is compared exactly, using SQLite's default
        // case-sensitive text comparison; errors here are not caught.
        String selectQuery = "SELECT * FROM mPlaylistTable" + " where " + "Name" + " = ?";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(playlistName)});
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count > 0;
    }
}
