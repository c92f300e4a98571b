/*
 * Broadcast receiver that checks for AudioManager.ACTION_AUDIO_BECOMING_NOISY, sent when audio
 * output is about to leave headphones.
 */
package com.k4k.musicoriginal.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MusicIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent.getAction().equals(
                android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
        }
    }
}
