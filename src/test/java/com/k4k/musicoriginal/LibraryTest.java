/*
 * Tests favourites, playlists and the song request. Some tests drive the screens through inherited
 * helpers and HostTest's waitFor and check toasts and list rows; others call DB directly after
 * DB.dbInit and check what comes back. Song ids come from the Parse "Song" table, looked up by
 * title. The local helpers each do one part: seeding playlists or downloaded songs, filling
 * dialogs, and finding a text box inside a dialog.
 */
package com.k4k.musicoriginal;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.k4k.musicoriginal.activities.FavoriteActivity;
import com.k4k.musicoriginal.activities.NewSongActivity;
import com.k4k.musicoriginal.activities.PlaylistActivity;
import com.k4k.musicoriginal.activities.PlaylistDetailActivity;
import com.k4k.musicoriginal.objects.KhmerSong;
import com.k4k.musicoriginal.objects.Playlist;
import com.k4k.musicoriginal.utils.DB;
import com.k4k.musicoriginal.utils.DownloadDBController;
import com.k4k.musicoriginal.utils.ParseDBInterface;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Favourites, playlists and the song request, with the tables and lists they rest on. */
public class LibraryTest extends BrowseHost {

    /**
     * Looks up all the titles in one query and maps each title to its object id. A title with no
     * match is simply absent, so get() on it returns null; if two songs share a title, the last
     * one found wins.
     */
    private static Map<String, String> songIds(String... titles) throws ParseException {
        Map<String, String> ids = new HashMap<>();
        for (ParseObject song : ParseQuery.getQuery("Song").whereContainedIn("title", asList(titles)).find()) {
            ids.put(song.getString("title"), song.getObjectId());
        }
        return ids;
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Depth-first search in child order, returning the first EditText found. A plain View
        // fails the instanceof test, so the loop never starts for it. If there is no text box, the
        // method returns null, and callers would then throw on setText.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types into the latest AlertDialog's text box and presses its positive button. */
    private static void answer(String text) {
        // The cast assumes the newest dialog is a support AlertDialog; any other kind fails here
        // with ClassCastException.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the dialog to close lets its click handler finish before the next assert.
        // The boolean result is not checked.
        waitFor(() -> !dialog.isShowing());
    }

    private static PlaylistActivity playlists(String... names) {
        // The playlists are inserted before the activity is built, so it shows them at setup, in
        // the order given. Tests then expect row 0 to be the first name passed in.
        DB.dbInit(RuntimeEnvironment.getApplication());
        for (String name : names) {
            DB.dbInsertPlaylist(name);
        }
        return Robolectric.buildActivity(PlaylistActivity.class).setup().get();
    }

    @Test
    public void favouritesAddListAndRemove() {
        NewSongActivity launcher = launch();
        // Opens the options of row 1 on the first tab; as the toast shows, item 0 adds that song
        // to favourites.
        row(tab(launcher, 0), 1).findViewById(R.id.more_option).performClick();
        chooseItem(0);
        assertEquals("\"sweet dream\" has been added to favorite", toast());
        // The user's way to the drawer takes longer than the favourites' own reload.
        waitFor(() -> FavoriteActivity.songList.size() == 1);

        Activity favourites = drawerTo(launcher, R.id.nav_favorite);
        ListView list = (ListView) favourites.findViewById(R.id.favorite_list);
        // The favourites list fills asynchronously, so the count is polled rather than read once.
        assertTrue(waitFor(() -> list.getCount() == 1));
        assertEquals("sweet dream - dara", text(row(list, 0), R.id.song_title));
        row(list, 0).findViewById(R.id.more_option).performClick();
        chooseItem(1);
        assertEquals("\"sweet dream\" has been removed from favorite", toast());
        // The row goes at once, and the stored favourites list becomes empty too.
        assertEquals(0, list.getCount());
        assertEquals(new ArrayList<String>(), DB.dbGetFavoriteList());
    }

    @Test
    public void favouritesAreKeptOnceNewestFirstAndLoadInThatOrder() throws ParseException {
        // Favourites are stored by Parse object id, so the titles are first turned into ids.
        Map<String, String> id = songIds("moonlight river", "lost tape", "ផ្កាឈូក");
        DB.dbInit(RuntimeEnvironment.getApplication());
        assertTrue(DB.dbInsertFavorite(id.get("moonlight river")));
        assertTrue(DB.dbInsertFavorite(id.get("lost tape")));
        assertTrue(DB.dbInsertFavorite(id.get("ផ្កាឈូក")));
        // Inserting an id that is already there returns false, so each song is kept once.
        assertFalse(DB.dbInsertFavorite(id.get("lost tape")));
        ArrayList<String> favourites = DB.dbGetFavoriteList();
        // The order is the reverse of insertion: the newest favourite comes first.
        assertEquals(asList(id.get("ផ្កាឈូក"), id.get("lost tape"), id.get("moonlight river")), favourites);

        ArrayList<KhmerSong> songs = new ArrayList<>();
        // getSongForList fills songs in the background, with null for the last two arguments. The
        // titles come back as "title - singer", in the same order as the ids passed in.
        ParseDBInterface.getSongForList(favourites, songs, null, null);
        assertTrue(waitFor(() -> songs.size() == 3));
        List<String> titles = new ArrayList<>();
        songs.forEach(s -> titles.add(s.getTitle()));
        assertEquals(asList("ផ្កាឈូក - សុខា", "lost tape - វណ្ណា", "moonlight river - សុខា"), titles);
    }

    /** A song the Downloads screen has saved. */
    private static void downloaded(String title, String url) throws Exception {
        // Writes a one-byte file under the app's files directory so that a real file exists, then
        // records the song against that path.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), title + ".wav");
        Files.write(file.toPath(), new byte[]{0});
        new DownloadDBController().addTask(new KhmerSong("d", "1", "Blue Lotus", title, url, "dara",
                0, 0, 3.51, 4, true), file.getPath());
    }

    /** Downloads' "Add to playlist" on a row, then the playlist at choice in its dialog. */
    private static Dialog addToPlaylist(ListView downloaded, int row) {
        // Item 1 of a downloaded row's menu opens the playlist dialog. The wait holds until the
        // newest dialog has the create button, because until then the newest dialog is the options
        // menu.
        row(downloaded, row).findViewById(R.id.more_option).performClick();
        chooseItem(1);
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.imageButton) != null));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void playlistsCreateAddOpenRemoveAndPlay() throws Exception {
        downloaded("sweet dream", "http://127.0.0.1:1337/audio/song07.wav");
        downloaded("golden sunset", "http://127.0.0.1:1337/audio/song09.wav");
        // Write permission is granted up front, before the Downloads screen is opened later in
        // this test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Activity playlists = drawerTo(launch(), R.id.nav_playlist);
        playlists.findViewById(R.id.floating_action_button).performClick();
        answer("Road trip");
        assertEquals("\"Road trip\" has been added", toast());
        ListView list = (ListView) playlists.findViewById(R.id.playlist_list);
        assertEquals(asList("Road trip"), texts(list, R.id.playlist_title));

        // In Downloads, a song's "Add to playlist" dialog also creates playlists.
        Activity downloads = drawerTo(playlists, R.id.nav_download);
        // The song list lives on the first page of the Downloads pager, which is reached as the
        // pager's child 0.
        ListView downloaded = (ListView) ((ViewPager) downloads.findViewById(R.id.pager)).getChildAt(0)
                .findViewById(R.id.song_list);
        // Row 0 is "golden sunset", the later-saved song, as the toast below shows; its dialog
        // first creates "Chill" and then picks "Road trip".
        Dialog add = addToPlaylist(downloaded, 0);
        editText(add.findViewById(R.id.textView)).setText("Chill");
        add.findViewById(R.id.imageButton).performClick();
        ListView choices = (ListView) add.findViewById(R.id.listView);
        assertEquals(asList("Road trip", "Chill"), texts(choices, R.id.playlist_title));
        shadowOf(choices).performItemClick(0);
        assertEquals("\"golden sunset - dara\" has been added to playlist", toast());
        // Row 1, "sweet dream", also goes into "Road trip", so that playlist ends with two songs.
        shadowOf((ListView) addToPlaylist(downloaded, 1).findViewById(R.id.listView)).performItemClick(0);

        playlists = drawerTo(downloads, R.id.nav_playlist);
        list = (ListView) playlists.findViewById(R.id.playlist_list);
        // The track-count labels, as the app writes them, for "Road trip" and "Chill".
        assertEquals(asList("២ បទ", "០ បទ"), texts(list, R.id.playlist_numtracks));
        row(list, 0).performClick();
        PlaylistDetailActivity detail = open(playlists);
        assertEquals("Road trip", detail.getSupportActionBar().getTitle());
        ListView songs = (ListView) detail.findViewById(R.id.song_list);
        // "sweet dream" was added last, so it is listed first: tracks come newest first, as the
        // table test below also shows.
        assertEquals(asList("sweet dream", "golden sunset"), texts(songs, R.id.song_title));

        row(songs, 1).findViewById(R.id.more_option).performClick();
        // Item 0 of a playlist song's menu removes that song from the playlist; the list drops the
        // row at once.
        chooseItem(0);
        assertEquals("\"golden sunset - dara\" has been removed from \"Road trip\"", toast());
        assertEquals(asList("sweet dream"), texts(songs, R.id.song_title));
        row(songs, 0).performClick();
        View bar = detail.findViewById(R.id.bottom_player);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The bar shows as soon as the row is tapped, but its title is filled later, so it is
        // polled.
        assertTrue(waitFor(() -> "sweet dream".equals(text(bar, R.id.textViewTitle))));
    }

    @Test
    public void playlistNamesMustBeNewAndNotEmpty() {
        PlaylistActivity playlists = playlists("Rock");
        playlists.findViewById(R.id.floating_action_button).performClick();
        // An empty name is refused, and so is the existing name "Rock". The count of 1 shows that
        // neither attempt stored a playlist.
        answer("");
        assertEquals("Title can't be empty", toast());
        playlists.findViewById(R.id.floating_action_button).performClick();
        answer("Rock");
        assertEquals("Title already exist!", toast());
        assertEquals(1, DB.dbGetPlaylistList().size());
    }

    @Test
    public void playlistTablesKeepTracksOnceNewestFirst() {
        DB.dbInit(RuntimeEnvironment.getApplication());
        DB.dbInsertPlaylist("Rock");
        DB.dbInsertPlaylist("Jazz");
        // Ids are read back by list position: Rock at index 0 and Jazz at index 1, so playlists
        // come back in insertion order.
        int rock = DB.dbGetPlaylistList().get(0).getId();
        int jazz = DB.dbGetPlaylistList().get(1).getId();
        KhmerSong a = new KhmerSong("11", null, null, "a", null, null, 0, 0, 0, 0, false);
        KhmerSong b = new KhmerSong("12", null, null, "b", null, null, 0, 0, 0, 0, false);
        // Rock gets a, then b. A second a in Rock returns false, while a in Jazz is allowed, so
        // duplicates are checked per playlist. Newest first gives Rock the tracks "12", "11".
        assertTrue(DB.dbInsertTrack(a, rock, true));
        assertTrue(DB.dbInsertTrack(b, rock, true));
        assertFalse(DB.dbInsertTrack(a, rock, true));
        assertTrue(DB.dbInsertTrack(a, jazz, true));
        assertEquals(asList("12", "11"), DB.dbGetTrackList(rock));

        // These calls take the playlist id as a string, hence "" + rock.
        assertTrue(DB.dbUpdatePlaylist("Blues", "" + rock));
        assertTrue(DB.dbRemoveItemFromTrack("11", "" + rock));
        assertTrue(DB.dbRemoveItemFromPlaylist("" + jazz));
        // After the rename, the track removal and the delete, only "Blues" is left, holding "12".
        // Jazz's tracks are gone with it, so its track list reads empty.
        List<Playlist> left = DB.dbGetCompletePlaylistList();
        assertEquals(1, left.size());
        assertEquals("Blues", left.get(0).getTitle());
        assertEquals(asList("12"), left.get(0).getSongList());
        assertEquals(new ArrayList<String>(), DB.dbGetTrackList(jazz));
    }

    @Test
    public void deletedPlaylistLeavesTheList() {
        PlaylistActivity playlists = playlists("Rock", "Jazz");
        ListView list = (ListView) playlists.findViewById(R.id.playlist_list);
        // Item 1 of a playlist row's menu deletes it; row 0 is "Rock".
        row(list, 0).findViewById(R.id.playlist_more_button).performClick();
        chooseItem(1);
        assertEquals(asList("Jazz"), texts(list, R.id.playlist_title));
    }

    @Test
    public void renamedPlaylistShowsItsNewTitle() {
        PlaylistActivity playlists = playlists("Rock", "Jazz");
        ListView list = (ListView) playlists.findViewById(R.id.playlist_list);
        // Item 0 renames; row 1 is "Jazz", and the new title appears in place.
        row(list, 1).findViewById(R.id.playlist_more_button).performClick();
        chooseItem(0);
        answer("Blues");
        assertEquals("\"Jazz\" has been changed to \"Blues\"", toast());
        assertEquals(asList("Rock", "Blues"), texts(list, R.id.playlist_title));
    }

    @Test
    public void filteredPlaylistTapOpensThatPlaylist() {
        PlaylistActivity playlists = playlists("Rock", "Jazz");
        ListView list = (ListView) playlists.findViewById(R.id.playlist_list);
        // The search "JAZZ" still matches "Jazz", so the filter ignores case.
        typeSearch(playlists, "JAZZ");
        assertTrue(waitFor(() -> list.getCount() == 1));
        row(list, 0).performClick();
        Intent detail = shadowOf(playlists).getNextStartedActivity();
        // The filtered row sits at position 0, yet the intent carries Jazz's id (index 1 in the
        // stored list). This shows taps are mapped through the filter and not through the full
        // list.
        assertEquals(DB.dbGetPlaylistList().get(1).getId(), detail.getIntExtra("PlayListId", 0));
    }

    @Test
    public void requestSavesOnServerClearsAndRefusesAnEmptyTitle() throws ParseException {
        Activity request = drawerTo(launch(), R.id.nav_requested_song);
        EditText title = (EditText) request.findViewById(R.id.request_song_title);
        EditText singer = (EditText) request.findViewById(R.id.request_singer_name);
        EditText comment = (EditText) request.findViewById(R.id.request_comment);
        ViewGroup form = (ViewGroup) comment.getParent();
        // The send button is taken as the view right after the comment box in the same parent.
        View send = form.getChildAt(form.indexOfChild(comment) + 1);

        // A title made only of spaces counts as empty.
        title.setText("   ");
        send.performClick();
        assertEquals("Please enter the song title", toast());

        // nanoTime makes the title unique, so rows left on the server by earlier runs cannot match
        // the lookup below.
        String name = "request " + System.nanoTime();
        title.setText(name);
        singer.setText("dara");
        comment.setText("please");
        send.performClick();
        // The request is saved asynchronously, so the toast is polled.
        assertTrue(waitFor(() -> "Request sent".equals(toast())));
        // All three texts joined give "" only if every box was cleared after sending.
        assertEquals("", title.getText().toString() + singer.getText() + comment.getText());
        ParseObject saved = ParseQuery.getQuery("RequestSong").whereEqualTo("title", name).getFirst();
        assertEquals("dara", saved.getString("singer"));
        // The comment box is stored on the server under "other".
        assertEquals("please", saved.getString("other"));
    }
}
