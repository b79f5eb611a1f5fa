package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.video.floating.play.object.VideoObject;

import java.util.ArrayList;

/**
 * One row per video, keyed by ytId as PRIMARY KEY.
 */
public class VideoTable {

    private final SQLiteDatabase database;
    Context context;
    public static void createTable(SQLiteDatabase db) {
        db.execSQL("Create Table VideoTable(Id INTEGER ,name text,author text,Image text,ytId text PRIMARY KEY,favorite integer,history integer,duration integer,ViewCount integer,date text,path text,cache integer)");
    }

    public VideoTable(SQLiteDatabase database, Context context) {
        this.database = database;
        this.context = context;
    }

    /**
     * Id is not written, so it stays NULL. An existing ytId makes CONFLICT_IGNORE skip the row and
     * return -1, leaving stored favorite and history values as they were. Use the update methods
     * to change them.
     */
    public long insertVideo(VideoObject object) {
        ContentValues values = new ContentValues();
        values.put("name", object.i());
        values.put("author", object.k());
        values.put("Image", object.j());
        values.put("ytId", object.h());
        values.put("favorite", object.o());
        values.put("history", object.p());
        values.put("duration", object.m());
        values.put("ViewCount", object.l());
        values.put("date", object.g());
        values.put("path", object.r());
        values.put("cache", object.q());
        return database.insertWithOnConflict("VideoTable", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Cursor positions 1 to 11 follow createTable's order from name to cache, and position 0 (Id)
     * is skipped. Reordering or adding columns shifts every reader in this class.
     */
    public ArrayList<VideoObject> getFavorites() {
        ArrayList<VideoObject> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Any positive favorite counts as a favorite, and larger values sort first.
            String selectQuery = "SELECT * FROM VideoTable WHERE favorite > 0 ORDER BY favorite DESC";
            cursor = database.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    VideoObject temp = new VideoObject();
                    temp.g(cursor.getString(1));
                    temp.i(cursor.getString(2));
                    temp.h(cursor.getString(3));
                    temp.f(cursor.getString(4));
                    temp.b(cursor.getInt(5));
                    temp.c(cursor.getInt(6));
                    temp.a(cursor.getInt(7));
                    temp.d(cursor.getLong(8));
                    temp.d(cursor.getString(9));
                    temp.k(cursor.getString(10));
                    temp.d(cursor.getInt(11));
                    result.add(temp);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // On a query error, the videos read so far are returned.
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
            // Any positive history value counts as history, and larger values sort first.
            String selectQuery = "SELECT * FROM VideoTable WHERE history > 0 ORDER BY history DESC";
            cursor = database.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    VideoObject temp = new VideoObject();
                    temp.g(cursor.getString(1));
                    temp.i(cursor.getString(2));
                    temp.h(cursor.getString(3));
                    temp.f(cursor.getString(4));
                    temp.b(cursor.getInt(5));
                    temp.c(cursor.getInt(6));
                    temp.a(cursor.getInt(7));
                    temp.d(cursor.getLong(8));
                    temp.d(cursor.getString(9));
                    temp.k(cursor.getString(10));
                    temp.d(cursor.getInt(11));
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
            // SELECT * puts VideoTable's 12 columns first and joinTable's after them, so position
            // 12 is joinTable.playlistId.
            String selectQuery = "SELECT * FROM VideoTable INNER JOIN joinTable ON ytId = songId WHERE playlistId = " + playlistId + " " + "ORDER BY Id DESC";
            cursor = database.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    VideoObject temp = new VideoObject();
                    temp.g(cursor.getString(1));
                    temp.i(cursor.getString(2));
                    temp.h(cursor.getString(3));
                    temp.f(cursor.getString(4));
                    temp.b(cursor.getInt(5));
                    temp.c(cursor.getInt(6));
                    temp.a(cursor.getInt(7));
                    temp.d(cursor.getLong(8));
                    temp.d(cursor.getString(9));
                    temp.k(cursor.getString(10));
                    temp.d(cursor.getInt(11));
                    temp.e(cursor.getInt(12));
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

    /**
     * Only history changes, on the row with this ytId. The result is the number of rows changed, 0
     * when the ytId is not stored.
     */
    public int updateHistory(VideoObject object) {
        ContentValues values = new ContentValues();
        values.put("history", object.p());
        return database.update("VideoTable", values, "ytId = ?",new String[]{String.valueOf(object.h())});
    }

    /**
     * Only favorite changes, on the row with this ytId. The result is 0 when the ytId is not
     * stored.
     */
    public int updateFavorite(VideoObject object) {
        ContentValues values = new ContentValues();
        values.put("favorite", object.o());
        return database.update("VideoTable", values, "ytId = ?",new String[]{String.valueOf(object.h())});
    }

    /**
     * The argument is wrapped as "%v%", so any stored ytId containing v matches. Only the first
     * matching row is read.
     */
    public VideoObject findByYtId(String v) {
        VideoObject ret = new VideoObject();
        Cursor cursor = null;
        try {
            String selectQuery = "SELECT * FROM VideoTable where ytId like ?";
            cursor = database.rawQuery(selectQuery, new String[]{"%" + v + "%"});
            if (cursor.moveToFirst()) {
                ret.g(cursor.getString(1));
                ret.i(cursor.getString(2));
                ret.h(cursor.getString(3));
                ret.f(cursor.getString(4));
                ret.b(cursor.getInt(5));
                ret.c(cursor.getInt(6));
                ret.a(cursor.getInt(7));
                ret.d(cursor.getLong(8));
                ret.d(cursor.getString(9));
                ret.k(cursor.getString(10));
                ret.d(cursor.getInt(11));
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

    /**
     * This uses the same substring match as findByYtId, so a partial id also counts.
     */
    public boolean existsByYtId(String v) {
        String selectQuery = "SELECT * FROM VideoTable where ytId like ?";
        Cursor cursor = database.rawQuery(selectQuery, new String[]{"%" + v + "%"});
        return cursor != null && cursor.getCount() > 0;
    }
}
