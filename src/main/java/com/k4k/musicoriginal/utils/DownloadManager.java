/*
 * A process-wide singleton that ties the download table to the running downloads. addTask writes
 * the row at the path createPath fixes, modelList holds the pending rows for the list adapter, and
 * taskSparseArray keeps FileDownloader tasks by id for progress. The static helpers answer from
 * disk and the database alone: isDownloaded looks for a finished row, isExistPath checks the file,
 * and deleteSong removes both. The file name depends only on the url, so the same song always maps
 * to the same path.
 */
package com.k4k.musicoriginal.utils;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;
import android.util.SparseArray;
import android.webkit.MimeTypeMap;

import com.k4k.musicoriginal.StarterApplication;
import com.k4k.musicoriginal.activities.DownloadActivity;
import com.k4k.musicoriginal.objects.KhmerSong;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadConnectListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's own download bookkeeping over the download table. The files themselves are fetched by
 * android.app.DownloadManager (DownloadActivity.startDownloadSong) or by FileDownloader
 * (startDownloadSongUsingLib), both into the public "KhSong" folder.
 */
public class DownloadManager {

    /**
     * The public external folder every song is saved in; startDownloadSong names the same one.
     */
    private static final String SONG_DIR = "KhSong";

    private static class HolderClass {
        /**
         * The holder class is initialized on the first getImpl call, so the instance is created
         * once, lazily, with no explicit locking.
         */
        private static final DownloadManager INSTANCE = new DownloadManager();
    }

    public static DownloadManager getImpl() {
        return HolderClass.INSTANCE;
    }

    /**
     * The downloads not finished yet. Filled by DownloadDBController.getAllList and by the
     * download starts, never here: getAllList itself goes through getImpl.
     */
    public List<DownloadModel> modelList = new ArrayList<>();

    /**
     * Keyed by task id. It is reached only through addTaskForViewHolder, getTask and
     * removeTaskForViewHolder.
     */
    private SparseArray<BaseDownloadTask> taskSparseArray = new SparseArray<>();
    /**
     * The listener currently registered with FileDownloader, kept so that the next onCreate can
     * unregister it.
     */
    private FileDownloadConnectListener listener;

    private DownloadManager() {
    }

    /**
     * Lets the Downloads screen redraw its lists when FileDownloader's service connects or
     * disconnects. Only the latest activity is told, and only while it is alive.
     */
    public void onCreate(Context context, DownloadActivity activity) {
        // Held weakly, so the listener that FileDownloader holds does not keep a destroyed
        // activity in memory.
        final WeakReference<DownloadActivity> activityReference = new WeakReference<>(activity);
        // The previous listener is removed first, so repeated onCreate calls, for example after a
        // rotation, leave exactly one registered.
        if (listener != null) {
            FileDownloader.getImpl().removeServiceConnectListener(listener);
        }
        listener = new FileDownloadConnectListener() {
            @Override
            public void connected() {
                notifyActivity();
            }

            @Override
            public void disconnected() {
                notifyActivity();
            }

            private void notifyActivity() {
                DownloadActivity downloadActivity = activityReference.get();
                if (downloadActivity != null) {
                    downloadActivity.postNotifyDataChanged();
                }
            }
        };
        FileDownloader.getImpl().addServiceConnectListener(listener);
    }

    /**
     * Inserts the row (downloaded 0) for a new download. Returns null when nothing should be
     * downloaded: the url is empty, the file is already on disk, or the row exists. The caller
     * adds the model to modelList.
     */
    public DownloadModel addTask(KhmerSong song) {
        // This also serves as the existing-file check: the path comes from the url alone, so a
        // song downloaded before maps to the same file.
        String path = createPath(song.getUrl());
        if (TextUtils.isEmpty(path) || new File(path).exists()) {
            return null;
        }
        return new DownloadDBController().addTask(song, path);
    }

    public DownloadModel updateTask(DownloadModel model) {
        return new DownloadDBController().updateTask(model);
    }

    /**
     * The downloaded song for this remote url: its url is the local path, its objectId the row id.
     */
    public KhmerSong getSongFromDb(String url) {
        return new DownloadDBController().getSong(url);
    }

    /**
     * Keeps a FileDownloader task by its id, which is also its row id, so the download list can
     * show its progress.
     */
    public void addTaskForViewHolder(BaseDownloadTask task) {
        taskSparseArray.put(task.getId(), task);
    }

    BaseDownloadTask getTask(int id) {
        return taskSparseArray.get(id);
    }

    void removeTaskForViewHolder(int id) {
        taskSparseArray.remove(id);
    }

    /**
     * For a downloaded song (url the local path, objectId the row id). The row is deleted only
     * when the file was.
     */
    public boolean deleteSong(KhmerSong song) {
        // && short-circuits: when the file cannot be deleted, the row is kept and false is
        // returned. parseInt expects objectId to hold the numeric row id.
        return new File(song.getUrl()).delete()
                && new DownloadDBController().deleteSong(Integer.parseInt(song.getObjectId()));
    }

    /**
     * True when the song has a row whose download has finished (downloaded 0).
     */
    public static boolean isDownloaded(KhmerSong song) {
        if (TextUtils.isEmpty(song.getUrl())) {
            return false;
        }
        // A new helper is made for each call and closed in the finally block together with the
        // cursor, so nothing stays open between checks.
        DownloadDBOpenHelper helper = new DownloadDBOpenHelper(StarterApplication.CONTEXT);
        // The url is passed as a bound ? argument. A row that is still downloading holds its
        // download id rather than 0, so it does not count.
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "select id from " + DownloadDBController.TABLE_NAME + " where url=? and downloaded=0",
                new String[]{song.getUrl()});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
            helper.close();
        }
    }

    public static boolean isExistPath(KhmerSong song) {
        String path = createPath(song.getUrl());
        // path is null only for an empty url. The check is only that something exists at that
        // path.
        return path != null && new File(path).exists();
    }

    /**
     * The file the song from this url is saved as: the same one android.app.DownloadManager writes
     * for setDestinationInExternalPublicDir("KhSong", getDefaultSaveFileName(..)). Null for an
     * empty url.
     */
    public static String createPath(final String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Depends on external storage; this call does not create the KhSong folder.
        return new File(Environment.getExternalStoragePublicDirectory(SONG_DIR),
                getDefaultSaveFileName(StarterApplication.CONTEXT, url)).getAbsolutePath();
    }

    /**
     * A bare file name that depends on the url alone: its md5, with the url's extension if it has
     * one, e.g. "3f2a...c1.mp3".
     */
    public static String getDefaultSaveFileName(Context context, String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        return FileDownloadUtils.generateFileName(url) + (TextUtils.isEmpty(extension) ? "" : "." + extension);
    }

    /**
     * Writes the singer image into the app's files folder, named after its url, and returns its
     * path, or null when it cannot be written.
     */
    public static String saveSongImage(byte[] bytes, String imageUrl) {
        // The file is named after the image url, so saving the same image again overwrites the
        // earlier file.
        File file = new File(StarterApplication.CONTEXT.getFilesDir(), FileDownloadUtils.generateFileName(imageUrl));
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(bytes);
            // The path is returned before the finally block closes the stream. A failed close is
            // only logged, so the returned path still stands.
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
