/*
 * Creates the app's second SQLite file and both of its tables in a single onCreate. With version 1
 * and an empty onUpgrade, the schema stays as it was first created.
 */
package com.k4k.musicoriginal.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the download table (DownloadDBController) and the khmer_song_songs table
 * (SongDBController), in a file of its own, apart from DB's khmersong.sqlite.
 */
public class DownloadDBOpenHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "khmersong_download.sqlite";
    /**
     * onUpgrade runs only when this number is raised, and it is empty. onCreate does not run for
     * an existing file, so a raise alone adds no new table or column.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * The id is set by the caller (FileDownloadUtils.generateId), so it is a plain INTEGER
     * PRIMARY KEY: a second row for the same url and path fails to insert.
     */
    private static final String SQL_CREATE_TABLE_DOWNLOAD = "CREATE TABLE IF NOT EXISTS " + DownloadDBController.TABLE_NAME + "(" +
            "id INTEGER PRIMARY KEY, " +
            "name TEXT, " +
            "url TEXT, " +
            "path TEXT, " +
            "duration TEXT, " +
            "singer TEXT, " +
            "production TEXT, " +
            "album TEXT, " +
            "downloaded INTEGER, " +
            "image TEXT, " +
            "download_order INTEGER" +
            ")";
    /**
     * Column order matters: SongDBController.readSongList reads by index.
     */
    private static final String SQL_CREATE_TABLE_SONGS = "CREATE TABLE IF NOT EXISTS " + SongDBController.TABLE_NAME + "(" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "objectId TEXT, " +
            "album TEXT, " +
            "production TEXT, " +
            "title TEXT, " +
            "url TEXT, " +
            "singer TEXT, " +
            "download INTEGER, " +
            "views INTEGER, " +
            "duration REAL, " +
            "size REAL, " +
            "isNew INTEGER" +
            ")";

    public DownloadDBOpenHelper(Context context) {
        // The null factory means the default cursor. The file is created on the first
        // getReadableDatabase or getWritableDatabase call, not in this constructor.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file does not exist yet. Each statement uses IF NOT EXISTS, so a
        // table that is already there is kept as it is.
        db.execSQL(SQL_CREATE_TABLE_DOWNLOAD);
        db.execSQL(SQL_CREATE_TABLE_SONGS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
