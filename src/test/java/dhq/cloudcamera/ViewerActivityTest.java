package dhq.cloudcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import dhq.common.api.APIUtil;
import dhq.common.util.ApplicationBase;
import dhq.server.WebInterfaceJsLocal;

@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    /** Signs up on the server, then logs on through the app's API as its Login screen does; the camera is named "porch". */
    private String logOn() throws Exception {
        Host.servers();
        String user = "viewer" + System.nanoTime();
        APIUtil api = ApplicationBase.getInstance().apiUtil;
        HttpURLConnection signup = (HttpURLConnection) new URL("http://localhost:8765/api/Signup").openConnection();
        signup.setDoOutput(true);
        signup.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        signup.getOutputStream().write(("username=" + user + "&password=secret1&email=" + user + "%40example.com").getBytes());
        assertTrue(new String(signup.getInputStream().readAllBytes()).contains("RETURN_STATUS=0"));
        assertTrue(api.Login(user, "secret1").Result);
        assertTrue(api.CameraGetCameraAccountBalanceForMobile(APIUtil.cameraType.image).Result);
        RuntimeEnvironment.getApplication().getSharedPreferences("webcamsettings", Context.MODE_PRIVATE).edit()
                .putString("ftp_login", user).putString("ftp_password", "secret1").putString("ftp_dir", "porch").commit();
        return user;
    }

    private Intent next() {
        Intent[] got = new Intent[1];
        Host.waitFor(() -> (got[0] = app.getNextStartedActivity()) != null, 10000);
        return got[0];
    }

    /** The camera screen's footer opens the viewer screen. */
    private ViewerActivity openFromCameraFooter() {
        if (!WorkManager.isInitialized()) {
            Robolectric.setupContentProvider(InitializationProvider.class, "dhq.cloudcamera.androidx-startup");
        }
        MobileWebCam cam = Robolectric.buildActivity(MobileWebCam.class).create().get();
        ViewGroup tabs = (ViewGroup) ((ViewGroup) cam.findViewById(R.id.footcontainer)).getChildAt(0);
        app.clearNextStartedActivities();
        tabs.getChildAt(1).findViewWithTag("wrapper").performClick();
        Intent viewer = app.getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        return Robolectric.buildActivity(ViewerActivity.class, viewer).setup().get();
    }

    @Test
    public void liveViewerLinkOfThePageOpensTheAutoLogonOfTheSessionAndCamera() throws Exception {
        String user = logOn();
        ViewerActivity viewer = openFromCameraFooter();
        WebView page = viewer.findViewById(R.id.webbrowserCameras);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("file:///android_asset/localpages/usecameras.html?lang="));

        ((WebInterfaceJsLocal) shadowOf(page).getJavascriptInterface("Android")).LinkClicked("link4");
        Uri link = next().getData();
        String sesID = ApplicationBase.getInstance().sessionID;
        assertEquals("http://localhost:8765/api/AutoLogon", link.getScheme() + "://" + link.getAuthority() + link.getPath());
        assertEquals(sesID, link.getQueryParameter("sesID"));
        Uri viewerPage = Uri.parse(link.getQueryParameter("gotoURL"));
        assertEquals("/api/OnlineCameraViewer", viewerPage.getPath());
        assertEquals(sesID, viewerPage.getQueryParameter("sesID"));
        assertEquals("porch", viewerPage.getQueryParameter("cameraname"));

        HttpURLConnection c = (HttpURLConnection) new URL(link.toString()).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        assertEquals(viewerPage.toString(), c.getHeaderField("Location"));
        HttpURLConnection page2 = (HttpURLConnection) new URL(c.getHeaderField("Location")).openConnection();
        assertTrue(new String(page2.getInputStream().readAllBytes()).contains("Account: " + user));
    }

    @Test
    public void webHomeLinkLandsOnTheHomePageLoggedOn() throws Exception {
        logOn();
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class).setup().get();
        ((WebInterfaceJsLocal) shadowOf((WebView) viewer.findViewById(R.id.webbrowserCameras))
                .getJavascriptInterface("Android")).LinkClicked("link2");
        HttpURLConnection c = (HttpURLConnection) new URL(next().getDataString()).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        assertEquals("ASP.NET_SessionId=" + ApplicationBase.getInstance().sessionID + "; Path=/", c.getHeaderField("Set-Cookie"));
        assertTrue(LoginTest.fetch(c.getHeaderField("Location")).contains("<h2>Account server stand-in</h2>"));
    }

    @Test
    public void sharingTheQrHandsAContentUriOfTheSavedPictureToTheChooserAndReusesIt() throws Exception {
        logOn();
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class).setup().get();
        ((WebInterfaceJsLocal) shadowOf((WebView) viewer.findViewById(R.id.webbrowserCameras))
                .getJavascriptInterface("Android")).ShareQRCode();
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("dhq.CloudCamera", uri.getAuthority());
        File saved = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "cc/CameraFTP Viewer.jpg");
        try (Cursor c = viewer.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(saved.getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(saved.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }

        // The share button finds the picture saved before and shares it at once, without saving again.
        long savedAt = saved.lastModified();
        viewer.findViewById(R.id.shareQR).performClick();
        Intent again = app.getNextStartedActivity();
        assertNotNull(again);
        assertEquals(uri, ((Intent) again.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(savedAt, saved.lastModified());
    }

    @Test
    public void theOtherLinksGoThroughTheAutoLogonAndTheButtonsOpenTheirScreens() throws Exception {
        logOn();
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class).setup().get();
        WebInterfaceJsLocal page = (WebInterfaceJsLocal) shadowOf((WebView) viewer.findViewById(R.id.webbrowserCameras))
                .getJavascriptInterface("Android");
        String sesID = ApplicationBase.getInstance().sessionID;
        page.LinkClicked("link1");
        Uri link = next().getData();
        assertEquals("/api/AutoLogon", link.getPath());
        assertEquals("http://localhost:8765/api/OnlineDownload?sesID=" + sesID + "&cameraname=porch", link.getQueryParameter("gotoURL"));
        page.LinkClicked("link2");
        assertEquals("http://localhost:8765", next().getData().getQueryParameter("gotoURL"));
        page.LinkClicked("link3");
        assertEquals("http://localhost:8765/api/SoftwareCameraViewer", next().getDataString());

        int[] views = {R.id.btnabout, R.id.login_aboutus, R.id.myaccount_forgotme, R.id.myaccount_sendlogs};
        Class<?>[] screens = {Intro.class, About.class, Intro.class, SendMSG.class};
        for (int i = 0; i < views.length; i++) {
            viewer.findViewById(views[i]).performClick();
            assertEquals(screens[i].getName(), app.getNextStartedActivity().getComponent().getClassName());
        }
        viewer.findViewById(R.id.rate).performClick();
        assertEquals("market://details?id=" + viewer.getPackageName(), app.getNextStartedActivity().getDataString());
        viewer.goWatchTutorial(null);
        assertEquals(WatchTutorialByWebView.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        viewer.order(null);
        Intent order = app.getNextStartedActivity();
        assertEquals(MyAccount.class.getName(), order.getComponent().getClassName());
        assertEquals("true", order.getStringExtra("toBuyFromOtherTab"));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void savingTheQrWritesThePictureToTheDownloadFolder() throws Exception {
        logOn();
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class).setup().get();
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        viewer.findViewById(R.id.qrid).performClick();
        Host.waitFor(() -> ShadowToast.getLatestToast() != null, 10000);
        assertEquals(viewer.getString(R.string.save_picture_success, download.getAbsolutePath()), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(download, "CameraFTP Viewer.jpg").length() > 0);
    }

    @Test
    public void loggedOffWhileTheCameraRunsSendsTheUserBackToSplash() throws Exception {
        logOn();
        org.robolectric.android.controller.ActivityController<ViewerActivity> screen =
                Robolectric.buildActivity(ViewerActivity.class).setup();
        screen.pause();
        RuntimeEnvironment.getApplication().getSharedPreferences("webcamsettings", Context.MODE_PRIVATE).edit()
                .putString("ftp_password", "").putBoolean("coreActivityIsRunning", true).commit();
        app.clearNextStartedActivities();
        screen.resume();
        Intent splash = app.getNextStartedActivity();
        assertEquals(Splash.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.getBooleanExtra("toRestart", false));
    }
}
