/*
 * A one-shot AsyncTask: execute runs doInBackground on a worker thread and onPostExecute passes
 * the boolean to the callback on the main thread. Only the first argument, urls[0], is read.
 */
package com.k4k.musicoriginal.utils;

import android.os.AsyncTask;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks off the main thread whether a song can be played, and reports the result on the main
 * thread. An http(s) URL must answer a HEAD request with a status from 200 to 399; anything else is
 * taken as a local file path (downloaded songs carry their file path as url) and must exist.
 * Any failure reports false.
 */
public class CheckUrlAsync extends AsyncTask<String, Void, Boolean> {

    private static final int TIMEOUT = 10000; // ms, for connect and for read

    public interface OnResultCallback {
        void onResult(boolean result);
    }

    /**
     * Called once per execution, from onPostExecute; it must not be null, since it is called
     * without a check.
     */
    private OnResultCallback onResultCallback;

    public CheckUrlAsync(OnResultCallback onResultCallback) {
        this.onResultCallback = onResultCallback;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        String url = urls[0];
        if (url == null || url.isEmpty()) {
            return false;
        }
        try {
            String lower = url.toLowerCase();
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    connection.setRequestMethod("HEAD");
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    int code = connection.getResponseCode();
                    // HEAD asks for no body. For example, a status of 200 or 302 gives true, and
                    // 404 or 500 gives false.
                    return code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_BAD_REQUEST;
                } finally {
                    connection.disconnect();
                }
            }
            // isFile is false for a directory as well as for a missing path.
            return new File(url).isFile();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onResultCallback.onResult(result);
    }
}
