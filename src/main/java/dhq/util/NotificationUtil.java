/*
 * Builds the app's notification channels and the notifications a camera service shows. Three
 * channel creators register ids that the builders refer to by string, so a channel must exist
 * before its notification is posted on Android 8 and later. showBKGMessage and
 * showBKGMessage_service_start put the service in the foreground with a custom-view notification
 * under CommonNotifyID. Its button sends a PendingIntent back to the service named by
 * CoreParams.ServicePathUsedLevel, and hideBKGMessage undoes the foreground state.
 * showBKGMessageTip posts a separate alert under BigTextNotifyID whose wording follows the current
 * recording state.
 */
package dhq.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import dhq.common.util.ApplicationBase;
import dhq.common.util.LocalResource;
import dhq.common.util.xlog.XLog;
import dhq.data.CoreParams;
import dhq.ui.R;

public class NotificationUtil {

    /**
     * Both foreground builders use this id, so each call replaces the previous foreground
     * notification rather than adding another.
     */
    public static final int CommonNotifyID = 0x222;
    public static final int BigTextNotifyID = 0x333;
    /**
     * Action strings the notification button sends to the service; showBKGMessage picks
     * Stop_Recording while recording and Start_Recording otherwise.
     */
    public static final String Start_Recording = "dhq.cloudcamera.record.start";
    public static final String Stop_Recording = "dhq.cloudcamera.record.stop";
    public static final String bind_service = "dhq.cloudcamera.service.bind";
    public static final String upThread_stop = "dhq.cloudcamera.upload.stop";
    public static final String upThread_start = "dhq.cloudcamera.upload.start";
    public static final String restart_camera = "dhq.cloudcamera.record.restart";

    /**
     * Foreground service types passed to startForeground on Android 10 and later; the manifest
     * must declare matching types or the call throws.
     */
    private static final int serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            |ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;

    public static void createNotificationChannel(Context context) {
        // Channels exist only from Android 8. Creating a channel again with an existing id does
        // not reset the settings the user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "CloudCamera";
            String name = "Cloud Camera";

            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(false);
            channel.enableVibration(false);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }
    public static void createNotificationChannel_bigTxt(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "CloudCamera_message";
            String name = "Cloud Camera message";

            // IMPORTANCE_HIGH with vibration makes tip notifications heads-up alerts, unlike the
            // quieter service channel.
            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(false);
            channel.enableVibration(true);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void createNotificationChannel_BGK(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String id = "CloudCamera_Background";
            String name = "Cloud Camera Background";

            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(false);
            channel.enableVibration(false);
            // VISIBILITY_SECRET hides the foreground notification from the lock screen. The custom
            // sound is set on the channel because from Android 8 the builder's setSound is
            // ignored.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.onehos), Notification.AUDIO_ATTRIBUTES_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Ignores result and from and always passes "IsMonitor", so the caller's isRecording flag is
     * used as given instead of being reread from CoreParams.
     */
    public static void showBKGMessage_helper(Service service, int result, String from, boolean isRecording) {
        showBKGMessage(service, "IsMonitor", isRecording);
    }
    public static void showBKGMessage(Service service, String from, boolean isRecording) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "CloudCamera_Background");

        Intent intent = Utils.GetDestActivityIntent("MobileWebCam");
        // Request code 1 with FLAG_CANCEL_CURRENT replaces any earlier activity PendingIntent with
        // that code and intent, which showBKGMessage_service_start also creates.
        PendingIntent pen_i = PendingIntent.getActivity(service, 1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pen_i)
                .setAutoCancel(false)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .setChannelId("CloudCamera_Background")
                .setSound(Uri.parse("android.resource://" + service.getPackageName() + "/" + R.raw.onehos))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        // Sets again the priority already set in the chain; priority only takes effect below
        // Android 8, where there are no channels.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        builder.setSmallIcon(LocalResource.getInstance().GetDrawableID("icon_notification2"));


        // For any source other than "IsMonitor", the passed flag is discarded and the live
        // play-button state is read instead.
        if (!from.equalsIgnoreCase("IsMonitor"))
            isRecording = CoreParams.playButtonStateWithNoUILock();

        Log.e("store--set-from = ", "CoreParams.playButtonStateWithNoUILock = " + isRecording + ", from = " + from);
        XLog.logINFOToFile("store--set-from = ", "CoreParams.playButtonStateWithNoUILock = " + isRecording + ", from = " + from);

        // Layout, ids, strings and drawables come from LocalResource by string name rather than R
        // constants, so the compiler cannot catch a renamed resource.
        RemoteViews remoteViews = new RemoteViews(service.getPackageName(), (LocalResource.getInstance().GetLayoutID("remoteview_notification")));
        remoteViews.setTextViewText(LocalResource.getInstance().GetIDID("notification_name"), LocalResource.getInstance().GetString("display_name_locale_cftp"));
        // While recording, the row shows the recording_on string and the button shows
        // recordingtopause; otherwise it shows recording_off and recordingtoplaying.
        remoteViews.setTextViewText(LocalResource.getInstance().GetIDID("notification_time"), isRecording ? LocalResource.getInstance().GetString("recording_on") : LocalResource.getInstance().GetString("recording_off"));

        remoteViews.setImageViewResource(LocalResource.getInstance().GetIDID("stopstartid"), isRecording ? LocalResource.getInstance().GetDrawableID("recordingtopause") : LocalResource.getInstance().GetDrawableID("recordingtoplaying"));

        Intent intent2 = new Intent();
        intent2.setClassName(service, CoreParams.ServicePathUsedLevel);
        intent2.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // The button always asks for the opposite of the shown state: recording yields
        // Stop_Recording and idle yields Start_Recording.
        intent2.setAction(isRecording? Stop_Recording : Start_Recording);
        intent2.putExtra("from", "notificationCenter");
        // PendingIntents match on action as well as request code, so the start and stop variants
        // are separate entries. FLAG_UPDATE_CURRENT only refreshes the extras of the matching one.
        PendingIntent faceCallBackPending = PendingIntent.getService(service, 0, intent2, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        remoteViews.setOnClickPendingIntent(LocalResource.getInstance().GetIDID("stopstart"), faceCallBackPending);


        builder.setCustomContentView(remoteViews);
        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setColor(ContextCompat.getColor(ApplicationBase.getInstance(), LocalResource.getInstance().GetColorID("app_theme_color")));

        Notification noty = builder.build();
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
            noty.priority = Notification.PRIORITY_HIGH;

        // Assigning flags replaces whatever flags the builder computed, keeping only no-clear and
        // ongoing so the user cannot swipe the notification away.
        noty.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        // Android 10 and later need the service type argument; older versions use the two-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(CommonNotifyID, noty, serviceType);
        }else{
            service.startForeground(CommonNotifyID, noty);
        }
    }

    /**
     * Same foreground notification as showBKGMessage, but with the _s layout and a stopped-service
     * label. Its button sends the plain "dhq.cloudcamera" action with from set to "normal".
     */
    public static void showBKGMessage_service_start(Service service) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "CloudCamera_Background");

        Intent intent = Utils.GetDestActivityIntent("MobileWebCam");
        PendingIntent pen_i = PendingIntent.getActivity(service, 1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pen_i)
                .setAutoCancel(false)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .setChannelId("CloudCamera_Background")
                .setSound(Uri.parse("android.resource://" + service.getPackageName() + "/" + R.raw.onehos))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        builder.setSmallIcon(LocalResource.getInstance().GetDrawableID("icon_notification2"));

        RemoteViews remoteViews = new RemoteViews(service.getPackageName(), (LocalResource.getInstance().GetLayoutID("remoteview_notification_s")));
        remoteViews.setTextViewText(LocalResource.getInstance().GetIDID("notification_name"), LocalResource.getInstance().GetString("display_name_locale_cftp"));
        remoteViews.setTextViewText(LocalResource.getInstance().GetIDID("notification_time"), LocalResource.getInstance().GetString("Service_is_stopped"));

        Intent intent2 = new Intent();
        intent2.setClassName(service, CoreParams.ServicePathUsedLevel);
        intent2.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        intent2.setAction("dhq.cloudcamera");
        intent2.putExtra("from", "normal");
        PendingIntent faceCallBackPending = PendingIntent.getService(service, 0, intent2, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        remoteViews.setOnClickPendingIntent(LocalResource.getInstance().GetIDID("stopstart"), faceCallBackPending);


        builder.setCustomContentView(remoteViews);
        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        builder.setColor(ContextCompat.getColor(ApplicationBase.getInstance(), LocalResource.getInstance().GetColorID("app_theme_color")));
        Notification noty = builder.build();
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
            noty.priority = Notification.PRIORITY_HIGH;

        noty.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(CommonNotifyID, noty, serviceType);
        }else{
            service.startForeground(CommonNotifyID, noty);
        }
    }

    /**
     * Cancels the given id, then drops the foreground state and removes its notification; passing
     * CommonNotifyID clears what the two foreground builders posted.
     */
    public static void hideBKGMessage(Service service, int notificationId) {
        NotificationManager msgManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        msgManager.cancel(notificationId);
        service.stopForeground(true);
    }

    public static void showBKGMessageTip(Context mContext) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, "CloudCamera_message");

        Intent intent = Utils.GetDestActivityIntent("MobileWebCam");
        // Request code 3 keeps this content intent separate from the code-1 intent of the
        // foreground notification, so updating one does not cancel the other.
        PendingIntent pen_i = PendingIntent.getActivity(mContext, 3, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Title and body start as the off texts and switch to the on texts only when the
        // play-button state reports recording.
        boolean isRecording = CoreParams.playButtonStateWithNoUILock();

        String title = LocalResource.getInstance().GetString("keep_recording_off_tip_title");
        String content = LocalResource.getInstance().GetString("keep_recording_off_tip_content");


        if (isRecording) {
            title = LocalResource.getInstance().GetString("keep_recording_on_tip_title");
            content = LocalResource.getInstance().GetString("keep_recording_on_tip_content");
        }

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(content);

        // Auto-cancel clears the tip on tap while ongoing blocks swipe-away, and
        // setOnlyAlertOnce(false) makes each repost sound again.
        builder.setContentTitle(title)
                .setContentText(content)
                .setStyle(bigTextStyle)
                .setContentIntent(pen_i)
                .setAutoCancel(true)
                .setOngoing(true)
                .setWhen(System.currentTimeMillis())
                .setChannelId("CloudCamera_message")
                .setSound(Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.onehos))
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_HIGH).setOnlyAlertOnce(false)
                .setGroup("GROUP_ID_BIG_TEXT")
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setGroupSummary(false);

        builder.setSmallIcon(LocalResource.getInstance().GetDrawableID("icon_notification2"));

        builder.setColor(ContextCompat.getColor(mContext, LocalResource.getInstance().GetColorID("app_theme_color")));

        Notification noty2 = builder.build();

        NotificationManager msgManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting under the fixed BigTextNotifyID replaces any earlier tip instead of stacking a
        // new one.
        msgManager.notify(BigTextNotifyID, noty2);
    }
}
