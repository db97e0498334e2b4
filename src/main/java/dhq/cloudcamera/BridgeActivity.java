/*
 * Activity with no interface that starts CameraService and finishes at once, so any entry point
 * that can launch an activity can also launch the service.
 */
package dhq.cloudcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class BridgeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent serviceIntent = new Intent(this, CameraService.class);
        // From API 26, startForegroundService is required here, and the service must then call
        // startForeground promptly.
        if (Build.VERSION.SDK_INT >= 26)
        {
            startForegroundService(serviceIntent);
        }
        else
        {
            startService(serviceIntent);
        }
        finish(); // Finish the activity immediately after starting the service
    }
}
