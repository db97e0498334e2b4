package dhq.cloudcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;

import dhq.common.data.SystemSettings;
import dhq.common.util.ApplicationBase;
import dhq.service.webrtc.PCManager;
import dhq.service.webrtc.SignalRWebRTCSession;
import standin.hub.HubHandler;
import standin.hub.Viewer;

/** Two-way call: a viewer calls the camera, whose screen shows the viewer's video in a cell until the viewer hangs up. */
@RunWith(RobolectricTestRunner.class)
public class CamActivityTest {
    private static final String BASE = "http://localhost:8765";
    private final String user = "call" + System.nanoTime() % 100000, pwd = "secret1";
    private Application app;
    private long folderID;
    private ActivityController<MobileWebCam> screen;

    @Before
    public void setUp() throws Exception {
        Host.servers();
        Host.loadNative();
        Host.device();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        ApplicationBase base = ApplicationBase.getInstance();
        new java.net.URL(BASE + "/api/signup?username=" + user + "&email=" + user + "@example.com&password=" + pwd).openStream().close();
        assertTrue(base.apiUtil.Login(user, pwd).Result);
        assertTrue(base.apiUtil.CameraGetCameraAccountBalanceForMobile().Result);   // as Login does
        // As the settings screen saves live view, two-way call and call audio checked.
        app.getSharedPreferences("webcamsettings", 0).edit().putString("ftp_login", user).putString("ftp_password", pwd)
                .putBoolean("support_webrtc", true).putBoolean("support_webrtc_2way", true).putBoolean("need_send_audio", true).commit();
        SystemSettings.SetValueByKeyWithNoUserID("KEEP_USER_PWD", user + "|" + pwd);
        assertTrue(base.apiUtil.NewEditFolder(Build.MODEL, Build.MODEL).Result);
        folderID = Long.parseLong(SystemSettings.GetValueByKey("folderID"));
        App.startCameraService(0);
        Host.Services.get().deliver();
        Host.waitFor(() -> HubHandler.current().registeredCameras().contains(folderID), 30000);
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) screen.pause().stop().destroy();
        App.stopCameraService();
        Host.Services.get().deliver();
    }

    /** Opens the camera screen over the running service. */
    private ViewGroup openScreen() throws Exception {
        screen = Host.open(MobileWebCam.class, null);
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get().rootView.findViewWithTag("rtc_view1_outer");
    }

    /** The viewer's browser sends its camera and microphone (both media sections send and receive), connects and calls. */
    private PCManager call(Viewer v, String cam) throws Exception {
        assertEquals(0, v.sendOffer(cam, Viewer.sampleOffer().replace("a=recvonly", "a=sendrecv")));
        v.await("answer", 20000);
        v.sendCandidate(cam, "0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host");
        PCManager manager = SignalRWebRTCSession.getPcManagerByID(v.id());
        Host.waitFor(() -> manager.getPC().connectionState() == PeerConnection.PeerConnectionState.CONNECTED && manager.getStreams() != null, 20000);
        assertEquals("1", new JSONObject(v.await("camproperty", 20000)).getString("callable"));   // the viewer may call
        assertEquals(0, v.sendType(cam, "call"));
        Host.waitFor(manager::isCalled, 20000);
        return manager;
    }

    /** The viewer's video drawn in the cell's renderer. */
    private static SurfaceViewRenderer shown(ViewGroup cell) {
        Host.waitFor(() -> cell.findViewWithTag("rtc_view1") != null, 20000);
        SurfaceViewRenderer renderer = cell.findViewWithTag("rtc_view1");
        assertEquals(View.VISIBLE, cell.getVisibility());
        Host.waitFor(() -> renderer.framesRendered() >= 3, 20000);
        return renderer;
    }

    @Test
    public void aCallingViewersVideoIsShownInACellUntilTheViewerHangsUp() throws Exception {
        String cam = Long.toString(folderID);
        ViewGroup cell = openScreen();
        try (Viewer v = Viewer.connect(BASE, user, pwd)) {
            call(v, cam);
            SurfaceViewRenderer renderer = shown(cell);
            assertEquals(v.id(), cell.getContentDescription());
            assertTrue((screen.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

            assertEquals(0, v.sendType(cam, "hangup"));
            Host.waitFor(() -> cell.getVisibility() == View.GONE, 20000);
            assertEquals(0, cell.getChildCount());
            long drawn = renderer.framesRendered();
            Thread.sleep(500);
            assertEquals(drawn, renderer.framesRendered());
            assertEquals(0, screen.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Test
    public void aCallMadeWhileTheScreenIsClosedIsShownWhenItOpensAndLeavesTheCellWhenItCloses() throws Exception {
        try (Viewer v = Viewer.connect(BASE, user, pwd)) {
            PCManager manager = call(v, Long.toString(folderID));
            ViewGroup cell = openScreen();
            shown(cell);
            screen.pause().stop().destroy();
            screen = null;
            Host.waitFor(() -> cell.getVisibility() == View.GONE && cell.getChildCount() == 0, 20000);
            assertTrue(manager.isCalled());   // still in the call: the next screen shows it again
        }
    }
}
