/*
 * Base activity that keeps a KhmerMusicProgress helper bound to MusicService while the activity is
 * in the foreground. onCreate registers this activity as both the music listener and the bind
 * callback. onResume starts the service if it is not running and then binds, and onPause unbinds.
 * The listener callbacks are empty so subclasses override only the ones they need.
 */
package com.k4k.musicoriginal.activities;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.k4k.musicoriginal.objects.MusicEvent;
import com.k4k.musicoriginal.utils.KhmerMusicProgress;

public class MusicCompatActivity extends AppCompatActivity implements MusicService.KhmerMusicListener, MusicService.OnMusicServiceBound {

    protected KhmerMusicProgress khmerMusicProgress = new KhmerMusicProgress();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        khmerMusicProgress.initialize(this, "null", this);
        khmerMusicProgress.addOnMusicServiceBound(this);

    }

    @Override
    protected void onResume() {

        super.onResume();

        // making sure that MusicService is running
        if (!isMyServiceRunning(MusicService.class)) {
            Intent service = new Intent(this, MusicService.class);
            startService(service);
        }

        khmerMusicProgress.bindService();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unbinding here pairs with the bind in onResume, giving one bind per resume/pause cycle.
        khmerMusicProgress.unbindService();
    }

    @Override
    public void onReadyToPlay(MusicEvent e) {

    }

    @Override
    public void onStart(MusicEvent e) {

    }

    @Override
    public void onServiceBound(MusicService musicService) {

    }

    @Override
    public void onServiceUnbound(MusicService musicService) {

    }

    @Override
    public void onStop(MusicEvent e) {

    }

    @Override
    public void onPrepared(MusicEvent e) {

    }

    @Override
    public void onComplete(MusicEvent e) {

    }

    @Override
    public void onBrokenURL(MusicEvent e) {

    }

    /*
     * @return "true" if service is running; otherwise, return "false"
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no limit on how many running services are returned, and each is
        // matched by its fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
