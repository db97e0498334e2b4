/*
 * Runs a long-lived Android service that keeps the CPU awake and shows an ongoing
 * transfer-progress notification while file transfers run. onCreate takes a partial wake lock.
 * onStartCommand moves the service to the foreground through showMsg, falls back to a plain
 * notification if that throws, then checks storage permission, login state and network on a worker
 * thread. Bound clients reach the instance through Binder and can hand it their ServiceConnection
 * and a CloseTransServiceCallBack. closeService uses both to notify and unbind the client before
 * stopping, and onDestroy releases the wake lock.
 */
package dhq.common.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Gravity;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import dhq.cloudcamera.App$$ExternalSyntheticApiModelOutline0;
import dhq.common.data.SystemSettings;
import dhq.common.ui.R;
import dhq.common.util.xlog.XLog;

import java.util.Date;

public class TransferTaskService extends Service {

    private static final String TAG = "dhq.common.util." + TransferTaskService.class.getSimpleName();


    private void log(String msg){
        XLog.logINFOToFile(TAG, msg);
    }

    /**
     * Held from onCreate until onDestroy so the CPU keeps running while the service lives; stays
     * null when PowerManager is unavailable.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Channel id shared by the foreground notification and the fallback notification, so both post
     * to the same channel.
     */
    private final String channelID_Trans = "filemanager_trans";

    /**
     * Client connection set through setConnection; closeService unbinds it from the application
     * context and onDestroy clears it.
     */
    private ServiceConnection connection;

    /**
     * The same id is used by startForeground and the fallback notify call, so whichever is posted
     * later replaces the other instead of adding a second entry.
     */
    private static final int trans_notify_id = 110007;

    /**
     * Optional; closeService invokes it first so the client drops its reference before the service
     * stops.
     */
    private CloseTransServiceCallBack closeCallBack ;

    public interface CloseTransServiceCallBack {
        void setServiceNull();
    }

    /**
     * Returned from onBind; a bound client casts the IBinder to this type and calls getService to
     * reach the running instance, which is how it calls showMsg, setConnection and
     * setCloseCallBack.
     */
    public class Binder extends android.os.Binder {
        public TransferTaskService getService() {
            return TransferTaskService.this;
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TransferTaskService.class.getName());
            // Acquired with no timeout, so it stays held until onDestroy releases it.
            wakeLock.acquire();
        }

    }


    @Override
    @SuppressLint("WrongConstant")
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // On Android 8 and later the foreground notification must be posted soon after the
                // service starts; this posts it with an empty progress line at 0 percent.
                showMsg("DriveHQ FileManager", "", "", "", 0);
            } catch (Exception e) {
                XLog.logINFOToFile("启动前台服务失败: ", e.getMessage());
                // If going foreground throws, an ongoing notification with the same id is posted
                // instead, so the user still sees that transfers are running.
                showBackgroundNotification();
            }
        }

        // The checks run off the main thread, and a failing check calls closeService from this
        // worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //do work
                checkPermissionsAndConditions();

            }
        }).start();

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand and these checks again.
        return START_STICKY;
    }

    private void showBackgroundNotification(){

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns quietly when the notification system service is unavailable.
        if (notificationManager == null) return;

        Notification notification = new NotificationCompat.Builder(TransferTaskService.this, channelID_Trans)
                .setSmallIcon(LocalResource.getInstance().GetDrawableID("icon").intValue())
                .setContentTitle("DriveHQ FileManager")
                .setContentText("Transferring files...")
                .setPriority(Notification.PRIORITY_LOW)
                .setOngoing(true)//点击后不消失
                .build();

        notificationManager.notify(trans_notify_id, notification);

    }


    /**
     * Checks storage permission, then the login flag, then the network, in that order; the first
     * failure closes the service and returns, and when all pass the method does nothing and the
     * service keeps running.
     */
    private void checkPermissionsAndConditions(){

        boolean canUseLocalStorage = PermissionUtil.checkStoragePermission(getApplicationContext());
        if(!canUseLocalStorage){
            log("Trans service -- !canUseLocalStorage");

            closeService();
            return;
        }

        SystemSettings systemSettingsIMPL = new SystemSettings(getApplicationContext());

        // Any stored value other than the string "1" counts as logged out.
        if (!systemSettingsIMPL.GetValue("ISLOGIN", 0L).equals("1")) {
            log("Trans service -- !islogin");

            closeService();
            return;
        }

        //断网情况
        if (!NetworkManager.GetInternetState()) {
            log("Trans service -- !NetworkManager.GetInternetState()");


            // A Toast needs a thread with a Looper, so the message is posted to the main thread
            // instead of being shown from this worker thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast msg = Toast.makeText(ApplicationBase.getInstance().getApplicationContext(), "", Toast.LENGTH_SHORT);
                    msg.setGravity(Gravity.CENTER, 0, 0);
                    msg.setText(LocalResource.getInstance().GetString("API_Descr_NetworkError"));

                    // The toast appears only when PackageUtil.isBackground returns false.
                    if(!PackageUtil.isBackground(getApplicationContext())) msg.show();

                }
            });

            // closeService runs right after the post, so the service may already be stopping when
            // the toast appears.
            closeService();
            return;
        }

    }

    /**
     * process is measured against a maximum of 100; for example 45 fills 45 of 100 on both
     * progress bars. Each call rebuilds both layouts, registers the channel again and calls
     * startForeground with the same id, which updates the visible notification in place.
     */
    public void showMsg(String title, String speed, String filesLeft, String timeLeft, int process) {
        XLog.logINFOToConsole(TAG, "showMsg trans Service--" + title);
        XLog.logINFOToConsole(TAG, "showMsg opening Service--" + title);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelID_Trans);

        //适配器 找对应的layout
        @SuppressLint("RemoteViewLayout") RemoteViews remoteView1 = new RemoteViews(getPackageName(), R.layout.cus_notify_transfer_tasks_little);
        // The compact layout carries only the title and the progress bar.
        remoteView1.setTextViewText(R.id.titleStr, title);
        remoteView1.setProgressBar(R.id.progressBar, 100, process, false);//动态显示进度
        @SuppressLint("RemoteViewLayout") RemoteViews remoteView2 = new RemoteViews(getPackageName(), R.layout.cus_notify_transfer_tasks);
        // The full layout shows the title, time left, files left, the current short time, speed
        // and progress.
        remoteView2.setTextViewText(R.id.titleStr, title);
        remoteView2.setTextViewText(R.id.timeLeft, timeLeft);
        remoteView2.setTextViewText(R.id.filesLeft, filesLeft);
        remoteView2.setTextViewText(R.id.timeStr, StringUtil.getShortTimeStr(new Date()));
        remoteView2.setTextViewText(R.id.speedStr, speed);
        remoteView2.setProgressBar(R.id.progressBar, 100, process, false);

        String channelId = channelID_Trans;
        String channelName = "DriveHQ FileManager";

        NotificationChannel notificationChannel = null;
        // Builds a low-importance channel; the sound and vibration set below take effect only when
        // this id is first registered, because registering an existing id again keeps its original
        // settings.
        notificationChannel = App$$ExternalSyntheticApiModelOutline0.m(channelId, channelName,
                NotificationManager.IMPORTANCE_LOW);

        notificationChannel.enableLights(false);//设置提示灯
        notificationChannel.enableVibration(false);//是否使用震动
        notificationChannel.setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName()
                        + "/" + R.raw.onehos),
                Notification.AUDIO_ATTRIBUTES_DEFAULT);//设置通知声音

        NotificationManager notificationManager = null;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Creating a channel that already exists does not fail, so this runs on every progress
            // update.
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent intent = new Intent();
        intent.setClassName(getApplicationContext(), "dhq.filemanagerforandroid.FileFolderList");
        // Tapping the notification opens FileFolderList by class name; FLAG_UPDATE_CURRENT reuses
        // one PendingIntent across updates.
        @SuppressLint("WrongConstant") PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setCustomContentView(remoteView2)
                .setGroupSummary(false)
                .setGroup("group_trans")
                .setWhen(System.currentTimeMillis())// 通知产生的时间，会在通知信息里显示
                .setPriority(NotificationCompat.PRIORITY_MAX)// 设置该通知优先级
                .setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/"
                        + R.raw.onehos))
                .setContentIntent(contentIntent)
                .setVibrate(new long[]{0}); //静音


        // Android 12 及以上：折叠时显示小布局，展开时显示大布局
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            // VERSION_CODES.R is Android 11, so this branch covers Android 12 and later.
            builder.setCustomBigContentView(remoteView2)
                    .setCustomContentView(remoteView1);
        }else {
            // On Android 11 and earlier the full layout is used both collapsed and expanded.
            builder.setCustomContentView(remoteView2)
                   .setCustomBigContentView(remoteView2);
        }


        builder.setSmallIcon(LocalResource.getInstance().GetDrawableID("icon").intValue());

        Notification notification = builder.build();

        //修改builder中的前台服务的通知of优先级
        notification.priority = Notification.PRIORITY_MAX;

        // Assigning the field replaces the builder's flags with FLAG_NO_CLEAR, so the user cannot
        // swipe the notification away.
        notification.flags = Notification.FLAG_NO_CLEAR;//无法被清除
        startForeground(trans_notify_id, notification);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the app out of recents ends the service the same way a failed check does.
        closeService();
        super.onTaskRemoved(rootIntent);
    }

    public void closeService() {
        XLog.logINFOToConsole("TransferTaskService", "close trans Service");
        if (closeCallBack != null) {
            closeCallBack.setServiceNull();
        }
        // Unbinding a connection that is no longer bound throws; it is caught here so the stop
        // steps in finally still run.
        try {
            if (connection != null)
                getApplicationContext().unbindService(connection);

        } catch (Exception ex) {
            XLog.logINFOToConsole("TransferTaskService", "close trans Service: " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                stopForeground(true);

            XLog.logINFOToFile("TransferTaskService", "do trans service end in closeService()...");

            // stopSelf ends the service, which leads to onDestroy and the wake lock release.
            stopSelf();
        }

    }

    @Override
    public void onDestroy() {
        this.connection = null;
        // Release matches the acquire in onCreate; nulling the field prevents a second release.
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // Repeated here so the notification is removed even when the service stops without
            // going through closeService.
            stopForeground(true);
        }

        super.onDestroy();

    }




    @Override
    public IBinder onBind(Intent intent) {
        // Every Binder handed out returns this same service instance.
        return new Binder();
    }

    public void setConnection(ServiceConnection connection) {
        // Must be set by the client after binding, or closeService has nothing to unbind.
        this.connection = connection;
    }

    public void setCloseCallBack(CloseTransServiceCallBack callBack){
        this.closeCallBack = callBack;
    }
}
