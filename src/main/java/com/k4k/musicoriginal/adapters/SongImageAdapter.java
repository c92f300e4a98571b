/*
 * Shows the same song rows as SongAdapter with a cover image in place of the order number, reusing
 * its fields, filter, highlight and handleClick. Each bind tags the image view with its song; the
 * cover resets only when that song changes. Then an artist image is fetched in the background
 * through Parse, or the song's own image is loaded, both through Glide. The tag is checked again
 * when the artist data arrives. Taps are routed by the exact screen class much as in SongAdapter,
 * with a PlaylistDetailActivity branch added.
 */
package com.k4k.musicoriginal.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.k4k.musicoriginal.R;
import com.k4k.musicoriginal.activities.DownloadActivity;
import com.k4k.musicoriginal.activities.FavoriteActivity;
import com.k4k.musicoriginal.activities.NewSongActivity;
import com.k4k.musicoriginal.activities.NowPlayingActivity;
import com.k4k.musicoriginal.activities.PlaylistActivity;
import com.k4k.musicoriginal.activities.PlaylistDetailActivity;
import com.k4k.musicoriginal.activities.SongListActivity;
import com.k4k.musicoriginal.objects.FilterableAdapter;
import com.k4k.musicoriginal.objects.KhmerSong;
import com.k4k.musicoriginal.utils.MainUtils;
import com.k4k.musicoriginal.utils.MoreOptions;
import com.parse.GetDataCallback;
import com.parse.ParseException;

public class SongImageAdapter extends SongAdapter implements FilterableAdapter {

    /**
     * calls the other constructor without the no-player flag
     * @param c Context
     */
    public SongImageAdapter(Context c){
        this(c, false);
    }
    public SongImageAdapter(Context c,boolean noPlayer){
        // Font and filter setup happen in SongAdapter's constructor, so filtering here narrows
        // songsList into songs exactly as there.
        super(c, noPlayer);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // map to song layout
        final LinearLayout songLay;
        // Inflates song_with_image, whose order_number view is an ImageView rather than a
        // TextView.
        if (convertView == null)
            songLay = (LinearLayout) songInf.inflate(
                    R.layout.song_with_image, parent, false);
        else
            songLay = (LinearLayout) convertView;
        // get title and artist views
        final TextView songView = (TextView) songLay.findViewById(R.id.song_title);
        TextView artistView = (TextView) songLay.findViewById(R.id.info);
        ImageView order = (ImageView) songLay.findViewById(R.id.order_number);
        ImageView moreButton = (ImageView) songLay.findViewById(R.id.more_option);
        TextView duration = (TextView) songLay.findViewById(R.id.song_duration);
        // get song using position

        // if the highlighted song matches the current song view,
        // color the view differently
        final KhmerSong currSong = songs.get(position);
        // Highlight is matched with equals exactly as in SongAdapter.
        boolean isHighlight = (highlightSong != null && highlightSong
                .equals(currSong));
        int highlight = MainUtils.getHighlight(isHighlight);
        songLay.findViewById(R.id.song_container).setBackgroundColor(songLay
                .getContext().getResources().getColor(highlight));

        songView.setText(hideSinger ? currSong.getSongTitle()
                : currSong.getTitle());
        artistView.setText(currSong.getInfo());
        duration.setText(formatDuration(currSong.duration));

        // The artist's image takes priority over the song's own image. A row recycled from another
        // song first drops that song's image, and any load still on its way for it, so with
        // neither image the default cover shows.
        if( order.getTag(R.id.order_number) != currSong){
            Glide.clear(order);
            order.setImageResource(R.drawable.default_album_cover);
            order.setTag(R.id.order_number, currSong);
        }
        if( currSong.getArtist() != null && currSong.getArtist().getImage() != null){
            // The byte download is asynchronous; done runs later, after getView has already
            // returned the row.
            currSong.getArtist().getImage().getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {
                    // Null or empty data loads nothing, nor data that arrives once the row shows
                    // another song. default_album_cover is used only when Glide fails to decode
                    // the data.
                    if( data != null && data.length >0 && order.getTag(R.id.order_number) == currSong)
                    {
                        // This delayed load is tied to the application context, while the
                        // song-image branch below uses the parent's context.
                        Glide.with(parent.getContext().getApplicationContext())
                                .load(data)
                                .asBitmap()
                                .error(R.drawable.default_album_cover)
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .into(order);
                    }
                }
            });
        }else if(currSong.getImage() != null){
            // Starts during this bind, so no tag check is needed; if the row later gets another
            // song, Glide.clear above drops this load.
            Glide.with(parent.getContext())
                    .load(currSong.getImage())
                    .asBitmap()
                    .error(R.drawable.default_album_cover)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(order);
        }

        songView.setTypeface(face);
        songLay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Same dispatch as SongAdapter except that SongListActivity and the default branch
                // start NowPlayingActivity directly, bypassing onSongClickListener, while
                // PlaylistDetailActivity goes through handleClick with the artist.
                Class<?> c = context.getClass();
                if( c == NewSongActivity.class){
                    if( playlistName == null )
                        playlistName = NewSongActivity.class.getSimpleName();
                    handleClick(context, songs, playlistName, position,true, null,false);
                    highlightPos(songs.get(position));
                    notifyDataSetChanged();
                }else if (c == NowPlayingActivity.class){
                    ((NowPlayingActivity)context).songPicked(position, songLay);
                }else if( c == FavoriteActivity.class){
                    // Favorites and downloads set highlightSong without notifyDataSetChanged, so
                    // the highlight shows when rows are next bound.
                    highlightPos(songs.get(position));
                    if( playlistName == null )
                        playlistName = FavoriteActivity.class.getSimpleName();
                    FavoriteActivity.songPicked(position,songs,playlistName);
                }else if( c== DownloadActivity.class){
                    highlightPos(songs.get(position));
                    if( playlistName == null )
                        playlistName = DownloadActivity.class.getSimpleName();
                    DownloadActivity.songPicked(position,songs,playlistName,onSongClickListener);
                }else if( c== SongListActivity.class){
                    highlightPos(songs.get(position));
                    if( playlistName == null )
                        playlistName = SongListActivity.class.getSimpleName();
                    NowPlayingActivity.startThisActivity(context, songs, playlistName,position,true,artist,false);
                    notifyDataSetChanged();
                }else if(c == PlaylistDetailActivity.class ){
                    highlightPos(songs.get(position));
                    if( playlistName == null )
                        playlistName = PlaylistDetailActivity.class.getSimpleName();
                    handleClick(context, songs, playlistName, position, true, artist,false);
                    notifyDataSetChanged();
                }
                else {
                    // The default branch neither highlights the song nor refreshes the list, and
                    // uses the five-argument startThisActivity.
                    if( playlistName == null )
                        playlistName = NowPlayingActivity.class.getSimpleName();
                    NowPlayingActivity.startThisActivity(context,songs,playlistName,position,true);
                }
            }
        });
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Open more options
                Class<?> c = context.getClass();
                // Same mapping from screen class to options case as in SongAdapter.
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
        moreButton.setVisibility(View.VISIBLE);
        // As in SongAdapter, the reset above undoes a hide left from a recycled row, and local
        // songs keep the button only in DownloadActivity and PlaylistDetailActivity.
        if( currSong.isLocal())
        {
            Class<?> c = context.getClass();
            if( c != DownloadActivity.class && c != PlaylistDetailActivity.class )
                moreButton.setVisibility(View.INVISIBLE);
        }
        return songLay;
    }


}
