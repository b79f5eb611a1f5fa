/*
 * Stores playlist membership as (playlistId, songId) pairs in joinTable. songId holds the text
 * form of an ImmutableIndexLabel's label, and its index is the playlist id.
 * VideoTable.getPlaylistVideos joins songId to VideoTable.ytId to list a playlist's videos.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PlaylistSongTable {

    private final SQLiteDatabase database;

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("Create Table joinTable(playlistId integer,songId text)");
    }

    public PlaylistSongTable(SQLiteDatabase database) {
        this.database = database;
    }

    // Inserts the pair only when it is not stored yet
    public void insertSong(ImmutableIndexLabel song) {
        // The same index and songId are bound twice: once as the row to insert and once for the
        // NOT EXISTS check. Inserting (3, "abc") a second time selects nothing and adds no row.
        String query = "INSERT INTO joinTable SELECT ?, ? WHERE NOT EXISTS(SELECT * FROM joinTable WHERE playlistId = ? AND songId = ?)";
        String songId = String.valueOf(song.getLabel());
        database.execSQL(query, new Object[]{song.getIndex(), songId, song.getIndex(), songId});
    }

    public void deleteSong(ImmutableIndexLabel song) {
        try {
            database.delete("joinTable", "playlistId = "+ song.getIndex() + " AND songId = ?", new String[]{String.valueOf(song.getLabel())});
        } catch (Exception nfe) {}
    }

    public void deletePlaylistSongs(int playlistId) {
        try {
            // Removes every row of that playlist; the id is an int, so it is concatenated rather
            // than bound.
            database.delete("joinTable", "playlistId = "+ playlistId, null);
        } catch (Exception nfe) {}
    }

    public boolean containsSong(int playlistId, String songId) {
        ImmutableIndexLabel object = new ImmutableIndexLabel();
        String selectQuery = "SELECT * FROM joinTable WHERE playlistId = " + playlistId + " AND songId = ?";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(songId)});
        if (cursor.moveToFirst()) {
            object = new ImmutableIndexLabel(cursor.getInt(0), cursor.getString(1));
        }
        cursor.close();
        // True only when a row was read and both its id and its songId equal the arguments.
        return (object.getIndex() == playlistId && object.getLabel().equals(songId));
    }
}
