/*
 * Lists artists with a Khmer font, a song count in Khmer numerals and an image loaded from the
 * artist's Parse file data through Glide. artistsList is the full set the filter searches, and
 * artists is what getCount and getView show. filter hands the text to an Android Filter: its
 * performFiltering builds the matches on a worker thread, and its publishResults swaps artists on
 * the UI thread and redraws. A row click opens SongListActivity with the artist's name, song
 * count, object id and the Artist itself as extras.
 */
package com.k4k.musicoriginal.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.k4k.musicoriginal.R;
import com.k4k.musicoriginal.StarterApplication;
import com.k4k.musicoriginal.activities.SongListActivity;
import com.k4k.musicoriginal.objects.Artist;
import com.k4k.musicoriginal.objects.FilterableAdapter;
import com.k4k.musicoriginal.utils.MainUtils;
import com.parse.GetDataCallback;
import com.parse.ParseException;

import java.util.ArrayList;

public class ArtistAdapter extends BaseAdapter implements FilterableAdapter {
    private LayoutInflater artistInflater;
    private Context context;
    /**
     * Rows shown now; the list starts empty and is replaced by each filter result.
     */
    public ArrayList<Artist> artists;
    /**
     * The full list searched by the filter; filtering finds nothing until this list is filled.
     */
    public ArrayList<Artist> artistsList = new ArrayList<>();
    private Filter filterObj;
    private Typeface face;
    /**
     * Width and height of the first image view seen with a nonzero measured width, shared by every
     * later row.
     */
    private int width = 0, height = 0;

    public ArtistAdapter(Context c) {
        artists = new ArrayList<>();
        artistInflater = LayoutInflater.from(c);
        context = c;

        // One Typeface per adapter, read from the application's assets and used on both text
        // views.
        face = Typeface.createFromAsset(StarterApplication.CONTEXT.getAssets(),
                "fonts/Kh-Battambang.ttf");

        filterObj =  new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                artists = (ArrayList<Artist>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<Artist> FilteredArrayResult = new ArrayList<Artist>();
                // Matching is a case-insensitive substring search: "ab" matches "CABLE", and an
                // empty constraint keeps every artist.
                CharSequence sequence = constraint.toString().toLowerCase();
                int n = artistsList.size();
                for (int i = 0; i < n; i++) {
                    Artist dataNames = artistsList.get(i);
                    if (dataNames.getArtistName().toLowerCase().contains(sequence.toString())){
                        FilteredArrayResult.add(dataNames);
                    }
                }
                results.count = FilteredArrayResult.size();
                results.values = FilteredArrayResult;

                return results;
            }
        };
    }

    @Override
    public int getCount() {
        return artists.size();
    }

    @Override
    public Object getItem(int arg0) {
        // Returns the artist's name rather than the Artist object.
        return artists.get(arg0).getArtistName();
    }

    @Override
    public long getItemId(int arg0) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent){
        LinearLayout artistLay;

        if (convertView == null) {
            artistLay = (LinearLayout)artistInflater.inflate
                    (R.layout.artist, parent, false);
        } else {
            artistLay = (LinearLayout) convertView;
        }

        //get artist using position
        final Artist currArtist = artists.get(position);

        //get title and artist views
        final ImageView orderNumber = (ImageView)artistLay.findViewById(R.id.order_number);
        // A row recycled from another artist first drops that artist's image, and any load still
        // on its way for it.
        if (orderNumber.getTag(R.id.order_number) != currArtist) {
            Glide.clear(orderNumber);
            orderNumber.setImageResource(R.drawable.sin_sisamuth);
            orderNumber.setTag(R.id.order_number, currArtist);
        }

        if (currArtist.getImage() != null) {
            // A freshly inflated view measures 0, so sizing waits until getView receives a row
            // that has already been measured.
            if (orderNumber.getMeasuredWidth() > 0 && width == 0) {
                width = orderNumber.getMeasuredWidth();
                height = orderNumber.getMeasuredHeight();
            }

            if (width > 0) {
                ViewGroup.LayoutParams layoutParams = orderNumber.getLayoutParams();
                layoutParams.width = width;
                // Height is set from the width, making the image square: a measured width of 120
                // gives 120 by 120.
                layoutParams.height = width;
                orderNumber.setLayoutParams(layoutParams);
            }

            // Fetched in the background on every bind, so done may run after the row has been
            // rebound.
            currArtist.getImage().getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException exception) {
                    // With no or empty data, or once the row shows another artist, the view is
                    // left as it is. The application's Glide still loads after the screen closed.
                    if (data != null && data.length > 0 && orderNumber.getTag(R.id.order_number) == currArtist) {
                        Glide
                                .with(parent.getContext().getApplicationContext())
                                .load(data)
                                .placeholder(R.drawable.sin_sisamuth) // can also be a drawable
                                .error(R.drawable.sin_sisamuth) // will be displayed if the image cannot be loaded
                                .dontTransform()
                                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                                .into(orderNumber);
                    }
                }
            });
        }

        TextView artistName = (TextView)artistLay.findViewById(R.id.artist_title);
        TextView artistNumberTrack = (TextView)artistLay.findViewById(R.id.artist_tracknum);

        //set text
        artistName.setTypeface(face);
        artistName.setText(currArtist.getArtistName());
        artistNumberTrack.setTypeface(face);
        // The count is converted to Khmer digits and followed by a fixed Khmer word.
        artistNumberTrack.setText(MainUtils.transformToKhmerNumber(currArtist.getSongNumber()) + " បទ");
        artistName.setTextColor(Color.BLACK);
        artistNumberTrack.setTextColor(parent.getResources().getColor(R.color.secondary_text_default_material_light));

        //set position as tag
        artistLay.setTag(position);
        artistLay.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(v.getContext(), SongListActivity.class);
                        // The artist is read from artists at click time, using the position
                        // captured when the row was bound.
                        Artist artist = artists.get(position);

                        intent.putExtra("ArtistName", artist.getArtistName());
                        intent.putExtra("ArtistSongNumber", artist.getSongNumber());
                        intent.putExtra("ArtistObjectId", artist.getObjectId());
                        intent.putExtra("Artist", artist);
                        v.getContext().startActivity(intent);
                    }
                }
        );
        return artistLay;
    }

    @Override
    public void filter(CharSequence cs) {
        // Filtering runs asynchronously; artists changes only when publishResults runs.
        filterObj.filter(cs);
    }
}
