/*
 * Asks for permission to write to external storage, and once it is granted, starts the download of
 * the song passed in the launching intent through DownloadActivity. onCreate either requests the
 * permission at once or first shows an explanation and requests it two seconds later.
 * onRequestPermissionsResult reports RESULT_OK or RESULT_CANCELED to the caller and finishes the
 * activity.
 */
package com.k4k.musicoriginal.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

import com.k4k.musicoriginal.R;
import com.k4k.musicoriginal.objects.KhmerSong;

public class  PermissionActivity extends AppCompatActivity {
    /**
     * Request code matched in onRequestPermissionsResult; results for any other code are ignored
     * there.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 8;
    /**
     * Song from the "song" extra; null when the extra is absent, in which case a grant only
     * finishes the activity.
     */
    private KhmerSong song;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        if (getIntent() != null && getIntent().hasExtra("song"))
            song = getIntent().getParcelableExtra("song");

        // Logs true while the permission is still missing.
        Log.e(getClass().getSimpleName(), "" +
                (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED));
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system says an explanation is due, the text is shown and the request is
            // posted 2000 ms later, leaving the explanation on screen first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Log.e(getClass().getSimpleName(), "Need Details");
                TextView tv = (TextView) findViewById(R.id.txtPermission);
                tv.setText(getString(R.string.permission_details));
                tv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ActivityCompat.requestPermissions(PermissionActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                    }
                }, 2000);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                Log.e(getClass().getSimpleName(), "Request permssions");

            }


        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {

            // An empty result array, which the platform returns when the request is interrupted,
            // counts as a denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setResult(RESULT_OK);
                // The download is started with DownloadActivity's static context rather than this
                // activity, which finishes right after.
                if (song != null)
                    DownloadActivity.startDownloadSong(DownloadActivity.contextForDownload,
                            song);
                finish();
            } else {

                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }
}
