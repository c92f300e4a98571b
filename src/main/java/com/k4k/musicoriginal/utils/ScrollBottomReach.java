/*
 * Declares a one-method callback with no arguments or result, named for reaching the bottom of a
 * scroll.
 */
package com.k4k.musicoriginal.utils;

public interface ScrollBottomReach {
    void onScrollBottomReach();
}
