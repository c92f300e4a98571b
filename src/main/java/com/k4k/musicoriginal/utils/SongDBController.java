/*
 * Stores lists of KhmerSong in the SQLite table khmer_song_songs, opened through
 * DownloadDBOpenHelper, and reads them back. Each method opens the database, works through all
 * rows and closes it before returning.
 */
package com.k4k.musicoriginal.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.k4k.musicoriginal.objects.KhmerSong;

import java.util.ArrayList;
import java.util.List;

public class SongDBController {

    public static final String TABLE_NAME = "khmer_song_songs";
    private DownloadDBOpenHelper helper;

    public SongDBController(Context context) {
        helper = new DownloadDBOpenHelper(context);
    }

    /**
     * Inserts one row per song with every column except id. Each call adds new rows, and nothing
     * here checks for an existing objectId. The production column is the null-column hack for an
     * otherwise empty row.
     */
    public void saveSongList(List<KhmerSong> songList) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] strs = {"id", "objectId", "album", "production", "title", "url", "singer", "download", "views", "duration", "size", "isNew"};
        for (KhmerSong khmerSong : songList) {
            ContentValues values = new ContentValues();
            values.put(strs[1], khmerSong.getObjectId());
            values.put(strs[2], khmerSong.album);
            values.put(strs[3], khmerSong.production);
            values.put(strs[4], khmerSong.title);
            values.put(strs[5], khmerSong.url);
            values.put(strs[6], khmerSong.singer);
            values.put(strs[7], khmerSong.download);
            values.put(strs[8], khmerSong.views);
            values.put(strs[9], khmerSong.duration);
            values.put(strs[10], khmerSong.size);
            // SQLite stores a boolean from ContentValues as 1 or 0, which readSongList turns back
            // into a boolean with == 1.
            values.put(strs[11], khmerSong.isNew);
            // insert this row into the SQLite database
            db.insert(TABLE_NAME, strs[3], values);
        }
        db.close();
    }

    public List<KhmerSong> readSongList() {
        SQLiteDatabase db = helper.getReadableDatabase();

        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_NAME, new String[0]);
        List<KhmerSong> songs = new ArrayList<>();
        while (c.moveToNext()) {
            // Reads by column position, so the table's columns must follow the order of the strs
            // array in saveSongList, with id at index 0.
            KhmerSong khmerSong = new KhmerSong(c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getInt(7), c.getInt(8), c.getDouble(9), c.getDouble(10), c.getInt(11) == 1);
            songs.add(khmerSong);
        }
        c.close();
        db.close();
        return songs;
    }

}
