/*
 * Persists video records in VideoTable, keyed by the ytId text column, and maps rows to and from
 * VideoObject. Inserts never replace an existing ytId; the history and favorite columns are
 * changed afterwards through separate single-column updates. The favorite and history lists are
 * read back by positive column value, and playlist lists through joinTable. Every reader relies on
 * SELECT * column order: 0 Id, 1 name, 2 author, 3 Image, 4 ytId, 5 favorite, 6 history, 7
 * duration, 8 ViewCount, 9 date, 10 path, 11 cache. Adding or reordering columns in createTable
 * shifts every index used below.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.video.floating.play.object.VideoObject;

import java.util.ArrayList;

public class VideoTable {

    private final SQLiteDatabase database;
    Context context;
    public static void createTable(SQLiteDatabase db) {
        // ytId is the primary key, which is what lets the conflict handling in insertVideo skip
        // duplicates.
        db.execSQL("Create Table VideoTable(Id INTEGER ,name text,author text,Image text,ytId text PRIMARY KEY,favorite integer,history integer,duration integer,ViewCount integer,date text,path text,cache integer)");
    }

    public VideoTable(SQLiteDatabase database, Context context) {
        this.database = database;
        this.context = context;
    }

    public long insertVideo(VideoObject object) {
        ContentValues values = new ContentValues();
        values.put("name", object.getTitle());
        values.put("author", object.getAuthor());
        values.put("Image", object.getThumbnailUrl());
        values.put("ytId", object.getVideoId());
        values.put("favorite", object.getFavoriteOrder());
        values.put("history", object.getHistory());
        values.put("duration", object.getDuration());
        values.put("ViewCount", object.getViewCount());
        values.put("date", object.getPublishedAt());
        values.put("path", object.getPath());
        values.put("cache", object.getCache());
        // With CONFLICT_IGNORE, an existing ytId keeps its old row, every new value here is
        // dropped, and -1 is returned instead of a row id.
        return database.insertWithOnConflict("VideoTable", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public ArrayList<VideoObject> getFavorites() {
        ArrayList<VideoObject> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Only rows with favorite above zero are returned, and a larger favorite value sorts
            // earlier, so the value sets the order of the returned list.
            String selectQuery = "SELECT * FROM VideoTable WHERE favorite > 0 ORDER BY favorite DESC";
            cursor = database.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    VideoObject temp = new VideoObject();
                    // Column 0 (Id) is skipped; mapping starts at name.
                    temp.setTitle(cursor.getString(1));
                    temp.setAuthor(cursor.getString(2));
                    temp.setThumbnailUrl(cursor.getString(3));
                    temp.setVideoId(cursor.getString(4));
                    temp.setFavoriteOrder(cursor.getInt(5));
                    temp.setHistory(cursor.getInt(6));
                    temp.setDuration(cursor.getInt(7));
                    temp.setViewCount(cursor.getLong(8));
                    temp.setPublishedAt(cursor.getString(9));
                    temp.setPath(cursor.getString(10));
                    temp.setCache(cursor.getInt(11));
                    result.add(temp);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // On any read error the rows mapped so far are returned; finally still closes the
            // cursor.
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public ArrayList<VideoObject> getHistory() {
        ArrayList<VideoObject> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Same mapping as getFavorites, but filtered and sorted on history, so rows with
            // history 0 or below never appear.
            String selectQuery = "SELECT * FROM VideoTable WHERE history > 0 ORDER BY history DESC";
            cursor = database.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    VideoObject temp = new VideoObject();
                    temp.setTitle(cursor.getString(1));
                    temp.setAuthor(cursor.getString(2));
                    temp.setThumbnailUrl(cursor.getString(3));
                    temp.setVideoId(cursor.getString(4));
                    temp.setFavoriteOrder(cursor.getInt(5));
                    temp.setHistory(cursor.getInt(6));
                    temp.setDuration(cursor.getInt(7));
                    temp.setViewCount(cursor.getLong(8));
                    temp.setPublishedAt(cursor.getString(9));
                    temp.setPath(cursor.getString(10));
                    temp.setCache(cursor.getInt(11));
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

    public ArrayList<VideoObject> getPlaylistVideos(int playlistId) {
        ArrayList<VideoObject> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            // SELECT * over the join yields the 12 VideoTable columns first, then joinTable's
            // playlistId at index 12 and songId at 13; that is why setPlaylistId reads index 12. A
            // video appears once per matching joinTable row, and insertSong keeps each
            // (playlistId, songId) pair to one row.
            String selectQuery = "SELECT * FROM VideoTable INNER JOIN joinTable ON ytId = songId WHERE playlistId = " + playlistId + " " + "ORDER BY Id DESC";
            cursor = database.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    VideoObject temp = new VideoObject();
                    temp.setTitle(cursor.getString(1));
                    temp.setAuthor(cursor.getString(2));
                    temp.setThumbnailUrl(cursor.getString(3));
                    temp.setVideoId(cursor.getString(4));
                    temp.setFavoriteOrder(cursor.getInt(5));
                    temp.setHistory(cursor.getInt(6));
                    temp.setDuration(cursor.getInt(7));
                    temp.setViewCount(cursor.getLong(8));
                    temp.setPublishedAt(cursor.getString(9));
                    temp.setPath(cursor.getString(10));
                    temp.setCache(cursor.getInt(11));
                    temp.setPlaylistId(cursor.getInt(12));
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

    public int updateHistory(VideoObject object) {
        ContentValues values = new ContentValues();
        values.put("history", object.getHistory());
        // Writes only the history column of the row whose ytId equals the id exactly, unlike the
        // substring lookups below. The return is the number of rows changed, which is 0 when the
        // id is not stored.
        return database.update("VideoTable", values, "ytId = ?",new String[]{String.valueOf(object.getVideoId())});
    }

    public int updateFavorite(VideoObject object) {
        ContentValues values = new ContentValues();
        // Same exact-match single-column update as updateHistory, applied to favorite. Setting it
        // to 0 or below drops the video from getFavorites.
        values.put("favorite", object.getFavoriteOrder());
        return database.update("VideoTable", values, "ytId = ?",new String[]{String.valueOf(object.getVideoId())});
    }

    public VideoObject findByYtId(String ytId) {
        VideoObject ret = new VideoObject();
        Cursor cursor = null;
        try {
            String selectQuery = "SELECT * FROM VideoTable where ytId like ?";
            // The id is wrapped in % so it matches anywhere inside ytId: "abc" also finds "xabcy".
            // The characters % and _ in the id act as LIKE wildcards, and SQLite's LIKE ignores
            // ASCII case by default.
            cursor = database.rawQuery(selectQuery, new String[]{"%" + ytId + "%"});
            // Only the first matching row is mapped; when there is none, ret stays a default
            // VideoObject.
            if (cursor.moveToFirst()) {
                ret.setTitle(cursor.getString(1));
                ret.setAuthor(cursor.getString(2));
                ret.setThumbnailUrl(cursor.getString(3));
                ret.setVideoId(cursor.getString(4));
                ret.setFavoriteOrder(cursor.getInt(5));
                ret.setHistory(cursor.getInt(6));
                ret.setDuration(cursor.getInt(7));
                ret.setViewCount(cursor.getLong(8));
                ret.setPublishedAt(cursor.getString(9));
                ret.setPath(cursor.getString(10));
                ret.setCache(cursor.getInt(11));
            }
        } catch (Exception e) {
            return ret;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    public boolean existsByYtId(String ytId) {
        String selectQuery = "SELECT * FROM VideoTable where ytId like ?";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{"%" + ytId + "%"});
        // True when at least one ytId contains the id, using the same LIKE pattern and wildcard
        // behaviour as findByYtId.
        boolean found = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        return found;
    }
}
