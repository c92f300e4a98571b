package com.k4k.musicoriginal.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/* Async task that loads a bitmap in the background and sets it into an image view. */
public class DownloadImagesTask extends AsyncTask<HashMap<String, ImageView>, Void, Bitmap> {

    /* Bitmaps kept in memory by url for reuse. */
    private static Map<String, Bitmap> cached = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    /* This is the image view that this bitmap will be set into in the UI. */
    ImageView imageView;
    /* This is the download url of the image to be loaded into the image view. */
    String url;

    /**
     * Takes the url and image view from the first map and loads the bitmap.
     *
     * @param imageHashMaps maps holding a single url to image view entry
     * @return the loaded bitmap, or null if it could not be loaded
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Bitmap doInBackground(HashMap<String, ImageView>... imageHashMaps) {
        // Only the first map is used, and only its first key. Any other entries are ignored.
        HashMap<String, ImageView> imageHashMap = imageHashMaps[0];
        url = imageHashMap.keySet().toArray(new String[0])[0];
        imageView = imageHashMap.get(url);

        return downloadImage();
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // Runs on the UI thread, so the cache is written there while reads happen on the
        // background thread; the map is synchronized for that.
        if (cached==null) cached = Collections.synchronizedMap(new HashMap<String, Bitmap>());
        // A failed load stores null. Since get then returns null, the next request for that url
        // downloads again.
        cached.put(url, result);
        imageView.setImageBitmap(result);
    }

    /**
     * Returns the cached bitmap for the url, or opens a connection to the url and decodes the bitmap from it.
     */
    private Bitmap downloadImage() {
        Bitmap bm = cached.get(url);
        // Two tasks started for the same url before either finishes will both download it.
        if (bm==null) {
            try {
                URL aURL = new URL(url);
                URLConnection conn = aURL.openConnection();
                conn.connect();
                InputStream is = conn.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                bm = BitmapFactory.decodeStream(bis);
                bis.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("Hub", "Error getting the image from server : " + e.getMessage());
            }
        }
        return bm;
    }

    /**
     * Starts loading an image into the image view.
     *
     * @param url       the download url used to load the image
     * @param imageView the image view that will get the bitmap
     */
    @SuppressWarnings("unchecked")
    public static void download(String url, ImageView imageView) {
        HashMap<String, ImageView> imageHashMap = new HashMap<>();
        imageHashMap.put(url, imageView);
        new DownloadImagesTask().execute(imageHashMap);
    }

    /**
     * Returns null until a load for this url has finished with a bitmap.
     */
    public static Bitmap getBitmapByUrl(String url) {
        return cached.get(url);
    }
}
