/*
 * Handles navigation drawer taps: items naming a screen start that activity and finish the current
 * one, the feedback item opens an email chooser, and the rate item opens the app's store page,
 * falling back to the web page. The drawer is closed afterwards in every case.
 */
package com.k4k.musicoriginal.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.MenuItem;

import com.k4k.musicoriginal.R;
import com.k4k.musicoriginal.activities.DownloadActivity;
import com.k4k.musicoriginal.activities.FavoriteActivity;
import com.k4k.musicoriginal.activities.NewSongActivity;
import com.k4k.musicoriginal.activities.PlaylistActivity;
import com.k4k.musicoriginal.activities.RequestActivity;
import com.k4k.musicoriginal.activities.SearchActivity;
import com.k4k.musicoriginal.activities.SingerActivity;

public class NavigationListener implements NavigationView.OnNavigationItemSelectedListener {
    private DrawerLayout drawer;
    private Context context;
    /**
     * Extra key set to true on each activity started from the drawer.
     */
    public static final String INTERNAL = "INTERNAL";

    public NavigationListener(DrawerLayout drawer, Context context) {
        this.drawer = drawer;
        this.context = context;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Stays null for the feedback and rate items and any unknown id, so no activity switch
        // happens for them.
        Class cl = null;

        Log.i("navigation", "Click on : " + id);
        if (id == R.id.nav_singer) {
            cl = SingerActivity.class;
        } else if (id == R.id.nav_new_song) {
            cl = NewSongActivity.class;
        } else if (id == R.id.nav_favorite) {
            cl = FavoriteActivity.class;
        } else if (id == R.id.nav_download) {
            cl = DownloadActivity.class;
        } else if (id == R.id.nav_search) {
            cl = SearchActivity.class;
        } else if (id == R.id.nav_playlist) {
            cl = PlaylistActivity.class;
        } else if (id == R.id.nav_requested_song) {
            cl = RequestActivity.class;
        } else if (id == R.id.nav_feedback) {
            // The chooser lets the user pick any app that handles ACTION_SEND with this type.
            Intent Email = new Intent(Intent.ACTION_SEND);
            Email.setType("text/email");
            Email.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
            Email.putExtra(Intent.EXTRA_SUBJECT, "Feedback for Khmer Song");
            Email.putExtra(Intent.EXTRA_TEXT, "Dear ...," + "");
            context.startActivity(Intent.createChooser(Email, "Send Feedback:"));
        } else if (id == R.id.nav_like) {
            // The market URI needs a store app; without one startActivity throws and the catch
            // opens the same listing over https instead.
            try {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.k4k.musicoriginal"));
                context.startActivity(i);
            } catch (Exception e) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.k4k.musicoriginal"));
                context.startActivity(i);
                e.printStackTrace();
            }
        }

        // Skips relaunching the screen already shown; when the context is an Activity it is
        // finished afterwards, so drawer jumps do not pile up on the back stack.
        if (cl != null && context.getClass() != cl) {
            Intent intent = new Intent(context, cl);
            intent.putExtra(INTERNAL, true);
            context.startActivity(intent);

            //destroy the current activity
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        }

        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the item as handled and shows it as selected.
        return true;
    }

}
