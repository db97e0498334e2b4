/*
 * Broadcast receiver that starts the camera and monitor services when auto-run is enabled. It does
 * so only below API 30, and only when stored credentials look complete. Its own static helpers
 * build and start the service intents like those in App, but they add FLAG_ACTIVITY_NEW_TASK and
 * set no "from" extra.
 */
package dhq.cloudcamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import dhq.common.data.SystemSettings;
import dhq.data.CoreParams;
import dhq.ui.AppBase;
import dhq.util.PhotoSettings;

public class AutoStartReceiver extends BroadcastReceiver
{
	private static final String LOG_TAG = "AutoStartReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Settings are read through the application instance, not the context the broadcast
		// delivers.
		PhotoSettings settings = new PhotoSettings(AppBase.getAppBaseInstance());
		// if not support auto run, no action
		if (!settings.support_autorun)
			return;

		if(Build.VERSION.SDK_INT>=30) {
			// auto run is not done from API 30 on.
			return;
		}
		else
		{
			// get user name and pwd
			SystemSettings systemSettings = new SystemSettings(AppBase.getAppBaseInstance());

			// Both values are read with key 0L; an empty or missing value for either one stops the
			// auto start.
			String user = systemSettings.GetValue("KEEP_USER", 0L);
			String pwd = systemSettings.GetValue("KEEP_USER_PWD", 0L);

			if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pwd))
				return;

			// stored pwd must have two parts separated by '|'
			String[] userpwd = pwd.split("\\|");

			// Splitting on '|' must yield exactly two parts. "a|b" gives 2 and proceeds, while
			// "a|b|c" gives 3 and stops. String.split drops trailing empty strings, so "a|" gives
			// 1 and also stops.
			if (userpwd.length != 2)
				return;

			// The camera service is started first, then the monitor service.
			startCameraService();
			startMonitorService();
		}
	}

	// region monitor
	public static Intent createMonitorServiceIntent()
	{
		Intent intent = new Intent(AppBase.getAppBaseInstance(), MonitorService.class);
		intent.setClassName(AppBase.getAppBaseInstance(), "dhq.cloudcamera.MonitorService");
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction("dhq.cloudcamera");
		return intent;
	}

	public static void startMonitorService()
	{
		if (Build.VERSION.SDK_INT >= 26)
		{
			AppBase.getAppBaseInstance().getApplicationContext().startForegroundService(createMonitorServiceIntent());
		}
		else
		{
			AppBase.getAppBaseInstance().getApplicationContext().startService(createMonitorServiceIntent());
		}
	}
	// endregion
	
	// region camera

	public static Intent createCameraServiceIntent()
	{
		Intent intent = new Intent(AppBase.getAppBaseInstance(), CameraService.class);
		// setClassName swaps the target to the class named in CoreParams.ServicePathUsedLevel,
		// replacing CameraService from the constructor.
		intent.setClassName(AppBase.getAppBaseInstance(), CoreParams.ServicePathUsedLevel);
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction("dhq.cloudcamera");
		return intent;
	}

	public static void startCameraService()
	{
		if (Build.VERSION.SDK_INT >= 26)
		{
			AppBase.getAppBaseInstance().getApplicationContext().startForegroundService(createCameraServiceIntent());
		}
		else
		{
			AppBase.getAppBaseInstance().getApplicationContext().startService(createCameraServiceIntent());
		}
	}
	// endregion
}
