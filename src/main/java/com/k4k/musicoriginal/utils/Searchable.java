/*
 * Declares one method through which an implementer accepts a support SearchView query text
 * listener.
 */
package com.k4k.musicoriginal.utils;

import android.support.v7.widget.SearchView;

public interface Searchable {
    void setOnQueryTextListener(SearchView.OnQueryTextListener listener);
}
