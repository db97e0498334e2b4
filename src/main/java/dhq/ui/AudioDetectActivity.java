/*
 * Activity that only hosts the audio-detection dialog fragment and receives that fragment's data
 * callbacks.
 */
package dhq.ui;

import android.os.Bundle;

import dhq.common.ui.ActivityBase;
import dhq.dialogfragment.AudioDetectDFragment;

public class AudioDetectActivity extends ActivityBase implements AudioDetectDFragment.DataCallbackWithActions {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag check stops a second dialog on recreation, because the fragment manager restores
        // the one already shown.
        if (getSupportFragmentManager().findFragmentByTag("AudioDetectDFragment") == null) {
            AudioDetectDFragment dfragment = new AudioDetectDFragment();
            dfragment.show(getSupportFragmentManager(), "AudioDetectDFragment");
        }

    }
}
