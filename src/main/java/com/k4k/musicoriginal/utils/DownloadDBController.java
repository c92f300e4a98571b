/*
 * Stores song download records in the "download" table and turns rows into DownloadModel or
 * KhmerSong objects. Each instance opens its own writable database in its constructor and keeps it
 * in db. getAllList refills two lists owned by other classes: rows whose downloaded value is 0 go
 * to DownloadActivity.downloadedSongList as songs, and all other rows go to DownloadManager's
 * modelList as models. addTask inserts a new record with downloaded 0 and the next download_order,
 * updateTask writes a model back by id, and getSong and getSongByObjectId rebuild a KhmerSong from
 * a stored row.
 */
package com.k4k.musicoriginal.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.k4k.musicoriginal.StarterApplication;
import com.k4k.musicoriginal.activities.DownloadActivity;
import com.k4k.musicoriginal.objects.KhmerSong;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.util.ArrayList;

public class DownloadDBController{

    public static final String TABLE_NAME = "download";

    /**
     * Opened once per instance and never closed by this class.
     */
    private final SQLiteDatabase db;

    /**
     * Depends on StarterApplication.CONTEXT being set before this runs.
     */
    public DownloadDBController() {
        DownloadDBOpenHelper helper = new DownloadDBOpenHelper(StarterApplication.CONTEXT);
        db = helper.getWritableDatabase();
    }

    public DownloadDBController(Context context) {
        DownloadDBOpenHelper helper = new DownloadDBOpenHelper(context);
        db = helper.getWritableDatabase();
    }


    /**
     * Clears both shared lists first, then rebuilds them from every row with the highest
     * download_order first, so the task added last by addTask comes first. Nothing is returned;
     * the lists are the result. Exceptions are not caught here, but the cursor is still closed in
     * finally.
     */
    public void getAllList() {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select * from " + TABLE_NAME + " order by download_order DESC", null);
            DownloadManager.getImpl().modelList.clear();
            DownloadActivity.downloadedSongList.clear();
            while (cursor.moveToNext()) {
                DownloadModel model = new DownloadModel();
                model.setId(cursor.getInt(cursor.getColumnIndex("id")));
                model.setName(cursor.getString(cursor.getColumnIndex("name")));
                model.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                model.setPath(cursor.getString(cursor.getColumnIndex("path")));
                model.setDuration(cursor.getString(cursor.getColumnIndex("duration")));
                model.setSinger(cursor.getString(cursor.getColumnIndex("singer")));
                model.setProduction(cursor.getString(cursor.getColumnIndex("production")));
                model.setAlbum(cursor.getString(cursor.getColumnIndex("album")));
                model.setDownloaded(cursor.getInt(cursor.getColumnIndex("downloaded")));
                model.setImage(cursor.getString(cursor.getColumnIndex("image")));
                model.setDownload_order(cursor.getInt(cursor.getColumnIndex("download_order")));
                if (model.getDownloaded()==0){
                    // Runs a second query by url for each such row. If several rows share the url,
                    // getSong returns the last one it reads.
                    DownloadActivity.downloadedSongList.add(getSong(model.getUrl()));
                } else {
                    DownloadManager.getImpl().modelList.add(model);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns new model objects for rows whose downloaded value is above 0, in no stated order,
     * and leaves the shared lists alone.
     */
    public ArrayList<DownloadModel> getAllListDownloading() {
        Cursor cursor = null;
        ArrayList<DownloadModel> models = new ArrayList<>();
        try {
            cursor = db.rawQuery("select * from "+TABLE_NAME+" WHERE downloaded>0", null);
            while (cursor.moveToNext()) {
                DownloadModel model = new DownloadModel();
                model.setId(cursor.getInt(cursor.getColumnIndex("id")));
                model.setName(cursor.getString(cursor.getColumnIndex("name")));
                model.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                model.setPath(cursor.getString(cursor.getColumnIndex("path")));
                model.setDuration(cursor.getString(cursor.getColumnIndex("duration")));
                model.setSinger(cursor.getString(cursor.getColumnIndex("singer")));
                model.setProduction(cursor.getString(cursor.getColumnIndex("production")));
                model.setAlbum(cursor.getString(cursor.getColumnIndex("album")));
                model.setDownloaded(cursor.getInt(cursor.getColumnIndex("downloaded")));
                model.setImage(cursor.getString(cursor.getColumnIndex("image")));
                model.setDownload_order(cursor.getInt(cursor.getColumnIndex("download_order")));
                models.add(model);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return models;
    }

    /**
     * Returns the first row whose downloaded column equals the given value, or null if none
     * matches. The long is passed to the query as text.
     */
    public DownloadModel findByDownloaded(long downloadId) {
        Cursor cursor = null;
        DownloadModel model = null;
        try {
            cursor = db.rawQuery("select * from " + TABLE_NAME + " where downloaded=?", new String[]{downloadId + ""});
            if (cursor.moveToNext()) {
                model = new DownloadModel();
                model.setId(cursor.getInt(cursor.getColumnIndex("id")));
                model.setName(cursor.getString(cursor.getColumnIndex("name")));
                model.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                model.setPath(cursor.getString(cursor.getColumnIndex("path")));
                model.setDuration(cursor.getString(cursor.getColumnIndex("duration")));
                model.setSinger(cursor.getString(cursor.getColumnIndex("singer")));
                model.setProduction(cursor.getString(cursor.getColumnIndex("production")));
                model.setAlbum(cursor.getString(cursor.getColumnIndex("album")));
                model.setDownloaded(cursor.getInt(cursor.getColumnIndex("downloaded")));
                model.setImage(cursor.getString(cursor.getColumnIndex("image")));
                model.setDownload_order(cursor.getInt(cursor.getColumnIndex("download_order")));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return model;
    }

    /**
     * Returns null when the url or savePath is empty, or when db.insert reports -1. The id comes
     * from FileDownloadUtils.generateId, so the same url and path always give the same id.
     */
    public DownloadModel addTask(KhmerSong ks, String savePath){
        DownloadModel model = null;
        boolean result = false;
        if(!TextUtils.isEmpty(ks.getUrl())&&!TextUtils.isEmpty(savePath)){
            int id = FileDownloadUtils.generateId(ks.getUrl(), savePath);
            model = new DownloadModel();
            model.setId(id);
            model.setName(ks.getSongTitle());
            model.setUrl(ks.getUrl());
            model.setPath(savePath);
            model.setSinger(ks.getSinger());
            model.setDuration(ks.duration+"");
            model.setProduction(ks.production);
            model.setAlbum(ks.album);
            model.setDownloaded(0);
            // An aggregate query always returns one row, so moveToFirst succeeds. For example,
            // with orders 1 to 4 already stored, the new task gets 5.
            Cursor cursor = db.rawQuery("select max(download_order) from download", null);
            int download_order = 0;
            if (cursor.moveToFirst()) {
                download_order = cursor.getInt(0) + 1;
            }
            cursor.close();
            model.setDownload_order(download_order);
            long insertResult = db.insert(TABLE_NAME, null, model.toContentValues());
            if (insertResult!=-1) {
                result = true;
            }
            if (!result) model=null;
        }

        return model;
    }

    /**
     * Overwrites the row with the model's id using all of its content values. The number of
     * updated rows is ignored, and the same object is returned.
     */
    public DownloadModel updateTask(DownloadModel downloadModel){
        db.update(DownloadDBController.TABLE_NAME, downloadModel.toContentValues(), "id=?", new String[]{downloadModel.getId()+""});
        return downloadModel;
    }

    /**
     * Returns null when no row has this url, and the last matching row when several do. The stored
     * duration text goes through Double.parseDouble, so a non-numeric value throws
     * NumberFormatException to the caller. addTask stores it as ks.duration + "".
     */
    public KhmerSong getSong(String url) {
        KhmerSong ks = null;
        Cursor cursor = db.rawQuery("select * from download where url=?", new String[]{url});
        try {
            while (cursor.moveToNext()) {
                ks = new KhmerSong(
                        "" + cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("album")),
                        cursor.getString(cursor.getColumnIndex("production")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("path")),
                        cursor.getString(cursor.getColumnIndex("singer")),
                        0, 0,
                        Double.parseDouble(cursor.getString(cursor.getColumnIndex("duration"))),
                        0.0, false);
                ks.setImage(cursor.getString(cursor.getColumnIndex("image")));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ks;
    }

    /**
     * Looks up by the row id, which getSong passes as the song's first constructor argument in
     * text form. For example, a song built with "123" can be found again with "123". This method
     * also marks the result as local.
     */
    public KhmerSong getSongByObjectId(String objectId) {
        KhmerSong ks = null;
        Cursor cursor = db.rawQuery("select * from download where id=?", new String[]{objectId});
        try {
            while (cursor.moveToNext()) {
                ks = new KhmerSong(
                        "" + cursor.getInt(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("album")),
                        cursor.getString(cursor.getColumnIndex("production")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("path")),
                        cursor.getString(cursor.getColumnIndex("singer")),
                        0, 0,
                        Double.parseDouble(cursor.getString(cursor.getColumnIndex("duration"))),
                        0.0, false);
                ks.setImage(cursor.getString(cursor.getColumnIndex("image")));
                ks.setIsLocal(true);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ks;
    }

    /**
     * Deletes only the database row. Returns true even when no row has this id, and false only
     * when the statement throws.
     */
    public boolean deleteSong(int id) {
        try {
            db.execSQL("DELETE FROM download WHERE id=?;", new String[]{id + ""});
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
