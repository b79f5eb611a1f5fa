/*
 * Handles playlist records. Each method builds a new PlaylistDao over
 * Database.getDatabase(context) and delegates one call to it, keeping only the Context between
 * calls. addPlaylist is the only method that runs its write between Database.beginTransaction and
 * Database.endTransaction; reads, updates and deletes go straight to the DAO.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;

public class SearchHistoryHelper {
    private Context context;

    public SearchHistoryHelper(Context context) {
        this.context = context;
    }

    public void addPlaylist(PlaylistEntity playlist) {
        PlaylistDao playlistDao = new PlaylistDao(Database.getDatabase(context));
        Database.beginTransaction();
        playlistDao.insert(playlist);
        Database.endTransaction();
    }

    public void removePlaylist(int id) {
        PlaylistDao playlistDao = new PlaylistDao(Database.getDatabase(context));
        playlistDao.deleteByPlaylistId(id);
    }

    public ArrayList<PlaylistEntity> getPlaylists() {
        PlaylistDao playlistDao = new PlaylistDao(Database.getDatabase(context));
        return playlistDao.getAll();
    }

    /**
     * Looks a playlist up by name, whereas getPlaylist looks it up by id.
     */
    public boolean hasPlaylist(String name) {
        PlaylistDao playlistDao = new PlaylistDao(Database.getDatabase(context));
        return playlistDao.existsByName(name);
    }

    public void updatePlaylist(PlaylistEntity playlist) {
        PlaylistDao playlistDao = new PlaylistDao(Database.getDatabase(context));
        playlistDao.update(playlist);
    }

    public void updateImage(PlaylistEntity playlist) {
        PlaylistDao playlistDao = new PlaylistDao(Database.getDatabase(context));
        playlistDao.updateImage(playlist);
    }

    /**
     * Delegates to a DAO method separate from update and updateImage; PlaylistDao decides which
     * columns each one writes.
     */
    public void updateCountAndImage(PlaylistEntity playlist) {
        PlaylistDao playlistDao = new PlaylistDao(Database.getDatabase(context));
        playlistDao.updateCountAndImage(playlist);
    }

    public PlaylistEntity getPlaylist(int id) {
        PlaylistDao playlistDao = new PlaylistDao(Database.getDatabase(context));
        return playlistDao.getById(id);
    }
}
