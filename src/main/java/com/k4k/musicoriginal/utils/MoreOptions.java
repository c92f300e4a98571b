/*
 * Shows per-song and per-playlist option dialogs and routes each choice to a static action on the
 * screen class that owns the data. openSongOptions picks the item array and the meaning of each
 * position from the caseClass value, so every position switch in the callback must stay in step
 * with the item order of the chosen array resource. openPlaylistOptions always lists
 * R.array.playlist_options and expects to be opened from a PlaylistActivity.
 */
package com.k4k.musicoriginal.utils;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.k4k.musicoriginal.R;
import com.k4k.musicoriginal.activities.DownloadActivity;
import com.k4k.musicoriginal.activities.FavoriteActivity;
import com.k4k.musicoriginal.activities.PlaylistActivity;
import com.k4k.musicoriginal.activities.PlaylistDetailActivity;
import com.k4k.musicoriginal.objects.KhmerSong;
import com.k4k.musicoriginal.objects.Playlist;

public class MoreOptions {
    /**
     * Identifies the calling screen; it selects both the dialog items and how a tapped position is
     * handled.
     */
    public enum caseClass{FAVORITE_ACTIVITY, DOWNLOAD_ACTIVITY, PLAYLIST_ACTIVITY, OTHER_ACTIVITY, PLAYLIST_DETAIL_ACTIVITY};
    public static void openSongOptions(final KhmerSong song, final Context context, final caseClass cc){
        // Positions with no case in the matching switch do nothing.
        MaterialDialog.ListCallback callback = new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog materialDialog, View view, int position, CharSequence charSequence) {
                // Position numbers follow the item order of R.array.song_options_download chosen
                // below.
                if(cc == caseClass.DOWNLOAD_ACTIVITY){
                    switch (position){
                        case 0: // delete
                            DownloadActivity.deleteSong(song);
                            break;
                        case 1: //add to playlist
                            PlaylistActivity.showPicker(song, context);
                            break;
                    }
                }else if(cc == caseClass.FAVORITE_ACTIVITY){
                    switch (position){
                        case 0: //download
                            DownloadActivity.startDownloadSong(context, song);
                            break;
                        case 1: //remove from favorite
                            FavoriteActivity.removeFromFavorite(song);
                            break;
                    }
                }else if(cc == caseClass.PLAYLIST_ACTIVITY){
                    switch (position){
                        case 0: //remove from playlist
                            PlaylistActivity.removeFromPlaylist(song);
                            break;
                    }
                } else if(cc == caseClass.PLAYLIST_DETAIL_ACTIVITY){
                    switch (position){
                        case 0: //remove from playlist
                            PlaylistDetailActivity.removeFromPlaylist(song);
                            break;
                    }
                }else if(cc == caseClass.OTHER_ACTIVITY){
                    switch (position){
                        case 0: //add to favorite
                            FavoriteActivity.addSongToFavorite(song);
                            break;
                        case 1: // download
                            DownloadActivity.startDownloadSong(context, song);
                            break;
                    }
                }else{
                    Toast.makeText(context, "Invalid Selection",Toast.LENGTH_SHORT).show();
                }
            }
        };

        int array;
        if(cc == caseClass.DOWNLOAD_ACTIVITY){
            array = R.array.song_options_download;
        }else if(cc == caseClass.FAVORITE_ACTIVITY) {
            array = R.array.song_options_favorite;
        }else if(cc == caseClass.PLAYLIST_ACTIVITY){
            array = R.array.song_options_playlist;
        }else if(cc == caseClass.PLAYLIST_DETAIL_ACTIVITY){
            array = R.array.song_options_playlist;
        }
        else{
            array = R.array.song_options;
        }

        // With a null context nothing is shown, so no action can be chosen.
        if (context != null) {
            new MaterialDialog.Builder(context)
                    .title(song.getSongTitle())
                    .items(array)
                    .itemsCallback(callback)
                    .negativeText("Cancel")
                    .show();
        }
    }



    public static void openPlaylistOptions(final Playlist playlist, final Context context){
        MaterialDialog.ListCallback callback = new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog materialDialog, View view, int position, CharSequence charSequence) {
                // The casts run only when an item is chosen, so a context other than
                // PlaylistActivity fails at selection time with a ClassCastException rather than
                // when the dialog opens.
                switch (position){
                    case 0:
                        PlaylistActivity.renamePlaylist(((PlaylistActivity) context).playlistAdt, playlist);
                        break;
                    // After removal the activity's adapter is told to redraw with the changed
                    // data.
                    case 1:
                        PlaylistActivity.removePlaylist(playlist);
                        ((PlaylistActivity) context).playlistAdt.notifyDataSetChanged();
                        break;
                    default:
                        Toast.makeText(context, "Invalid Selection",Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };
        new MaterialDialog.Builder(context)
                .title(playlist.getTitle())
                .items(R.array.playlist_options)
                .itemsCallback(callback)
                .negativeText("Cancel")
                .show();
    }
}
