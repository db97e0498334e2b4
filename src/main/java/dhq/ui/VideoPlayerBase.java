/*
 * Plays the video file named by the "path" intent extra in a VideoView with a MediaController
 * attached. If any step of the setup throws, it shows a toast and closes.
 */
package dhq.ui;

import dhq.common.ui.ActivityBase;
import dhq.common.util.LocalResource;

import android.content.Intent;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayerBase extends ActivityBase 
{
	public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(LocalResource.getInstance().GetLayoutID("videoplayer"));
        Intent intent = getIntent();
        try 
        {
            String path = intent.getStringExtra("path");
            VideoView vv = (VideoView) findViewById(LocalResource.getInstance().GetIDID("videoplayer"));
            // Attaching the MediaController gives the user play, pause and seek controls over the
            // VideoView.
            MediaController mc = new MediaController(this); 
            vv.setMediaController(mc);
            vv.setVideoPath(path);
            vv.start();
        } 
        catch (Exception e) 
        {
            // Any exception from reading the extra or setting up the view ends up here, and the
            // activity closes.
            showToast("Couldn't paly this file");
            finish();
           
        }   
    }
}
