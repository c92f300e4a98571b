/*
 * Presents a form where the user requests a song by title, singer and comment, and sends it to the
 * Parse backend. onCreate sets up the drawer or plain toolbar, wires the floating button to
 * NowPlayingActivity and looks up the three text fields. sendRequest needs a non-blank title,
 * shows a blocking progress dialog while a RequestParseObject saves in the background, and reports
 * the result with a toast.
 */
package com.k4k.musicoriginal.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.k4k.musicoriginal.R;
import com.k4k.musicoriginal.objects.RequestParseObject;
import com.parse.ParseException;
import com.parse.SaveCallback;

public class RequestActivity extends Navigator {

    private EditText title;
    private EditText singerName;
    private EditText comment;
    private Context rContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request);
        hasConfirmExit = true;
        loadAds();
        rContext = this;
        // hasDrawer picks between the navigation drawer and a plain toolbar for this screen.
        if(hasDrawer) {
            initNavigator(R.id.drawer_layout, R.id.toolbar, this, R.id.nav_view);
        } else {
            initToolbar();
        }
        fab = (FloatingActionButton) findViewById(R.id.floating_action_button);
        fab.setClickable(true);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NowPlayingActivity.startThisActivity(rContext);
            }
        });
        title = (EditText) findViewById(R.id.request_song_title);
        singerName = (EditText) findViewById(R.id.request_singer_name);
        comment = (EditText) findViewById(R.id.request_comment);
    }

    public void sendRequest(View v) {
        // Empty defaults keep a missing field from yielding null, so an absent singer or comment
        // view still sends "".
        String[] texts = {"", "", ""};
        if(title != null) {
            texts[0] = title.getText().toString();
        }
        if(singerName != null) {
            texts[1] = singerName.getText().toString();
        }
        if(comment != null) {
            texts[2] = comment.getText().toString();
        }
        // Only the title is required; trimming rejects a title made of spaces, while singer and
        // comment may be empty.
        if(texts[0].trim().length() > 0) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.sending_request));
            // The dialog cannot be dismissed by the user; only the save callback closes it.
            dialog.setCancelable(false);
            dialog.show();
            RequestParseObject requestParseObject = new RequestParseObject(texts[0], texts[1], texts[2]);
            requestParseObject.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // The message defaults to success and is switched to the failure text only
                    // when the save reports an exception.
                    String msg = getString(R.string.request_send_success);
                    if(e == null) {
                        // Fields are cleared only after a successful save, so a failed request
                        // keeps the typed text for another try.
                        title.setText("");
                        singerName.setText("");
                        comment.setText("");
                    } else {
                        msg = getString(R.string.request_send_failed);
                    }
                    Toast.makeText(RequestActivity.this, msg, Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            });
        } else {
            Toast.makeText(this, getString(R.string.missing_title), Toast.LENGTH_SHORT).show();
            if(title != null) {
                // Moves the cursor to the empty title so the user can fill it in.
                title.requestFocus();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
