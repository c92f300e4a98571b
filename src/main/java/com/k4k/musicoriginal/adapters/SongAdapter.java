/*
 * Feeds a ListView with song rows and routes each tap according to the screen the adapter is bound
 * to. songsList holds the full list given by setSongList and songs holds what is shown; the filter
 * builds a narrowed copy from songsList and swaps it into songs, so the full list survives every
 * search. getView binds title, info, one-based order and duration, and paints the row whose song
 * equals highlightSong. It picks click and more-options behavior by the exact class of context. A
 * row tap goes to onSongClickListener when one is set, otherwise straight to NowPlayingActivity.
 */
package com.k4k.musicoriginal.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.k4k.musicoriginal.R;
import com.k4k.musicoriginal.StarterApplication;
import com.k4k.musicoriginal.activities.DownloadActivity;
import com.k4k.musicoriginal.activities.FavoriteActivity;
import com.k4k.musicoriginal.activities.NewSongActivity;
import com.k4k.musicoriginal.activities.NowPlayingActivity;
import com.k4k.musicoriginal.activities.PlaylistActivity;
import com.k4k.musicoriginal.activities.PlaylistDetailActivity;
import com.k4k.musicoriginal.activities.SongListActivity;
import com.k4k.musicoriginal.objects.Artist;
import com.k4k.musicoriginal.objects.FilterableAdapter;
import com.k4k.musicoriginal.objects.KhmerSong;
import com.k4k.musicoriginal.utils.MainUtils;
import com.k4k.musicoriginal.utils.MoreOptions;

import java.util.ArrayList;
import java.util.Locale;

//definition of the song view
public class SongAdapter extends BaseAdapter implements FilterableAdapter{
    //source
    public ArrayList<KhmerSong> songs;
    /**
     * Unfiltered source that the filter always reads from; songs may later point to a filtered
     * copy while this keeps the full list.
     */
    public ArrayList<KhmerSong> songsList;
    //layout
    protected LayoutInflater songInf;
    /**
     * The click handlers compare this object's runtime class with ==, so a subclass of a listed
     * activity falls to the default branch.
     */
    protected Context context;
    //filter
    protected Filter filterObj;
    //Artist
    protected Artist artist;
     //typeface
    protected Typeface face;
     //OnSongClickListener
    protected OnSongClickListener onSongClickListener;

    //the highlighted song item, as set from outside
    protected KhmerSong highlightSong = null;

    //an inner flag whether the caller context has specified to hide the singer's name during the
    // view population
    protected boolean hideSinger = false;
    /**
     * Name passed along with a tapped song; if it is still null at a tap it is filled with that
     * screen's simple class name and then kept for later taps.
     */
    protected String playlistName;

    protected boolean noPlayer = false;
    /**
     * calls the other constructor without the no-player flag
     *
     * @param c
     */
    public SongAdapter(Context c) {
        this(c, false);
    }

    public SongAdapter(Context c, boolean noPlayer) {
        this.noPlayer = noPlayer;
        // start with empty songs/songsList lists
        songs = new ArrayList<KhmerSong>();
        songsList = new ArrayList<KhmerSong>();
        songInf = LayoutInflater.from(c);
        context = c;
        // The font is read through the application-wide context rather than c, and each adapter
        // instance loads its own Typeface.
        face = Typeface.createFromAsset(StarterApplication.CONTEXT.getAssets(),"fonts/Kh-Battambang.ttf");
        // filters songsList by title, case-insensitively
        filterObj = new Filter(){
            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                // Runs on the UI thread after performFiltering; only songs is replaced, so
                // getCount and getView show the filtered list while songsList stays whole.
                songs = (ArrayList<KhmerSong>) results.values;
                notifyDataSetChanged();
            }
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<KhmerSong> FilteredArrayResult = new ArrayList<KhmerSong>();
                // Lower-casing both the query and each title makes the match case-insensitive. An
                // empty query keeps every song, since every string contains the empty string.
                // Example: query "LOVE" becomes "love" and keeps a song titled "My Love Song".
                constraint = constraint.toString().toLowerCase();
                for (int i = 0; i < songsList.size(); i++) {
                    KhmerSong dataNames = songsList.get(i);
                    // Matches getTitle(), the text shown when hideSinger is false, as a substring
                    // anywhere in it.
                    if (dataNames.getTitle().toLowerCase().contains(constraint.toString())) {
                        FilteredArrayResult.add(dataNames);
                    }
                }
                results.count = FilteredArrayResult.size();
                results.values = FilteredArrayResult;
                return results;
            }
        };
    }


    // a setter to input the songs to highlight in this playlist from outside
    public void highlightPos(KhmerSong song) {
        highlightSong = song;
    }

    @Override
    public int getCount() {
        // A null songs list counts as empty, so no row is requested.
        return (songs == null ? 0 : songs.size());
    }

    @Override
    public Object getItem(int arg0) {
        // Returns the title string rather than the KhmerSong, so callers of getItem get text only.
        return songs.get(arg0).getTitle();
    }

    @Override
    public long getItemId(int arg0) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView,
                        final ViewGroup parent) {
        // map to song layout
        final LinearLayout songLay;
        // Reuses a recycled row when the ListView offers one, so every field below must be set
        // again for this position.
        if (convertView == null)
            songLay = (LinearLayout) songInf.inflate(
                    R.layout.song, parent, false);
        else
            songLay = (LinearLayout) convertView;
        // get title and artist views
        final TextView songView = (TextView) songLay.findViewById(R.id.song_title);
        TextView artistView = (TextView) songLay.findViewById(R.id.info);
        TextView order = (TextView) songLay.findViewById(R.id.order_number);
        ImageView moreButton = (ImageView) songLay.findViewById(R.id.more_option);
        TextView duration = (TextView) songLay.findViewById(R.id.song_duration);
        // get song using position

        // if the highlighted song matches the current song view,
        // color the view differently
        final KhmerSong currSong = songs.get(position);
        // Any row whose song equals highlightSong is painted, whatever its position.
        boolean isHighlight = (highlightSong != null && highlightSong
                .equals(currSong));
        // getHighlight gives a color resource id, resolved to a color through the row's resources.
        int highlight = MainUtils.getHighlight(isHighlight);
        songLay.findViewById(R.id.song_container).setBackgroundColor(songLay
                .getContext().getResources().getColor(highlight));

        // With hideSinger set, getSongTitle is shown; otherwise getTitle, the same text the filter
        // searches.
        songView.setText(hideSinger ? currSong.getSongTitle()
                : currSong.getTitle());
        artistView.setText(currSong.getInfo());
        duration.setText(formatDuration(currSong.duration));
        // One-based order number: position 0 shows "1".
        order.setText(""+(position+1));
        songView.setTypeface(face);
        // A new listener per bind captures this position, so a recycled row never keeps the
        // previous song's position.
        songLay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Branches on the exact screen class; every branch except the NowPlayingActivity
                // one highlights the tapped song and repaints the list.
                Class<?> c = context.getClass();
                if( c == NewSongActivity.class){
                    if( playlistName == null )
                        playlistName = NewSongActivity.class.getSimpleName();
                    handleClick(context, songs, playlistName, position,true, null,false);
                    highlightPos(songs.get(position));
                    notifyDataSetChanged();
                }else if (c == NowPlayingActivity.class){
                    ((NowPlayingActivity)context).songPicked(position,songLay);
                }else if( c == FavoriteActivity.class){
                    highlightPos(songs.get(position));
                    notifyDataSetChanged();
                    if( playlistName == null )
                        playlistName = FavoriteActivity.class.getSimpleName();
                    // Favorites go through FavoriteActivity's static songPicked instead of
                    // handleClick, so onSongClickListener is not consulted here.
                    FavoriteActivity.songPicked(position,songs,playlistName);
                }else if( c== DownloadActivity.class){
                    highlightPos(songs.get(position));
                    notifyDataSetChanged();
                    if( playlistName == null )
                        playlistName = DownloadActivity.class.getSimpleName();
                    // Download hands onSongClickListener on to DownloadActivity.songPicked.
                    DownloadActivity.songPicked(position,songs,playlistName,onSongClickListener);
                }else if( c== SongListActivity.class){
                    highlightPos(songs.get(position));
                    if( playlistName == null )
                        playlistName = SongListActivity.class.getSimpleName();
                    // Only this branch passes the adapter's artist on; the other handleClick calls
                    // pass null.
                    handleClick(context,songs,playlistName,position,true,artist,false);
                    notifyDataSetChanged();
                }else{
                    // Any other screen, including subclasses of the listed ones, lands here and
                    // defaults playlistName to NowPlayingActivity's simple name.
                    if( playlistName == null )
                        playlistName = NowPlayingActivity.class.getSimpleName();
                    handleClick(context, songs,playlistName, position,true, null,false);
                    highlightPos(songs.get(position));
                    notifyDataSetChanged();
                }
            }
        });
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Open more Options
                Class<?> c = context.getClass();
                // Maps the screen class to the options case; screens not listed, NewSongActivity
                // and SongListActivity among them, use OTHER_ACTIVITY.
                MoreOptions.caseClass cc;
                if (c == DownloadActivity.class) {
                    cc = MoreOptions.caseClass.DOWNLOAD_ACTIVITY;
                }else if( c== FavoriteActivity.class){
                    cc = MoreOptions.caseClass.FAVORITE_ACTIVITY;
                }else if( c== PlaylistActivity.class){
                    cc = MoreOptions.caseClass.PLAYLIST_ACTIVITY;
                }else if( c== PlaylistDetailActivity.class){
                    cc = MoreOptions.caseClass.PLAYLIST_DETAIL_ACTIVITY;
                }else{
                    cc = MoreOptions.caseClass.OTHER_ACTIVITY;
                }
                MoreOptions.openSongOptions(currSong, parent.getContext(), cc);
            }
        });
        songLay.setTag(position);
        //local songs only show the more option in downloads and playlist details
        moreButton.setVisibility(View.VISIBLE);
        // Visibility is reset to VISIBLE first because rows are recycled; a local song then hides
        // the button everywhere except DownloadActivity and PlaylistDetailActivity, and INVISIBLE
        // keeps its space in the layout.
        if( currSong.isLocal()) {
            Class<?> c = context.getClass();
            if (c != DownloadActivity.class && c != PlaylistDetailActivity.class){
                moreButton.setVisibility(View.INVISIBLE);
            }
        }


        return songLay;
    }


    @Override
    public void filter(CharSequence cs) {
        // The filtering runs asynchronously; its result reaches songs later through
        // publishResults.
        filterObj.filter(cs);
    }

    /**
     * Turns the decimal point into a colon with two digits of seconds, for example 3.45 becomes
     * "3:45" and 3.5 becomes "3:50".
     */
    protected String formatDuration(double d) {

        // Locale.US keeps the decimal separator a dot so the replace finds it; %.2f rounds first,
        // so 3.456 becomes "3.46" and then "3:46".
        return String.format(Locale.US, "%.2f", d).replace(".", ":");
    }

    public void setHideSinger(boolean hideSinger) {
        this.hideSinger = hideSinger;
    }

    public void setSongList(ArrayList<KhmerSong> songListhub) {
        // songs and songsList share one list object until a filter result replaces songs, so this
        // call also drops any active filter.
        this.songs = songListhub;
        this.songsList= songListhub;
        notifyDataSetChanged();
    }

    public String getPlaylistName() {
        return playlistName;
    }

    public void setPlaylistName(String playlistName) {
        this.playlistName = playlistName;
    }

    public void setArtist(Artist artist) {
        this.artist = artist;
    }

    /**
     * Gives a kept adapter the screen that shows it now, for its rows and its clicks.
     */
    public void setContext(Context c) {
        // Both the inflater and context are replaced, so later rows are inflated from c and clicks
        // branch on c's class.
        songInf = LayoutInflater.from(c);
        context = c;
    }
    
     public void handleClick(Context context, ArrayList<KhmerSong> songs, String playlistName, int position,
                          boolean playNow, Artist artist, boolean isLocal) {
        // With no listener set, a tap starts NowPlayingActivity directly with the same arguments.
        if(onSongClickListener != null)
            onSongClickListener.onClick(context, songs, playlistName,position,playNow, artist,isLocal);
        else
            NowPlayingActivity.startThisActivity(context, songs, playlistName,position,playNow, artist,isLocal);
    }

    public void setOnSongClickListener(OnSongClickListener onSongClickListener) {
        this.onSongClickListener = onSongClickListener;
    }

    protected View oldHighlightedView = null;

    public void setOldHighlightedView(View oldHighlightedView) {
        // Besides storing the view, this clears highlightSong, so no row is highlighted on the
        // next bind.
        this.oldHighlightedView = oldHighlightedView;
        // clear the highlighted song
        highlightSong=null;
    }


    // callback interface for a song click
    public interface OnSongClickListener {
        /**
         * The handleClick calls in these adapters always pass playNow true and isLocal false.
         */
        public void onClick(Context context,
                            ArrayList<KhmerSong> songs, String playlistName, int position,
                            boolean playNow, Artist artist, boolean isLocal);
    }
}
