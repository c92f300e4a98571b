/*
 * Callbacks a play bar invokes, each given the clicked view, for its repeat, previous, next,
 * shuffle and play/pause controls.
 */
package com.k4k.musicoriginal.listener;

import android.view.View;

public interface OnPlayBarClickListener {

    void repeatPressed(View view);

    void prevPressed(View view);

    void nextPressed(View view);

    void shufflePressed(View view);

    void onPlayPauseClick(View view);

}
