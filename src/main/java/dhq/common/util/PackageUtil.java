package dhq.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.pm.PackageInfoCompat;

import dhq.common.data.SystemSettings;

import java.util.List;
import java.util.UUID;

public class PackageUtil {

    public static PackageManager AppPackage;
    private static String AppPackageName = "";
    /**
     * A static method named like the class, not a constructor.
     */
    public static void PackageUtil() {

    }

    /**
     * Resolved once, with "" meaning not yet resolved. The order is the app's package name, then
     * the fixed fallback, then a non-empty "PackageName" config entry overriding both.
     */
    public static String GetThisPackageName() {
		if(AppPackageName.equals("") || AppPackageName== null){
			AppPackageName = ApplicationBase.getInstance().getPackageName();
			if(AppPackageName== null || AppPackageName.equals(""))
				AppPackageName = "DHQ.FileManagerForAndroid";
			String packageName = AppConfig.Instance().GetConfig("PackageName");
			if(packageName!= null && !packageName.equals(""))
				AppPackageName = packageName;
		}
    	return AppPackageName;
    }

    /** True when none of the app's processes is in the foreground. */
    public static boolean isBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null)
            return true;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(context.getPackageName()))
                return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        }
        return true;
    }

    private static PackageInfo packageInfo() throws PackageManager.NameNotFoundException {
        ApplicationBase app = ApplicationBase.getInstance();
        return app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
    }

    /** The app's version name, e.g. "5.2", or "" when unknown. */
    public static String getVersion() {
        try {
            String name = packageInfo().versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    /** The app's version code, or 0 when unknown. */
    public static int getVersionCode() {
        try {
            return (int) PackageInfoCompat.getLongVersionCode(packageInfo());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Opens the app's page in the store app (the store's web page when no store app is there).
     * The store's in-app review flow is a store service that this build has no part of, so inApp
     * opens the same page.
     */
    public static void openGooglePlayReview(Activity activity, String packageName, boolean inApp) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (Exception e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * An id of this device that needs no permission: the system's ANDROID_ID, else an id made once
     * and kept in the app's settings.
     */
    public static String getUniqueID_nopermissionstate() {
        String id = null;
        try {
            id = Settings.Secure.getString(ApplicationBase.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (id == null || id.isEmpty()) {
            id = SystemSettings.GetValueByKeyWithNoUserID("DeviceUniqueID");
            if (id == null || id.isEmpty()) {
                id = UUID.randomUUID().toString();
                SystemSettings.SetValueByKeyWithNoUserID("DeviceUniqueID", id);
            }
        }
        return id;
    }
}
