/*
 * Static UI and network helpers: mapping palette indexes to color resource IDs, formatting
 * millisecond durations as minutes and seconds, rewriting decimal digits through a fixed digit
 * table, and checking connectivity through the application-wide context.
 */
package com.k4k.musicoriginal.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.k4k.musicoriginal.R;
import com.k4k.musicoriginal.StarterApplication;

import java.util.Random;

public class MainUtils {
    /**
     * Indexes handled by getCustomColor's switch; each constant maps to one R.color resource.
     */
    public static final int MATERIAL_RED = 0;
    public static final int MATERIAL_PINK = 1;
    public static final int MATERIAL_PURPLE = 2;
    public static final int MATERIAL_DEEPPURPLE = 3;
    public static final int MATERIAL_INDIGO = 4;
    public static final int MATERIAL_BLUE = 5;
    public static final int MATERIAL_LIGHTBLUE = 6;
    public static final int MATERIAL_CYAN = 7;
    public static final int MATERIAL_TEAL = 8;
    public static final int MATERIAL_GREEN = 9;
    public static final int MATERIAL_LIGHTGREEN = 10;
    public static final int MATERIAL_NEONGREEN = 11;
    public static final int MATERIAL_LIME = 12;
    public static final int MATERIAL_YELLOW = 13;
    public static final int MATERIAL_AMBER = 14;
    public static final int MATERIAL_ORANGE = 15;
    public static final int MATERIAL_DEEPORANGE = 16;
    public static final int MATERIAL_GREY = 17;
    public static final int MATERIAL_BLUEGREY = 18;

    public static int randomColor(){
        // nextInt(18) yields 0 to 17, so the pick ranges from MATERIAL_RED to MATERIAL_GREY.
        int color = new Random().nextInt(18);
        return MainUtils.getCustomColor(color);
    }

    /**
     * Returns a color resource ID, not a resolved color value; turning it into a color needs a
     * Context.
     */
    public static int getHighlight(boolean isHighlight){
        return isHighlight ? R.color.highlighted_text_material_dark : R.color.white;
    }

    /**
     * Any index outside 0 to 18 falls to the default and yields R.color.white.
     */
    public static int getCustomColor(int color) {
        switch (color) {
            case MATERIAL_RED:
                return R.color.material_red;
            case MATERIAL_PINK:
                return R.color.material_pink;
            case MATERIAL_PURPLE:
                return R.color.material_purple;
            case MATERIAL_DEEPPURPLE:
                return R.color.material_deeppurple;
            case MATERIAL_INDIGO:
                return R.color.material_indigo;
            case MATERIAL_BLUE:
                return R.color.material_blue;
            case MATERIAL_LIGHTBLUE:
                return R.color.material_lightblue;
            case MATERIAL_CYAN:
                return R.color.material_cyan;
            case MATERIAL_TEAL:
                return R.color.material_teal;
            case MATERIAL_GREEN:
                return R.color.material_green;
            case MATERIAL_LIGHTGREEN:
                return R.color.material_lightgreen;
            case MATERIAL_NEONGREEN:
                return R.color.material_neongreen;
            case MATERIAL_LIME:
                return R.color.material_lime;
            case MATERIAL_YELLOW:
                return R.color.material_yellow;
            case MATERIAL_AMBER:
                return R.color.material_amber;
            case MATERIAL_ORANGE:
                return R.color.material_orange;
            case MATERIAL_DEEPORANGE:
                return R.color.material_deeporange;
            case MATERIAL_GREY:
                return R.color.material_grey;
            case MATERIAL_BLUEGREY:
                return R.color.material_bluegrey;
            default:
                return R.color.white;
        }
    }

    /**
     * Takes milliseconds; seconds are zero-padded to two digits but minutes are not, so 125000
     * gives 2:05 and 3725000 gives 62:05.
     */
    public static String prettyTime(int n) {
        n /= 1000;
        String s = "" + (n / 60);
        String t = "" + (n % 60);
        if (n % 60 < 10) {
            t = "0" + t;
        }
        return s + ":" + t;
    }


    /**
     * Replaces each decimal digit with the character at that index in k, so 205 becomes the
     * entries at indexes 2, 0 and 5; input is expected to be non-negative because a minus sign
     * cannot be parsed as a digit.
     */
    public static String transformToKhmerNumber(int ennumber) {
        String k = "០១២៣៤៥៦៧៨៩";
        String n = Integer.toString(ennumber), forReturn = "";
        for (int i = 0; i < n.length(); i++) {
            forReturn += k.charAt(Integer.parseInt("" + n.charAt(i)));
        }
        return forReturn;
    }

    public static boolean isOnline() {
        // Uses StarterApplication.CONTEXT, so it needs no caller context but needs that field set
        // before the first call.
        ConnectivityManager cm = (ConnectivityManager) StarterApplication.CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // With no active network NetworkInfo is null and the result is false; a network still
        // connecting counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

}
