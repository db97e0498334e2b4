/*
 * Static helpers, all overloads named m, each forwarding one call to a newer platform API. They
 * cover notification channels, foreground service starts, permission checks, shortcut, biometric
 * and audio-record builders, locale lists, typed system services and view foregrounds. Callers
 * reach each of those APIs through a single static method instead of calling it inline.
 */
package dhq.cloudcamera;

import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.graphics.drawable.Drawable;
import android.hardware.biometrics.BiometricPrompt;
import android.media.AudioRecord;
import android.os.LocaleList;

import dhq.common.ui.IconTextView;
import dhq.common.util.ApplicationBase;

import java.util.Locale;

public final class App$$ExternalSyntheticApiModelOutline0 {
    public static NotificationChannel m(String str, CharSequence charSequence, int importance) {
        return new NotificationChannel(str, charSequence, importance);
    }

    /**
     * Returns the ComponentName of the started service. On API 26 and above, the platform requires
     * that service to call startForeground soon after this start.
     */
    public static ComponentName m(BridgeActivity bridgeActivity, Intent intent) {
        return bridgeActivity.startForegroundService(intent);
    }

    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the named permission.
     */
    public static int m(CheckPermission checkPermission, String str) {
        return checkPermission.checkSelfPermission(str);
    }

    public static ShortcutInfo.Builder m(Context context, String str) {
        return new ShortcutInfo.Builder(context, str);
    }

    public static void m$1() {
    }

    public static BiometricPrompt.Builder m(Context context) {
        return new BiometricPrompt.Builder(context);
    }

    public static void m$2() {
    }

    public static AudioRecord.Builder m() {
        return new AudioRecord.Builder();
    }

    public static LocaleList m(Locale[] localeArr) {
        return new LocaleList(localeArr);
    }

    public static Object m(ApplicationBase applicationBase, Class cls) {
        return applicationBase.getSystemService(cls);
    }

    public static void m_2() {
    }

    public static void m(IconTextView iconTextView, Drawable drawable) {
        iconTextView.setForeground(drawable);
    }
}
