/*
 * Static helpers for external storage and cache paths, URL checks, alert dialogs, play and pause
 * icons, and dp-to-pixel conversion. The private constructor keeps the class from being
 * instantiated.
 */
package com.k4k.musicoriginal.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.k4k.musicoriginal.R;

import java.io.File;

public class Utils {

    private Utils() {
    };

    public static final int IO_BUFFER_SIZE = 8192;

    /**
     * Check if the primary external storage is removable; assumed removable before Gingerbread.
     */
    public static boolean isExternalStorageRemovable() {
        // Before Gingerbread there is no system call for this, so storage is treated as removable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return Environment.isExternalStorageRemovable();
        }
        return true;
    }

    /**
     * Get the external app cache directory.
     *
     * @param context The context to use
     * @return The external cache dir
     */
    public static File getExternalCacheDir(Context context) {
        if (hasExternalCacheDir()) {
            return context.getExternalCacheDir();
        }
        // Before Froyo we need to construct the external cache dir ourselves
        final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
        // Builds the same layout by hand: the external storage root plus
        // /Android/data/<package>/cache/.
        return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
    }

    /**
     * Check if OS version has built-in external cache dir method.
     */
    public static boolean hasExternalCacheDir() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /**
     * Starts a CheckUrlAsync task on the URL and returns at once; the result reaches
     * onResultCallback from that task.
     */
    public static void exists(String URLName, CheckUrlAsync.OnResultCallback onResultCallback) {
        CheckUrlAsync checkUrlAsync = new CheckUrlAsync(onResultCallback);
        checkUrlAsync.execute(URLName);

    }

    /**
     * A button is added only when its listener is not null, so a null listener drops that button
     * even when a label is given. The dialog is created but not shown.
     */
    public static Dialog alertDialog(Context ctx, String message, String positiveButtonLabel, DialogInterface.OnClickListener positiveClickListener, String negativeButtonLabel, DialogInterface.OnClickListener negativeClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(message);
        if (positiveClickListener != null) {
            builder.setPositiveButton(positiveButtonLabel, positiveClickListener);
        }
        if (negativeClickListener != null) {
            builder.setNegativeButton(negativeButtonLabel, negativeClickListener);
        }
        return builder.create();
    }

    public static Drawable getPauseDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.ic_pause_white_36dp);
    }

    public static Drawable getPlayDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.ic_play_white_36dp);
    }

    /**
     * Inverted on purpose: play true gives the pause icon, and false gives the play icon.
     */
    public static Drawable getPlayPauseDrawable(Context context, boolean play) {
        return play ? getPauseDrawable(context) : getPlayDrawable(context);
    }

    /**
     * Multiplies by the system display density and truncates, so 3 dp at density 1.5 gives 4.5,
     * returned as 4. It uses the system metrics, so no context is needed.
     */
    public static int getDpInPx(int dp) {
        return (int) ((dp) * Resources.getSystem().getDisplayMetrics().density);
    }

}
