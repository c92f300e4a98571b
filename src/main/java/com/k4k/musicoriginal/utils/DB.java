/*
 * A static helper around one SQLite database that stores favourite song ids, named playlists, the
 * song ids in each playlist, and repeat/shuffle settings. dbInit must run first to fill the shared
 * helper and database fields. The query methods wrap their work in catch blocks that print the
 * error and return false, an empty list, null or defaults, so a call made before dbInit fails
 * quietly. Full playlists are built by reading playlist rows and then loading each one's song ids
 * from the track table through dbGetTrackList. destroy closes and clears the shared fields so a
 * later dbInit can open them again.
 */
package com.k4k.musicoriginal.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.k4k.musicoriginal.activities.MusicService;
import com.k4k.musicoriginal.objects.KhmerSong;
import com.k4k.musicoriginal.objects.Playlist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class DB {

    private static final String TAG = "FavoriteDB";

    public static final String PLAYLIST_ID = "playlist_id";
    public static final String PLAYLIST_NAME = "name";

    /**
     * Column name shared by the favorite and track tables; SHUFFLE and REPEAT below are row keys
     * in now_playing and also keys of the map returned by dbGetRepeatShuffle.
     */
    public static final String OBJECT_ID = "objectId";
    public static final String SHUFFLE = "shuffle";
    public static final String REPEAT = "repeat";

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "khmersong.sqlite";

    public static final String TABLE_FAVORITE = "favorite";
    public static final String TABLE_PLAYLIST = "playlist";
    public static final String TABLE_TRACK = "track";
    public static final String TABLE_NOW_PLAYING = "now_playing";

    /**
     * The object id is the primary key, so a second insert of the same id is rejected and
     * dbInsertFavorite returns false.
     */
    private static final String SQL_CREATE_TABLE_FAVORITE = "CREATE TABLE IF NOT EXISTS " + TABLE_FAVORITE + "(" +
            OBJECT_ID + " TEXT PRIMARY KEY)";
    private static final String SQL_CREATE_TABLE_PLAYLIST = "CREATE TABLE IF NOT EXISTS " + TABLE_PLAYLIST + "(" +
            PLAYLIST_ID + " INTEGER PRIMARY KEY, " +
            PLAYLIST_NAME + " TEXT" +
            ")";
    /**
     * Each row links one song object id to one playlist; id aliases the rowid, so later rows get
     * larger ids, which SQL_SELECT_LIST_CONDITION uses for newest-first order. No constraint
     * covers objectId with playlist_id, so REPLACE in SQL_INSERT_TRACK adds a new row each time
     * and only the ifNotExist check in dbInsertTrack prevents repeated pairs.
     */
    private static final String SQL_CREATE_TABLE_TRACK = "CREATE TABLE IF NOT EXISTS " + TABLE_TRACK + "(" +
            "id INTEGER PRIMARY KEY, " +
            OBJECT_ID + " TEXT, " +
            PLAYLIST_ID + " INTEGER, " +
            "FOREIGN KEY(" +
            PLAYLIST_ID + ") REFERENCES " + TABLE_PLAYLIST + "(" + PLAYLIST_ID + ")" +
            ")";

    /**
     * A small key/value store; key is the primary key, so REPLACE INTO overwrites the earlier
     * value for the same key rather than adding a row.
     */
    private static final String SQL_CREATE_TABLE_NOW_PLAYING = "CREATE TABLE IF NOT EXISTS " + TABLE_NOW_PLAYING + "(" +
            "key TEXT PRIMARY KEY, " +
            "val INTEGER" +
            ")";

    private static final String SQL_INSERT_NOW_PLAYING = "REPLACE INTO " + TABLE_NOW_PLAYING + "(key, val) VALUES (?, ?)";
    private static final String SQL_INSERT_TRACK = "REPLACE INTO "+ TABLE_TRACK+"(" + OBJECT_ID + ", " + PLAYLIST_ID + ") VALUES (?, ?)";
    private static final String SQL_INSERT_FAVORITE = "INSERT INTO "+TABLE_FAVORITE+"(objectId) VALUES (?)";
    /**
     * playlist_id is omitted, so SQLite assigns the new id itself.
     */
    private static final String SQL_INSERT_PLAYLIST = "INSERT INTO "+TABLE_PLAYLIST+"(" + PLAYLIST_NAME + ") VALUES (?)";
    private static final String SQL_CHECK_TRACK = "SELECT * FROM " + TABLE_TRACK + " WHERE(" + OBJECT_ID + "=? AND " + PLAYLIST_ID + "=?)";

    private static final String SQL_UPDATE_PLAYLIST = "UPDATE playlist SET name=? WHERE playlist_id=?";
    private static final String SQL_REMOVE_SET_TRACK = "DELETE FROM " + TABLE_TRACK + " WHERE playlist_id=?";
    /**
     * Table and column are put into the text with String.format and are not bound, so they must be
     * fixed names such as this class's constants; only the value is a bound argument.
     */
    private static final String SQL_REMOVE = "DELETE FROM %s WHERE %s=?";
    private static final String SQL_REMOVE_TRACK = "DELETE FROM " + TABLE_TRACK + " WHERE objectId=? AND playlist_id=?";
    private static final String SQL_REMOVE_TRACK_ALL = "DELETE FROM " + TABLE_TRACK + " WHERE objectId=?";

    private static final String SQL_SELECT_LIST = "SELECT * FROM ";
    /**
     * Requires the queried table to have an id column, which only track has here.
     */
    private static final String SQL_SELECT_LIST_CONDITION = SQL_SELECT_LIST + "%s WHERE %s=? ORDER BY id DESC";

    private static final String SQL_CLEAR = "DELETE FROM ";

    /**
     * Shared by every method; both are null until dbInit succeeds and again after destroy.
     */
    private static DBOpenHelper mDatabaseOpenHelper = null;
    private static SQLiteDatabase mDatabase = null;
    /**
     * Creates the four tables in both onCreate and onOpen with IF NOT EXISTS, so existing tables
     * and rows are untouched. onUpgrade only logs a warning and neither drops nor changes any
     * table.
     */
    private static class DBOpenHelper extends SQLiteOpenHelper {

        DBOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        private void createTable(SQLiteDatabase db) {
            try {
                db.execSQL(SQL_CREATE_TABLE_FAVORITE);
                db.execSQL(SQL_CREATE_TABLE_PLAYLIST);
                db.execSQL(SQL_CREATE_TABLE_TRACK);
                db.execSQL(SQL_CREATE_TABLE_NOW_PLAYING);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            // Running the create statements on every open adds any of the four tables that the
            // file lacks.
            createTable(db);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
        }
    }

    /**
     * Returns true without opening anything when the context is null, and true when already
     * opened, so repeated calls are harmless. On failure both fields go back to null and false is
     * returned, so a later call can try again.
     */
    public static boolean dbInit(Context context) {
        if (context == null) {
            return true;
        }
        if (mDatabaseOpenHelper != null || mDatabase != null) {
            return true;
        }

        try {
            mDatabaseOpenHelper = new DBOpenHelper(context);
            mDatabase = mDatabaseOpenHelper.getWritableDatabase();
        } catch (Exception ignored) {
            mDatabaseOpenHelper = null;
            mDatabase = null;
            return false;
        }
        return true;
    }

    /**
     * Starts from REPEAT_NONE and shuffle 0, then copies in every now_playing row. A stored value
     * overrides its default, and any other key in the table also lands in the map. If the query
     * fails, the defaults are returned.
     */
    public static HashMap<String, Integer> dbGetRepeatShuffle() {
        HashMap<String, Integer> resultSet = new HashMap<>();
        resultSet.put(REPEAT, MusicService.REPEAT_NONE);
        resultSet.put(SHUFFLE, 0);

        try {
            @SuppressLint("Recycle")
            Cursor cursor = mDatabase.rawQuery(SQL_SELECT_LIST + TABLE_NOW_PLAYING, new String[0]);
            while (cursor.moveToNext()) {
                String key = cursor.getString(cursor.getColumnIndex("key"));
                int val = cursor.getInt(cursor.getColumnIndex("val"));
                resultSet.put(key, val);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultSet;
    }


    /**
     * Because of REPLACE, calling with SHUFFLE and 1 and then with SHUFFLE and 0 leaves one row
     * holding 0.
     */
    public static boolean dbSetRepeatShuffle(String key, int val) {
        try {
            Object[] args = new Object[]{key, val};
            mDatabase.execSQL(SQL_INSERT_NOW_PLAYING, args);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean dbInsertTrack(KhmerSong song, int playlistId) {
        return dbInsertTrack(song, playlistId, false);
    }

    /**
     * With ifNotExist, the method looks up the same object id and playlist pair first and returns
     * false if found. A false result can therefore mean a duplicate or an error. Without the flag
     * a new row is always written.
     */
    public static boolean dbInsertTrack(KhmerSong song, int playlistId, boolean ifNotExist) {
        try {
            if (ifNotExist) {
                String[] args = new String[]{song.getObjectId(), "" + playlistId};
                Cursor cursor = mDatabase.rawQuery(SQL_CHECK_TRACK, args);
                if (cursor.moveToNext()) {
                    cursor.close();
                    return false;
                }
                cursor.close();
            }
            Object[] args = new Object[]{song.getObjectId(), playlistId};
            mDatabase.execSQL(SQL_INSERT_TRACK, args);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The new id is not returned; callers see it through dbGetPlaylistList. Names may repeat
     * because nothing constrains them.
     */
    public static boolean dbInsertPlaylist(String s) {
        try {
            Object[] args = new Object[]{s};
            mDatabase.execSQL(SQL_INSERT_PLAYLIST, args);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true even when no playlist has that id, since execSQL reports no row count.
     */
    public static boolean dbUpdatePlaylist(String s, String playlistId) {
        try {
            Object[] args = new Object[]{s, playlistId};
            mDatabase.execSQL(SQL_UPDATE_PLAYLIST, args);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean dbInsertFavorite(String val) {
        try {
            Object[] args = new Object[]{val};
            mDatabase.execSQL(SQL_INSERT_FAVORITE, args);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns playlists without song lists and skips rows with a negative id. If the query fails,
     * an empty list is returned.
     */
    public static ArrayList<Playlist> dbGetPlaylistList() {
        ArrayList<Playlist> resultSet = new ArrayList<>();
        try {
            @SuppressLint("Recycle")
            Cursor cursor = mDatabase.rawQuery(SQL_SELECT_LIST + TABLE_PLAYLIST, new String[0]);
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex(PLAYLIST_ID));
                String name = cursor.getString(cursor.getColumnIndex(PLAYLIST_NAME));
                if (id >= 0) {
                    resultSet.add(new Playlist(name, id));
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultSet;
    }

    /**
     * Produces the same playlists as dbGetCompletePlaylistList, but it runs two queries per
     * playlist (the row again plus its tracks) instead of one.
     */
    public static ArrayList<Playlist> dbGetPlaylistListWithSongList() {
        ArrayList<Playlist> resultSet = new ArrayList<>();
        try {
            @SuppressLint("Recycle")
            Cursor cursor = mDatabase.rawQuery(SQL_SELECT_LIST + TABLE_PLAYLIST, new String[0]);
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex(PLAYLIST_ID));
                if (id >= 0) {
                    Playlist playlist = dbGetPlaylistById(id);
                    if(playlist!=null)resultSet.add(playlist);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultSet;
    }

    /**
     * playlist_id is the primary key, so at most one row matches. Returns null for an unknown or
     * negative id or a failed query; otherwise it attaches the song ids from dbGetTrackList.
     */
    public static Playlist dbGetPlaylistById(int playlistId) {
        ArrayList<Playlist> resultSet = new ArrayList<>();
        try {
            @SuppressLint("Recycle") Cursor cursor = mDatabase.rawQuery(SQL_SELECT_LIST + TABLE_PLAYLIST + " WHERE " + PLAYLIST_ID + "=?", new String[]{String.valueOf(playlistId)});
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex(PLAYLIST_ID));
                String name = cursor.getString(cursor.getColumnIndex(PLAYLIST_NAME));
                if (id >= 0) {
                    resultSet.add(new Playlist(name, id));
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (resultSet.size() > 0) {
            resultSet.get(0).setSongList(dbGetTrackList(resultSet.get(0).getId()));
            return resultSet.get(0);
        }
        return null;
    }

    /**
     * getSongForPlaylist fills each playlist in place and hands back the same list object.
     */
    public static ArrayList<Playlist> dbGetCompletePlaylistList() {
        return getSongForPlaylist(dbGetPlaylistList());
    }

    private static ArrayList<Playlist> getSongForPlaylist(ArrayList<Playlist> playlistList) {
        for (Playlist playlist : playlistList) {
            playlist.setSongList(dbGetTrackList(playlist.getId()));
        }
        return playlistList;
    }

    /**
     * Newest first by track id. For example, adding songs A, B, then C to playlist 3 yields [C, B,
     * A]. Returns an empty list on failure.
     */
    public static ArrayList<String> dbGetTrackList(int playlistId) {
        try {
            String sql = String.format(SQL_SELECT_LIST_CONDITION, TABLE_TRACK, PLAYLIST_ID);
            @SuppressLint("Recycle") Cursor cursor = mDatabase.rawQuery(sql, new String[]{"" + playlistId});
            return listFromCursor(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * No ORDER BY is given, so the list is the reverse of the order in which SQLite returns the
     * favorite rows.
     */
    public static ArrayList<String> dbGetFavoriteList() {
        try {
            String sql = "SELECT * FROM " + TABLE_FAVORITE;
            @SuppressLint("Recycle") Cursor cursor = mDatabase.rawQuery(sql, new String[]{});
            ArrayList<String> list = listFromCursor(cursor);
            Collections.reverse(list);
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Takes ownership of the cursor and closes it. Reads only the objectId column and drops null
     * values.
     */
    private static ArrayList<String> listFromCursor(Cursor cursor) {
        ArrayList<String> resultSet = new ArrayList<>();

        while (cursor.moveToNext()) {
            String val = cursor.getString(cursor.getColumnIndex(OBJECT_ID));
            if (val != null) {
                resultSet.add(val);
            }
        }
        cursor.close();
        return resultSet;
    }

    /**
     * Deletes every row of this song and playlist pair, including repeats. Returns true even if
     * nothing matched.
     */
    public static boolean dbRemoveItemFromTrack(String objectId, String playlistId) {
        try {
            Object[] args = new Object[]{objectId, playlistId};
            mDatabase.execSQL(SQL_REMOVE_TRACK, args);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Removes the song from every playlist at once; favorites are not touched.
     */
    public static boolean dbRemoveItemFromTrack(String objectId) {
        try {
            Object[] args = new Object[]{objectId};
            mDatabase.execSQL(SQL_REMOVE_TRACK_ALL, args);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Track rows are deleted before the playlist row. The result of dbRemoveItemFromTable is not
     * used, so the return value reflects only the track delete.
     */
    public static boolean dbRemoveItemFromPlaylist(String playlistId) {
        try {
            Object[] args = new Object[]{playlistId};
            mDatabase.execSQL(SQL_REMOVE_SET_TRACK, args);
            dbRemoveItemFromTable(TABLE_PLAYLIST, PLAYLIST_ID, playlistId);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean dbRemoveItemFromTable(String table, String key, String val) {
        try {
            Object[] args = new Object[]{val};
            mDatabase.execSQL(String.format(SQL_REMOVE, table, key), args);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Empties the tables in this order; if one statement throws, the tables after it keep their
     * rows.
     */
    public static void dbClear() {
        try {
            mDatabase.execSQL(SQL_CLEAR + TABLE_FAVORITE, new Object[]{});
            mDatabase.execSQL(SQL_CLEAR + TABLE_TRACK, new Object[]{});
            mDatabase.execSQL(SQL_CLEAR + TABLE_PLAYLIST, new Object[]{});
            mDatabase.execSQL(SQL_CLEAR + TABLE_NOW_PLAYING, new Object[]{});

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only mDatabase is checked. After the first call both fields are null, so a second call does
     * nothing and dbInit can reopen.
     */
    public static void destroy() {
        if (mDatabase != null) {
            mDatabaseOpenHelper.close();
            mDatabase.close();
            mDatabaseOpenHelper = null;
            mDatabase = null;
        }
    }
}
