/*
 * Shows the music service's song list and highlights the song that is playing. The fragment binds
 * to MusicService in onResume and unbinds in onPause. Once connected, it registers itself as the
 * service's listener, loads the service's songList into the adapter and highlights the service's
 * current position. The start, completion and broken-URL callbacks move the highlight to the
 * event's position and store that position in oldPosition. bindProgress and unbindProgress bind
 * and unbind outside the lifecycle, keyed on whether musicService is set, and the bound flag tells
 * onPause whether an unbind is still owed.
 */
package com.k4k.musicoriginal.activities;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.k4k.musicoriginal.R;
import com.k4k.musicoriginal.adapters.SongAdapter;
import com.k4k.musicoriginal.objects.MusicEvent;

public class SongListFragment extends Fragment implements MusicService.KhmerMusicListener {
    private ListView songListView;
    private SongAdapter songAdt;
    private MusicService musicService;
    private ServiceConnection serviceConnection;
    /** True from the bind call, before the service connects, until the unbind call. */
    private boolean bound;
    /**
     * Last position highlighted or reported by an event; -1 means none yet, and the range checks
     * below skip -1, so nothing is highlighted before a position arrives.
     */
    private int oldPosition = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_song_list, container, false);
        songListView = (ListView) view.findViewById(R.id.now_playing_list);
        songAdt = new SongAdapter(view.getContext());

        if (songListView != null) songListView.setAdapter(songAdt);

        // When the container's tag holds the service, the list is filled at once instead of
        // waiting for the bind to connect.
        if (container.getTag() != null && container.getTag() instanceof MusicService) {
            musicService = (MusicService) container.getTag();
            songAdt.setSongList(musicService.songList);
            songAdt.notifyDataSetChanged();
        }

        // Only the connection object is made here; the bind itself happens in onResume, which runs
        // after the view exists.
        serviceConnection = bindMusicService();
        return view;
    }

    private ServiceConnection bindMusicService() {
        return new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                MusicService.MusicBinder binder = (MusicService.MusicBinder)service;
                //get service
                musicService = binder.getService();

                musicService.addKhmerMusicListener(SongListFragment.this);
                // Filled here too, for a view made while the container's tag held no service.
                songAdt.setSongList(musicService.songList);
                songAdt.notifyDataSetChanged();

                // Takes the service's current position; for example, with oldPosition -1 and the
                // service on song 3, oldPosition becomes 3.
                if (oldPosition != musicService.getSongPos()) {
                    oldPosition = musicService.getSongPos();
                }

                // Highlights only a position inside the list: with 5 songs, positions 0 to 4 pass,
                // while 5 and -1 are skipped.
                if (songAdt.songsList.size() > oldPosition && oldPosition >= 0) {
                    songAdt.highlightPos(songAdt.songsList.get(oldPosition));
                    songAdt.notifyDataSetChanged();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
    }

    @Override
    public void onPause() {
        // The listener is removed before unbinding so no events reach a paused fragment. There is
        // none before the service connects, and nothing is bound after unbindProgress.
        if (musicService != null) {
            musicService.removeKhmerMusicListener(this);
        }
        if (bound) {
            getActivity().unbindService(serviceConnection);
            bound = false;
        }
        // Cleared so that bindProgress sees no service and binds again.
        musicService = null;
        super.onPause();
        Log.e("SongListFragment", "Paused");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("SongListFragment", "Resume");
        // Binds on every resume, and BIND_AUTO_CREATE starts the service if it is not running.
        // bound is set at once because onPause must unbind even if the connection has not arrived.
        getActivity().bindService(new Intent(getActivity(), MusicService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    @Override
    public void onReadyToPlay(MusicEvent event) {

    }

    @Override
    public void onPrepared(MusicEvent event) {

    }

    @Override
    public void onStart(MusicEvent event) {
        Log.e("SongListFragment", "Start playing song.");
        // As on connect, only a position within the adapter's songsList is highlighted.
        if (songAdt.songsList.size() > event.getPosition() && event.getPosition() >= 0) {
            songAdt.highlightPos(songAdt.songsList.get(event.getPosition()));
            songAdt.notifyDataSetChanged();
        }
        // The position is kept even when it lies outside the list and was not highlighted.
        oldPosition = event.getPosition();
    }

    @Override
    public void onStop(MusicEvent event) {
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        Log.e("Fragment", "Attached" + activity.getClass().getSimpleName());
    }

    @Override
    public void onComplete(MusicEvent event) {
        // Completion moves the highlight the same way as onStart, with the same range check.
        if (songAdt.songsList.size() > event.getPosition() && event.getPosition() >= 0) {
            songAdt.highlightPos(songAdt.songsList.get(event.getPosition()));
            songAdt.notifyDataSetChanged();
        }
        oldPosition = event.getPosition();
    }

    @Override
    public void onBrokenURL(MusicEvent event) {
        if (songAdt.songsList.size() > event.getPosition() && event.getPosition() >= 0) {
            songAdt.highlightPos(songAdt.songsList.get(event.getPosition()));
            songAdt.notifyDataSetChanged();
        }
        oldPosition = event.getPosition();
        Log.e("Pos", "Broken song: " + event.getPosition());
    }

    /**
     * Binds only while no service is connected; musicService stays null until onServiceConnected
     * runs.
     */
    public void bindProgress() {
        if (musicService == null) {
            getActivity().bindService(new Intent(getActivity(), MusicService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            bound = true;
        }
    }

    public void unbindProgress() {
        // Does nothing before the service connects. Otherwise it drops the listener, unbinds and
        // clears bound, so onPause will not unbind a second time.
        if (musicService != null) {
            musicService.removeKhmerMusicListener(this);
            getActivity().unbindService(serviceConnection);
            bound = false;

            musicService = null;
        }
    }
}
