package unnamed;

import android.content.Context;

public class PlaylistSongManager {
    private Context context;

    public PlaylistSongManager(Context context) {
        this.context = context;
    }

    /**
     * Only the playlist's links in joinTable go. The VideoTable rows stay.
     */
    public void removePlaylist(int index) {
        PlaylistSongTable playListSongTable = new PlaylistSongTable(Database.getDatabase(context));
        playListSongTable.deletePlaylistSongs(index);
    }

    public void removeSong(ImmutableIndexLabel item) {
        PlaylistSongTable playListSongTable = new PlaylistSongTable(Database.getDatabase(context));
        playListSongTable.deleteSong(item);
    }

    /**
     * insertSong skips a pair already stored, so repeated calls add at most one link.
     */
    public void addSong(ImmutableIndexLabel item) {
        PlaylistSongTable playListSongTable = new PlaylistSongTable(Database.getDatabase(context));
        Database.beginTransaction();
        playListSongTable.insertSong(item);
        Database.endTransaction();
    }

    public boolean containsSong(int index, String id) {
        PlaylistSongTable playListSongTable = new PlaylistSongTable(Database.getDatabase(context));
        return playListSongTable.containsSong(index, id);
    }
}
