/*
 * Plain holder for one row of the download table; toContentValues turns it into the values written
 * to the database. The getters and setters do no checking.
 */
package com.k4k.musicoriginal.utils;

import android.content.ContentValues;

/**
 * One row of the download table. downloaded is 0 once the file is complete; while the download
 * runs it holds the download id.
 */
public class DownloadModel {
    /**
     * Assigned by the caller, not by SQLite; it doubles as the FileDownloader task id.
     */
    private int id;
    private String name;
    /**
     * The remote url the song is fetched from; isDownloaded looks rows up by it.
     */
    private String url;
    /**
     * Where the file is written. For rows added through addTask, it comes from createPath applied
     * to the url.
     */
    private String path;
    private String duration;
    private String singer;
    private String production;
    private String album;
    /**
     * A long because system download ids are long. 0 means finished; any other value is the id of
     * the running download.
     */
    private long downloaded;
    private String image;
    private int download_order;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getSinger() {
        return singer;
    }

    public void setSinger(String singer) {
        this.singer = singer;
    }

    public String getProduction() {
        return production;
    }

    public void setProduction(String production) {
        this.production = production;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getDownload_order() {
        return download_order;
    }

    public void setDownload_order(int download_order) {
        this.download_order = download_order;
    }

    /**
     * Every column of the download table, id included, since the id is computed, not generated.
     */
    public ContentValues toContentValues() {
        // The keys must match the column names in DownloadDBOpenHelper's create statement, so
        // renaming a column means changing it in both places.
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("name", name);
        cv.put("url", url);
        cv.put("path", path);
        cv.put("duration", duration);
        cv.put("singer", singer);
        cv.put("production", production);
        cv.put("album", album);
        // Stored as a Long, so the full 64-bit download id reaches the INTEGER column.
        cv.put("downloaded", downloaded);
        cv.put("image", image);
        cv.put("download_order", download_order);
        return cv;
    }
}
