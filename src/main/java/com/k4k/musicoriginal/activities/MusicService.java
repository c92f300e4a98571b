package com.k4k.musicoriginal.activities;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.k4k.musicoriginal.R;
import com.k4k.musicoriginal.objects.KhmerSong;
import com.k4k.musicoriginal.objects.MusicEvent;
import com.k4k.musicoriginal.utils.CheckUrlAsync;
import com.k4k.musicoriginal.utils.SongDBController;
import com.k4k.musicoriginal.utils.Utils;

import java.util.ArrayList;
import java.util.Random;
import java.util.Stack;

/**
 * {@link Service} for playing musics.
 */
public class MusicService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnBufferingUpdateListener {
    /**
     * Action when music service has stop playing music.
     */
    public static final String ACTION_MUSIC_SERVICE_DESTROYED = "com.camant.khmersong.music_service_destroyed";
    /**
     * Action sent to update the play state of the floating action button.
     */
    public static final String ACTION_MUSIC_UPDATE_FAB = "com.camant.khmersong.music_update_fab";
    /**
     * Default value for Shared Preferences Name.
     */
    public static final String PREF_NAME = "KHMER_MUSIC";
    /**
     * Default value for Shared Preferences Key Init.
     */
    public static final String PREF_KEY_INIT = "KHMER_MUSIC_INIT";
    /**
     * Repeat none of a song list.
     */
    public static final int REPEAT_NONE = 0;
    /**
     * Repeat all of a song list.
     */
    public static final int REPEAT_ALL = 2;
    /**
     * Repeat one song of a song list.
     */
    public static final int REPEAT_ONE = 1;
    /**
     * Action sent when a song starts loading.
     */
    public static final String ACTION_MUSIC_LOADING = "com.camant.khmersong.music_loading";
    /**
     * Default value for Shared Preferences Key Playing Index.
     */
    public static final String PREF_KEY_PLAYING_INDEX = "KHMER_MUSIC_PLAYING_INDEX";
    /**
     * Default value for Shared Preferences Key Was Playing.
     */
    public static final String PREF_KEY_WAS_PLAYING = "KHMER_MUSIC_WAS_PLAYING";
    /**
     * Default value for Shared Preferences Key Player Quit.
     */
    public static final String PREF_KEY_QUIT = "KHMER_MUSIC_PLAYER_QUIT";
    /**
     * Identity value for Music Service Notification.
     */
    private static final int NOTIFICATION_ID = 27;
    /**
     * Request code for Music Service Notification.
     */
    private static final int REQUEST_CODE = 127;
    /**
     * Broadcast listener for the notification bar.
     */
    public static NotificationListener notificationListener;
    /**
     * Remote view of the notification bar.
     */
    public static RemoteViews notificationView;
    /**
     * Remote view of the small notification bar.
     */
    public static RemoteViews smallNotificationView;
    /**
     * Whether the music is shuffled or not.
     */
    public static boolean shuffle = false;
    /**
     * Value of repeat with default none.
     */
    public static int repeat = REPEAT_NONE;
    private final IBinder musicBind = new MusicBinder();
    public static final String ACTION_PAUSE_PLAY = "com.camant.khmersong.pauseplay";
    public static final String ACTION_EXIT = "com.camant.khmersong.exit";
    public static final String ACTION_CLOSE = "com.camant.khmersong.close";
    public static final String ACTION_PREV = "com.camant.khmersong.prev";
    public static final String ACTION_NEXT = "com.camant.khmersong.next";
    public static final String ACTION_QUIT = "com.camant.khmersong.quit";
    /**
     * Action when the playing index has changed. New Playing index and {@link KhmerSong} will be send
     * as the intent extra with key 'position' and 'song'.
     */
    public static final String ACTION_MUSIC_CHANGE = "com.camant.khmersong.music_change";
    public int pageIndex = -1;
    private MediaPlayer player;
    private Stack<KhmerSong> shuffleStack = new Stack<>();
    public KhmerSong playingSong = null;
    private String songTitle = "";
    private String musicInfo = "";
    private int startId;
    private boolean wasPlaying = false;
    public boolean isFinished = false;
    private Random rand;
    private AudioManager audioManager;
    private NotificationManager notificationManager;
    private Notification notification;
    private SongDBController songDBController;
    private NotificationCompat.Builder mBuilder;
    private boolean isLollipop = false;
    public ArrayList<KhmerSong> songList = new ArrayList<>();
    private ArrayList<KhmerMusicListener> khmerMusicListeners = new ArrayList<>();
    private Toast mToast;
    private String playlistName = "null";
    private boolean paused = false;
    /**
     * Playback position in milliseconds saved on focus loss, or -1 when there is nothing to
     * resume.
     */
    private int savedPos = -1;
    /**
     * Buffering percentage at which the ready event fired, or 0 until it fires for the current
     * song.
     */
    private int buffered;
    private boolean preparing = false;

    @Override
    public void onCreate() {
        super.onCreate();
        isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        player = new MediaPlayer();
        initMusicPlayer();
        rand = new Random();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        getAudioFocus();
        notificationListener = new NotificationListener();
        // One receiver is registered for every control action and for audio becoming noisy.
        // unregister() removes it once on destroy.
        registerReceiver(notificationListener, new IntentFilter(ACTION_PAUSE_PLAY));
        registerReceiver(notificationListener, new IntentFilter(ACTION_QUIT));
        registerReceiver(notificationListener, new IntentFilter(ACTION_PREV));
        registerReceiver(notificationListener, new IntentFilter(ACTION_NEXT));
        registerReceiver(notificationListener, new IntentFilter(ACTION_CLOSE));
        registerReceiver(notificationListener, new IntentFilter(ACTION_EXIT));
        registerReceiver(notificationListener, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // One Toast is reused so each shuffle or repeat message replaces the previous one instead
        // of queuing.
        mToast = Toast.makeText(getApplicationContext(), "Starting...", Toast.LENGTH_SHORT);
    }

    private void unregister() {
        stopForeground(true);
        // The null check makes a second call a no-op. The static field is cleared so no stale
        // receiver is used later.
        if (notificationListener != null) {
            unregisterReceiver(notificationListener);
            notificationListener = null;
        }
    }

    @Override
    public void onDestroy() {
        unregister();
        if (player != null) player.release();
        audioManager.abandonAudioFocus(this);
        super.onDestroy();
    }

    /**
     * Requesting Audio Focus.
     *
     * @return true when gain audio focus,
     * false otherwise.
     */
    private boolean getAudioFocus() {
        int result = audioManager.requestAudioFocus(
                this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    /**
     * Handle when there is an Audio focus change.
     *
     * @param focusChange the kind of focus change
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time.
                // So  stop playback and release media player
                if (player.isPlaying()) {
                    // The saved position outlives the released player. When focus returns,
                    // initMusicPlayer() sees savedPos > 0 and restarts the song, and onPrepared()
                    // seeks back to this point.
                    savedPos = player.getCurrentPosition();
                    stopPlayer();
                    // Set after stopPlayer() because stopPlayer() goes through pausePlayer(),
                    // which clears wasPlaying. Left false, focus gain would not know playback was
                    // running.
                    wasPlaying = true;
                } else {
                    wasPlaying = false;
                }
                player.release();
                player = null;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because playback
                // is likely to resume
                if (player.isPlaying()) {
                    pausePlayer();
                    // Set after pausePlayer() because pausePlayer() clears wasPlaying. The
                    // AUDIOFOCUS_GAIN case resumes only when this is true.
                    wasPlaying = true;
                } else {
                    wasPlaying = false;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                if (player.isPlaying()) {
                    player.setVolume(0.1f, 0.1f);
                    wasPlaying = true;
                } else {
                    wasPlaying = false;
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // A player released on AUDIOFOCUS_LOSS is rebuilt here. initMusicPlayer() calls
                // playSong() by itself when a position was saved, so no resume call is needed in
                // this branch.
                if (player == null) initMusicPlayer();
                else if (!player.isPlaying() && wasPlaying) {
                    resumePlayer();
                }
                // Undoes the ducking volume of 0.1 set on AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK. It
                // runs on every focus gain, whichever loss came before.
                player.setVolume(1.0f, 1.0f);
                break;
        }
    }


    /**
     * Init the {@link MediaPlayer}.
     */
    public void initMusicPlayer() {
        if (player == null) {
            player = new MediaPlayer();
        }
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
        player.setOnBufferingUpdateListener(this);
        // A positive savedPos exists only after a focus loss while playing. In that case the song
        // is restarted, and onPrepared() seeks to savedPos and then sets it back to -1.
        if (savedPos > 0) {
            playSong();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return musicBind;
    }

    /**
     * Executed by both main activity and itself from Handler.
     *
     * @param intent  Intent to start service.
     * @param flags   flag
     * @param startId startId of the service
     * @return 1 by default
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.startId = startId;
        Log.e("Service", "Service is started !");
        songDBController = new SongDBController(this);
        // START_STICKY asks the system to recreate the service after it is killed. The database
        // controller is also created on demand by getSongDBController().
        return START_STICKY;
    }

    /**
     * Stop the service.
     */
    public void stopMe() {
        removeState();
        // Clears the saved resume state first, so a later start does not restore this session.
        stopSelf(startId);
        stopForeground(true);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind() when clients bind again.
        return true;
    }

    /**
     * Action when the music is completed,
     * it will play a new song according the loop mode.
     *
     * @param mp Start a new song when the playing song has completed reset the MediaPlayer.
     * @see #playNext(boolean)
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A completion at position 0 or 1 ms is taken as no real playback, and the same song is
        // prepared again. Any later position resets the player and advances as an automatic
        // (non-user) next.
        if (player.getCurrentPosition() > 1) {
            mp.reset();
            // The reset player has no source: a play press without a next song prepares it again.
            isFinished = true;
            playNext(false);
        } else {
            playSong();
        }
        handleMusicCompleteEvent();
    }

    private void handleMusicCompleteEvent() {
        // Every event carries the playing song, its list position (-1 when unknown) and the list
        // size. Null listeners are skipped.
        MusicEvent e = new MusicEvent(playingSong, getSongPos(), songList.size());
        for (KhmerMusicListener listener : khmerMusicListeners) {
            if (listener != null) listener.onComplete(e);
        }
    }

    private void handleBrokenURLEvent() {
        MusicEvent e = new MusicEvent(playingSong, getSongPos(), songList.size());
        for (KhmerMusicListener listener : khmerMusicListeners) {
            if (listener != null) listener.onBrokenURL(e);
        }
    }

    private void handleMusicStartEvent() {
        MusicEvent e = new MusicEvent(playingSong, getSongPos(), songList.size());
        for (KhmerMusicListener listener : khmerMusicListeners) {
            if (listener != null) listener.onStart(e);
        }
    }

    private void handleMusicPreparedEvent() {
        MusicEvent e = new MusicEvent(playingSong, getSongPos(), songList.size());
        for (KhmerMusicListener listener : khmerMusicListeners) {
            if (listener != null) listener.onPrepared(e);
        }
    }

    private void handleMusicReadyToPlayEvent() {
        MusicEvent e = new MusicEvent(playingSong, getSongPos(), songList.size());
        for (KhmerMusicListener listener : khmerMusicListeners) {
            if (listener != null) listener.onReadyToPlay(e);
        }
    }

    /**
     * Reset the media player when having a problem.
     *
     * @param mp    Reset the MediaPlayer.
     * @param what  Error type.
     * @param extra Unknown.
     * @return true, always.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mp.reset();
        stopPlayer();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion(). Otherwise the error would also advance to the next song.
        return true;
    }

    /**
     * Run when the song is ready to be played.
     *
     * @param mp An instance of the MediaPlayer.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.e("MusicService", "Prepared");
        mp.start();
        wasPlaying = true;
        paused = false;
        preparing = false;
        // Seeking happens after start(). The reset to -1 ensures only the first prepare after a
        // focus loss resumes mid-song, and every later song starts from zero.
        if (savedPos > 0) {
            player.seekTo(savedPos);
            savedPos = -1;
        }
        // Order matters: listeners hear onPrepared, then the notification is built and the service
        // enters the foreground, then listeners hear onStart.
        handleMusicPreparedEvent();
        createNotificationLollipop();
        handleMusicStartEvent();
    }

    /**
     * SongList is the index that the service is playing,
     * this has nothing to do with the client.
     * One case when the client should know the index is for selecting
     * default playlist or default session.
     *
     * @return SongList index of service.
     */
    public int getSongPos() {
        // indexOf compares with equals(). With duplicate entries, the position of the first match
        // is returned, and -1 when nothing is playing or the song is not in the list.
        return playingSong != null ? songList.indexOf(playingSong) : -1;
    }

    private boolean isLastSong() {
        // With an empty list both sides are -1, so this is true. With a song missing from a
        // non-empty list it is false.
        int songPos = getSongPos();
        return songPos >= (songList.size() - 1);
    }

    /**
     * Play a song according its index number, whom click from main activity or from other song.
     */
    public void playSong() {
        // Cleared before the early return so onBufferingUpdate() can fire the ready event again
        // for the new song.
        buffered = 0;
        preparing = true;
        if (songList.size() == 0 || playingSong == null) return;
        // The URL is checked asynchronously. Player setup happens in the callback, so playback
        // starts only after the check reports a result.
        Utils.exists(playingSong.getUrl(), new CheckUrlAsync.OnResultCallback() {
            @Override
            public void onResult(boolean result) {
                if (!result) {
                    stopPlayer();
                    handleBrokenURLEvent();
                } else {
                    isFinished = false;
                    // getPlayer() rebuilds the player if focus loss released it, and reset()
                    // returns it to the idle state that setDataSource() requires.
                    getPlayer().reset();
                    songTitle = playingSong.getTitle();
                    musicInfo = playingSong.getInfo();
                    highlightLay();

                    try {
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        player.setDataSource(playingSong.getUrl());
                        wasPlaying = true;
                        paused = false;
                        Intent intent = new Intent(ACTION_MUSIC_UPDATE_FAB);
                        intent.putExtra("is_playing", wasPlaying);
                        sendBroadcast(intent);
                        // Persists the playing index and flag, and marks the player as not quit.
                        // stopMe() removes these keys again.
                        saveState(getSongPos(), wasPlaying);
                    } catch (Exception e) {
                        Log.e("KSMusicService", "Error setting data source", e);
                        wasPlaying = false;
                        Intent intent = new Intent(ACTION_MUSIC_UPDATE_FAB);
                        intent.putExtra("is_playing", wasPlaying);
                        sendBroadcast(intent);
                        // The player has no source to prepare; a play press tries the song again.
                        isFinished = true;
                        return;
                    }
                    player.prepareAsync();
                    Intent intent = new Intent(ACTION_MUSIC_LOADING);
                    intent.putExtra("loading", true);
                    sendBroadcast(intent);
                }
            }
        });
    }

    private void saveState(int songPos, boolean wasPlaying) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREF_KEY_WAS_PLAYING, wasPlaying);
        editor.putInt(PREF_KEY_PLAYING_INDEX, songPos);
        editor.putBoolean(PREF_KEY_QUIT, false);
        editor.commit();
    }

    private void removeState() {
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(PREF_KEY_WAS_PLAYING);
        editor.remove(PREF_KEY_PLAYING_INDEX);
        editor.remove(PREF_KEY_QUIT);
        editor.commit();
    }

    private boolean isQuit() {
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A missing key counts as quit, so only a prior saveState() makes this false.
        return sharedPreferences.contains(PREF_KEY_QUIT) ? sharedPreferences.getBoolean(PREF_KEY_QUIT, true) : true;
    }

    public void highlightLay() {
        if (playingSong == null) return;
    }

    /**
     * Updates/Set the current playing song for the service.
     *
     * @param song KhmerSong object, or null to clear it.
     */
    public void setSong(KhmerSong song) {
        playingSong = song;
    }

    /**
     * @return The current position of the player.
     */
    public int getPos() {
        return player.getCurrentPosition();
    }

    /**
     * @return The current duration of the player.
     */
    public int getDur() {
        return player.getDuration();
    }

    /**
     * isPng() - If the song is started to play.
     *
     * @return boolean - If the song is play yet.
     */
    public boolean isPng() {
        return player != null && player.isPlaying();
    }

    /**
     * Stops the playing song and reset the player.
     */
    public void stopPlayer() {
        // pausePlayer() runs first and clears wasPlaying, so the broadcast below always reports
        // false.
        pausePlayer();
        if (player != null) {
            player.stop();
            player.reset();
        }
        Intent intent = new Intent(ACTION_MUSIC_UPDATE_FAB);
        intent.putExtra("is_playing", wasPlaying);
        sendBroadcast(intent);
        // Marks the source as gone. resumePlayer() then prepares the song again instead of calling
        // start() on a reset player.
        isFinished = true;
    }

    /**
     * Stops the player and clears the init flag from the preferences.
     */
    public void finalizeService() {
        stopPlayer();
        // The preferences are touched only while the service still has a base context.
        if (getBaseContext() != null) {
            SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.remove(PREF_KEY_INIT);
            editor.commit();
        }
    }

    /**
     * Pauses the current playing source.
     */
    public void pausePlayer() {
        // mBuilder, notificationManager and the remote views exist only after the first
        // notification is built. Until then this block throws, the exception is logged, and the
        // state below still updates.
        try {
            player.pause();
            changePlayPause(true);
            notification = mBuilder.setOngoing(false).build();
            notification.bigContentView = notificationView;
            notificationManager.notify(NOTIFICATION_ID, notification);
        } catch (Exception e) {
            Log.d("KSMusicService", "Error: " + e.getMessage());
        }
        wasPlaying = false;
        paused = true;

        Intent intent = new Intent(ACTION_MUSIC_UPDATE_FAB);
        // Reports the player's actual state rather than a fixed false.
        intent.putExtra("is_playing", isPng());
        sendBroadcast(intent);
    }

    /**
     * Resumes the current playing source,
     * When the player is finished then it will replay the media.
     */
    public void resumePlayer() {
        // After stopPlayer(), an error or a focus loss that released the player, start() cannot be
        // used, so the song is prepared again from the beginning.
        if (isFinished || player == null) {
            playSong();
        } else {
            try {
                player.start();
                paused = false;
                notification = mBuilder.setOngoing(true).build();
                notification.bigContentView = notificationView;
                changePlayPause(false);
                notificationManager.notify(NOTIFICATION_ID, notification);
                Intent intent = new Intent(ACTION_MUSIC_UPDATE_FAB);
                intent.putExtra("is_playing", true);
                sendBroadcast(intent);
            } catch (Exception e) {
                Log.d("KSMusicService", "Error: " + e.getMessage());
            }
        }
    }

    private void changePlayPause(boolean isPlay) {
        // isPlay true shows the play icon, meaning playback is paused. Both remote views must
        // exist before this is called.
        notificationView.setImageViewResource(R.id.notificationPlayPause, isPlay ? R.drawable.ic_play_black_48dp : R.drawable.ic_pause_black_48dp);
        smallNotificationView.setImageViewResource(R.id.small_notificationPlayPause, isPlay ? R.drawable.ic_play_black_36dp : R.drawable.ic_pause_black_36dp);
    }

    /**
     * Seeks the current song to the given position.
     *
     * @param pos position in milliseconds
     */
    public void seek(int pos) {
        // Ignored while the player has been released after a focus loss.
        if (player != null) player.seekTo(pos);
    }

    /**
     * Resumes the player if possible.
     */
    public void go() {
        resumePlayer();
    }

    /**
     * Gets the previous song with respect to its shuffle or reverse settings.
     */
    public void playPrev() {
        if (songList.size() == 0) {
            Toast.makeText(getApplicationContext(), "No songList found on device.", Toast.LENGTH_SHORT).show();
        } else {
            if (shuffle) {
                // playNext() pushes each song it plays, so the stack is the shuffle history and its
                // top is the playing song: that entry is dropped, and the one below it is played.
                if (!shuffleStack.empty() && shuffleStack.peek() == playingSong) shuffleStack.pop();
                // With an empty history, one random song is pushed first so the pop below always
                // has an entry.
                if (shuffleStack.empty()) getRandomShuffleSong(true);
                playingSong = shuffleStack.pop();
            } else {
                int songPos = getSongPos();
                // Wraps backwards. At position 0, or when the song is not in the list (-1),
                // songPos becomes the size. With a size of 5 this plays index 4.
                if (songPos <= 0) songPos = songList.size();
                playingSong = songList.get(songPos - 1);
            }

            Intent intent = new Intent(ACTION_MUSIC_CHANGE);
            intent.putExtra("song", playingSong);
            intent.putExtra("position", getSongPos());
            sendBroadcast(intent);
            playSong();
        }
    }

    private KhmerSong getRandomShuffleSong(boolean force) {
        KhmerSong newSong = null;

        final int size = songList.size();
        if (size == 0) return newSong;

        // A full stack means every song has been drawn once; a playing song of the list that is
        // not in the stack counts as drawn too. The history is cleared, and on REPEAT_NONE an
        // unforced call returns null to end the shuffle.
        if (shuffleStack.size() + (getSongPos() > -1 && shuffleStack.indexOf(playingSong) < 0 ? 1 : 0) >= size) {
            shuffleStack.clear();
            if (repeat == REPEAT_NONE && !force) return newSong;
        }

        // Draws at random until it gets a song that is not null, not already in the stack and not
        // the one playing, unless it is the only song. The result is pushed so later draws skip it.
        do {
            newSong = songList.get(rand.nextInt(songList.size()));
        }
        while (newSong == null || shuffleStack.indexOf(newSong) > -1 || newSong == playingSong && size > 1);

        shuffleStack.push(newSong);
        return newSong;
    }

    private KhmerSong getNextSong(boolean isNext) {
        KhmerSong newSong;
        // Repeat-one holds the current song only for automatic advances. A user "next" (isNext
        // true) always moves on.
        if (repeat == REPEAT_ONE && playingSong != null && !isNext) {
            newSong = playingSong;
        } else if (shuffle) {
            // A user "next" forces the shuffle to refill and continue even on REPEAT_NONE. An
            // automatic advance may get null once every song has been drawn.
            newSong = getRandomShuffleSong(isNext);
        } else if (isNext) {
            // Wraps from the last song to the first. With a size of 3 and position 2, the index is
            // (-1) + 1 = 0. An unknown position of -1 also gives index 0.
            newSong = songList.get((isLastSong() ? -1 : getSongPos()) + 1);
        }
     /* From the song at last, the next song is null when on repeat none */
        else if (isLastSong() && repeat == REPEAT_NONE) {
            newSong = null;
        } else {
            newSong = songList.get((isLastSong() ? -1 : getSongPos()) + 1);
        }
        return newSong;
    }

    /**
     * Gets the next song with respect to its shuffle or reverse settings.
     * When the user asks for the next song it always moves on.
     * Else, it will depend on its shuffle and repeat state.
     *
     * @param isNext true when the next song was requested by the user.
     */
    public void playNext(boolean isNext) {
        if (songList.size() == 0) {
            Toast.makeText(getApplicationContext(), "No songList found on device.", Toast.LENGTH_SHORT).show();
        } else {
            KhmerSong newSong = getNextSong(isNext);
            if (newSong != null) {
                playingSong = newSong;

                // The builder is created only by createNotificationLollipop(). It is built here if
                // no song has been prepared yet.
                if (mBuilder == null) createNotificationLollipop();
                notification = mBuilder.setOngoing(true).build();
                notification.bigContentView = notificationView;
                changePlayPause(false);
                notificationManager.notify(NOTIFICATION_ID, notification);

                Intent intent = new Intent(ACTION_MUSIC_CHANGE);
                intent.putExtra("song", playingSong);
                intent.putExtra("position", getSongPos());
                sendBroadcast(intent);
                playSong();
            }
        }
    }

    // check shuffle
    public void setShuffle(CoordinatorLayout coordLay) {
        if (shuffle) {
            shuffle = false;
            if (coordLay != null)
                Snackbar.make(coordLay, "Shuffle Off", Snackbar.LENGTH_SHORT).show();
            else {
                mToast.setText("Shuffle Off");
                mToast.show();
            }
        } else {
            shuffle = true;
            // A fresh stack on each enable, so a new shuffle session does not skip songs drawn in
            // an earlier one.
            shuffleStack = new Stack<>();
            if (coordLay != null)
                Snackbar.make(coordLay, "Shuffle On", Snackbar.LENGTH_SHORT).show();
            else {
                mToast.setText("Shuffle On");
                mToast.show();
            }
        }
    }

    // set Repeat
    public void setRepeat(CoordinatorLayout coordLay) {
        String message = "";
        // Cycles NONE, ALL, ONE, then back to NONE. The constants are 0, 2 and 1, so the cycle is
        // not in numeric order.
        if (repeat == REPEAT_NONE) {
            repeat = REPEAT_ALL;
            message = "Repeat All";
        } else if (repeat == REPEAT_ALL) {
            repeat = REPEAT_ONE;
            message = "Repeat Current";
        } else if (repeat == REPEAT_ONE) {
            repeat = REPEAT_NONE;
            message = "Repeat Off";
        }
        if (coordLay != null)
            Snackbar.make(coordLay, message, Snackbar.LENGTH_SHORT).show();
        else {
            mToast.setText(message);
            mToast.show();
        }
    }

    /**
     * What the current Repeat mode is.
     *
     * @return An integer representing repeat settings.
     */
    public int getRepeat() {
        return repeat;
    }

    /**
     * For the Notification Bar and Control Bar
     *
     * @return title of the current playing song.
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * For the Notification Bar and Control Bar
     *
     * @return String relating to the current playing song.
     */
    public String getMusicInfo() {
        return musicInfo;
    }

    // create songList notification for Version '5.0 Lollipop'
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void createNotificationLollipop() {

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationView = new RemoteViews(getPackageName(), R.layout.notification_large);
        notificationView.setTextViewText(R.id.notificationTitle, getSongTitle());
        notificationView.setTextViewText(R.id.notificationInfo, getMusicInfo());
        notificationView.setImageViewResource(R.id.notificationImage, R.drawable.default_cover_xlarge);

        smallNotificationView = new RemoteViews(getPackageName(), R.layout.notification_small);
        smallNotificationView.setTextViewText(R.id.small_notificationTitle, getSongTitle());
        smallNotificationView.setTextViewText(R.id.small_notificationInfo, getMusicInfo());
        smallNotificationView.setImageViewResource(R.id.small_notificationImage, R.drawable.default_cover_xlarge);

        Intent contentIntent = new Intent(this, NewSongActivity.class);
        contentIntent.setAction(Intent.ACTION_MAIN);
        contentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingContentIntent = PendingIntent.getActivity(this, 0, contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent pausePlayIntent = new Intent(ACTION_PAUSE_PLAY);
        // All buttons share REQUEST_CODE but use different actions. Intents with different actions
        // give distinct PendingIntents, so no button replaces another.
        PendingIntent playPausePendingIntent = PendingIntent.getBroadcast(this, REQUEST_CODE, pausePlayIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent quitIntent = new Intent(ACTION_QUIT);
        PendingIntent quit = PendingIntent.getBroadcast(this, REQUEST_CODE, quitIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent skipPrevIntent = new Intent(ACTION_PREV);
        PendingIntent prevPendingIntent = PendingIntent.getBroadcast(this, REQUEST_CODE, skipPrevIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent skipNextIntent = new Intent(ACTION_NEXT);
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(this, REQUEST_CODE, skipNextIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent closeIntent = new Intent(ACTION_CLOSE);
        PendingIntent closePendingIntent = PendingIntent.getBroadcast(this, REQUEST_CODE, closeIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        mBuilder = new NotificationCompat.Builder(this);
        // Android version Lollipop (>= 5.0)
        if (isLollipop) {
            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            mBuilder.setColor(Color.WHITE);
        }
        notification = mBuilder.setPriority(Notification.PRIORITY_HIGH)
                .setContentTitle(getSongTitle())
                .setContentText(getMusicInfo())
                .setContent(smallNotificationView)
                .setContentIntent(pendingContentIntent)
                .setSmallIcon(getNotificationIcon())
                .setDeleteIntent(closePendingIntent)
                .setOngoing(true)
                .setAutoCancel(true)
                .build();
        notification.bigContentView = notificationView;

        // Puts the service in the foreground while a song plays. The click handlers are attached
        // afterwards, so the notify() below reposts the views with them.
        startForeground(NOTIFICATION_ID, notification);

        notificationView.setOnClickPendingIntent(R.id.notificationPlayPause, playPausePendingIntent);
        notificationView.setOnClickPendingIntent(R.id.notificationQuit, quit);
        notificationView.setOnClickPendingIntent(R.id.notificationPrev, prevPendingIntent);
        notificationView.setOnClickPendingIntent(R.id.notificationNext, nextPendingIntent);
        // Only play/pause is clickable in the collapsed view.
        smallNotificationView.setOnClickPendingIntent(R.id.small_notificationPlayPause, playPausePendingIntent);
        notificationManager.notify(NOTIFICATION_ID, notification);

    }

    // Get notification icon
    private int getNotificationIcon() {
        return R.drawable.ic_music_circle_white_24dp;
    }

    public void removeNotification(Context context) {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setSmallIcon(getNotificationIcon());

        // The ongoing notification is first replaced with a non-ongoing one and then cancelled.
        // cancelAll() also removes any other notification of this app.
        notification = mBuilder.setOngoing(false).build();
        notification.bigContentView = notificationView;

        try {
            notificationManager.notify(NOTIFICATION_ID, notification);
            notificationManager.cancel(NOTIFICATION_ID);
            notificationManager.cancelAll();
        } catch (Exception e) {
            Log.e("MusicService", Log.getStackTraceString(e));
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        Log.e("MusicService", "What:" + what + ";extra:" + extra);
        return false;
    }

    /**
     * Call when the MediaPlayer comes to a buffering update.
     * Notifies the listeners once enough has been buffered to play.
     *
     * @param mediaPlayer The MediaPlayer being buffered.
     * @param what        Percentage of the media buffered so far.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int what) {
        // Fires at most once per song: on the first update above 28 percent, buffered becomes
        // non-zero until playSong() clears it. Updates of 10, 25, 30 and 60 fire once, at 30, and
        // leave buffered at 30.
        if (what > 28 && buffered == 0) {
            Log.e("MusicService", "Buffer What:" + what);
            handleMusicReadyToPlayEvent();
            buffered = what;
        }
    }

    public MediaPlayer getPlayer() {
        // Recreates the player after a focus loss released it. initMusicPlayer() may start
        // playSong() at once if a position was saved.
        if (player == null) {
            player = new MediaPlayer();
            initMusicPlayer();
        }
        return player;
    }

    public void playPausePressed() {
        if (isPng()) pausePlayer();
        else resumePlayer();

        Intent intent = new Intent(ACTION_MUSIC_UPDATE_FAB);
        // After a restart through playSong(), preparation is asynchronous, so this may still
        // report false.
        intent.putExtra("is_playing", isPng());
        sendBroadcast(intent);
    }

    public SongDBController getSongDBController() {
        if (songDBController == null) {
            songDBController = new SongDBController(this);
        }
        return songDBController;
    }

    public ArrayList<KhmerSong> updateAndGetSongList(ArrayList<KhmerSong> songs) {
        if (songList == null) {
            songList = new ArrayList<>();
        }
        if (songs != null) {
            // The list is refilled in place, so callers holding the returned list see the new
            // contents. A null argument keeps the current songs.
            songList.clear();
            songList.addAll(songs);
        }
        return songList;
    }

    public void addKhmerMusicListener(KhmerMusicListener musicListener) {
        // A listener is added at most once, so events are never delivered twice to it.
        if (!khmerMusicListeners.contains(musicListener)) {
            khmerMusicListeners.add(musicListener);
        }
    }

    public void removeKhmerMusicListener(KhmerMusicListener musicListener) {
        khmerMusicListeners.remove(musicListener);
    }

    /**
     * A broadcast listener for service to handle notification
     */
    public class NotificationListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case ACTION_PAUSE_PLAY:
                    playPausePressed();
                    break;
                case ACTION_QUIT:
                    stopPlayer();
                    removeNotification(context);
                    setSong(null);
                    stopForeground(true);
                    sendBroadcast(new Intent(ACTION_MUSIC_SERVICE_DESTROYED));
                    break;
                case ACTION_NEXT:
                    playNext(true);
                    break;
                case ACTION_PREV:
                    playPrev();
                    break;
                case ACTION_CLOSE:
                    stopPlayer();
                    removeNotification(context);
                    break;
                case ACTION_EXIT:
                    stopPlayer();
                    stopMe();
                    break;
                // Audio output becoming noisy pauses playback; a paused song stays paused.
                case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
                    if (isPng()) playPausePressed();
                    break;
            }
            // Close, quit and exit removed the notification, so only the other actions repost it.
            // Before the first notification is built, notification is null, and the exception is
            // caught.
            if (!action.equals(ACTION_CLOSE) && !action.equals(ACTION_QUIT) && !action.equals(ACTION_EXIT)) {
                try {
                    notificationManager.notify(NOTIFICATION_ID, notification);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Binder giving bound clients access to the service
    public class MusicBinder extends Binder {
        /**
         * Get Current Instance of the Service when the service is connected to the client,
         * to has the instance of the service for function uses.
         *
         * @return An instance of the Service.
         */
        public MusicService getService() {
            return MusicService.this;
        }
    }

    public interface OnMusicServiceBound {
        void onServiceBound(MusicService service);

        void onServiceUnbound(MusicService musicService);
    }

    public interface KhmerMusicListener {
        void onStart(MusicEvent event);

        void onStop(MusicEvent event);

        void onComplete(MusicEvent event);

        void onPrepared(MusicEvent event);

        void onReadyToPlay(MusicEvent event);

        void onBrokenURL(MusicEvent event);
    }

    public String getPlaylistName() {
        return playlistName;
    }

    public void setPlaylistName(String playlistName) {
        this.playlistName = playlistName;
    }

    public boolean isPaused() {
        return paused;
    }

    public int getBuffered() {
        return buffered;
    }

    public boolean isPreparing() {
        return preparing;
    }

    public void setPreparing(boolean preparing) {
        this.preparing = preparing;
    }
}
