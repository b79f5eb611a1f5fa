package unnamed;

import android.content.Context;

import java.util.ArrayList;

/**
 * Each call builds a new PlaylistDao over Database.getDatabase(context), so this class keeps no
 * state beyond the context.
 */
public class SearchHistoryHelper {
    private Context context;

    public SearchHistoryHelper(Context context) {
        this.context = context;
    }

    public void addSearch(PlaylistEntity search) {
        PlaylistDao searchDao = new PlaylistDao(Database.getDatabase(context));
        Database.beginTransaction();
        searchDao.insert(search);
        Database.endTransaction();
    }

    public void removeSearch(int id) {
        PlaylistDao searchDao = new PlaylistDao(Database.getDatabase(context));
        searchDao.deleteByPlaylistId(id);
    }

    public ArrayList<PlaylistEntity> getSearches() {
        PlaylistDao searchDao = new PlaylistDao(Database.getDatabase(context));
        return searchDao.getAll();
    }

    public boolean hasSearch(String name) {
        PlaylistDao searchDao = new PlaylistDao(Database.getDatabase(context));
        return searchDao.existsByName(name);
    }

    /**
     * This only passes the entity to update; no row is removed.
     */
    public void deleteSearch(PlaylistEntity search) {
        PlaylistDao searchDao = new PlaylistDao(Database.getDatabase(context));
        searchDao.update(search);
    }

    /**
     * This passes the entity to updateImage; nothing is deleted here.
     */
    public void removeSearchEntry(PlaylistEntity search) {
        PlaylistDao searchDao = new PlaylistDao(Database.getDatabase(context));
        searchDao.updateImage(search);
    }

    /**
     * This writes the entity through updateCountAndImage.
     */
    public void storeSearchEntry(PlaylistEntity search) {
        PlaylistDao searchDao = new PlaylistDao(Database.getDatabase(context));
        searchDao.updateCountAndImage(search);
    }

    public PlaylistEntity getSearch(int id) {
        PlaylistDao searchDao = new PlaylistDao(Database.getDatabase(context));
        return searchDao.getById(id);
    }
}
