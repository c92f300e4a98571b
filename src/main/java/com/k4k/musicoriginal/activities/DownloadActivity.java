/*
 * Lists downloaded songs on a one-page pager and starts song downloads, either through the
 * platform DownloadManager (startDownloadSong) or the FileDownloader library
 * (startDownloadSongUsingLib). The static fields are shared by the activity instance, its
 * PlaceholderFragment and static helpers that other screens call. The helpers use `context` and
 * the adapters, so they depend on onCreate having run first. Storage permission gates setup: the
 * app's download manager and the pager are initialized in onCreate when permission is already
 * granted, or in onRequestPermissionsResult once it is granted. The downloaded list is rebuilt the
 * same way each time: clear downloadedSongList, call getAllList on a new DownloadDBController,
 * then notify downloadedAdt.
 */
package com.k4k.musicoriginal.activities;

import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.k4k.musicoriginal.R;
import com.k4k.musicoriginal.StarterApplication;
import com.k4k.musicoriginal.adapters.SongAdapter;
import com.k4k.musicoriginal.adapters.SongImageAdapter;
import com.k4k.musicoriginal.objects.Artist;
import com.k4k.musicoriginal.objects.KhmerSong;
import com.k4k.musicoriginal.objects.MusicEvent;
import com.k4k.musicoriginal.utils.DB;
import com.k4k.musicoriginal.utils.DownloadDBController;
import com.k4k.musicoriginal.utils.DownloadItemAdapter;
import com.k4k.musicoriginal.utils.DownloadModel;
import com.k4k.musicoriginal.utils.IndexListView;
import com.k4k.musicoriginal.utils.ParseDBInterface;
import com.k4k.musicoriginal.utils.SectionsPagerAdapter;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Extends Navigator for the drawer, toolbar and player bar, and implements the SearchView listener
 * so that typed text filters the downloaded list.
 */
@SuppressWarnings("ALL")
public class DownloadActivity extends Navigator implements SearchView.OnQueryTextListener {
    /**
     * Set to the latest activity instance in onCreate; songPicked uses it to start
     * NowPlayingActivity or to pass it to the click listener.
     */
    public static Context context;
    /**
     * Remembers the caller of startDownloadSong when that call had to open PermissionActivity
     * instead of downloading.
     */
    public static Context contextForDownload;
    /**
     * Backing list of downloadedAdt. Because it is static, the activity, the fragment and the
     * static helpers all clear and reload this same list.
     */
    public static ArrayList<KhmerSong> downloadedSongList = new ArrayList<KhmerSong>();
    /**
     * Built only once, in the first onCreate that finds it null, so its context and song-click
     * listener stay bound to that first activity instance.
     */
    public static SongImageAdapter downloadedAdt;
    /**
     * Every use in this class is null-checked before the adapter is notified.
     */
    public static DownloadItemAdapter downloadingAdt;

    /**
     * Static so that addDownloadedSong, which has no instance, can switch pages.
     */
    private static ViewPager mViewPager;
    /**
     * Request code that onRequestPermissionsResult matches to recognise the storage request made
     * in onCreate.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 8;
    /**
     * Rationale dialog. It is created only when the system says a rationale should be shown, and
     * is dismissed once the permission result arrives.
     */
    private ProgressDialog progressDialog;
    /**
     * Delays the permission request so the rationale dialog stays visible for one second first.
     */
    protected Handler handler;

    /**
     * Reloads the downloaded list whenever the DOWNLOADED broadcast arrives. It is registered in
     * onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver broadCaster = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This action string must match the IntentFilter used at registration in onCreate, or
            // the reload never runs.
            if ("com.camant.khmersong.action.DOWNLOADED".equals(intent.getAction())) {
                downloadedSongList.clear();
                DownloadDBController dbController=new DownloadDBController();
                dbController.getAllList();
                downloadedAdt.notifyDataSetChanged();
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        hasConfirmExit = true;
        // Must be set before the adapter is built below and before any static helper uses
        // `context`.
        context = this;
        AdView mAdView = (AdView) findViewById(R.id.ads);
        AdRequest adRequest = new AdRequest.Builder().build();
// Start loading the ad in the background.
        mAdView.loadAd(adRequest);
        // hasDrawer comes from Navigator. It decides between the navigation drawer and a plain
        // toolbar with an up arrow, which onOptionsItemSelected handles by finishing.
        if (hasDrawer) {
            initNavigator(R.id.drawer_layout, R.id.toolbar_download, this, R.id.nav_view);
        } else {
            initToolbar(R.id.toolbar_download);
            ActionBar mActionBar = getSupportActionBar();
            if (mActionBar != null) {
                mActionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        // The null check keeps one adapter across activity recreations, so the list and any active
        // filter survive rotation.
        if (downloadedAdt == null) {
            downloadedAdt = new SongImageAdapter(context);
            downloadedAdt.setSongList(downloadedSongList);
            // The playlist name "Downloaded" must match the name tested in
            // PlaceholderFragment.handleSongChange, or the now-playing row is never highlighted.
            downloadedAdt.setPlaylistName("Downloaded");
            downloadedAdt.setOnSongClickListener(this);
        }


        // Stays null if construction throws; the pager then gets a null adapter and shows no
        // pages.
        SectionsPagerAdapter adapter = null;
        // Without write access the pager is left empty here; onRequestPermissionsResult finishes
        // the setup if the user grants access.
        if (ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Will check to see if this app should show permission request window or not.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
                // Show dialog discription about why user need to grant permission
                progressDialog = new ProgressDialog(this);
                // The dialog is not cancelable, so it stays up until onRequestPermissionsResult
                // dismisses it.
                progressDialog.setMessage(getString(R.string.permission_details));
                progressDialog.setCancelable(false);
                progressDialog.show();
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ActivityCompat.requestPermissions(DownloadActivity.this,
                                new String[]{WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                    }
                }, 1000);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        } else {
            // The app's own DownloadManager (not android.app.DownloadManager) is initialized
            // before the pager, so its state is ready when the fragment loads the list.
            com.k4k.musicoriginal.utils.DownloadManager.getImpl().onCreate(getApplicationContext(), this);
            try {
                // A single section titled from download_title_section2, whose page is a
                // PlaceholderFragment.
                adapter = new SectionsPagerAdapter(getFragmentManager(), PlaceholderFragment.class,
                        new String[]{getString(R.string.download_title_section2)}, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mViewPager = (ViewPager) findViewById(R.id.pager);
            mViewPager.setAdapter(adapter);
        }
        // Registered whether or not permission was granted, so it always pairs with the unregister
        // in onDestroy.
        registerReceiver(broadCaster, new IntentFilter("com.camant.khmersong.action.DOWNLOADED"));
        initPlayerBar(true);
    }

    /**
     * Repeats the granted branch of onCreate once the user allows storage access. If access is
     * denied, the pager keeps no adapter and the screen stays empty.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Storage permission granted, set up the download list.

                    SectionsPagerAdapter adapter = null;
                    com.k4k.musicoriginal.utils.DownloadManager.getImpl().onCreate(getApplicationContext(), this);
                    try {
                        adapter = new SectionsPagerAdapter(getFragmentManager(), PlaceholderFragment.class,
                                new String[]{getString(R.string.download_title_section2)}, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mViewPager = (ViewPager) findViewById(R.id.pager);
                    mViewPager.setAdapter(adapter);

                }
                // Runs on both grant and denial. progressDialog is non-null only when the
                // rationale path in onCreate created it.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                return;
            }
        }
    }

    @Override
    public void onStop(MusicEvent e) {
        super.onStop(e);
    }

    /**
     * Can be called from any thread. Adapter notifications must happen on the UI thread, so both
     * are posted there, each guarded against a null adapter.
     */
    public void postNotifyDataChanged() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (downloadingAdt != null) {
                    downloadingAdt.notifyDataSetChanged();
                }
                if (downloadedAdt != null) {
                    downloadedAdt.notifyDataSetChanged();
                }

            }


        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; leaving it out would leak the receiver when the
        // activity is destroyed.
        unregisterReceiver(broadCaster);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item is reported handled by returning true, including items other than home, and
        // super is never consulted.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters the shared adapter on each keystroke. This listener is attached in
        // onCreateOptionsMenu.
        downloadedAdt.filter(newText);
        return true;
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends MusicCompatFragment {


        /**
         * Fragments must keep a public no-argument constructor so the framework can recreate them.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            getArguments().getInt(SectionsPagerAdapter.ARG_SECTION_NUMBER);

            View rootView;

            rootView = inflater.inflate(R.layout.song_list, container, false);
            // Points the player progress helper at the shared adapter and the "Downloaded"
            // playlist name, which the activity also uses.
            khmerMusicProgress.setSongAdt(downloadedAdt);
            khmerMusicProgress.setPlaylistName("Downloaded");

            IndexListView songListView = (IndexListView) rootView.findViewById(R.id.song_list);
            if (songListView != null) {
                songListView.setAdapter(downloadedAdt);
                // Fast scroll is enabled and kept visible on the IndexListView.
                songListView.setFastScrollEnabled(true);
                songListView.setFastScrollAlwaysVisible(true);
            }

            final SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swiperefresh);
            if (mSwipeRefreshLayout != null) {
                // Pull-to-refresh reloads the list synchronously and then stops the spinner
                // itself.
                mSwipeRefreshLayout.setOnRefreshListener(
                        new SwipeRefreshLayout.OnRefreshListener() {
                            @Override
                            public void onRefresh() {
                                downloadedSongList.clear();
                                DownloadDBController dbController=new DownloadDBController();
                                dbController.getAllList();
                                downloadedAdt.notifyDataSetChanged();
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }
                );
                // The initial load sits inside the null check, so it only runs when the layout
                // contains the SwipeRefreshLayout.
                downloadedSongList.clear();
                DownloadDBController dbController=new DownloadDBController();
                dbController.getAllList();
                downloadedAdt.notifyDataSetChanged();
            }

            return rootView;
        }

        @Override
        protected void handleSongChange(Parcelable newSong, int position) {
            super.handleSongChange(newSong, position);
            // Highlights only when the service is playing the "Downloaded" list and position is
            // among the rows shown, which a filter can make fewer.
            if (khmerMusicProgress.getMusicService().getPlaylistName().equals("Downloaded") && downloadedAdt.songs.size() > position) {
                // Looks up the song by position in the adapter's songs list, which may be
                // filtered, so the highlighted row is the one at that index of the visible list.
                downloadedAdt.highlightPos(downloadedAdt.songs.get(position));
                downloadedAdt.notifyDataSetChanged();
            }
        }
    }

    /**
     * Marks every song as local and copies them into a new list, then either opens
     * NowPlayingActivity directly or hands the list to the given listener. The setIsLocal call
     * changes the original song objects as well, since the same references are added.
     */
    public static void songPicked(int pos, ArrayList<KhmerSong> songList, String playlistName, SongAdapter.OnSongClickListener onSongClickListener) {
        ArrayList<KhmerSong> list = new ArrayList<KhmerSong>();
        for (KhmerSong s : songList) {
            s.setIsLocal(true);
            list.add(s);
        }
        if (onSongClickListener == null) {
            // With no listener the last onCreate's `context` starts the player, so this needs an
            // activity to have been created.
            NowPlayingActivity.startThisActivity(context, list, playlistName, pos, true, true);
        } else {
            onSongClickListener.onClick(context, list, playlistName, pos, true, null, true);
        }
    }


    /**
     * Handles a finished download for `url`: the song is read from the DB, the matching download
     * model gets its download value set to 0 and is persisted, and the model is dropped from the
     * active list. The lists are then refreshed and a toast is shown.
     */
    public static void addDownloadedSong(String url) {
        KhmerSong song = com.k4k.musicoriginal.utils.DownloadManager.getImpl().getSongFromDb(url);
        for (DownloadModel dm : com.k4k.musicoriginal.utils.DownloadManager.getImpl().modelList) {
            // Only the first model with an equal URL is handled.
            if (dm.getUrl().equals(url)) {
                dm.setDownloaded(0);
                com.k4k.musicoriginal.utils.DownloadManager.getImpl().updateTask(dm);
                com.k4k.musicoriginal.utils.DownloadManager.getImpl().modelList.remove(dm);
                // Leaving the loop right after remove() avoids the ConcurrentModificationException
                // that further iteration over the modified list would raise.
                break;
            }
        }

        // The reload is gated on downloadingAdt, not downloadedAdt.
        if (downloadingAdt != null) {
            downloadedSongList.clear();
            DownloadDBController dbController=new DownloadDBController();
            dbController.getAllList();
        }
        if (downloadingAdt != null) {
            downloadingAdt.notifyDataSetChanged();
        }

        if (downloadedAdt != null) {
            downloadedAdt.notifyDataSetChanged();
        }
        // Once no downloads remain active, the pager is asked to show item 2.
        if (com.k4k.musicoriginal.utils.DownloadManager.getImpl().modelList.size() == 0) {
            if (mViewPager != null) {
                mViewPager.setCurrentItem(2);
            }
        }

        // Reads song.title, so this relies on getSongFromDb returning a song for this URL.
        Toast.makeText(StarterApplication.CONTEXT, "Finish downloading : \"" + song.title + "\"", Toast.LENGTH_SHORT).show();
    }

    /**
     * The platform android.app.DownloadManager, a different class from the app's
     * utils.DownloadManager used elsewhere in this file.
     */
    private static DownloadManager dm;
    /**
     * Maps each platform download id from enqueue to its DownloadModel.
     */
    private static ConcurrentHashMap<Long, DownloadModel> queues = new ConcurrentHashMap<Long, DownloadModel>();

    /**
     * Starts a platform download for `song`. If permission is missing, PermissionActivity is
     * opened with the song instead. A URL starting with "/" is treated as a local file and
     * rejected. When the app's manager returns no model, the method only records a file that
     * already exists on disk. Each path except the permission and local-file ones ends in a toast.
     */
    public static void startDownloadSong(final Context context, final KhmerSong song) {
        if (ContextCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Ask for the storage permission first; the download continues from there.
            Intent pIntent = new Intent(context, PermissionActivity.class);
            // The "download" and "song" extras tell PermissionActivity what to download once
            // access is granted.
            pIntent.putExtra("download", true);
            pIntent.putExtra("song", song);
            context.startActivity(pIntent);
            contextForDownload = context;
        } else {
            if (song.getUrl() != null) {
                // A URL starting with "/" is a local file path, so the song is already on the
                // device.
                if (song.getUrl().startsWith("/")) {
                    Toast.makeText(StarterApplication.CONTEXT, "Song is already downloaded!", Toast.LENGTH_SHORT).show();
                    return;
                }
            }


            // A null model sends the flow to the existing-file check in the else branch below.
            final DownloadModel model = com.k4k.musicoriginal.utils.DownloadManager.getImpl().addTask(song);
            String message;
            if (model != null) {
                if (DownloadActivity.downloadingAdt != null) {
                    downloadingAdt.notifyDataSetChanged();
                }

                DownloadManager.Request request = new DownloadManager
                        .Request(Uri.parse(model.getUrl()));
                // The file goes to the public "KhSong" directory, named by getDefaultSaveFileName
                // from the song URL.
                request.setDestinationInExternalPublicDir("KhSong", com.k4k.musicoriginal.utils.DownloadManager.getDefaultSaveFileName(context, song.getUrl()));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

                // Cached in the static field on each call.
                dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                long downloadId = dm.enqueue(request);



                // The model stores the platform id from enqueue, and queues maps that same id back
                // to the model.
                model.setDownloaded(downloadId);
                queues.put(downloadId, model);


                // Artist artwork is fetched in the background. The model is persisted below
                // without it, and a callback later stores the image path and persists the model
                // again.
                if (song.getArtist() != null) {
                    final Artist artist = song.getArtist();
                    if (artist != null) {
                        if (artist.getImage() != null) {
                            artist.getImage().getDataInBackground(new GetDataCallback() {
                                @Override
                                public void done(byte[] bytes, com.parse.ParseException e) {
                                    if (bytes != null) {
                                        if (bytes.length > 0) {
                                            // successfully retrieved the data
                                            // Byte to image here
                                            if (artist.getImage() != null) {
                                                String path = com.k4k.musicoriginal.utils.DownloadManager.saveSongImage(bytes, artist.getImage().getUrl());
                                                if (path != null) {
                                                    model.setImage(path);
                                                    com.k4k.musicoriginal.utils.DownloadManager.getImpl().updateTask(model);
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                        } else {
                            // When the artist has no image loaded, the artist is fetched again by
                            // objectId. On error, or when the fetched artist has no image either,
                            // the model simply keeps no image.
                            ParseDBInterface.getArtistById(artist.getObjectId(), new GetCallback<Artist>() {
                                @Override
                                public void done(final Artist object, com.parse.ParseException e) {
                                    if (e == null && object.getImage() != null) {
                                        object.getImage().getDataInBackground(new GetDataCallback() {
                                            @Override
                                            public void done(byte[] bytes, com.parse.ParseException e) {
                                                if (bytes != null) {
                                                    if (bytes.length > 0) {
                                                        // successfully retrieved the data
                                                        // Byte to image here
                                                        if (object.getImage() != null) {
                                                            String path = com.k4k.musicoriginal.utils.DownloadManager.saveSongImage(bytes, object.getImage().getUrl());
                                                            if (path != null) {
                                                                model.setImage(path);
                                                                com.k4k.musicoriginal.utils.DownloadManager.getImpl().updateTask(model);
                                                            }
                                                        }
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


                // Runs right away, before any image callback has finished, so the model is saved
                // and listed as active while its image is still loading.
                com.k4k.musicoriginal.utils.DownloadManager.getImpl().updateTask(model);
                com.k4k.musicoriginal.utils.DownloadManager.getImpl().modelList.add(model);

                message = "Start download : \"" + song.title + "\"";


            } else {
                // Logs both checks that decide between the "Downloaded!" and "Can't download!"
                // outcomes.
                Log.e("DownloadActivity", "isDownloaded:" + com.k4k.musicoriginal.utils.DownloadManager.isDownloaded(song));
                Log.e("DownloadActivity", "isExistPath:" + com.k4k.musicoriginal.utils.DownloadManager.isExistPath(song));
                // download file that is already downloaded
                if (com.k4k.musicoriginal.utils.DownloadManager.isExistPath(song) && !com.k4k.musicoriginal.utils.DownloadManager.isDownloaded(song)) {
                    // The file exists but is not recorded as downloaded, so a DB entry is added
                    // with the path from createPath instead of downloading again.
                    DownloadDBController downloadDBController = new DownloadDBController();
                    downloadDBController.addTask(song, com.k4k.musicoriginal.utils.DownloadManager.createPath(song.getUrl()));
                    if (downloadingAdt != null) {
                        downloadingAdt.notifyDataSetChanged();
                    }
                    if (downloadedAdt != null) {
                        downloadedAdt.notifyDataSetChanged();
                    }
                    message = "Downloaded!";
                } else {
                    message = "Can't download!";
                }

            }
            Toast.makeText(StarterApplication.CONTEXT, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow as startDownloadSong, but downloads through FileDownloader into model.getPath(),
     * with no permission or local-URL check. The task reports to the shared
     * DownloadItemAdapter.taskDownloadListener.
     */
    public static void startDownloadSongUsingLib(final KhmerSong song) {
        final DownloadModel model = com.k4k.musicoriginal.utils.DownloadManager.getImpl().addTask(song);
        String message;
        if (model != null) {
            if (downloadingAdt != null) {
                downloadingAdt.notifyDataSetChanged();
            }

            // setCallbackProgressTimes(100) caps progress callbacks at 100 for the whole download.
            BaseDownloadTask task = FileDownloader.getImpl().create(model.getUrl())
                    .setPath(model.getPath())
                    .setCallbackProgressTimes(100)
                    .setListener(DownloadItemAdapter.taskDownloadListener);



            // The model stores the FileDownloader id in place of a platform DownloadManager id.
            model.setDownloaded(task.getDownloadId());
            if (song.getArtist() != null) {
                final Artist artist = song.getArtist();
                if (artist != null) {
                    if (artist.getImage() != null) {
                        artist.getImage().getDataInBackground(new GetDataCallback() {
                            @Override
                            public void done(byte[] bytes, com.parse.ParseException e) {
                                if (bytes != null) {
                                    if (bytes.length > 0) {
                                        // successfully retrieved the data
                                        // Byte to image here
                                        String path = com.k4k.musicoriginal.utils.DownloadManager.saveSongImage(bytes, artist.getImage().getUrl());
                                        if (path != null) {
                                            model.setImage(path);
                                            com.k4k.musicoriginal.utils.DownloadManager.getImpl().updateTask(model);
                                        }
                                    }
                                }
                            }
                        });
                    } else {
                        // When the artist has no image loaded, the artist is fetched again by
                        // objectId, and its image, if any, is saved the same way.
                        ParseDBInterface.getArtistById(artist.getObjectId(), new GetCallback<Artist>() {
                            @Override
                            public void done(final Artist object, com.parse.ParseException e) {
                                if (e == null && object.getImage() != null) {
                                    object.getImage().getDataInBackground(new GetDataCallback() {
                                        @Override
                                        public void done(byte[] bytes, com.parse.ParseException e) {
                                            if (bytes != null) {
                                                if (bytes.length > 0) {
                                                    // successfully retrieved the data
                                                    // Byte to image here
                                                    String path = com.k4k.musicoriginal.utils.DownloadManager.saveSongImage(bytes, object.getImage().getUrl());
                                                    if (path != null) {
                                                        model.setImage(path);
                                                        com.k4k.musicoriginal.utils.DownloadManager.getImpl().updateTask(model);
                                                    }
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


            // The model is persisted, listed and registered for the view holders before
            // task.start(), which is the last step.
            com.k4k.musicoriginal.utils.DownloadManager.getImpl().updateTask(model);
            com.k4k.musicoriginal.utils.DownloadManager.getImpl().modelList.add(model);
            com.k4k.musicoriginal.utils.DownloadManager.getImpl().addTaskForViewHolder(task);
            task.start();

            message = "Start download : \"" + song.title + "\"";


        } else {
            Log.e("DownloadActivity", "isDownloaded:" + com.k4k.musicoriginal.utils.DownloadManager.isDownloaded(song));
            Log.e("DownloadActivity", "isExistPath:" + com.k4k.musicoriginal.utils.DownloadManager.isExistPath(song));
            // download file that is already downloaded
            if (com.k4k.musicoriginal.utils.DownloadManager.isExistPath(song) && !com.k4k.musicoriginal.utils.DownloadManager.isDownloaded(song)) {
                DownloadDBController downloadDBController = new DownloadDBController();
                downloadDBController.addTask(song, com.k4k.musicoriginal.utils.DownloadManager.createPath(song.getUrl()));
                if (downloadingAdt != null) {
                    downloadingAdt.notifyDataSetChanged();
                }
                if (downloadedAdt != null) {
                    downloadedAdt.notifyDataSetChanged();
                }
                message = "Downloaded!";
            } else {
                message = "Can't download!";
            }

        }
        Toast.makeText(StarterApplication.CONTEXT, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only after the app's manager reports a successful delete: the track is removed from the DB
     * (if it initializes), the song is removed from the shared list, and the list is refreshed.
     * remove(song) matches by equals.
     */
    public static void deleteSong(KhmerSong song) {
        if (com.k4k.musicoriginal.utils.DownloadManager.getImpl().deleteSong(song)) {
            if (DB.dbInit(StarterApplication.CONTEXT)) {
                DB.dbRemoveItemFromTrack(song.objectId);
            }
            downloadedSongList.remove(song);
            if (downloadedAdt != null) {
                downloadedAdt.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onStart(MusicEvent e) {
        super.onStart(e);
        // Shows the fab when playback starts, in addition to the base behaviour.
        if (fab != null) {
            fab.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onComplete(MusicEvent e) {
        super.onComplete(e);
        // Hides the fab when playback completes.
        if (fab != null) {
            fab.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Passing null clears the highlight on each resume; handleSongChange sets it again on the
        // next song change.
        if (downloadedAdt != null) {
            downloadedAdt.highlightPos(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_song_list_activity, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);

        // The searchable info for this activity's component configures the SearchView.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = null;
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(this);
        }

        return super.onCreateOptionsMenu(menu);
    }
}
