/*
 * Shows the user's stored playlists, and lets the user add, rename, search and open them or add a
 * song to one through dialogs. The list data lives in the static playlistList, which getListFromDB
 * refills from DB. That list backs this screen's adapter and is also read and rewritten by the
 * static helpers and the two dialog fragments, even when no PlaylistActivity is on screen. Opening
 * a playlist records its position in pickedPlPos and starts PlaylistDetailActivity. Coming back
 * from that screen reloads the list, and removeFromPlaylist later uses the same recorded position.
 */
package com.k4k.musicoriginal.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.k4k.musicoriginal.R;
import com.k4k.musicoriginal.StarterApplication;
import com.k4k.musicoriginal.adapters.PlaylistAdapter;
import com.k4k.musicoriginal.adapters.PlaylistPopupAdapter;
import com.k4k.musicoriginal.objects.KhmerSong;
import com.k4k.musicoriginal.objects.Playlist;
import com.k4k.musicoriginal.utils.DB;
import com.k4k.musicoriginal.utils.DownloadDBController;
import com.k4k.musicoriginal.utils.ParseDBInterface;

import java.util.ArrayList;

public class PlaylistActivity extends Navigator implements
        SearchView.OnQueryTextListener {
    /**
     * Request code for PlaylistDetailActivity; onActivityResult reloads the list only for this
     * code.
     */
    private static final int RETURN_CODE = 2;
    /**
     * Shared list of playlists: the adapter made in onCreate wraps this same object, so it must be
     * cleared and refilled in place rather than replaced, or the adapter would keep showing the
     * old list.
     */
    static public ArrayList<Playlist> playlistList = new ArrayList<>();
    /**
     * Index into playlistList of the last opened playlist, set by playlistPicked;
     * removeFromPlaylist reads it, so it is only meaningful after a pick.
     */
    private static int pickedPlPos;
    /**
     * Songs of the opened playlist, resolved from its stored ids by getSongListFromDb and trimmed
     * by removeFromPlaylist.
     */
    private static ArrayList<KhmerSong> popupSongList = new ArrayList<>();
    /**
     * Only ever assigned the running PlaylistActivity in onCreate, so when it is non-null it can
     * be cast back to PlaylistActivity; the static dialog code uses it as its Context.
     */
    public static Context pContext;

    public PlaylistAdapter playlistAdt;
    private FloatingActionButton addPlaylistFab;
    private SearchView searchView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MenuItem menuItemSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);

        // Field from Navigator; the shown code sets it here and does not read it.
        hasConfirmExit = true;

        loadAds();

        // Must be set before the FAB can call modifyPlaylist, which builds its dialog from
        // pContext.
        pContext = this;

        if (hasDrawer) {
            initNavigator(R.id.drawer_layout, R.id.toolbar, this, R.id.nav_view);
        } else {
            initToolbar();

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        addPlaylistFab = (FloatingActionButton) findViewById(R.id.floating_action_button);
        addPlaylistFab.setClickable(true);
        addPlaylistFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a query typed, the first setIconified(true) only clears the text and the
                // second collapses the view, so the search is closed before the add dialog opens.
                if (searchView != null && !searchView.isIconified()) {
                    searchView.setIconified(true);
                    searchView.setIconified(true);
                }

                // A null playlist puts the dialog in add mode.
                modifyPlaylist(playlistAdt, null);
            }
        });
        // The adapter exists before the first load so getListFromDB can notify it.
        playlistAdt = new PlaylistAdapter(pContext, playlistList);
        ListView playlistListView;
        playlistListView = (ListView) findViewById(R.id.playlist_list);
        if (playlistListView != null) {
            playlistListView.setAdapter(playlistAdt);
        }
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull to refresh reloads synchronously from DB; getListFromDB then ends the
                    // loading state through closeLoading.
                    getListFromDB(playlistAdt, mSwipeRefreshLayout);
                }
            });
            // Posted rather than called directly, so the spinner is set once the layout has been
            // processed.
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            });
            // Initial load; it only runs when the refresh layout is found.
            getListFromDB(playlistAdt, mSwipeRefreshLayout);
        }
        initPlayerBar(true);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_playlist_activity, menu);

        // Keeps the SearchView so the FAB handler can collapse it; this activity is its query
        // listener.
        searchView = initSearchView(menu, this);
        menuItemSearch = menu.findItem(R.id.action_search);

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        int id = item.getItemId();

        // The About item shows a dialog and consumes the event; every other item goes to the
        // superclass.
        if (id == R.id.action_about) {
            new MaterialDialog.Builder(this)
                    .customView(R.layout.about_dialog, false)
                    .negativeText("Dismiss")
                    .show();
            ret = true;
        } else {
            // Respond to the action bar's Up/Home button
            if (item.getItemId() == android.R.id.home) {
                finish();
            }
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    public void playlistPicked(View v) {
        // The row view's tag holds its position in playlistList as an Integer; the cast fails if
        // the tag is unset.
        pickedPlPos = (int) v.getTag();
        getSongListFromDb();
    }

    /**
     * Rebuilds popupSongList from the picked playlist's stored song ids, then opens the detail
     * screen. Ids that DownloadDBController can't resolve are skipped: with ids "a" and "b" where
     * only "a" resolves, the list holds one song.
     */
    private void getSongListFromDb() {
        popupSongList.clear();
        ArrayList<String> list = playlistList.get(pickedPlPos).getSongList();
        DownloadDBController dbController = new DownloadDBController();
        for (String id : list) {
            KhmerSong song = dbController.getSongByObjectId(id);
            if (song != null)
                popupSongList.add(song);
        }
        startDetailActivity(playlistList.get(pickedPlPos).getId());
    }

    private void startDetailActivity(int playlistId) {
        Intent i = new Intent(this, PlaylistDetailActivity.class);
        i.putExtra("PlayListId", playlistId);
        // Started for result so the list is refreshed when the detail screen returns.
        startActivityForResult(i, RETURN_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads whatever the result code is, since the detail screen may have changed songs or
        // titles.
        if (requestCode == RETURN_CODE) {
            getListFromDB(playlistAdt, mSwipeRefreshLayout);
        }
    }

    /**
     * Returns the id of the first playlist whose title equals the given one exactly and
     * case-sensitively, or -1. Callers treat any value >= 0 as an existing title, so playlist ids
     * are taken to be non-negative. Example: with "Rock" stored, "Rock" returns its id and "rock"
     * returns -1.
     */
    private static int lookupNameInPlaylist(String title) {
        // An empty shared list is loaded from DB first, so lookups work before any screen has
        // filled it.
        if (playlistList == null || playlistList.size() == 0) {
            playlistList.clear();
            playlistList.addAll(DB.dbGetCompletePlaylistList());
        }

        for (Playlist pl : playlistList) {
            if (pl.getTitle().equals(title)) {
                return pl.getId();
            }
        }

        return -1;
    }

    /**
     * Static so the dialogs can refresh the shared list without an activity; either argument may
     * be null when there is no adapter or spinner to update.
     */
    private static void getListFromDB(PlaylistAdapter playlistAdt, SwipeRefreshLayout pullToRefreshView) {
        // Reload all playlists from DB
        if (DB.dbInit(StarterApplication.CONTEXT)) {
            playlistList.clear();
            ArrayList<Playlist> list = DB.dbGetCompletePlaylistList();
            for (Playlist pl : list) {
                // Each entry is rebuilt through the Playlist(Playlist) constructor, not stored as
                // the object DB returned.
                playlistList.add(new Playlist(pl));
            }

            if (playlistAdt != null) {
                playlistAdt.notifyDataSetChanged();
            }
        }

        // Runs even when DB.dbInit fails, so the loading indicator is ended in both cases.
        ParseDBInterface.closeLoading(pullToRefreshView);
    }

    public static void renamePlaylist(PlaylistAdapter playlistAdt, Playlist playlist) {
        modifyPlaylist(playlistAdt, playlist);
    }

    public static void removePlaylist(Playlist playlist) {
        // The in-memory entry is removed only after the database removal succeeds, so the two stay
        // in step. The adapter is not notified here.
        if (DB.dbInit(StarterApplication.CONTEXT)) {
            if (DB.dbRemoveItemFromPlaylist("" + playlist.getId())) {
                playlistList.remove(playlist);
            }
        }
    }

    /**
     * A null playlist means "add new"; otherwise the dialog renames that playlist.
     */
    private static void modifyPlaylist(final PlaylistAdapter playlistAdt, final Playlist pl) {
        // Add mode and rename mode share one dialog; the button labels, title and messages switch
        // on this flag.
        final boolean isNewPlaylist = pl == null;

        AlertDialog.Builder builder = new AlertDialog.Builder(pContext);

        builder.setTitle(isNewPlaylist?"Add new playlist":"Change \""+pl.getTitle()+"\"");

        final EditText input = new EditText(pContext);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        if(!isNewPlaylist) {
            input.setText(pl.getTitle());
            // Preselects the old title so typing replaces it.
            input.setSelection(0, pl.getTitle().length());
        }
        builder.setView(input);

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.setPositiveButton(isNewPlaylist?"Add":"Change", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Starts as the failure text, and each outcome below overwrites it, so a failed
                // insert or update leaves this message.
                String message = "Problem occur while " + (isNewPlaylist ? "adding new" : "change") + " playlist!";
                String text = input.getText().toString();
                if (text.isEmpty()) {
                    message = "Title can't be empty";
                } else {
                    // The duplicate check also covers renaming to the current title: the playlist
                    // finds itself and "Title already exist!" is shown.
                    if (lookupNameInPlaylist(text) >= 0) {
                        message = "Title already exist!";
                    } else {
                        if (DB.dbInit(StarterApplication.CONTEXT)) {
                            if (isNewPlaylist) {
                                if (DB.dbInsertPlaylist(text)) {
                                    message = "\"" + text + "\" has been added";
                                }
                            } else {
                                if (DB.dbUpdatePlaylist(text, "" + pl.getId())) {
                                    message = "\"" + pl.getTitle() + "\" has been changed to \"" + text + "\"";
                                }
                            }
                            // Reloads after both add and rename, whether or not the write
                            // succeeded, with no spinner to end.
                            getListFromDB(playlistAdt, null);
                        }
                    }
                }
                Toast.makeText(pContext, message, Toast.LENGTH_SHORT).show();
            }
        });

        builder.show();
    }

    /**
     * Left empty without calling super, so nothing is written to the bundle by this activity or
     * its base classes.
     */
    protected void onSaveInstanceState(Bundle outState) {
    }

    @SuppressWarnings("unused")
    public static class PlaylistPicker extends DialogFragment {
        private KhmerSong song = null;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            ArrayList<String> list = new ArrayList<>();
            ArrayList<Playlist> pList = new ArrayList<>();
            if (DB.dbInit(StarterApplication.CONTEXT)) {
                // If dbInit fails the list stays empty and the dialog shows no choices.
                pList = DB.dbGetPlaylistList();
            }
            for(Playlist pl : pList) {
                list.add(pl.getTitle());
            }

            String items[] = new String[list.size()];
            final String finalItems[] = list.toArray(items);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Please choose a playlist").setItems(finalItems, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int ind) {
                    String title = finalItems[ind];
                    String message = "Song can't be added to playlist \"" + title + "\"";
                    if (song != null && DB.dbInit(StarterApplication.CONTEXT)) {
                        // Items hold only titles, so the playlist id is found again by title
                        // through the shared list; with duplicate titles the first match wins.
                        if (DB.dbInsertTrack(song, lookupNameInPlaylist(title))) {
                            message = "\"" + song.getTitle() + "\" has been added to playlist";
                            // Refreshes the shared list so song counts or contents shown elsewhere
                            // match the database.
                            getListFromDB(null, null);
                        }
                    }
                    Toast.makeText(StarterApplication.CONTEXT, message, Toast.LENGTH_SHORT).show();
                }

            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                }
            });

            // Create the AlertDialog object and return it
            return builder.create();
        }

        public void setSong(KhmerSong song) {
            this.song = song;
        }
    }

    /**
     * Dialog for adding the song from setSong to a playlist, with a field and button to create a
     * new playlist in place. This is the dialog that showPicker opens.
     */
    public static class PlaylistNew extends DialogFragment {
        private KhmerSong song = null;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ArrayList<String> list = new ArrayList<>();
            ArrayList<Playlist> pList = new ArrayList<>();
            if (DB.dbInit(StarterApplication.CONTEXT)) {
                // Loads playlists together with their song lists for PlaylistPopupAdapter.
                pList = DB.dbGetPlaylistListWithSongList();
            }
            PlaylistPopupAdapter playlistAdt = new PlaylistPopupAdapter(getContext(), pList);
            // This same list object backs the popup adapter, so it is refilled in place below.
            final ArrayList<Playlist> finalPlist = pList;

            LayoutInflater factory = LayoutInflater.from(getContext());
            final View view = factory.inflate(R.layout.playlist_dialog, null);
            final EditText input = (EditText)view.findViewById(R.id.textView);
            ImageButton imageButton = (ImageButton)view.findViewById(R.id.imageButton);
            if (imageButton != null) {
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String message = "Problem occur while adding new playlist!";
                        String text = input.getText().toString();
                        if (text.isEmpty()) {
                            message = "Title can't be empty";
                        } else {
                            // Same empty-title and duplicate-title checks as modifyPlaylist.
                            if (lookupNameInPlaylist(text) >= 0) {
                                message = "Title already exist!";
                            } else {
                                if (DB.dbInit(StarterApplication.CONTEXT)) {
                                    if (DB.dbInsertPlaylist(text)) {
                                        message = "\"" + text + "\" has been added";
                                    }
                                    // Refills the popup list and then the shared playlistList from
                                    // the same fresh query, so both adapters show the new
                                    // playlist.
                                    finalPlist.clear();
                                    finalPlist.addAll(DB.dbGetPlaylistListWithSongList());
                                    playlistList.clear();
                                    playlistList.addAll(finalPlist);
                                    playlistAdt.notifyDataSetChanged();
                                    // The playlist screen's list shows playlistList too.
                                    if (pContext != null) ((PlaylistActivity) pContext).playlistAdt.notifyDataSetChanged();
                                }
                            }
                        }

                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(view);
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            final AlertDialog dialog = builder.create();

            ListView listView = (ListView) view.findViewById(R.id.listView);
            if (listView != null) {
                listView.setAdapter(playlistAdt);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String title = finalPlist.get(position).getTitle();
                        String message = "Song can't be added to playlist \"" + title + "\"";
                        // The extra true argument goes to a three-argument dbInsertTrack. When a
                        // song is set and the insert returns false, the message reads as a
                        // duplicate. That includes the case where dbInit fails.
                        if (song != null && DB.dbInit(StarterApplication.CONTEXT)
                                && DB.dbInsertTrack(song, lookupNameInPlaylist(title), true)) {
                            message = "\"" + song.getTitle() + "\" has been added to playlist";
                        } else if (song != null) {
                            message = "\"" + song.getTitle() + "\" already exists in playlist";
                        }
                        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        // The dialog closes after every pick, whether the song was added or not.
                        dialog.dismiss();
                    }
                });
            }

            // Create the AlertDialog object and return it
            return dialog;
        }

        public void setSong(KhmerSong song) {
            this.song = song;
        }
    }

    /**
     * Shows PlaylistNew for the song, but only when the context is an AppCompatActivity; for any
     * other context nothing is shown.
     */
    public static void showPicker(KhmerSong song, Context context) {
        PlaylistNew newFragment = new PlaylistNew();
        newFragment.setSong(song);
        if (context instanceof AppCompatActivity) {
            FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            Log.e("PlayList", "" + context.getClass().getSimpleName());
            transaction.add(newFragment, "Show");
            // commitAllowingStateLoss lets the dialog be added even after the host has saved its
            // state, where a plain commit would throw.
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Both search callbacks run the adapter's filter on the text and return true to mark the
        // query handled.
        playlistAdt.getFilter().filter(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        playlistAdt.getFilter().filter(newText);
        return true;
    }

    /**
     * Removes the song from the playlist at pickedPlPos, so playlistPicked must have run first. pl
     * is read before the reload, so the message uses the title from before it.
     */
    public static void removeFromPlaylist(KhmerSong song) {
        Playlist pl = playlistList.get(pickedPlPos);
        String message = "\"" + song.getTitle() + "\" can't be removed from \"" + pl.getTitle() + "\"";
        if (DB.dbInit(StarterApplication.CONTEXT)) {
            if (DB.dbRemoveItemFromTrack(song.getObjectId(), "" + pl.getId())) {
                message = "\"" + song.getTitle() + "\" has been removed from \"" + pl.getTitle() + "\"";
                getListFromDB(null, null);
                // Removal from popupSongList depends on KhmerSong's equals, or on identity if that
                // is not overridden.
                popupSongList.remove(song);
            }
        }
        Toast.makeText(StarterApplication.CONTEXT, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
