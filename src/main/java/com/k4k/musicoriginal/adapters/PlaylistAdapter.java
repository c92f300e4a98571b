/*
 * Lists playlists with title, song count in Khmer numerals, a one-based order number and a button
 * that opens options for that playlist. playlists is the list shown and lists is the full list,
 * and both start as the same list passed in. A filter from getFilter keeps titles that match
 * case-insensitively and replaces only playlists. Each row's tag is its playlist's index in the
 * full list, so it still points to the right playlist after filtering.
 */
package com.k4k.musicoriginal.adapters;

import android.content.Context;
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
import com.k4k.musicoriginal.objects.Playlist;
import com.k4k.musicoriginal.utils.MainUtils;
import com.k4k.musicoriginal.utils.MoreOptions;

import java.util.ArrayList;

public class PlaylistAdapter extends BaseAdapter implements Filterable{
	private ArrayList<Playlist> playlists;
    /**
     * The unfiltered list; it is the caller's list object itself, not a copy.
     */
    private ArrayList<Playlist> lists;
	private LayoutInflater songInf;
    private Context context;

	public PlaylistAdapter(Context c, ArrayList<Playlist> thePlaylists){
		playlists = thePlaylists;
        lists = thePlaylists;
		songInf=LayoutInflater.from(c);
        context = c;
	}

	@Override
	public int getCount() {
		return playlists.size();
	}

	@Override
	public Object getItem(int arg0) {
		return playlists.get(arg0).getTitle();
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout trackLay;

		if(convertView == null){
            trackLay = (LinearLayout)songInf.inflate
                    (R.layout.playlist, parent, false);
		}else{
            trackLay = (LinearLayout)convertView;
        }

        TextView title = (TextView)trackLay.findViewById(R.id.playlist_title);
        TextView numTracks = (TextView)trackLay.findViewById(R.id.playlist_numtracks);
        TextView order = (TextView)trackLay.findViewById(R.id.order_number);
        ImageView moreButton = (ImageView) trackLay.findViewById(R.id.playlist_more_button);
        final Playlist currPlaylist = playlists.get(position);

        //get title and id
        title.setText(currPlaylist.getTitle());
        int size = currPlaylist.getSize();
        numTracks.setText(MainUtils.transformToKhmerNumber(size) + " បទ");

        // Numbers follow the shown list and restart at 1 after filtering, while the tag set next
        // uses the full list: a playlist at index 2 of lists that is shown first gets "1" and tag
        // 2.
        order.setText(position + 1 + "");

		//set the position in the unfiltered list as tag
		trackLay.setTag(lists.indexOf(currPlaylist));

        // A new listener is set on each bind, so a recycled row's button opens the playlist it now
        // shows.
        moreButton.setOnClickListener(
            new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    MoreOptions.openPlaylistOptions(currPlaylist, context);
                }
            }
        );

        return trackLay;
	}

    @Override
    public Filter getFilter() {
        // Returns a new Filter on every call; its results replace playlists and notify the list.
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                playlists = (ArrayList<Playlist>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<Playlist> FilteredArrayResult = new ArrayList<>();
                // Empty text matches every playlist, since every title contains the empty string.
                CharSequence sequence = constraint.toString().toLowerCase();
                int n = lists.size();
                for (int i = 0; i < n; i++) {
                    Playlist dataNames = lists.get(i);
                    if (dataNames.getTitle().toLowerCase().contains(sequence.toString())){
                        FilteredArrayResult.add(dataNames);
                    }
                }
                results.count = FilteredArrayResult.size();
                results.values = FilteredArrayResult;
                return results;
            }
        };
    }
}
