/*
 * Shows the pending downloads and reacts to FileDownloader callbacks. The static listener redraws
 * DownloadActivity.downloadingAdt on progress, pause and error. On completion it drops the task
 * from DownloadManager and passes the url on to the Downloaded list. The adapter holds no data of
 * its own: every call reads DownloadManager.getImpl().modelList live, so changes to that list must
 * be followed by notifyDataSetChanged.
 */
package com.k4k.musicoriginal.utils;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.k4k.musicoriginal.StarterApplication;
import com.k4k.musicoriginal.activities.DownloadActivity;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadSampleListener;

/**
 * Lists the downloads not finished yet (DownloadManager.modelList): the song name and, for a
 * FileDownloader task, how far it has got.
 */
public class DownloadItemAdapter extends BaseAdapter {

    /**
     * Set on every FileDownloader task by DownloadActivity.startDownloadSongUsingLib. Callbacks
     * arrive on the UI thread. A completed task moves its song to the Downloaded list, as
     * DownloadCompleteReceiver does for a system download.
     */
    public static FileDownloadListener taskDownloadListener = new FileDownloadSampleListener() {

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // Called again and again as bytes arrive; each redraw recomputes every row's
            // percentage from the task kept in DownloadManager.
            notifyDownloadingAdt();
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            // Dropped so DownloadManager stops holding the finished task; getView then finds no
            // task for this id and shows no percentage.
            DownloadManager.getImpl().removeTaskForViewHolder(task.getId());
            DownloadActivity.addDownloadedSong(task.getUrl());
            // Reloads the Downloaded list; the action must match DownloadActivity's IntentFilter.
            StarterApplication.CONTEXT.sendBroadcast(new Intent("com.camant.khmersong.action.DOWNLOADED"));
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            notifyDownloadingAdt();
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            // The failed task is forgotten but its model stays in modelList, so the row remains,
            // now without a percentage.
            DownloadManager.getImpl().removeTaskForViewHolder(task.getId());
            notifyDownloadingAdt();
        }

        private void notifyDownloadingAdt() {
            // Null while the Downloads screen has not set it; callbacks that arrive then redraw
            // nothing.
            if (DownloadActivity.downloadingAdt != null) {
                DownloadActivity.downloadingAdt.notifyDataSetChanged();
            }
        }
    };

    private LayoutInflater inflater;

    public DownloadItemAdapter(Context c) {
        inflater = LayoutInflater.from(c);
    }

    @Override
    public int getCount() {
        return DownloadManager.getImpl().modelList.size();
    }

    @Override
    public DownloadModel getItem(int position) {
        return DownloadManager.getImpl().modelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id, which is also the FileDownloader task id that getTask looks up.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        DownloadModel model = getItem(position);
        // Progress is known only for a task started here through FileDownloader.
        BaseDownloadTask task = DownloadManager.getImpl().getTask(model.getId());
        String progress = "";
        if (task != null && task.getSmallFileTotalBytes() > 0) {
            // The 100L makes the product a long, because 30,000,000 bytes times 100 would overflow
            // an int. For example, 2,500,000 of 5,000,000 bytes gives "50%". A total of 0 or less
            // is skipped, which also avoids dividing by zero.
            progress = task.getSmallFileSoFarBytes() * 100L / task.getSmallFileTotalBytes() + "%";
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(model.getName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(progress);
        return view;
    }
}
