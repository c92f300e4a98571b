/*
 * Lists songs as a standalone BaseAdapter, not a SongAdapter, that takes its song list at
 * construction and offers filtering through Android's Filterable. Rows show the song title, info,
 * one-based order and duration. A tap always starts NowPlayingActivity with the playlist name
 * "SongPopupAdapter", and the more button opens MoreOptions with a case picked from the screen
 * class. getFilter returns a fresh filter that narrows songsList by title and swaps the result
 * into songs.
 */
package com.k4k.musicoriginal.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.k4k.musicoriginal.R;
import com.k4k.musicoriginal.StarterApplication;
import com.k4k.musicoriginal.activities.DownloadActivity;
import com.k4k.musicoriginal.activities.FavoriteActivity;
import com.k4k.musicoriginal.activities.NowPlayingActivity;
import com.k4k.musicoriginal.activities.PlaylistActivity;
import com.k4k.musicoriginal.objects.KhmerSong;
import com.k4k.musicoriginal.utils.MainUtils;
import com.k4k.musicoriginal.utils.MoreOptions;

import java.util.ArrayList;
import java.util.Locale;

public class SongPopupAdapter extends BaseAdapter implements Filterable {

    /**
     * What getCount and getView show; a filter result replaces it.
     */
    protected ArrayList<KhmerSong> songs;
    /**
     * Full list the filter reads from; it starts as the same object as songs.
     */
    protected ArrayList<KhmerSong> songsList;
    private FragmentManager frm;

    private LayoutInflater songInf;
    protected Context context;
    private Typeface face;
    /**
     * constructor
     *
     * @param c Context
     * @param theSongs KhmerSong the list of songs being displayed
     */
    public SongPopupAdapter(Context c, ArrayList<KhmerSong> theSongs, android.support.v4.app.FragmentManager frm){
        // Both fields hold the caller's list itself, with no copy made here.
        songs=theSongs;
        songsList = theSongs;
        songInf=LayoutInflater.from(c);
        context = c;
        face = Typeface.createFromAsset(StarterApplication.CONTEXT.getAssets(),"fonts/Kh-Battambang.ttf");
        this.frm=frm;
    }

    @Override
    public int getCount() {
        return (songs==null?0:songs.size());
    }

    @Override
    public Object getItem(int arg0) {
         // Returns the title text, not the KhmerSong.
         return songs.get(arg0).getTitle();
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView,
                        final ViewGroup parent) {
        //map to song layout
        final LinearLayout songLay;
        if(convertView==null)
            songLay = (LinearLayout) songInf.inflate
                (R.layout.song, parent, false);
        else
            songLay = (LinearLayout) convertView;
        //get title and artist views
        final TextView songView = (TextView)songLay.findViewById(R.id.song_title);
        TextView artistView = (TextView)songLay.findViewById(R.id.info);
        TextView order = (TextView)songLay.findViewById(R.id.order_number);
        ImageView moreButton = (ImageView) songLay.findViewById(R.id.more_option);
        TextView duration = (TextView) songLay.findViewById(R.id.song_duration);
        //get song using position
        final KhmerSong currSong = songs.get(position);
        //if the highlighted position matches this view,
        //color the view differently
        int listPos = -1;
        // listPos is fixed at -1, so isHighlight is always false and every row gets the
        // non-highlight value.
        boolean isHighlight = (listPos >= 0 && listPos == position);
        int highlight = MainUtils.getHighlight(isHighlight);
        songLay.findViewById(R.id.song_container).setBackgroundColor(
                (highlight));

        // Always shows getSongTitle; this adapter has no hideSinger switch.
        songView.setText(currSong.getSongTitle());
        artistView.setText(currSong.getInfo());
        duration.setText(formatDuration(currSong.duration));
        order.setText(""+(position+1));
        songView.setTypeface(face);
        songLay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Every tap starts NowPlayingActivity with the current songs list, filtered or
                // not, and the tapped position within it.
                NowPlayingActivity.startThisActivity(context, songs, "SongPopupAdapter", position, true);
            }
        });
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Open more options
                Class<?> c = context.getClass();
                MoreOptions.caseClass cc;
                // There is no PlaylistDetailActivity case here; it and any other unlisted screen
                // map to OTHER_ACTIVITY.
                if (c == DownloadActivity.class) {
                    cc = MoreOptions.caseClass.DOWNLOAD_ACTIVITY;
                }else if( c== FavoriteActivity.class){
                    cc = MoreOptions.caseClass.FAVORITE_ACTIVITY;
                }else if( c== PlaylistActivity.class){
                    cc = MoreOptions.caseClass.PLAYLIST_ACTIVITY;
                }else{
                    cc = MoreOptions.caseClass.OTHER_ACTIVITY;
                }
                MoreOptions.openSongOptions(currSong,parent.getContext(),cc);
            }
        });
        songLay.setTag(position);
        moreButton.setVisibility(View.VISIBLE);
        // Unlike SongAdapter, a local song hides the more button on every screen; the reset to
        // VISIBLE above undoes this on recycled rows.
        if( currSong.isLocal()) {
            moreButton.setVisibility(View.INVISIBLE);
        }
        return songLay;
    }


    @Override
    public Filter getFilter() {
        // A new Filter per call, using the same case-insensitive title substring test as
        // SongAdapter; Android runs performFiltering off the UI thread.
        Filter f = new Filter(){
            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                songs = (ArrayList<KhmerSong>) results.values;
                notifyDataSetChanged();
            }
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<KhmerSong> FilteredArrayResult = new ArrayList<KhmerSong>();
                constraint = constraint.toString().toLowerCase();
                for (int i = 0; i < songsList.size(); i++) {
                    KhmerSong dataNames = songsList.get(i);
                    if (dataNames.getTitle().toLowerCase().contains(constraint.toString())) {
                        FilteredArrayResult.add(dataNames);
                    }
                }
                results.count = FilteredArrayResult.size();
                results.values = FilteredArrayResult;
                // Logs the matched list at error level on each filtering pass.
                Log.e("VALUES", results.values.toString());

                return results;
            }
        };
        return f;
    }
    /**
     * Same conversion as SongAdapter: 3.45 becomes "3:45" and 3.5 becomes "3:50".
     */
    private String formatDuration(double d) {
        // Locale.US keeps the dot that replace looks for, so 4.0 becomes "4.00" and then "4:00".
        return String.format(Locale.US, "%.2f", d).replace(".", ":");
    }
}
