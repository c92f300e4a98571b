/*
 * Callback receiving the play/pause broadcast intent relayed by KhmerMusicProgress.
 */
package com.k4k.musicoriginal.utils;

import android.content.Intent;

public interface OnMusicUpdateListener {
    void onMusicPlayedPaused(Intent intent);
}
