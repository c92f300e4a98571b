/*
 * Does the same startup work as the standard application class. It reads the Parse application id,
 * client key and server URL from the manifest meta-data, registers the Artist and
 * RequestParseObject subclasses, initialises Parse, then sets the static context and starts the
 * file downloader with logging on. A missing package entry or meta-data bundle is logged and Parse
 * stays uninitialised, but the context and downloader are still set up.
 */
package com.k4k.musicoriginal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.k4k.musicoriginal.objects.Artist;
import com.k4k.musicoriginal.objects.RequestParseObject;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadLog;
import com.parse.Parse;
import com.parse.ParseObject;

/**
 * Starter Application
 */
public class StarterApplication64k extends MultiDexApplication {
    private static final String TAG = "com.camant.khmersong";
    public static Context CONTEXT;

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.enableLocalDatastore(this);
        ApplicationInfo app = null;

        try {
            app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            Parse.Configuration.Builder builder = new Parse.Configuration.Builder(StarterApplication64k.this);
            // Only keys present in the meta-data are applied; a missing one leaves that builder
            // setting untouched.
            if (bundle.getString("com.parse.APPLICATION_ID") != null)
                builder.applicationId(bundle.getString("com.parse.APPLICATION_ID"));
            if (bundle.getString("com.parse.CLIENT_KEY") != null)
                builder.clientKey(bundle.getString("com.parse.CLIENT_KEY"));
            if (bundle.getString("com.parse.SERVER_URL") != null) {
                builder.server(bundle.getString("com.parse.SERVER_URL"));
            }
            builder.enableLocalDataStore();
            // Registration comes before Parse.initialize and shares its try block, so a meta-data
            // failure skips both.
            ParseObject.registerSubclass(Artist.class);
            ParseObject.registerSubclass(RequestParseObject.class);
            Parse.initialize(builder.build());
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            if (e instanceof PackageManager.NameNotFoundException) {
                Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
            } else if (e instanceof NullPointerException) {
                Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
            }
        }
        // Set outside the try block so the static context exists even when Parse could not be
        // configured.
        CONTEXT = this;
        FileDownloadLog.NEED_LOG = true;
        FileDownloader.init(this);
    }
}
