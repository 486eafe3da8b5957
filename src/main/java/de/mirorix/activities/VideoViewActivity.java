/*
 * Plays the video whose path is given in the VIDEO_URI extra, with media controls and the action
 * bar hidden. If the extra is missing, the view stays empty and only the action bar is hidden.
 */
package de.mirorix.activities;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.actionbarsherlock.app.SherlockActivity;

import de.mirorix.alpregio.Deuter.R;

public class VideoViewActivity extends SherlockActivity {

    /**
     * Intent extra key under which callers pass the video path.
     */
    public static final String VIDEO_URI = "VIDEO_URI";
    private VideoView mVideoView;

    private String path;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.videoview_activity);

        // Find media view
        mVideoView = (VideoView) findViewById(R.id.videoview);

        // Retrieve video path
        path = getIntent().getStringExtra(VIDEO_URI);

        // Without a path, no source, controller or playback is set up.
        if (path != null) {
            mVideoView.setVideoPath(path);
            mVideoView.setMediaController(new MediaController(this));

            mVideoView.requestFocus();
            mVideoView.start();
        }
        getSupportActionBar().hide();
    }
}
