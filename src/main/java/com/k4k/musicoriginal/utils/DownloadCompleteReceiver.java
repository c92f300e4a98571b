/*
 * Turns the system's download-finished broadcast into the app's bookkeeping: it finds the row by
 * its download id, marks it finished, adds the song to the Downloaded list and tells the Downloads
 * screen to reload.
 */
package com.k4k.musicoriginal.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.k4k.musicoriginal.activities.DownloadActivity;

/**
 * Declared in the manifest for android.app.DownloadManager's ACTION_DOWNLOAD_COMPLETE, so a song
 * downloaded by DownloadActivity.startDownloadSong reaches the Downloaded list even when the app
 * was restarted in between.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Falls back to -1 when the broadcast carries no id.
        long downloadId = intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        DownloadDBController dbController = new DownloadDBController();
        // The row still holds the system download id that startDownloadSong stored.
        DownloadModel model = dbController.findByDownloaded(downloadId);
        // Null when no row holds this id; nothing is changed or sent then.
        if (model != null) {
            // Saved here as well: addDownloadedSong only saves models found in modelList, which is
            // empty in a freshly started process.
            model.setDownloaded(0);
            dbController.updateTask(model);
            // The row is already saved as finished by the time the reload broadcast below goes
            // out.
            DownloadActivity.addDownloadedSong(model.getUrl());
            // Reloads the Downloaded list; the action must match DownloadActivity's IntentFilter.
            context.sendBroadcast(new Intent("com.camant.khmersong.action.DOWNLOADED"));
        }
    }
}
