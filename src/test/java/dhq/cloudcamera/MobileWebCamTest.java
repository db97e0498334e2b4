package dhq.cloudcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import dhq.common.data.AcctBalance_CFTP;
import dhq.common.data.Customers;
import dhq.data.CoreParams;
import dhq.ui.AppBase;

/** The camera screen over the running camera service, with pictures from the CameraX stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.YuvJpeg.class)
public class MobileWebCamTest {
    private Application app;
    private ServiceController<CameraService> service;
    private ActivityController<MobileWebCam> screen;
    private int startId = 1;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        Host.loadNative();
        Host.freeSpace();
        Host.providers();
        CameraServiceTest.scene(20);
        CameraServiceTest.settings().putString("ftp_login", "cam@example.com").putString("ftp_password", "secret")
                .putString("model_select", "1").putInt("mSelect_FrequencyII", 1000).putString("motion_record_set_noAudio", "1")
                .putBoolean("webrtc_Support", false).commit();
        // Logged on as a free-trial user, as the login leaves it.
        Customers user = new Customers();
        user.Username = "cam@example.com";
        user.acctBalance = new AcctBalance_CFTP();
        user.acctBalance.userTypeWithTrial = "1";
        AppBase.getInstance().Customer = user;
        Intent intent = new Intent(app, CameraService.class);
        service = Robolectric.buildService(CameraService.class, intent).create().startCommand(0, startId++);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CameraService.class), service.get().onBind(intent));
        screen = Robolectric.buildActivity(MobileWebCam.class).setup();
        deliver();
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        service.destroy();
        System.clearProperty("standin.camera.frames");
    }

    /** Hands the intents that the app started to the camera service, as Android does. */
    private void deliver() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(CameraService.class.getName())) {
                service.withIntent(i).startCommand(0, startId++);
            }
        }
    }

    @Test
    public void recordAndPauseOnTheScreenStopAndStartTheServicesRecording() throws Exception {
        Host.waitFor(() -> CameraServiceTest.files("image", ".no.jpg").size() >= 2, 10000);
        assertTrue("bound", service.get().uiCallback != null);
        screen.get().findViewById(R.id.bt_play).performClick();
        deliver();
        assertFalse(CoreParams.playButtonStateWithNoUILock());
        TextView status = screen.get().findViewById(R.id.playBtnStatus);
        assertEquals(app.getString(R.string.Paused_text), status.getText().toString());
        int paused = CameraServiceTest.files("image", ".no.jpg").size();
        long end = System.currentTimeMillis() + 2500;
        Host.waitFor(() -> System.currentTimeMillis() > end, 5000);
        assertEquals(paused, CameraServiceTest.files("image", ".no.jpg").size());
        screen.get().findViewById(R.id.bt_play).performClick();
        deliver();
        assertTrue(CoreParams.playButtonStateWithNoUILock());
        assertEquals(app.getString(R.string.Recording_text), status.getText().toString());
        Host.waitFor(() -> CameraServiceTest.files("image", ".no.jpg").size() > paused, 5000);
    }

    @Test
    public void commandsByIntentAreShownAndCloseTheScreen() {
        assertFalse(screen.get().isFinishing());
        screen.newIntent(new Intent(app, MobileWebCam.class).putExtra("command", "photo"));
        assertEquals(app.getString(R.string.photo_command), ShadowToast.getTextOfLatestToast());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1900));
        assertFalse(screen.get().isFinishing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertTrue(screen.get().isFinishing());
    }
}
