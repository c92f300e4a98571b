/*
 * Base pager fragment that binds KhmerMusicProgress to MusicService and listens for service
 * broadcasts while resumed. onCreateView initializes the helper and finishes building the intent
 * filter. onResume and onPause then bind and register, or unbind and unregister, only after
 * isInitialized is set, so the two stay paired. On ACTION_MUSIC_CHANGE the receiver reads the song
 * and position extras and forwards them to handleSongChange, which subclasses override.
 */
package com.k4k.musicoriginal.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.k4k.musicoriginal.objects.FragmentPagerBase;
import com.k4k.musicoriginal.objects.MusicEvent;
import com.k4k.musicoriginal.utils.KhmerMusicProgress;

public class MusicCompatFragment extends FragmentPagerBase implements MusicService.KhmerMusicListener {

    protected KhmerMusicProgress khmerMusicProgress = new KhmerMusicProgress();

    private boolean isInitialized = false;

    public MusicCompatFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        khmerMusicProgress.initialize(getActivity(), "null", this);
        // This flag gates onResume and onPause, so a fragment that never built its view neither
        // binds nor registers, and never unbinds or unregisters.
        isInitialized = true;

        //  -- UPDATE FAB --
        updateFabFilter.addAction(MusicService.ACTION_MUSIC_SERVICE_DESTROYED);
        updateFabFilter.addAction(MusicService.ACTION_MUSIC_CHANGE);

        return v;

    }

    @Override
    public void onResume() {
        super.onResume();
        //      -- SERVICE --
        if(isInitialized) {
            khmerMusicProgress.bindService();

            //  -- UPDATE FAB --
            getActivity().registerReceiver(updateFabBroadCaster, updateFabFilter);
        }
    }


    @Override
    public void onPause() {

        // This uses the same condition as onResume, so unregisterReceiver only runs when
        // registerReceiver did.
        if(isInitialized) {
            //      -- SERVICE --
            khmerMusicProgress.unbindService();

            //  -- UPDATE FAB --
            getActivity().unregisterReceiver(updateFabBroadCaster);
        }

        super.onPause();
    }

    @Override
    public void onReadyToPlay(MusicEvent e) {

    }

    @Override
    public void onStart(MusicEvent e) {

    }

    @Override
    public void onStop(MusicEvent e) {

    }

    @Override
    public void onComplete(MusicEvent e) {
        Log.e("Pos", "Playing next song: " + e.getPosition());
    }

    @Override
    public void onPrepared(MusicEvent e) {

    }

    @Override
    public void onBrokenURL(MusicEvent e) {
        Log.e("Pos", "Broken song: " + e.getPosition());
    }

    /**
     * Field initializers run before the constructor body, so the filter exists by the time
     * onCreateView adds to it.
     */
    private IntentFilter updateFabFilter = new IntentFilter(MusicService.ACTION_MUSIC_UPDATE_FAB);

    private BroadcastReceiver updateFabBroadCaster = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The FAB update and service destroyed actions are matched here but take no action in
            // this class.
            if (MusicService.ACTION_MUSIC_UPDATE_FAB.equals(intent.getAction())) {

            } else if (MusicService.ACTION_MUSIC_SERVICE_DESTROYED.equals(intent.getAction())) {


            } else if (MusicService.ACTION_MUSIC_CHANGE.equals(intent.getAction())) {
                Parcelable song = intent.getParcelableExtra("song");
                // The position is -1 when the broadcast carries no "position" extra.
                int position = intent.getIntExtra("position", -1);
                handleSongChange(song, position);
            }
        }
    };

    /**
     * No-op hook called for each ACTION_MUSIC_CHANGE broadcast. The song may be null if the extra
     * is missing.
     */
    protected void handleSongChange(Parcelable song, int position) {

    }


}
