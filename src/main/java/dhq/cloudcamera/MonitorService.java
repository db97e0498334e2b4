/*
 * Keeps the camera service running. On creation it binds to the camera service with
 * BIND_IMPORTANT, and each start command posts a persistent background notification. If that
 * binding drops while the monitor is still running, below Android 14 it restarts the camera
 * service, re-posts the notification and binds again. On API 34 and later it only calls
 * NotificationUtil.showBKGMessage_service_start. MonitorServiceStart is set in onCreate and
 * cleared in onDestroy, and it gates this restart path.
 */
package dhq.cloudcamera;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import dhq.common.util.LocalResource;
import dhq.common.util.SimpleFileDB;
import dhq.common.util.xlog.XLog;
import dhq.data.CoreParams;
import dhq.util.NotificationUtil;

public class MonitorService extends Service implements ServiceConnection {


    @Override
    public IBinder onBind(Intent intent) {

        // The service is only started, never bound; any bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Resolved when the instance is constructed; this is the notification text.
     */
    private final String monitorStr = LocalResource.getInstance().GetString("make_more_reliable");
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("monitor-", "---" + CoreParams.playButtonStateOn2());


        if (null == app_config) app_config = new SimpleFileDB(MonitorService.this);
        // Defaults to true when the key is absent.
        boolean toLocked =app_config.getBoolean("playButtonStateWithNoUILock", true);
        NotificationUtil.showBKGMessage_helper(this, NotificationUtil.CommonNotifyID, monitorStr, toLocked);


        try {
            XLog.logINFOToFile("MonitorService", "in onStartCommand----");
        } catch (Exception e) {}
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        MonitorServiceStart = true;

        if (null == app_config) app_config = new SimpleFileDB(MonitorService.this);

        // This service is its own ServiceConnection, so a dropped camera-service binding arrives
        // in onServiceDisconnected.
        getApplicationContext().bindService(App.createCameraServiceIntent(), this, Context.BIND_IMPORTANT);
    }

    @Override
    public void onDestroy() {
        MonitorServiceStart = false;
        stopForeground(true);
        super.onDestroy();

        NotificationUtil.hideBKGMessage(this, NotificationUtil.CommonNotifyID);
    }

    private SimpleFileDB app_config = null;

    private boolean MonitorServiceStart;
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // onDestroy clears the flag, so a disconnect during teardown triggers no restart.
        if (!MonitorServiceStart) return;

        try {
            Thread.sleep(200);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            XLog.logINFOToFile("MonitorService", "----handle service in monitor---");
        } catch (Exception e) {}

        if (Build.VERSION.SDK_INT >= 34) {
            NotificationUtil.showBKGMessage_service_start(this);
        } else {
            App.startCameraService(0);

            boolean toLocked =app_config.getBoolean("playButtonStateWithNoUILock", true);
            NotificationUtil.showBKGMessage_helper(this, NotificationUtil.CommonNotifyID, monitorStr, toLocked);

            // Binding again means the next disconnect is also reported here.
            getApplicationContext().bindService(App.createCameraServiceIntent(), this, Context.BIND_IMPORTANT);
        }
    }
}
