package dhq.cloudcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import dhq.common.data.SystemSettings;
import dhq.data.CoreParams;
import dhq.server.WebInterfaceJsLocal;
import standin.StandIns;

@RunWith(HostRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SplashTest {

    @Before
    public void newInstall() throws Exception {
        Screens.newInstall();
    }

    @Test
    public void firstRunInEnglishShowsTheIntroduction() {
        Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_MAIN)).setup();
        Robolectric.buildActivity(Intro.class, Screens.next(Intro.class)).setup();
    }

    @Test
    public void noSavedAccountGoesToLogin() {
        Screens.introSeen();
        Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_MAIN)).setup();
        Robolectric.buildActivity(Login.class, Screens.next(Login.class)).setup();
    }

    @Test
    public void savedAccountLogsOnAndGoesThroughCheckLibraryToTheCameraSetUp() throws Exception {
        Screens.account("splashsaved", "secret1");
        Screens.introSeen();
        Screens.saveAccount("splashsaved", "secret1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_MAIN)).setup();
        Intent check = Screens.next(CheckLibrary.class);
        Screens.settle(500);
        assertNull("one screen opened", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Host.loadNative();
        Robolectric.buildActivity(CheckLibrary.class, check).setup();
        Screens.next(MobileWebCam.class);
    }

    @Test
    public void serverUnreachableWithASavedLicenceEntersOfflineOnce() throws Exception {
        Screens.account("splashoffline", "secret1").grantLicense("image");
        Screens.introSeen();
        Screens.saveAccount("splashoffline", "secret1");
        Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_MAIN)).setup();
        Screens.next(CheckPermission.class);
        StandIns.current().stop();
        try {
            Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_MAIN)).setup();
            Screens.next(CheckPermission.class);
            Screens.settle(500);
            assertNull("one screen opened", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            assertTrue(CoreParams.WithInternetIssue);
        } finally {
            Host.servers();
        }
    }

    @Test
    public void savedPasswordRefusedWithASavedLicenceGoesToLoginNotOffline() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
        Screens.account("splashrefused", "secret1").grantLicense("image");
        Screens.introSeen();
        Screens.saveAccount("splashrefused", "secret1");
        Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_MAIN)).setup();
        Screens.next(CheckPermission.class);
        StandIns.account("splashrefused").password = "secret9";
        Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_MAIN)).setup();
        Screens.next(Login.class);
        assertFalse(CoreParams.WithInternetIssue);
    }

    @Test
    public void savedAccountWithoutPermissionsAsksForThem() throws Exception {
        Screens.account("splashperm", "secret1");
        Screens.introSeen();
        Screens.saveAccount("splashperm", "secret1");
        Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_MAIN)).setup();
        Robolectric.buildActivity(CheckPermission.class, Screens.next(CheckPermission.class)).setup();
    }

    @Test
    public void twoFactorAccountGoesToTheVerificationPageThenOnKeepingTheSavedAccount() throws Exception {
        Screens.account("splash2fa", "secret1").setTwoFactor(true);
        Screens.introSeen();
        Screens.saveAccount("splash2fa", "secret1");
        Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_MAIN)).setup();
        SmsScureActivityByWeb verify = Robolectric.buildActivity(SmsScureActivityByWeb.class, Screens.next(SmsScureActivityByWeb.class)).setup().get();
        // what the server's page hands to the app's bridge once the code is accepted
        ((WebInterfaceJsLocal) shadowOf((WebView) verify.findViewById(R.id.scurewebviewer)).getJavascriptInterface("Android")).NativeCallback("0", "verified", "smsverify");
        Robolectric.buildActivity(Splash.class, Screens.next(Splash.class)).setup();
        Screens.next(CheckPermission.class);
        assertEquals("splash2fa|secret1", new SystemSettings(RuntimeEnvironment.getApplication()).GetValue("KEEP_USER_PWD", 0L));
    }

    @Test
    public void checkPermissionAsksForCameraMicrophoneAndNotificationsThenGoesOn() {
        CheckPermission check = Robolectric.buildActivity(CheckPermission.class).setup().get();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(check).getLastRequestedPermission();
        assertEquals(java.util.List.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS), java.util.List.of(asked.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        check.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0, 0});
        Screens.next(CheckLibrary.class);
        assertTrue(check.isFinishing());
    }

    @Test
    public void checkPermissionWithEverythingGrantedGoesStraightOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        CheckPermission check = Robolectric.buildActivity(CheckPermission.class).setup().get();
        Screens.next(CheckLibrary.class);
        assertTrue(check.isFinishing());
    }
}
