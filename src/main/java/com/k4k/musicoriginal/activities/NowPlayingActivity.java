/*
 * Shows the now-playing screen and controls a bound MusicService from it. onCreate wires up the
 * views, ads and seek bar, and builds a connection with bindMusicService. That connection is bound
 * in onResume and unbound in onPause. On connect it takes the service's song list, or replaces it
 * with the songs that startThisActivity packed into the launch intent, then runs onBound to start
 * playback and set the title. A single-thread scheduler posts a message every 200 ms to MyHandler,
 * which calls mediaPlayerMonitor on the main thread to refresh the play/pause icons and the seek
 * bar. Service broadcasts toggle the loading spinner, refresh the icons or close the screen, and
 * repeat and shuffle are static MusicService fields saved through DB.
 */
package com.k4k.musicoriginal.activities;

import android.Manifest;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.k4k.musicoriginal.R;
import com.k4k.musicoriginal.StarterApplication;
import com.k4k.musicoriginal.adapters.SongAdapter;
import com.k4k.musicoriginal.listener.OnPlayBarClickListener;
import com.k4k.musicoriginal.objects.Artist;
import com.k4k.musicoriginal.objects.KhmerSong;
import com.k4k.musicoriginal.objects.MusicEvent;
import com.k4k.musicoriginal.utils.DB;
import com.k4k.musicoriginal.utils.DownloadManager;
import com.k4k.musicoriginal.utils.MainUtils;
import com.k4k.musicoriginal.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the MediaPlayerControl by forwarding to musicSrv. The capability queries return false,
 * buffer percentage and audio session return 0, and duration and position return 0 unless the
 * service is bound and playing.
 */
public class NowPlayingActivity extends MusicCompatActivity implements MediaController.MediaPlayerControl, OnPlayBarClickListener {

	// song list variables
	private ArrayList<KhmerSong> songList = new ArrayList<KhmerSong>();
	private ListView songListView;

	// Track position in song
	public int position = -1;
	/**
	 * Set by pause, songPicked, playPausePressed and onBound. The play/pause icons do not read it;
	 * they read musicSrv.isPng().
	 */
	public boolean playbackPaused = true;

	// service
	public MusicService musicSrv = new MusicService();
	/**
	 * Created once in onStart and reused by onResume to bind. onStart runs before onResume, so it
	 * is set by the time it is used.
	 */
	private Intent playIntent;
	/**
	 * Built once in onCreate. onResume binds it and onPause unbinds it, so the binding lasts only
	 * while the activity is in the foreground.
	 */
	private ServiceConnection musicConnection;

	// activity and playback pause flags
	private boolean paused = false;

	// seek bar
	public SeekBar seekBar;

	// playing fab
	public ArrayList<FloatingActionButton> fabs = new ArrayList<>();

	// controller var
	public TextView curTime;
	public TextView totalTime;

	public Context backContext;
	/**
	 * Set to this in onCreate and used to load the repeat icons.
	 */
	public Context nContext;

	/**
	 * Passed to the service's setShuffle and setRepeat, and used as the anchor for the download
	 * snackbars.
	 */
	private CoordinatorLayout coordLay;

	/**
	 * True from onResume until onStop.
	 */
	public boolean isShowing;

	/**
	 * Configured in onCreate and shared by repeatPressed and initRepeatShuffle.
	 */
	public RotateAnimation repeatRotationAnimation;
	public RotateAnimation shuffleAnimation;

	private Artist artist;

	public int highlightColor;
	public int clearColor;

	// Message handler
	private final MyHandler monitorHandler = new MyHandler(this);
	/**
	 * A single-thread pool created in onCreate and shut down in onDestroy. Its ticks only post to
	 * monitorHandler, so every view update happens on the main thread.
	 */
	private ScheduledExecutorService myScheduledExecutorService;

	// Interstitial ads
	private InterstitialAd mInterstitialAd;

	/**
	 * Looked up in onBound and null until then, which is why onStart and onBrokenURL check it
	 * first.
	 */
	private TextView tvTitleMarquee;
	private ActionBar mActionBar;

	private ImageButton shuffleButton;
	private ImageButton repeatButton;
	private ImageButton playPauseButton;

	/**
	 * Holds the three MusicService actions handled by receiver. It is registered in onResume and
	 * unregistered in onPause.
	 */
	private IntentFilter filter;
	/**
	 * Shown in place of playPauseButton while the service reports that it is loading.
	 */
	private ProgressBar loadingBar;

	/**
	 * Set by the connection callbacks; the MediaPlayerControl getters check it.
	 */
	private boolean musicBound = false;

	private SongAdapter songAdt;

	/**
	 * Loaded in onCreate, or in playWithoutActivity's callback. updateFab shows pause while the
	 * service is playing and play otherwise.
	 */
	private Drawable pauseDrawable;
	private Drawable playDrawable;

	/**
	 * Kept from onCreateOptionsMenu so hideDownloadMenu can act on it later; it stays null until
	 * the menu is built.
	 */
	private Menu menu;

	/**
	 * Index 0 holds the album view and index 1 the song list; flipFragments swaps these same
	 * instances into the container.
	 */
	private Fragment[] fragments = new Fragment[2];

	/**
	 * True while the album fragment is in front; toggled by the list menu item.
	 */
	private boolean isFront = true;
	/**
	 * Read from the IsLocal extra. hideDownloadMenu acts only when it is true.
	 */
	private boolean isLocal = false;
	private ImageView imageViewAlbum;

	// initialize and bind to service
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_now_playing);

		nContext = this;

		// filter for broadcast
		filter = new IntentFilter(MusicService.ACTION_MUSIC_LOADING);
		filter.addAction(MusicService.ACTION_MUSIC_UPDATE_FAB);
		filter.addAction(MusicService.ACTION_MUSIC_SERVICE_DESTROYED);

		// Each time an interstitial is closed, requestNewInterstitial runs again, so a new ad
		// starts loading after every close.
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				requestNewInterstitial();
			}
		});

		requestNewInterstitial();

		// Initialises the ads library, then loads the banner in R.id.ads.
		MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");
		AdView mAdView = (AdView) findViewById(R.id.ads);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		// The up arrow enabled here reaches onOptionsItemSelected as android.R.id.home, which
		// leads to onBackPressed and finish.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		mActionBar = getSupportActionBar();
		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
		}

		curTime = (TextView) findViewById(R.id.currTime);
		totalTime = (TextView) findViewById(R.id.totalTime);
		seekBar = (SeekBar) findViewById(R.id.progressBar);

		shuffleButton = (ImageButton) findViewById(R.id.shuffleButton);
		repeatButton = (ImageButton) findViewById(R.id.repeatButton);

		playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
		loadingBar = (ProgressBar) findViewById(R.id.loading_bar);
		// Start with the button visible and the spinner hidden until a loading broadcast says
		// otherwise.
		loadingStatus(false);

		// Both toggles start grey; initRepeatShuffle below recolours them from the stored
		// settings.
		highlightButton(false, shuffleButton);
		highlightButton(false, repeatButton);


		// Only drags by the user are remembered, and the seek happens once, on release. The 200 ms
		// ticks that move the bar therefore never trigger a seek. Example: dragging to 90000 and
		// letting go calls seekTo(90000), in the same units as getDur.
		SeekBar.OnSeekBarChangeListener mSeekChangeListener =
				new SeekBar.OnSeekBarChangeListener() {
					int progress = 0;
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
						if (fromUser) {
							progress = progressValue;
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						seekTo(progress);
					}
				};

		seekBar.setOnSeekBarChangeListener(mSeekChangeListener);

		coordLay = (CoordinatorLayout)findViewById(R.id.now_playing_coord);

		// Both rotations pivot on the button's center. This one turns half a circle, from 180 to
		// 360 degrees.
		repeatRotationAnimation = new RotateAnimation(180.0F, 360F, Animation.RELATIVE_TO_SELF, .5F, Animation.RELATIVE_TO_SELF, .5F);
		repeatRotationAnimation.setDuration(500);

		// A full turn, played when shuffle is switched on.
		shuffleAnimation = new RotateAnimation(0.0F, 360.0F, Animation.RELATIVE_TO_SELF, .5F, Animation.RELATIVE_TO_SELF, .5F);
		shuffleAnimation.setDuration(700);

		// Artist comes only from the launch intent; startThisActivity adds it when one is known.
		if (getIntent().hasExtra("Artist")) {
			artist = getIntent().getParcelableExtra("Artist");
		}

		isLocal = getIntent().getBooleanExtra("IsLocal", false);

		// bindMusicService only builds the connection; the actual binding happens in onResume.
		// onBound runs after onServiceConnected has already set musicSrv, songList and position.
		musicConnection = bindMusicService(this, getIntent(), new OnMusicBound() {
			@Override
			public void onBound() {
				Intent intent = getIntent();
				// Registers this activity as a listener on the service.
				musicSrv.addKhmerMusicListener(NowPlayingActivity.this);

				// A Play extra means the activity was launched to play something. It is removed
				// once handled, so the rebind that happens on every onResume does not restart the
				// song.
				if (intent != null && intent.hasExtra("Play")) {
					if (intent.getBooleanExtra("Play", false)) {
						// Restarting is skipped when both the playlist name and the position match
						// the service. Example: reopening the same playlist at the song already at
						// position 3 leaves it playing, while a different name or position calls
						// setSong and playSong.
						if (!(intent.getStringExtra("PlaylistName") != null && intent.getStringExtra("PlaylistName").equals(musicSrv.getPlaylistName())
								&& musicSrv.getSongPos() == position)) {
							musicSrv.setSong(songList.get(position));
							musicSrv.playSong();
							Log.e("NowPlaying", songList.get(position).getSinger());
						} else {

							Log.e("Same", "Same" + position);
						}

						playbackPaused = false;

						intent.removeExtra("Play");
						// The counter is 1-based over the list size. Example: position 2 in a
						// 10-song list shows 3/10.
						getSupportActionBar().setTitle((position + 1) + "/" + songList.size());
						if (intent.getStringExtra("PlaylistName") != null) {
							// The playlist name is stored both on the service and on
							// khmerMusicProgress.
							musicSrv.setPlaylistName(intent.getStringExtra("PlaylistName"));
							khmerMusicProgress.setPlaylistName(intent.getStringExtra("PlaylistName"));
						}

					}
					// setSelected(true) is what lets a marquee TextView scroll.
					tvTitleMarquee = (TextView) findViewById(R.id.tv_title_marquee);
					if (tvTitleMarquee != null && songList != null && position >= 0) {
						tvTitleMarquee.setText(getSongLabel(songList.get(position)));
						tvTitleMarquee.setSelected(true);
					}

				}else if(musicSrv != null && musicSrv.getSongPos() >= 0) {
					// Reached when the activity was opened without a Play extra: it shows the
					// service's current song, if there is one.
					getSupportActionBar().setTitle((musicSrv.getSongPos() + 1) + "/" + songList.size());
					if (musicSrv.isPng() || musicSrv.isPaused()) {
						tvTitleMarquee = (TextView) findViewById(R.id.tv_title_marquee);
						if (tvTitleMarquee != null) {
							tvTitleMarquee.setText(getSongLabel(musicSrv.songList.get(musicSrv.getSongPos())));
							khmerMusicProgress.setPlaylistName(musicSrv.getPlaylistName());
							hideDownloadMenu();

							Log.e("NowPlayingActivity","Image:"+songList.get(position).getArtist());
							if (fragments[0] != null && fragments[0] instanceof AlbumFragment && songList.get(position).getArtist() != null) {
								((AlbumFragment) fragments[0]).setArtist(songList.get(position).getArtist());
								((AlbumFragment) fragments[0]).setSong(songList.get(position));
							}
						}
					}
				}

				// While paused, the monitor does not refresh the seek bar, so the bar is filled
				// once here to show where playback stopped.
				if (musicSrv != null && musicSrv.isPaused()) {
					updatePlayerSeekBar();
				}

				// Makes the service available through the container view's tag.
				View v = findViewById(R.id.container);

				if (v != null) {
					v.setTag(musicSrv);
				}

			}
		});

		pauseDrawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_pause_white_36dp);
		playDrawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_play_white_36dp);

		// Sets up the image loader singleton with default settings.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
		ImageLoader.getInstance().init(config);

		// scheduler to monitor service
		myScheduledExecutorService = Executors.newScheduledThreadPool(1);

		// Ticks start immediately and each one runs 200 ms after the previous one finishes. Each
		// tick only posts an empty message, so mediaPlayerMonitor runs on the main thread through
		// MyHandler.
		myScheduledExecutorService.scheduleWithFixedDelay(
				new Runnable() {

					@Override
					public void run() {
						monitorHandler.sendMessage(monitorHandler.obtainMessage());
					}
				}, 0, 200, TimeUnit.MILLISECONDS);

		highlightColor = getResources().getColor(R.color.highlighted_text_material_dark);
		clearColor = getResources().getColor(R.color.white);

		DisplayMetrics dm = nContext.getResources().getDisplayMetrics();
		float screenHeight = dm.heightPixels / dm.density;

		// Must run after the buttons are found, because it recolours them.
		initRepeatShuffle();

		// The album fragment receives all the launch extras, including Artist and the packed
		// songs.
		fragments[0] = new AlbumFragment();
		fragments[0].setArguments(getIntent().getExtras());
		fragments[1] = new SongListFragment();

		// Add the album fragment only on a fresh start; after recreation the fragment manager
		// restores it, and a restored album is the one that gets the song.
		if (savedInstanceState == null) {
			// Returning here skips the add, because after recreation the container already holds a
			// restored fragment.
			getFragmentManager().beginTransaction()
					.add(R.id.container, fragments[0])
					.commit();
		} else if (getFragmentManager().findFragmentById(R.id.container) instanceof AlbumFragment) {
			fragments[0] = getFragmentManager().findFragmentById(R.id.container);
		}
	}

	@Override
	public void onPlayPauseClick(View view) {
		playPausePressed(view);
	}

	/**
	 * Builds a request marked for a test device and loads it into the interstitial.
	 */
	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("Nexus_5X_API_22")
				.build();

		mInterstitialAd.loadAd(adRequest);
	}

	/**
	 * Produces two lines: the title, then the production and volume. Example: title A, production
	 * P and album 5 give "A", a newline, then "P Vol.5".
	 */
	private String getSongLabel(KhmerSong khmerSong) {
		return khmerSong.getTitle() + "\n" + khmerSong.production + " Vol." + khmerSong.album;
	}

	/**
	 * Returns a connection without binding it. On connect it adopts the service's list and
	 * position, or the songs carried by the intent. It then calls onMusicBound, or, when no
	 * callback was given, plays the song if the Play extra is true.
	 */
	private ServiceConnection bindMusicService(final Context context, final Intent intent, final OnMusicBound onMusicBound) {
		ServiceConnection musicConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {

				//get service
				MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
				// Replaces the MusicService constructed in the field initialiser with the running
				// service.
				musicSrv = binder.getService();

				// songList now refers to the service's own list, so any change made through either
				// reference is shared.
				songList = musicSrv.songList;

				position = musicSrv.getSongPos();

				musicBound = true;

				// A Count of -1 means the extra is missing. startThisActivity writes Count,
				// Position and SONG_0 through SONG_(Count-1).
				if (intent != null && intent.getIntExtra("Count", -1) >= 0) {

					Bundle extras = intent.getExtras();

					int count = extras.getInt("Count");

					position = extras.getInt("Position");

					ArrayList<KhmerSong> songs = new ArrayList<KhmerSong>();
					for (int i = 0; i < count; i++) {
						songs.add(extras.getParcelable("SONG_" + i));
					}

					// An identical list keeps the service's position when no Position key is
					// present, since getInt returns 0 for a missing key. A different list is
					// cleared and refilled in place. Example: the service holds [a, b] and the
					// intent carries [a, c], so the service ends up with [a, c].
					if (isSameList(musicSrv.songList, songs)) {
						if (!extras.containsKey("Position")) {
							position = musicSrv.getSongPos();
						}
					} else {
						songList = musicSrv.songList;
						songList.clear();
						songList.addAll(songs);
					}
				} else {
					songList = musicSrv.songList;
				}

				// When a callback is supplied it decides what to play, and the Play fallback below
				// is skipped.
				if (onMusicBound != null) {
					onMusicBound.onBound();
				} else if (intent != null && intent.hasExtra("Play")) {
					if (intent.getBooleanExtra("Play", false)) {
						musicSrv.setSong(songList.get(position));
						musicSrv.playSong();

						intent.removeExtra("Play");

						// The title is set only when the context is an AppCompatActivity.
						if (context instanceof AppCompatActivity) {
							AppCompatActivity activity = (AppCompatActivity) context;
							activity.getSupportActionBar().setTitle((position + 1) + "/" + songList.size());
						}
					}
				}
			}

			// Only clears the flag; musicSrv and songList keep their last values.
			public void onServiceDisconnected(ComponentName name) {
				musicBound = false;
			}
		};
		return musicConnection;
	}

	/**
	 * Converts dp to pixels using the display metrics, then truncates. Example: 16 dp at density
	 * 2.0 gives 32.
	 */
	private int getPx(int n) {
		return (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, n, getResources().getDisplayMetrics());
	}

	/**
	 * Looks up the platform's status_bar_height dimension and returns 0 when the resource id is
	 * not found.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Set the song list
	 */

	public boolean setSongList(ArrayList<KhmerSong> sl, int pos) {
		return setSongList(sl, pos, false);
	}

	/**
	 * Returns false only when musicSrv is null. Otherwise it sets position and, if the list
	 * differs, takes the list that updateAndGetSongList returns. If the service has no base
	 * context, the list is left unchanged but true is still returned.
	 */
	public boolean setSongList(ArrayList<KhmerSong> sl, int pos, boolean hideSinger) {
		if (musicSrv == null) {
			return false;
		}

		position = pos;

		if (!isSameList(songList, sl)) {
			if (musicSrv.getBaseContext() != null) {
				songList = musicSrv.updateAndGetSongList(sl);
			}
		}
		return true;
	}

	/**
	 * True only when both lists are non-null, the same size and equal element by element by
	 * equals. Two null lists count as different. Example: [a, b] against [b, a] is false.
	 */
	private static boolean isSameList(ArrayList<KhmerSong> songList, ArrayList<KhmerSong> sl) {
		if (songList == null || sl == null || songList.size() != sl.size()) {
			return false;
		}

		for (int i = 0; i < songList.size(); i++) {
			if (!songList.get(i).equals(sl.get(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void prevPressed(View v) {
		playPrev();
	}

	@Override
	public void nextPressed(View v) {
		playNext();
	}

	@Override
	public void start() {
		musicSrv.go();
	}

	@Override
	public void seekTo(int pos) {
		musicSrv.seek(pos);
	}

	@Override
	public void pause() {
		playbackPaused = true;
		musicSrv.pausePlayer();
	}

	/**
	 * Starts the picked song only when it is a different object from playingSong or nothing is
	 * playing. Tapping the song that is already playing leaves it running.
	 */
	public void songPicked(int pos, LinearLayout view) {
		if (songList.get(pos) != musicSrv.playingSong || !musicSrv.isPng()) {
			musicSrv.setSong(songList.get(pos));
			musicSrv.playSong();
			playbackPaused = false;
		}
	}

	@Override
	public void shufflePressed(View v) {
		// After setShuffle, the static MusicService.shuffle value is read back, and it drives the
		// animation, the highlight and the stored 1 or 0.
		musicSrv.setShuffle(coordLay);
		if (MusicService.shuffle) {
			// A paused song stays paused.
			if (musicSrv.isPng()) musicSrv.resumePlayer();
			shuffleButton.startAnimation(shuffleAnimation);
		}
		highlightButton(MusicService.shuffle, shuffleButton);

		// The setting is saved only if DB opens; otherwise nothing is stored and nothing is
		// logged.
		if (DB.dbInit(StarterApplication.CONTEXT)) {
			int repeatShuffle = MusicService.shuffle ? 1 : 0;
			if (DB.dbSetRepeatShuffle(DB.SHUFFLE, repeatShuffle)) {
				Log.d("Set shuffle", "set shuffle " + repeatShuffle);
			}
		}
	}

	/**
	 * Sets the selected state plus a white tint when on, or light grey when off.
	 */
	private void highlightButton(boolean isHighlight, ImageButton button) {
		button.setSelected(isHighlight);
		button.setColorFilter(getResources().getColor(isHighlight ? R.color.white : R.color.light_grey));
	}

	@Override
	public void repeatPressed(View v) {
		// getRepeat is read back after setRepeat to choose the icon and the highlight.
		musicSrv.setRepeat(coordLay);

		boolean active = false;

		// REPEAT_ONE shows the repeat-once icon and REPEAT_ALL the repeat icon. Both highlight the
		// button; any other value shows it grey.
		if (musicSrv.getRepeat() == MusicService.REPEAT_ALL) {
			repeatButton.startAnimation(repeatRotationAnimation);
			repeatButton.setImageDrawable(ContextCompat.getDrawable(nContext, R.drawable.ic_repeat_white_24dp));
			active = true;
		} else if (musicSrv.getRepeat() == MusicService.REPEAT_ONE) {
			repeatButton.setImageDrawable(ContextCompat.getDrawable(nContext, R.drawable.ic_repeat_once_white_24dp));
			repeatButton.startAnimation(repeatRotationAnimation);
			active = true;
		} else {
			repeatButton.startAnimation(repeatRotationAnimation);
			repeatButton.setImageDrawable(ContextCompat.getDrawable(nContext, R.drawable.ic_repeat_white_24dp));
		}

		highlightButton(active, repeatButton);

		// Stores the numeric repeat mode so initRepeatShuffle can restore it on the next start.
		if (DB.dbInit(StarterApplication.CONTEXT)) {
			if (DB.dbSetRepeatShuffle(DB.REPEAT, musicSrv.getRepeat())) {
				Log.d("Set repeat", "set repeat " + musicSrv.getRepeat());
			}
		}
	}

	/**
	 * Loads both settings from DB into MusicService's static fields, then draws the buttons the
	 * same way repeatPressed does. Shuffle is stored as an int, so any non-zero value means on.
	 */
	public void initRepeatShuffle() {
		if (DB.dbInit(StarterApplication.CONTEXT)) {
			HashMap<String, Integer> result = DB.dbGetRepeatShuffle();
			MusicService.repeat = result.get(DB.REPEAT);
			MusicService.shuffle = result.get(DB.SHUFFLE) != 0;
		}

		boolean active = false;

		if (musicSrv.getRepeat() == MusicService.REPEAT_ALL) {
			repeatButton.startAnimation(repeatRotationAnimation);
			repeatButton.setImageDrawable(ContextCompat.getDrawable(nContext, R.drawable.ic_repeat_white_24dp));
			active = true;
		} else if (musicSrv.getRepeat() == MusicService.REPEAT_ONE) {
			repeatButton.setImageDrawable(ContextCompat.getDrawable(nContext, R.drawable.ic_repeat_once_white_24dp));
			repeatButton.startAnimation(repeatRotationAnimation);
			active = true;
		} else {
			repeatButton.startAnimation(repeatRotationAnimation);
			repeatButton.setImageDrawable(ContextCompat.getDrawable(nContext, R.drawable.ic_repeat_white_24dp));
		}

		highlightButton(active, repeatButton);
		highlightButton(MusicService.shuffle, shuffleButton);
	}

	/**
	 * play next
	 */

	public void playNext() {
		musicSrv.playNext(true);
	}

	/**
	 * play previous
	 */

	public void playPrev() {
		musicSrv.playPrev();
	}

	public MusicService getMusicService() {
		return musicSrv;
	}

	/**
	 * The toggle follows the player's state, as the player bar and the notification do.
	 */
	public void playPausePressed(View v) {
		// Resumes whenever the service is not playing and pauses otherwise.
		if (!musicSrv.isPng()) {
			Log.e("Pos", "It is resuming...");
			musicSrv.resumePlayer();
			playbackPaused = false;
		} else {
			Log.e("Pos", "It is pausing...");
			musicSrv.pausePlayer();
			playbackPaused = true;
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the 200 ms ticks, which would otherwise keep running on the pool thread.
		myScheduledExecutorService.shutdownNow();
		super.onDestroy();
	}

	/**
	 * Plays through a new binding on the given context only when this instance has no live
	 * service. If musicSrv already has a base context, nothing happens.
	 */
	public void playWithoutActivity(final Context context, final Intent intent) {
		if (intent != null && intent.hasExtra("Position")) {
			position = intent.getIntExtra("Position", -1);
		}

		if (musicSrv == null || musicSrv.getBaseContext() == null) {
			ServiceConnection serviceConnection = bindMusicService(context, intent, new OnMusicBound() {
				@Override
				public void onBound() {
					// Before this callback runs, onServiceConnected overwrites position: with the
					// intent's Position when Count is present, otherwise with the service's
					// position. The song plays only if position is within the list; for example,
					// position 5 with 5 songs does nothing.
					if (musicSrv != null && musicSrv.getBaseContext() != null && musicSrv.songList.size() > position && position >= 0) {
						musicSrv.setSong(musicSrv.songList.get(position));
						musicSrv.playSong();

						pauseDrawable = ContextCompat.getDrawable(context.getApplicationContext(), R.drawable.ic_pause_white_36dp);
						playDrawable = ContextCompat.getDrawable(context.getApplicationContext(), R.drawable.ic_play_white_36dp);

						updateFab();
					}
				}
			});

			Intent playIntent = new Intent(context, MusicService.class);
			context.bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Picks one drawable from the service's playing state and applies it to every fab in fabs and
	 * to playPauseButton.
	 */
	public void updateFab() {
		Drawable d = musicSrv.isPng() ? pauseDrawable : playDrawable;

		for (FloatingActionButton fab : fabs) {
			fab.setImageDrawable(d);
		}

		if (playPauseButton != null) {
			playPauseButton.setImageDrawable(d);
		}
	}

	/**
	 * Runs on every tick. It clears the time display when the service is null or finished;
	 * otherwise it refreshes the icons, and the seek bar only while playing.
	 */
	private void mediaPlayerMonitor() {
		if (musicSrv != null) {
			if (musicSrv.isFinished) {
				clearInfo();
			} else {
				updateFab();

				if (musicSrv.isPng()) {
					updatePlayerSeekBar();
				}
			}
		} else {
			clearInfo();
		}
	}

	/**
	 * Max is the duration and progress is the position. Example: a position of 60000 out of 240000
	 * fills a quarter of the bar. It also hides the spinner.
	 */
	public void updatePlayerSeekBar() {
		// display media info
		seekBar.setVisibility(View.VISIBLE);

		int mediaDuration = musicSrv.getDur();
		int mediaPosition = musicSrv.getPos();

		seekBar.setMax(mediaDuration);
		seekBar.setProgress(mediaPosition);
		curTime.setText(MainUtils.prettyTime(mediaPosition));
		totalTime.setText(MainUtils.prettyTime(mediaDuration));

		loadingStatus(false);
	}

	@Override
	public boolean isPlaying() {
		return musicSrv != null && musicBound && musicSrv.isPng();
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public boolean canPause() {
		return false;
	}

	@Override
	public boolean canSeekBackward() {
		return false;
	}

	@Override
	public boolean canSeekForward() {
		return false;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public int getDuration() {
		return musicSrv != null && musicBound && musicSrv.isPng() ? musicSrv.getDur() : 0;
	}

	@Override
	public int getCurrentPosition() {
		return musicSrv != null && musicBound && musicSrv.isPng() ? musicSrv.getPos() : 0;
	}

	/**
	 * Holds the activity weakly, so the executor's ticks, which run until onDestroy, do not keep a
	 * finished activity in memory; ticks after collection are dropped.
	 */
	private static class MyHandler extends Handler {
		private final WeakReference<NowPlayingActivity> mActivity;

		public MyHandler(NowPlayingActivity activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message message) {
			NowPlayingActivity activity = mActivity.get();

			if (activity != null) {
				activity.mediaPlayerMonitor();
			}
		}
	}

	/**
	 * Resets the bar and both times to song_time_begin. A NullPointerException, such as one from
	 * views not yet found, is caught and printed.
	 */
	public void clearInfo() {
		try {
			seekBar.setProgress(0);
			curTime.setText(getString(R.string.song_time_begin));
			totalTime.setText(getString(R.string.song_time_begin));
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Builds the bind intent once; onResume relies on it being set.
		if (playIntent == null) {
			try {
				playIntent = new Intent(this, MusicService.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		paused = true;

		// Unbinds and unregisters whenever the activity leaves the foreground. onResume binds and
		// registers again, so the two methods must stay paired.
		unbindService(musicConnection);
		unregisterReceiver(receiver);
	}

	@Override
	protected void onResume() {
		isShowing = true;
		super.onResume();
		if (paused) {
			paused = false;
		}

		// Taken from musicSrv before rebinding, then set again when the connection completes.
		position = musicSrv.getSongPos();

		bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onStop() {
		isShowing = false;
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Calls finish directly, so fragments added by flipFragments are not popped first.
		finish();
	}

	/**
	 * Carries no extras, so the screen shows whatever the service already holds.
	 */
	public static void startThisActivity(Context c) {
		Intent intent = new Intent(c, NowPlayingActivity.class);
		c.startActivity(intent);
	}

	public static void startThisActivity(Context c, boolean isLocal) {
		Intent intent = new Intent(c, NowPlayingActivity.class);
		intent.putExtra("IsLocal", isLocal);
		c.startActivity(intent);
	}

	public static void startThisActivity(Context c, ArrayList<KhmerSong> songList, String playlistName, int position, boolean playNow) {
		startThisActivity(c, songList, playlistName, position, playNow, null, false);
	}

	public static void startThisActivity(Context c, ArrayList<KhmerSong> songList, String playlistName, int position, boolean playNow, boolean isLocal) {
		startThisActivity(c, songList, playlistName, position, playNow, null, isLocal);
	}

	/**
	 * Packs each song as its own SONG_i extra next to Count, which bindMusicService reads back.
	 * Artist comes from the argument, or else from the song at position when position is in range.
	 * Example: 3 songs at position 1 give Count=3, Position=1 and SONG_0 through SONG_2.
	 */
	public static void startThisActivity(Context c, ArrayList<KhmerSong> songList, String playlistName, int position, boolean playNow, Artist artist, boolean isLocal) {
		Intent intent = new Intent(c, NowPlayingActivity.class);

		Log.e("NowPlaying", "" + artist);

		if (artist != null) {
			intent.putExtra("Artist", artist);
		} else if (position >= 0 && position < songList.size()) {
			if (songList.get(position).getArtist() != null)
				intent.putExtra("Artist", songList.get(position).getArtist());
		}

		intent.putExtra("Position", position);
		intent.putExtra("Count", songList.size());
		intent.putExtra("Play", playNow);
		intent.putExtra("IsLocal", isLocal);

		if (playlistName != null) {
			intent.putExtra("PlaylistName", playlistName);
		}

		for (int i = 0; i < songList.size(); i++) {
			intent.putExtra("SONG_" + i, songList.get(i));
		}

		c.startActivity(intent);
	}

	/**
	 * Check to play song and reset service's position
	 */
	private void checkToPlaySong() {
		// Plays the song once, then sets position to -1 so a later call does nothing.
		if (position >= 0) {
			musicSrv.setSong(songList.get(position));
			musicSrv.playSong();
			position = -1;
		}
	}

	/**
	 * The spinner and the play/pause button are never shown together. The null checks allow calls
	 * before the views exist.
	 */
	public void loadingStatus(boolean isLoading) {
		if (loadingBar != null) loadingBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		if (playPauseButton != null) playPauseButton.setVisibility(isLoading ? View.GONE : View.VISIBLE);
	}

	/**
	 * Reports whether external storage write permission is currently granted.
	 */
	public boolean checkPermission() {
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return permissionCheck == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else if (item.getItemId() == R.id.action_download) {
			if (!checkPermission()) {
				DownloadActivity.startDownloadSong(this, musicSrv.playingSong);
				Snackbar.make(coordLay, R.string.message_download_started, Snackbar.LENGTH_SHORT).show();
			} else {
				if (!DownloadManager.isDownloaded(musicSrv.playingSong)) {
					DownloadActivity.startDownloadSong(this, musicSrv.playingSong);
					Snackbar.make(coordLay, R.string.message_download_started, Snackbar.LENGTH_SHORT).show();
				} else {
					Snackbar.make(coordLay, R.string.message_download_already_exists, Snackbar.LENGTH_SHORT).show();
				}
			}
		} else if (item.getItemId() == R.id.action_list_songs) {
			// The new icon shows what the next tap will switch to. isFront is flipped only after
			// the fragment swap.
			if (isFront) {
				item.setIcon(R.mipmap.ic_launcher);
			} else {
				item.setIcon(R.drawable.ic_list);
			}
			// Passes 1 to show the list when the album is in front, and 0 to bring the album back.
			flipFragments(isFront ? 1 : 0);

			isFront = !isFront;
		}

		// Returns true for every item, including ones not handled above.
		return true;
	}

	/**
	 * Replaces the container's fragment with a fade and adds the change to the back stack, reusing
	 * the instances held in fragments.
	 */
	private void flipFragments(int id) {
		getFragmentManager().beginTransaction()
				.setCustomAnimations(
						android.R.animator.fade_in, android.R.animator.fade_out)
				.replace(R.id.container, fragments[id])
				.addToBackStack(null)
				.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_now_playing, menu);
		// The menu is stored before hideDownloadMenu runs, because that method needs it.
		this.menu = menu;
		hideDownloadMenu();
		return true;
	}

	/**
	 * Hides menu item 0 only for local sessions where the playing song is downloaded or local; it
	 * never makes the item visible again.
	 */
	public void hideDownloadMenu() {
		if (isLocal) {
			if (musicSrv.playingSong != null && (DownloadManager.isDownloaded(musicSrv.playingSong) || musicSrv.playingSong.isLocal())) {
				Log.e("Playing", musicSrv.playingSong.getUrl());

				if (menu != null) {
					menu.getItem(0).setVisible(false);
				}
			}
		}
	}

	/**
	 * Loading broadcasts carry a loading boolean that defaults to false. A service-destroyed
	 * broadcast closes the screen.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (MusicService.ACTION_MUSIC_LOADING.equals(intent.getAction())) {
				loadingStatus(intent.getBooleanExtra("loading", false));
			} else if (MusicService.ACTION_MUSIC_UPDATE_FAB.equals(intent.getAction())) {
				updateFab();
			}
			else if (MusicService.ACTION_MUSIC_SERVICE_DESTROYED.equals(intent.getAction())) {
				finish();
			}
		}
	};

	// Listener here

	@Override
	public void onStart(MusicEvent e) {
		// Refreshes the label and the n/size counter whenever the service starts a song, in the
		// same format onBound uses.
		super.onStart(e);

		if (tvTitleMarquee != null)
			tvTitleMarquee.setText(getSongLabel(musicSrv.playingSong));

		if (mActionBar != null)
			mActionBar.setTitle((musicSrv.getSongPos() + 1) + "/" + songList.size());
	}

	@Override
	public void onBrokenURL(MusicEvent e) {
		// Shows the label of the broken song, then a dialog whose single button only dismisses it.
		if (tvTitleMarquee != null)
			tvTitleMarquee.setText(getSongLabel(musicSrv.playingSong));

		if (mActionBar != null)
			mActionBar.setTitle((musicSrv.getSongPos() + 1) + "/" + songList.size());

		Utils.alertDialog(this, getString(R.string.song_broken),
				getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				}, null, null).show();
	}

	/**
	 * Called from onServiceConnected after musicSrv, songList and position are set. When one is
	 * given, the default Play handling is skipped.
	 */
	public interface OnMusicBound {
		void onBound();
	}
}
