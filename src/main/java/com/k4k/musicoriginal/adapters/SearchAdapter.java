/*
 * A SongAdapter that, after each data change, passes its current song count to SearchActivity's
 * static setFoundSong.
 */
package com.k4k.musicoriginal.adapters;

import android.content.Context;

import com.k4k.musicoriginal.activities.SearchActivity;

public class SearchAdapter extends SongAdapter {
    public SearchAdapter(Context c) {
        super(c);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        SearchActivity.setFoundSong(songs.size());
    }
}
