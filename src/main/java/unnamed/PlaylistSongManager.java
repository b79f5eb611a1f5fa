/*
 * Gives callers playlist membership operations over the shared database. Each call wraps
 * Database.getDatabase(context) in a fresh PlaylistSongTable and forwards to it, so the Context is
 * the only state kept. Only addSong brackets its write between Database.beginTransaction and
 * Database.endTransaction.
 */
package unnamed;

import android.content.Context;

public class PlaylistSongManager {
    private Context context;

    public PlaylistSongManager(Context context) {
        this.context = context;
    }

    public void removePlaylistSongs(int playlistId) {
        PlaylistSongTable playListSongTable = new PlaylistSongTable(Database.getDatabase(context));
        playListSongTable.deletePlaylistSongs(playlistId);
    }

    public void removeSong(ImmutableIndexLabel item) {
        PlaylistSongTable playListSongTable = new PlaylistSongTable(Database.getDatabase(context));
        playListSongTable.deleteSong(item);
    }

    /**
     * The insert itself skips duplicates, so calling this twice with the same index and label
     * leaves one row.
     */
    public void addSong(ImmutableIndexLabel item) {
        PlaylistSongTable playListSongTable = new PlaylistSongTable(Database.getDatabase(context));
        Database.beginTransaction();
        playListSongTable.insertSong(item);
        Database.endTransaction();
    }

    public boolean containsSong(int playlistId, String songId) {
        PlaylistSongTable playListSongTable = new PlaylistSongTable(Database.getDatabase(context));
        return playListSongTable.containsSong(playlistId, songId);
    }
}
