/*
 * Base activity that keeps a connection to MusicService and shows or hides a floating action
 * button as playback changes. onCreate registers this activity with KhmerMusicProgress as music
 * listener and bound callback. onResume starts the service if it is not running and then binds,
 * and onPause unbinds, so the binding only lasts while the activity is in the foreground.
 * Subclasses assign fab, and every visibility change checks it for null.
 */
package com.k4k.musicoriginal.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.k4k.musicoriginal.objects.MusicEvent;
import com.k4k.musicoriginal.utils.KhmerMusicProgress;

public class FabCompatActivity extends AppCompatActivity implements MusicService.KhmerMusicListener, MusicService.OnMusicServiceBound {
    protected KhmerMusicProgress khmerMusicProgress = new KhmerMusicProgress();
    protected FloatingActionButton fab;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes the literal string "null" as the second argument.
        khmerMusicProgress.initialize(this, "null", this);
        khmerMusicProgress.addOnMusicServiceBound(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starting the service before binding keeps it running after unbindService in onPause.
        if (!isMyServiceRunning(MusicService.class)) {
            startService(new Intent(this, MusicService.class));
        }
        khmerMusicProgress.bindService();
    }

    @Override
    protected void onPause() {
        super.onPause();

        khmerMusicProgress.unbindService();
    }

    @Override
    public void onReadyToPlay(MusicEvent e) {
    }

    @Override
    public void onPrepared(MusicEvent e) {
    }

    @Override
    public void onStart(MusicEvent e) {
        if (fab != null) {
            fab.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStop(MusicEvent e) {

    }

    @Override
    public void onComplete(MusicEvent e) {

    }

    /**
     * The fab is shown when the service reports isPng or isPaused, and hidden otherwise.
     */
    @Override
    public void onServiceBound(MusicService service) {
        // Set the fab
        if (service.isPng() || service.isPaused()) {
            if (fab != null) {
                fab.setVisibility(View.VISIBLE);
            }
        } else {
            if (fab != null) {
                fab.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onServiceUnbound(MusicService service) {

    }

    /**
     * Returns true when any running service has the same class name; Integer.MAX_VALUE places no
     * limit on how many running services are returned.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBrokenURL(MusicEvent e) {

    }


}
