package dhq.common.util;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Locale;

public class Utils {

    /**
     * True when the host of string API_Host is on this machine or its local network (localhost,
     * loopback, private IPv4 ranges, a name without a dot or ending ".local"): the app then talks
     * plain http to it.
     */
    public static boolean isLocalHost() {
        String host = LocalResource.getInstance().GetString("API_Host");
        if (host == null)
            return false;
        host = host.trim().toLowerCase(Locale.US);
        int slash = host.indexOf('/');
        if (slash >= 0)
            host = host.substring(0, slash);
        int colon = host.lastIndexOf(':');
        if (colon >= 0 && host.indexOf(':') == colon)
            host = host.substring(0, colon);
        if (host.equals("localhost") || host.endsWith(".local") || host.equals("[::1]") || !host.contains("."))
            return true;
        if (!host.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
            return false;
        String[] parts = host.split("\\.");
        int a = Integer.parseInt(parts[0]);
        int b = Integer.parseInt(parts[1]);
        return a == 127 || a == 10 || (a == 192 && b == 168) || (a == 172 && b >= 16 && b <= 31);
    }

    /** "Temperature: 31.5C, Level: 80%, Charging: true" from the last battery broadcast. */
    public static String getBatteryStatusInfo(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null)
            return "unknown";
        int temperature = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        int percent = (level >= 0 && scale > 0) ? level * 100 / scale : -1;
        return "Temperature: " + (temperature / 10.0f) + "C, Level: " + percent + "%, Charging: " + charging;
    }

    /** Opens the user's mail app (through a chooser) with a message to "to", copy to "cc". */
    public static void mailContact(Activity activity, String to, String cc, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        if (!TextUtils.isEmpty(cc))
            intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        try {
            activity.startActivity(Intent.createChooser(intent, LocalResource.getInstance().GetString("choose_email_client")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Whether the device holds a Google account. accountNotInGPS is the sign-in service's own
     * report that it found none; the device's accounts are asked only then.
     */
    public static boolean isGoogleAccountLoggedIn(boolean accountNotInGPS, Context context) {
        if (!accountNotInGPS)
            return true;
        try {
            return AccountManager.get(context).getAccountsByType("com.google").length > 0;
        } catch (Exception e) {
            return false;
        }
    }
}
