package dhq.cloudcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.camera.core.CameraSelector;
import androidx.camera.lifecycle.ProcessCameraProvider;

import java.awt.Color;
import java.io.File;
import java.time.Duration;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dhq.common.data.AcctBalance_CFTP;
import dhq.common.data.Customers;
import dhq.data.CoreParams;
import dhq.ui.AppBase;

/** The camera screen over the running camera service, with pictures from the CameraX stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MobileWebCamTest {
    private Application app;
    private ActivityController<MobileWebCam> screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        Host.loadNative();
        Host.device();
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
        open();
    }

    /** Opens the screen, which starts the camera service, with the settings as they stand. */
    private void open() throws Exception {
        screen = Host.open(MobileWebCam.class, null);
        deliver();
    }

    /** Stops the camera service as the app does. */
    private static void stopService() throws Exception {
        App.stopCameraService();
        Host.Services.get().deliver();
    }

    @After
    public void tearDown() throws Exception {
        if (screen != null) screen.pause().stop().destroy();
        stopService();
        System.clearProperty("standin.camera.frames");
    }

    /** Hands the intents that the app started to its services, as Android does. */
    private void deliver() throws Exception {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Host.Services.get().deliver();
    }

    @Test
    public void recordAndPauseOnTheScreenStopAndStartTheServicesRecording() throws Exception {
        Host.waitFor(() -> CameraServiceTest.files("image", ".no.jpg").size() >= 2, 10000);
        assertTrue("bound", Host.Services.get().service(CameraService.class).uiCallback != null);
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

    private static List<File> photos() {
        List<File> photos = CameraServiceTest.files("image", ".no.jpg");
        photos.removeIf(f -> f.getName().startsWith("Periodical_"));
        return photos;
    }

    @Test
    public void theZoomBarAndItsButtonsSetTheCamerasZoom() throws Exception {
        Host.waitFor(() -> photos().size() >= 1, 10000);
        // The back camera zooms from 1x to 8x: 50 % is 4.5x, and the + button adds 2 %.
        ((SeekBar) screen.get().findViewById(R.id.seekbar)).setProgress(50);
        Host.waitFor(() -> Math.abs(zoomOf(CameraSelector.DEFAULT_BACK_CAMERA) - 4.5f) < 0.01f, 3000);
        screen.get().findViewById(R.id.seek_large).performClick();
        Host.waitFor(() -> Math.abs(zoomOf(CameraSelector.DEFAULT_BACK_CAMERA) - 4.64f) < 0.01f, 3000);
        screen.get().findViewById(R.id.seek_small).performClick();
        screen.get().findViewById(R.id.seek_small).performClick();
        Host.waitFor(() -> Math.abs(zoomOf(CameraSelector.DEFAULT_BACK_CAMERA) - 4.36f) < 0.01f, 3000);
    }

    /** The zoom ratio of the stand-in device's camera. */
    private static float zoomOf(CameraSelector lens) {
        try {
            return ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get().getCameraInfo(lens).getZoomState().getValue().getZoomRatio();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theSwitchButtonMovesTheServiceToTheFrontCameraWithItsZoom() throws Exception {
        CameraServiceTest.settings().putString("zoomNum_1", "50").commit();
        Host.waitFor(() -> photos().size() >= 1, 10000);
        screen.get().findViewById(R.id.switchBtn).performClick();
        // The front camera (1x to 4x) takes the pictures now, at its own zoom of 50 %.
        Host.waitFor(() -> Math.abs(zoomOf(CameraSelector.DEFAULT_FRONT_CAMERA) - 2.5f) < 0.01f, 5000);
        int before = photos().size();
        Host.waitFor(() -> photos().size() >= before + 2, 5000);
    }

    @Test
    public void switchingThereAndBackReturnsThePreviewAndThePicturesToTheBackCamera() throws Exception {
        Host.waitFor(() -> photos().size() >= 1, 10000);
        screen.get().findViewById(R.id.switchBtn).performClick();
        screen.get().findViewById(R.id.switchBtn).performClick();
        // The stand-in, as CameraX, binds one owner's preview and analysis to one camera only.
        int before = photos().size();
        Host.waitFor(() -> photos().size() >= before + 2, 5000);
    }

    @Test
    public void aTapOnThePreviewShowsTheFocusIndicatorForTwoSeconds() {
        View indicator = screen.get().findViewById(R.id.avli);
        screen.get().findViewById(R.id.previewOuter).performClick();
        assertEquals(View.VISIBLE, indicator.getVisibility());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(View.GONE, indicator.getVisibility());
    }

    @Test
    public void theDarkScreenDimsTheWindowUntilTapped() {
        ViewGroup controls = screen.get().findViewById(R.id.controlBar);
        View dark = screen.get().findViewById(R.id.offDisplay);
        controls.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, dark.getVisibility());
        assertEquals(0.03f, screen.get().getWindow().getAttributes().screenBrightness, 0.001f);
        dark.performClick();
        assertEquals(View.GONE, dark.getVisibility());
        assertEquals(-1f, screen.get().getWindow().getAttributes().screenBrightness, 0.001f);
    }

    /** Whether the newest clip's thumbnail (its first frame, 180x240) is white at x, y; false while it is being written. */
    private static boolean whiteInThumb(int x, int y) {
        List<File> thumbs = CameraServiceTest.files("thumb", ".jpg");
        thumbs.sort((a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        try {
            return new Color(ImageIO.read(thumbs.get(thumbs.size() - 1)).getRGB(x, y)).getGreen() > 230;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void rotateOnceTurnsTheClipsUpsideDown() throws Exception {
        // Clips of two seconds, always recording.
        screen.pause().stop().destroy();
        stopService();
        CameraServiceTest.settings().putString("model_select", "0").putInt("videoUploadFrequency", 2).commit();
        open();
        // The white block is at the top of the upright picture, and at the bottom once turned.
        Host.waitFor(() -> whiteInThumb(80, 35), 10000);
        ((ViewGroup) screen.get().findViewById(R.id.controlBar)).getChildAt(1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.recordingTipClose).performClick();
        Host.waitFor(() -> whiteInThumb(97, 200) && !whiteInThumb(80, 35), 10000);
    }

    /** Whether the newest photo is white at these shares of its width and height. */
    private static boolean whiteInPhoto(double x, double y) {
        List<File> photos = photos();
        try {
            java.awt.image.BufferedImage photo = ImageIO.read(photos.get(photos.size() - 1));
            return new Color(photo.getRGB((int) (x * photo.getWidth()), (int) (y * photo.getHeight()))).getGreen() > 230;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void rotateOnceTurnsThePhotosUpsideDown() throws Exception {
        // The white block is at the top of the upright photo, and at the bottom once turned.
        Host.waitFor(() -> whiteInPhoto(0.46, 0.16), 10000);
        ((ViewGroup) screen.get().findViewById(R.id.controlBar)).getChildAt(1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.recordingTipClose).performClick();
        Host.waitFor(() -> whiteInPhoto(0.54, 0.84) && !whiteInPhoto(0.46, 0.16), 10000);
    }

    @Test
    public void theFooterTabsOpenTheirScreens() {
        ViewGroup tabs = screen.get().findViewById(R.id.footbutton2);
        String[] screens = {"MyAccount", "ViewerActivity", "SettingsActivity"};
        for (int i = 0; i < screens.length; i++) {
            tabs.getChildAt(i).findViewWithTag("wrapper").performClick();
            assertEquals("dhq.cloudcamera." + screens[i], shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.get().isFinishing());
        }
    }

    @Test
    public void quitFromTheFooterStopsTheServices() {
        ViewGroup tabs = screen.get().findViewById(R.id.footbutton2);
        tabs.getChildAt(3).findViewWithTag("wrapper").performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen.get().isFinishing());
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        screen.pause().stop().destroy();
        screen = null;
        assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(CameraService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
