/*
 * A now-playing bar that shows the current song's title, singer and cover, a seek bar, a loading
 * spinner and previous, next and play/pause buttons backed by a MusicService. It follows the
 * service in two ways: setMusicService registers it as the service's listener, and a single-thread
 * scheduler posts a message every 200 ms so a Handler can poll the service's state. Button clicks
 * call the service and then refresh the bar from its state. Nothing is shown until setMusicService
 * supplies a service. setPaused suspends the polling updates, and shutdownUpdates stops the
 * scheduler for good.
 */
package com.k4k.musicoriginal.objects;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.k4k.musicoriginal.R;
import com.k4k.musicoriginal.activities.MusicService;
import com.k4k.musicoriginal.activities.Navigator;
import com.k4k.musicoriginal.listener.OnPlayBarClickListener;
import com.k4k.musicoriginal.utils.ParseDBInterface;
import com.k4k.musicoriginal.utils.Utils;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PlayerBarView extends LinearLayout implements MusicService.KhmerMusicListener,
        OnPlayBarClickListener {
    /**
     * Delay in milliseconds between one poll post and the next, so about five polls per second.
     */
    private static final int REFRESH_TIME_RATE = 200;
    private ProgressBar loadingBar;
    private SeekBar seekBar;
    private ImageButton playPauseButton;
    private MusicService musicService;
    /**
     * Created only outside the layout editor and set to null by shutdownUpdates, so it is null in
     * the editor and after shutdown.
     */
    private ScheduledExecutorService myScheduledExecutorService;

    /**
     * While true, the polling handler returns immediately and leaves the views as they are.
     */
    private boolean paused = false;
    /**
     * The song whose cover is shown; refreshStatus compares it to the service's playing song to
     * decide when to reload the image.
     */
    private KhmerSong khmerSong = null;
    private ImageView imageView;
    private TextView textViewSinger;
    private TextView textViewTitle;

    public PlayerBarView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public PlayerBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public PlayerBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Inflating with attachToRoot true adds the layout's views into this LinearLayout, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.element_now_playing, this, true);
        loadingBar = (ProgressBar) findViewById(R.id.loading_bar);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
        imageView = (ImageView) findViewById(R.id.imageViewSinger);
        textViewSinger = (TextView) findViewById(R.id.textViewSinger);
        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        // Removes the seek bar's default padding so its track reaches the edges of its bounds.
        seekBar.setPadding(0,0,0,0);
        View prevButton = this.findViewById(R.id.backButton);
        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                prevPressed(v);
            }
        });
        View nextButton = this.findViewById(R.id.fowardButton);
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPressed(v);
            }
        });
        playPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayPauseClick(v);
            }
        });
        // Periodically refresh the playback state, except in the layout editor
        if (!isInEditMode()) {
            // monitorHandler is already set here because field initializers run before the
            // constructor calls init. The Runnable runs on the pool thread and only sends a
            // message, so the view updates happen in the Handler on the thread that created this
            // view.
            myScheduledExecutorService
                    = Executors.newScheduledThreadPool(1);
            myScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    monitorHandler.sendMessage(monitorHandler.obtainMessage());
                }
            }, 0, REFRESH_TIME_RATE, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Shows the spinner in place of the play/pause button while loading; the button becomes
     * INVISIBLE rather than GONE, so it keeps its space in the layout.
     */
    public void loadingStatus(boolean loading) {
        if (null != loadingBar) {
            loadingBar.setVisibility(loading ? VISIBLE : GONE);
        }
        if (null != playPauseButton) {
            playPauseButton.setVisibility(loading ? INVISIBLE : VISIBLE);
        }
    }

    /**
     * Runs once per poll. With no service or while paused it changes nothing. Otherwise finished
     * playback resets the seek bar, playing updates it, and the remaining states only toggle the
     * spinner.
     */
    private Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (null == musicService || paused) {
                return;
            }
            if (musicService.isFinished) {
                clearInfo();
            } else if (musicService.isPng()) {
                // Only when the bar was hidden does the poll reveal it and redraw the play/pause
                // icon; otherwise the icon is left to refreshStatus.
                if (getVisibility() == GONE) {
                    setVisibility(VISIBLE);
                    playPauseButton.setImageDrawable(Utils.getPlayPauseDrawable(getContext(),
                            musicService.isPng()));
                }
                seekBar.setVisibility(VISIBLE);
                int dur = musicService.getDur();
                int pos = musicService.getPos();
                // Max and progress both come from the service, so the thumb sits at position over
                // duration, e.g. 30000 of 120000 puts it a quarter of the way along.
                seekBar.setMax(dur);
                seekBar.setProgress(pos);
            } else if (musicService.isPreparing()) {
                loadingStatus(true);
            } else {
                loadingStatus(false);
            }
        }
    };

    public void clearInfo() {
        // Only the progress resets; the maximum, visibility and texts keep their last values.
        try {
            seekBar.setProgress(0); // Clear the past information
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers this bar as the service's listener and immediately syncs text, icon and cover;
     * passing null just drops the reference without registering anything.
     */
    public void setMusicService(MusicService musicService) {
        this.musicService = musicService;
        if (null != this.musicService) {
            this.musicService.addKhmerMusicListener(this);
            refreshTitleAndSinger();
            refreshStatus();
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public void onReadyToPlay(MusicEvent e) {
        // The service reports it can play, so the spinner gives way to the play/pause button.
        loadingStatus(false);
    }

    @Override
    public void onStart(MusicEvent e) {

    }

    @Override
    public void onStop(MusicEvent e) {

    }

    @Override
    public void onComplete(MusicEvent e) {
        // Recomputes the icon and spinner, and the cover too if the playing song object changed.
        refreshStatus();
    }

    @Override
    public void onPrepared(MusicEvent e) {
        // A newly prepared song makes a hidden bar visible before its title, singer and status are
        // refreshed.
        if (this.getVisibility() == GONE) {
            this.setVisibility(VISIBLE);
        }
        refreshTitleAndSinger();
        refreshStatus();
    }

    private void refreshTitleAndSinger() {
        // Does nothing until a service with a playing song is set.
        if (this.musicService != null && this.musicService.playingSong != null) {
            String songTitle = musicService.playingSong.getSongTitle();
            textViewTitle.setText(songTitle);
            Rect bounds = new Rect();
            Paint textPaint = textViewTitle.getPaint();
            // Measures the title's drawn width in pixels with the view's own paint; e.g. a 300 px
            // title in a 280 px wide view gives 300 > 260, so the title is selected.
            textPaint.getTextBounds(songTitle, 0, songTitle.length(), bounds);
            int textWidth = bounds.width();
            // Select the title so that a too long text scrolls
            if (textWidth > textViewTitle.getMeasuredWidth() - 20) {
                textViewTitle.setSelected(true);
            }
            textViewSinger.setText(this.musicService.playingSong.getSinger());
        }
    }

    @Override
    public void onBrokenURL(MusicEvent e) {

    }

    public void refreshStatus() {
        if (this.musicService != null) {
            // Recomputes the spinner from the service instead of keeping the state a click set.
            loadingStatus(musicService.isPreparing());
            playPauseButton.setImageDrawable(Utils.getPlayPauseDrawable(getContext(),
                    musicService.isPng()));
            // Compares references, not equals, so the cover reloads whenever the service hands
            // over a different song object, even one with the same object id.
            if (khmerSong == null || khmerSong != this.musicService.playingSong) {
                this.khmerSong = this.musicService.playingSong;
                loadImage(true);
            }

        }
    }

    public void loadImage(final boolean animate) {
        // If the hosting Navigator activity is already destroyed, the bar drops its service
        // reference and loads nothing.
        if (getContext() instanceof Navigator && ((Navigator) getContext()).isDestroyed()) {
            try {
                musicService=null;
                finalize();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        } else {
            // Uses the first available source: the song's own image string, then the artist's
            // Parse image file, then the artist record fetched by object id. When the song has no
            // image and no artist, nothing loads.
            if (khmerSong != null && khmerSong.getImage() != null) {
                // Glide is bound to the view's context; the default cover shows while loading and
                // on error, and animate false turns off Glide's animation.
                DrawableRequestBuilder<String> builder = Glide.with(getContext())
                        .load(khmerSong.getImage())
                        .placeholder(R.drawable.default_album_cover)
                        .error(R.drawable.default_album_cover);
                if (!animate) {
                    builder.dontAnimate();
                }
                builder.into(imageView);
            } else if (khmerSong != null && khmerSong.getArtist() != null &&
                    khmerSong.getArtist().getImage() != null) {
                ParseFile image = khmerSong.getArtist().getImage();
                // Bytes arrive in a background callback; missing or empty data leaves the current
                // image. The application's Glide still loads once the screen has closed.
                image.getDataInBackground(new GetDataCallback() {
                    @Override
                    public void done(byte[] data, ParseException e) {
                        Log.e("Album", "" + data);
                        if (data != null && data.length > 0) {
                            DrawableRequestBuilder builder = Glide.with(getContext().getApplicationContext())
                                    .load(data)
                                    .placeholder(R.drawable.default_album_cover)
                                    .error(R.drawable.default_album_cover);
                            if (!animate) {
                                builder.dontAnimate();
                            }
                            builder.into(imageView);
                        }
                    }
                });
            } else if (khmerSong != null && khmerSong.getArtist() != null) {
                String objectId = khmerSong.getArtist().getObjectId();
                // This path fetches the full Artist record first, because the song's artist has an
                // id but no image loaded.
                ParseDBInterface.getArtistById(objectId, new GetCallback<Artist>() {
                    @Override
                    public void done(Artist object, ParseException e) {
                        if (null == e && object.getImage() != null) {
                            // Only runs when the fetch returned no error and the singer has an
                            // image.
                            object.getImage().getDataInBackground(new GetDataCallback() {
                                @Override
                                public void done(byte[] data, ParseException e) {
                                    if (data != null && data.length > 0) {
                                        DrawableRequestBuilder builder = Glide.with(getContext().getApplicationContext())
                                                .load(data)
                                                .placeholder(R.drawable.default_album_cover)
                                                .error(R.drawable.default_album_cover);
                                        if (!animate) {
                                            builder.dontAnimate();
                                        }
                                        builder.into(imageView);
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
    public void repeatPressed(View view) {
    }

    @Override
    public void prevPressed(View view) {
        // Shows the spinner at once; refreshStatus below then sets it from the service's
        // isPreparing, so it stays only while the service is still preparing.
        loadingStatus(true);
        if (null != musicService) {
            musicService.playPrev();
        }
        refreshStatus();
    }

    @Override
    public void nextPressed(View view) {
        loadingStatus(true);
        if (null != musicService) {
            musicService.playNext(true);
        }
        refreshStatus();
    }

    @Override
    public void shufflePressed(View view) {
    }

    @Override
    public void onPlayPauseClick(View view) {
        if (null == musicService) {
            return;
        }
        // Toggles from the service's current state: resume when not playing, pause when playing,
        // then refresh the icon to match.
        if (!musicService.isPng()) {
            musicService.resumePlayer();
        } else {
            musicService.pausePlayer();
        }
        refreshStatus();
    }

    /**
     * Stops future polls, after which the bar follows the service only through its listener
     * callbacks; calling it again does nothing.
     */
    public void shutdownUpdates() {
        if (null != myScheduledExecutorService) {
            myScheduledExecutorService.shutdown();
            myScheduledExecutorService = null;
        }
    }
}
