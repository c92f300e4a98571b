/*
 * Shows album art for the song the music service is playing. The song and artist come first from
 * fragment arguments, then from the bound service on resume and on binding, and from each prepared
 * track; each of these paths that has a song calls loadArtistImage. Creating the view does not
 * load an image, so nothing is drawn until one of those later calls arrives. Image bytes arrive on
 * Parse callbacks and are drawn into the same view with Glide.
 */
package com.k4k.musicoriginal.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.k4k.musicoriginal.R;
import com.k4k.musicoriginal.objects.Artist;
import com.k4k.musicoriginal.objects.KhmerSong;
import com.k4k.musicoriginal.objects.MusicEvent;
import com.k4k.musicoriginal.utils.OnMusicUpdateListener;
import com.k4k.musicoriginal.utils.ParseDBInterface;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.List;

public class AlbumFragment extends MusicCompatFragment implements OnMusicUpdateListener, MusicService.OnMusicServiceBound {

    private View v;
    private KhmerSong song;
    private Artist artist;
    private ImageView nowPlayingAlbum;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        v = inflater.inflate(R.layout.fragment_album, container, false);
        Log.e("Album", "" + getArguments());
        // The artist comes from the song at Position in a list stored as SONG_0 to SONG_(Count-1).
        // For example, Count 3 and Position 1 reads SONG_1. A Position outside that range, a
        // missing Count, or an artist already set leaves artist unchanged.
        if (getArguments() != null && getArguments().containsKey("Artist") && artist == null) {
            List<KhmerSong> songs = new ArrayList<>();
            if (getArguments().getInt("Count", 0) > 0) {
                int count = getArguments().getInt("Count", 0);
                for (int i = 0; i < count; i++) {
                    songs.add(getArguments().getParcelable("SONG_" + i));
                }
            }
            int pos = getArguments().getInt("Position", -1);
            if (pos >= 0 && pos < songs.size()) {
                KhmerSong khmerSong = songs.get(pos);
                if (khmerSong != null && khmerSong.getArtist() != null)
                    this.artist = khmerSong.getArtist();
            }
        }
        if (getArguments() != null && getArguments().containsKey("Song")) {
            this.song = getArguments().getParcelable("Song");
        }

        // A given playlist name is set at once; otherwise the fragment waits for the service-bound
        // callback, which supplies the name from the service.
        if (getArguments() != null && getArguments().containsKey("PlaylistName")) {
            String playlistName = getArguments().getString("PlaylistName");
            khmerMusicProgress.setPlaylistName(playlistName);
        } else {
            khmerMusicProgress.addOnMusicServiceBound(this);
        }
        khmerMusicProgress.setOnMusicUpdateListener(this);

        return v;
    }

    /**
     * Image sources are tried in order: the song's image URL, then the held artist's image file,
     * and last the artist refetched by id. The view is looked up on each call, and nothing happens
     * if the layout lacks it.
     */
    private void loadArtistImage() {
        nowPlayingAlbum = (ImageView) v.findViewById(R.id.now_playing_album);
        if (nowPlayingAlbum != null) {
            if (song != null && song.getImage() != null) {
                Glide.with(getActivity())
                        .load(song.getImage())
                        .into(nowPlayingAlbum);
            } else if (artist != null && artist.getImage() != null) {
                artist.getImage().getDataInBackground(new GetDataCallback() {
                    @Override
                    public void done(byte[] bytes, ParseException e) {
                        Log.e("Album", "" + bytes);
                        // A failed or empty download leaves the current image unchanged, as does
                        // one that ends after the fragment has left its activity.
                        if (bytes != null && bytes.length > 0 && getActivity() != null) {
                            Glide.with(getActivity())
                                    .load(bytes)
                                    .into(nowPlayingAlbum);
                        }
                    }
                });
            } else if (artist != null) {
                // The held artist has no image, so the artist is fetched again by its object id
                // and the image is read from the fetched copy.
                ParseDBInterface.getArtistById(artist.getObjectId(), new GetCallback<Artist>() {
                    @Override
                    public void done(Artist fetchedArtist, ParseException e) {
                        // On a fetch error, or when the artist has no image, nothing is shown.
                        if (e == null && fetchedArtist.getImage() != null) {
                            fetchedArtist.getImage().getDataInBackground(new GetDataCallback() {
                                @Override
                                public void done(byte[] bytes, ParseException e) {
                                    Log.e("Album", "" + bytes);
                                    // Empty or failed downloads draw nothing, and a
                                    // NullPointerException while drawing is ignored, so the
                                    // current image stays.
                                    if (bytes != null && bytes.length > 0) {
                                        try {
                                            Glide.with(getActivity())
                                                    .load(bytes)
                                                    .into(nowPlayingAlbum);
                                        } catch (NullPointerException exception) {

                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onPrepared(MusicEvent e) {
        super.onPrepared(e);
        if (getActivity() != null) {
            setSong(e.getKhmerSong());
        }
    }

    @Override
    public void onStart(MusicEvent e) {
        super.onStart(e);
        Log.e("AlbumFragment", "Starting song " + khmerMusicProgress.getPlaylistName());
        // The cast requires a NowPlayingActivity as the host; any other host fails here.
        if (getActivity() != null) {
            ((NowPlayingActivity) getActivity()).hideDownloadMenu();
        }
    }

    /**
     * A null artist is stored but starts no reload, so the last image stays visible.
     */
    public void setArtist(Artist artist) {
        this.artist = artist;
        if (artist != null) {
            loadArtistImage();
        }
    }

    /**
     * The artist is replaced by the song's own, even when that is null, so the lookup may fall
     * back to the song's image alone.
     */
    public void setSong(KhmerSong song) {
        this.song = song;
        if (song != null) {
            this.artist = this.song.getArtist();
            loadArtistImage();
        }
    }

    @Override
    public void onBrokenURL(MusicEvent e) {
        super.onBrokenURL(e);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a bound service, the song and artist from the arguments are kept and no image
        // loads here.
        if (khmerMusicProgress.getMusicService() != null) {
            this.song = khmerMusicProgress.getMusicService().playingSong;
            Log.e("AlbumFragment", "" + this.song);
            if (song != null) {
                this.artist = this.song.getArtist();
                Log.e("AlbumFragment", "" + this.song.getImage());
            }
            if (song != null)
                loadArtistImage();
        }
    }

    @Override
    public void onMusicPlayedPaused(Intent intent) {
        if (intent.hasExtra("is_playing") && intent.getBooleanExtra("is_playing", false)) {
        }
    }

    @Override
    public void onServiceBound(MusicService musicService) {
        khmerMusicProgress.setPlaylistName(musicService.getPlaylistName());
        this.song = khmerMusicProgress.getMusicService().playingSong;
        if (song != null)
            loadArtistImage();
    }

    @Override
    public void onServiceUnbound(MusicService musicService) {

    }
}
