/*
 * Loads songs and singers from the Parse "Song" and "Singer" classes and turns each result into
 * KhmerSong or Artist objects for the screens. Every query first calls isOffline. When there is no
 * connection, that shows a toast and switches the query to the local datastore, so offline reads
 * only see objects pinned earlier by getSongsByArtist or getSongForList. Results arrive in Parse
 * callbacks, where getSong maps each ParseObject and the caller's list, adapter, listener or
 * activity is updated. Static fields hold shared state: a loading flag and a dialog for artist
 * loads, and the last search text, used to drop stale search answers.
 */
package com.k4k.musicoriginal.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.Toast;

import com.k4k.musicoriginal.StarterApplication;
import com.k4k.musicoriginal.activities.NowPlayingActivity;
import com.k4k.musicoriginal.activities.SearchActivity;
import com.k4k.musicoriginal.adapters.SongAdapter;
import com.k4k.musicoriginal.objects.Artist;
import com.k4k.musicoriginal.objects.KhmerSong;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ParseDBInterface {

    /**
     * Holds the lowercased text of the most recent non-null search. search() copies it to
     * SearchActivity.oldSequence, and each answer changes the list only while its own text is
     * still the one there.
     */
    private static String oldSequence;

    /**
     * Returns the stored url unchanged; getSong passes every song URL through here.
     */
    private static String getUrl(String url) {
        return url;
    }

    /**
     * True while an artist song load is running; getSongsByArtist ignores calls while it is set,
     * and its callback clears it on both success and error.
     */
    public static boolean songByArtistLoading = false;
    /**
     * Spinner dialog of the current artist load, shown before the query and dismissed and nulled
     * in its callback.
     */
    public static ProgressDialog barProgressDialog = null;

    /**
     * Stops the pull-to-refresh spinner by posting to the view's message queue with zero delay, so
     * the change runs on the UI thread even when called from a callback; a null view is ignored.
     */
    public static void closeLoading(final SwipeRefreshLayout pullToRefreshView) {
        if (pullToRefreshView != null)
            pullToRefreshView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pullToRefreshView.setRefreshing(false);
                }
            }, 0);
    }

    /**
     * Returns true when MainUtils.isOnline() reports no connection, after stopping the given
     * spinner and showing a short toast; with a connection it does nothing and returns false.
     */
    private static boolean isOffline(SwipeRefreshLayout pullToRefreshView) {
        boolean b = false;
        if (!MainUtils.isOnline()) {
            closeLoading(pullToRefreshView);
            Toast.makeText(StarterApplication.CONTEXT, "No Internet Connection!", Toast.LENGTH_SHORT).show();
            b = true;
        }
        return b;
    }

    /**
     * Fetches up to 1000 songs whose singer pointer matches the artist's objectId through an inner
     * Singer query, then opens NowPlayingActivity with them. Every song built here carries the
     * given artist rather than the stored singer. The context must be able to show a dialog.
     */
    public static void getSongsByArtist(final Artist artist, final Context c) {
        if (!songByArtistLoading) {
            barProgressDialog = new ProgressDialog(c);

            barProgressDialog.setMessage("Loading...");
            barProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            barProgressDialog.show();

            final ArrayList<KhmerSong> songList = new ArrayList<>();
            ParseQuery<ParseObject> innerQuery = ParseQuery.getQuery("Singer");
            innerQuery.whereEqualTo("objectId", artist.getObjectId());

            ParseQuery<ParseObject> query = ParseQuery.getQuery("Song");
            query.whereMatchesQuery("singer", innerQuery);
            query.setSkip(songList.size());
            query.setLimit(1000);

            // Set before the request, so a second call made while the query runs is dropped.
            songByArtistLoading = true;
            if (isOffline(null)) {
                query.fromLocalDatastore();
            }
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> ss, ParseException e) {
                    songByArtistLoading = false;
                    // Close the dialog and launch the next activity
                    if (barProgressDialog != null) {
                        barProgressDialog.dismiss();
                        barProgressDialog = null;
                    }
                    if (e == null) {
                        KhmerSong temp;
                        for (ParseObject s : ss) {
                            temp = getSong(s, artist);
                            songList.add(temp);
                            // Pinning keeps each song in the local datastore, so the same artist
                            // query can be answered offline later.
                            s.pinInBackground();
                        }
                        NowPlayingActivity.startThisActivity(c, songList, null, -1, false);
                    } else {
                        Toast.makeText(StarterApplication.CONTEXT, "Problem occur while loading!",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Callback for search results: onSearchDone gets the caller's list, which may be null, and
     * onSearchError follows the error toast.
     */
    public interface OnSearchListener {
        void onSearchDone(ArrayList<KhmerSong> results);

        void onSearchError();
    }

    /**
     * Searches song titles for the lowercased text and fills foundSongs in place. A null text
     * clears the list without touching SearchActivity.oldSequence. An empty text records itself
     * there, clears the list and reports at once. Any other text records itself and queries up to
     * 1000 songs with their singers included. For example, typing "ab" then "abc" leaves
     * SearchActivity.oldSequence at "abc", so a late answer for "ab" neither clears nor fills the
     * list.
     */
    public static void search(CharSequence cs, final ArrayList<KhmerSong> foundSongs, final SongAdapter songAdt,
                              final Context context, final OnSearchListener onSearchListener) {

        if (cs == null) {
            if (foundSongs != null) {
                foundSongs.clear();
            }
            if (onSearchListener != null) {
                onSearchListener.onSearchDone(foundSongs);
            }
        } else {
            oldSequence = cs.toString().toLowerCase();
            // Captures this call's text for the callback, because the static field may be
            // overwritten by a later search before the answer arrives.
            final String sequence = oldSequence;
            if (oldSequence.isEmpty()) {
                SearchActivity.oldSequence = oldSequence;
                if (foundSongs != null) {
                    foundSongs.clear();
                }
                if (onSearchListener != null) {
                    onSearchListener.onSearchDone(foundSongs);
                }
            } else {
                SearchActivity.oldSequence = oldSequence;
                ParseQuery<ParseObject> query = ParseQuery.getQuery("Song");
                query.include("singer");
                query.setLimit(1000);
                query.whereContains("title", oldSequence);
                if (isOffline(null)) {
                    query.fromLocalDatastore();
                }
                query.cancel();
                query.findInBackground(new FindCallback<ParseObject>() {
                    public void done(List<ParseObject> ss, ParseException e) {
                        if (e == null) {
                            KhmerSong temp;
                            // Clears only when this answer is still the latest, so a stale answer
                            // cannot wipe the results of a newer one.
                            if (foundSongs != null && sequence.equals(SearchActivity.oldSequence)) {
                                foundSongs.clear();
                            }
                            for (ParseObject s : ss) {
                                temp = getSong(s, null);
                                // Results are added only while this text equals
                                // SearchActivity.oldSequence. Otherwise the list keeps what the
                                // newer search put there, but the adapter and listener are still
                                // notified.
                                if (foundSongs != null && sequence.equals(SearchActivity.oldSequence)) {
                                    foundSongs.add(temp);
                                }
                            }
                            if (songAdt != null) {
                                songAdt.notifyDataSetChanged();
                            }
                            if (onSearchListener != null) {
                                onSearchListener.onSearchDone(foundSongs);
                            }
                        } else {
                            // Uses the caller's context for the toast, where the other methods use
                            // the application context.
                            Toast.makeText(context, "Problem occur while searching!", Toast.LENGTH_SHORT)
                                    .show();
                            if (onSearchListener != null) {
                                onSearchListener.onSearchError();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Loads the songs whose objectIds appear in list, refills songList in the same order as list,
     * and refreshes the adapter. An empty list only stops the spinner. Otherwise songList is
     * cleared at once, before the answer arrives.
     */
    public static void getSongForList(final ArrayList<String> list, final ArrayList<KhmerSong> songList,
                                      final SongAdapter songAdt, final SwipeRefreshLayout pullToRefreshView) {
        if (list.size() > 0) {
            songList.clear();
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Song");
            query.include("singer");
            query.whereContainedIn("objectId", list);
            if (isOffline(pullToRefreshView)) {
                query.fromLocalDatastore();
            }
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> ss, ParseException e) {
                    if (e == null) {
                        KhmerSong temp;
                        for (ParseObject s : ss) {
                            temp = getSong(s, null);
                            songList.add(temp);
                            s.pinInBackground();
                            // Each song is also pinned for offline use and queued with
                            // saveEventually.
                            s.saveEventually();
                        }
                        // Sorts by position in list. With list [b, a] and results a (index 1) and
                        // b (index 0), compare(a, b) returns 1, so b comes first. An id missing
                        // from list gets index -1 and would sort ahead of all the others.
                        Collections.sort(songList, new Comparator<KhmerSong>() {
                            @Override
                            public int compare(KhmerSong lhs, KhmerSong rhs) {
                                int li = list.indexOf(lhs.getObjectId());
                                int ri = list.indexOf(rhs.getObjectId());
                                return li > ri ? 1 : li == ri ? 0 : -1;
                            }
                        });
                        if (songAdt != null) {
                            songAdt.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(StarterApplication.CONTEXT, "Problem occur while searching!", Toast.LENGTH_SHORT)
                                .show();
                    }
                    // Runs on success and error alike, so the refresh spinner stops either way.
                    closeLoading(pullToRefreshView);
                }
            });
        } else {
            closeLoading(pullToRefreshView);
        }
    }

    /**
     * Loads one Singer by objectId and passes the caller an Artist built from its name, songs
     * count and image. On failure it passes null with the exception instead; getCallback must not
     * be null.
     */
    public static void getArtistById(String objectId, final GetCallback<Artist> getCallback) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Singer");
        query.whereEqualTo("objectId", objectId);
        if (isOffline(null)) {
            query.fromLocalDatastore();
        }
        query.getInBackground(objectId, new GetCallback<ParseObject>() {
            public void done(ParseObject object, ParseException e) {
                if (e == null) {
                    Artist artist = new Artist();
                    artist.setObjectId(object.getObjectId());
                    artist.setName(object.getString("name"));
                    artist.setSongNumber(object.getInt("songs"));
                    artist.setImage(object.getParseFile("image"));
                    getCallback.done(artist, e);
                } else {
                    getCallback.done(null, e);
                }
            }
        });
    }

    /**
     * Builds a KhmerSong from a Song object. When art is given, the song takes that artist's name
     * and object. Otherwise the name comes from the included singer pointer, and the singer's data
     * is fetched if it is not yet loaded. With no singer, the name stays "unknown".
     */
    private static KhmerSong getSong(ParseObject s, Artist art) {
        String singerName = "unknown";
        String objectId = s.getObjectId();
        final String album = s.getString("album");
        final String production = s.getString("production");
        final String title = s.getString("title");
        final String url = getUrl(s.getString("url"));
        final int download = s.getInt("download");
        final int views = s.getInt("views");
        final double duration = s.getDouble("duration");
        final double size = s.getDouble("size");
        final boolean isNew = s.getBoolean("isNew");

        if (art == null) {
            ParseObject parseObject = s.getParseObject("singer");
            // A missing singer pointer makes parseObject null; the resulting exception is caught
            // and the name stays "unknown".
            try {
                singerName = parseObject.getString("name");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            singerName = art.getArtistName();
        }
        KhmerSong khmerSong = new KhmerSong(objectId, album, production, title, url, singerName, download, views, duration, size, isNew);
        if (art != null) {
            khmerSong.setArtist(art);
        } else if (s.containsKey("singer")) {
            ParseObject singer = s.getParseObject("singer");
            try {
                // Waits for the singer's data when only its pointer is present; on a
                // ParseException the song is returned without an artist.
                singer.fetchIfNeeded();
                Artist artist = new Artist(singer.getObjectId(), singer.getString("name"), singer.getInt("songs"), singer.getParseFile("image"));
                khmerSong.setArtist(artist);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return khmerSong;
    }

}
