/*
 * Plays one video full screen: the VIDEO_LINK extra is parsed as a Uri, given to a VideoView with
 * a MediaController for play, pause and seeking, and started at once.
 */
package app.lock.app.vault.videos;

import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

import app.lock.tm.R;

public class Video_Player_Activity extends Activity {

    String videoLink;
    VideoView videoView;

    /**
     * Only logs; playback and layout are left unchanged here.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        System.out.println("IN onConfigurationChanged()");
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player_activity);

        Bundle b = getIntent().getExtras();
        if (null != b) {
            videoLink = b.getString("VIDEO_LINK");
        }

        videoView = (VideoView) findViewById(R.id.videoView);

        MediaController vidControl = new MediaController(this);
        // The controller is anchored to the video view and drives it as its media player.
        vidControl.setAnchorView(videoView);
        vidControl.setMediaPlayer(videoView);
        Uri playUri = Uri.parse(videoLink);
        videoView.setMediaController(vidControl);
        videoView.setVideoURI(playUri);
        videoView.start();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home/up item closes the player; any other item goes to the default handling.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
