/*
 * Starts or stops background camera recording when one of two recording broadcast actions arrives,
 * and records in SystemSettings whether the receiver started it.
 */
package dhq.cloudcamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import dhq.common.data.SystemSettings;
import dhq.data.CoreParams;
import dhq.ui.AppBase;
import dhq.util.NotificationUtil;

public class RecordingNotificationReceiver extends BroadcastReceiver {

    // Application context kept for use in onReceive(), taken there: the host may create the receiver before the app.
    private Context mContext;
    @Override
    public void onReceive(Context context, Intent intent) {
        // The application context is kept rather than the receiver's own context, which lasts only
        // for this call.
        mContext = context.getApplicationContext();

        Log.e("MyBroadcastReceiver", "onReceive called");

        NotificationUtil.createNotificationChannel_BGK(mContext);

        // Cleared for every broadcast, even one whose action matches neither branch.
        SystemSettings.SetValueByKeyWithNoUserID("uiStart","false");

        // Actions are compared as exact strings; a null or unknown action changes nothing beyond
        // the settings written above.
        if(intent.getAction() != null && intent.getAction().equals("dhq.cloudcamera.recording.START")) {
            SystemSettings.SetValueByKeyWithNoUserID("receiverStart","true");
            App.startMonitorService();
        }
        else if(intent.getAction() != null && intent.getAction().equals("dhq.cloudcamera.recording.STOP")) {
            // Both shared CoreParams flags are cleared before the camera service is stopped.
            CoreParams.Scan_Up_VideoThread = false;
            CoreParams.Scan_Up_ImageThread = false;
            SystemSettings.SetValueByKeyWithNoUserID("receiverStart","false");
            App.stopCameraService();
        }

    }
}
