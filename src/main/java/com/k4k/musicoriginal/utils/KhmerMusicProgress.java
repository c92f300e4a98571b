/*
 * Connects an Activity to MusicService and passes on only the events of one playlist. initialize
 * stores the activity, playlist name and a downstream listener and builds the ServiceConnection.
 * bindService then binds and, if an OnMusicUpdateListener is set, registers a receiver for
 * ACTION_MUSIC_UPDATE_FAB; unbindService undoes both. Once connected, the object registers itself
 * with the service, highlights the playing song in the SongAdapter and notifies each
 * OnMusicServiceBound callback. Playback callbacks reach the downstream listener only while the
 * service's playlist name equals this object's, so events from another playlist are dropped.
 */
package com.k4k.musicoriginal.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.widget.ListView;

import com.k4k.musicoriginal.activities.MusicService;
import com.k4k.musicoriginal.adapters.SongAdapter;
import com.k4k.musicoriginal.objects.KhmerSong;
import com.k4k.musicoriginal.objects.MusicEvent;

import java.util.ArrayList;

public class KhmerMusicProgress implements MusicService.KhmerMusicListener {
    private Activity activity;
    private MusicService musicService;
    private ServiceConnection serviceConnection;
    /**
     * Downstream receiver of the playlist-filtered events; when null, events stop after the
     * adapter update.
     */
    private MusicService.KhmerMusicListener listener;
    private SongAdapter songAdt;

    private ListView songListView;
    /**
     * Last highlighted song index; -1 means none yet, so the first connect to a matching playlist
     * differs from any valid index and triggers the highlight.
     */
    private int oldPosition = -1;
    private String playlistName;
    /**
     * Set when the service reported a new position but the adapter was missing or too short to
     * highlight it; the caller reads and clears it through isSongChanged and setSongChanged.
     */
    private boolean songChanged = false;
    private KhmerSong playingSong;
    /**
     * Callbacks notified after each connect and after an unbind; addOnMusicServiceBound keeps
     * entries unique.
     */
    private ArrayList<MusicService.OnMusicServiceBound> musicServiceBounds = new ArrayList<>();

    private IntentFilter updateFabFilter = new IntentFilter(MusicService.ACTION_MUSIC_UPDATE_FAB);
    /**
     * Relays play/pause broadcasts to whichever OnMusicUpdateListener is set when the broadcast
     * arrives.
     */
    private BroadcastReceiver updateFabBroadCaster = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (MusicService.ACTION_MUSIC_UPDATE_FAB.equals(intent.getAction())) {
                if (onMusicUpdateListener != null) {
                    onMusicUpdateListener.onMusicPlayedPaused(intent);
                }
            }
        }
    };

    private OnMusicUpdateListener onMusicUpdateListener = null;

    public void setOnMusicUpdateListener(OnMusicUpdateListener onMusicUpdateListener) {
        this.onMusicUpdateListener = onMusicUpdateListener;
    }

    public OnMusicUpdateListener getOnMusicUpdateListener() {
        return onMusicUpdateListener;
    }

    /**
     * Must run before bindService, since it creates the ServiceConnection that bindService and
     * unbindService both pass to the activity.
     */
    public void initialize(Activity context, String playlistName, MusicService.KhmerMusicListener khmerMusicListener) {
        this.activity = context;
        this.listener = khmerMusicListener;
        this.playlistName = playlistName;
        this.serviceConnection = bindMusicService();
    }

    //connect to the service
    private ServiceConnection bindMusicService() {
        ServiceConnection musicConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast relies on this connection being used only to bind MusicService, as
                // bindService does.
                MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
                //get service
                musicService = binder.getService();

                //listen to music
                musicService.addKhmerMusicListener(KhmerMusicProgress.this);

                // Example: the service plays this playlist at index 3 and oldPosition is -1, so
                // song 3 is highlighted and oldPosition becomes 3; a later reconnect while still
                // at 3 skips this block.
                if (musicService.getPlaylistName().equals(playlistName) && oldPosition != musicService.getSongPos()) {
                    // the service plays this playlist at a new position: highlight that song
                    Log.e("Pos", oldPosition + ":" + musicService.getSongPos());
                    oldPosition = musicService.getSongPos();
                    // The size check keeps the get in range; with no adapter yet or too few songs,
                    // songChanged records the pending highlight instead.
                    if (songAdt != null && songAdt.songsList.size() > oldPosition) {
                        playingSong = songAdt.songsList.get(oldPosition);
                        songAdt.highlightPos(playingSong); //set the song highlighted
                        songAdt.notifyDataSetChanged();
                        Log.e("Pos", oldPosition + "1." + songAdt.songsList.size());
                    } else {
                        songChanged = true;
                    }
                }
                // Runs on every connect, whether or not the playlist matched.
                handleMusicServiceBoundEvent();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        return musicConnection;
    }

    /**
     * The receiver is registered only if a listener is set now; keep the listener unchanged until
     * unbindService so the unregister there matches this registration.
     */
    public void bindService() {
        //bind music service
        activity.bindService(new Intent(activity, MusicService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        if (onMusicUpdateListener != null) {
            activity.registerReceiver(updateFabBroadCaster, updateFabFilter);
        }
    }


    public void unbindService() {
        // musicService is set only once onServiceConnected has run. Before that, the binding is
        // still released, but no unbound callbacks fire.
        if (musicService != null) {

            // This object is what onServiceConnected registered; the listener goes too, as a
            // screen such as Now Playing also registers itself with the service.
            musicService.removeKhmerMusicListener(this);
            musicService.removeKhmerMusicListener(this.listener);
            activity.unbindService(serviceConnection);
            // Unbound callbacks still get the last service reference after the binding is
            // released.
            handleMusicServiceUnboundEvent();
        } else {
            activity.unbindService(serviceConnection);
        }
        if (onMusicUpdateListener != null) {
            activity.unregisterReceiver(updateFabBroadCaster);
        }
    }

    public void setListener(MusicService.KhmerMusicListener listener) {
        this.listener = listener;
    }

    public void setSongAdt(SongAdapter songAdt) {
        this.songAdt = songAdt;
    }

    /**
     * musicService is assigned before this object is added as a service listener, so it is
     * non-null whenever these callbacks run.
     */
    @Override
    public void onPrepared(MusicEvent e) {
        if (musicService.getPlaylistName().equals(playlistName) && listener != null) {
            listener.onPrepared(e);
        }
    }

    @Override
    public void onStart(MusicEvent e) {
        if (musicService.getPlaylistName().equals(playlistName) && listener != null) {
            listener.onStart(e);
        }
    }

    @Override
    public void onStop(MusicEvent e) {
        if (musicService.getPlaylistName().equals(playlistName) && listener != null) {
            listener.onStop(e);
        }
    }

    @Override
    public void onReadyToPlay(MusicEvent e) {

    }

    @Override
    public void onComplete(MusicEvent e) {

        // The highlight follows the event's position, and oldPosition is updated so a reconnect at
        // that index does not repeat it; the adapter refreshes before the downstream listener is
        // called.
        if (musicService.getPlaylistName().equals(playlistName) && songAdt != null) {

            songAdt.highlightPos(songAdt.songsList.get(e.getPosition()));
            songAdt.notifyDataSetChanged();
            oldPosition = e.getPosition();
        }
        if (musicService.getPlaylistName().equals(playlistName) && listener != null) {
            listener.onComplete(e);
        }
    }

    @Override
    public void onBrokenURL(MusicEvent e) {

    }


    public boolean isSongChanged() {
        return songChanged;
    }

    public void setSongChanged(boolean songChanged) {
        this.songChanged = songChanged;
    }

    public KhmerSong getPlayingSong() {
        return playingSong;
    }

    public void addOnMusicServiceBound(MusicService.OnMusicServiceBound onMusicServiceBound) {
        // Duplicates are found with equals, so one callback is notified once per event.
        if (!musicServiceBounds.contains(onMusicServiceBound)) {
            musicServiceBounds.add(onMusicServiceBound);
        }
    }

    private void handleMusicServiceBoundEvent() {
        for (MusicService.OnMusicServiceBound listener : musicServiceBounds) {
            if (listener != null) {
                listener.onServiceBound(musicService);
            }
        }
    }

    private void handleMusicServiceUnboundEvent() {
        for (MusicService.OnMusicServiceBound listener : musicServiceBounds) {
            if (listener != null) {
                listener.onServiceUnbound(musicService);
            }
        }
    }

    public void setPlaylistName(String playlistName) {
        this.playlistName = playlistName;
    }

    public String getPlaylistName() {
        return playlistName;
    }

    public MusicService getMusicService() {
        return musicService;
    }
}
