package dhq.cloudcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import dhq.NativeLibrariesTest;
import dhq.common.util.PathUtil;
import dhq.data.CoreParams;
import dhq.detection.DetectionCoreSets;
import dhq.service.WorkImageII;

/** The camera service's jobs, started as Android starts it, with pictures from the CameraX stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraServiceTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        Host.loadNative();
        Host.device();
        clear(new File(PathUtil.GetAppPrivatePath()));
        // Frames of 320x240 at 10 a second; audio from the microphone, not WebRTC.
        settings().putInt("mSelectImageW", 320).putInt("mSelectImageH", 240).putInt("mSelectVideoW", 320)
                .putInt("mSelectVideoH", 240).putInt("mSelect_Frequency", 100).putBoolean("webrtc_Support", false).commit();
    }

    @After
    public void tearDown() throws Exception {
        stop();
        DetectionCoreSets.detector = null;   // static: the next test's service makes its own
        DetectionCoreSets.setLastMotionCheckedTime(0);   // and sees no motion of this one's as "in the last 10 s"
        System.clearProperty("standin.camera.frames");
        ShadowAudioRecord.clearSource();
    }

    static SharedPreferences.Editor settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("webcamsettings", Context.MODE_PRIVATE).edit();
    }

    /** Starts and stops the service as the app does. */
    private static CameraService start() throws Exception {
        App.startCameraService(0);
        Host.Services.get().deliver();
        return Host.Services.get().service(CameraService.class);
    }

    private static void stop() throws Exception {
        App.stopCameraService();
        Host.Services.get().deliver();
    }

    /** A picture for the camera: a blue scene with a white block at x. */
    static void picture(File dir, String name, int x) throws Exception {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(40, 90, 200));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.WHITE);
        g.fillRect(x, 100, 60, 60);
        g.dispose();
        dir.mkdirs();
        ImageIO.write(image, "png", new File(dir, name));
    }

    /**
     * The block goes to and fro, a move a second, until done: the service's own once-a-second check shares the
     * detector with the clip writer's, so a single move can be seen by the check whose result only photos read.
     */
    static void walk(File frames, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        for (int x = 200; !done.getAsBoolean(); x = 220 - x) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            picture(frames, "next.tmp", x);
            Files.move(new File(frames, "next.tmp").toPath(), new File(frames, "a.png").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            long step = System.currentTimeMillis() + 1000;
            Host.waitFor(() -> done.getAsBoolean() || System.currentTimeMillis() > step, 3000);
        }
    }

    static File scene(int x) throws Exception {
        File dir = Files.createTempDirectory("frames").toFile();
        picture(dir, "a.png", x);
        System.setProperty("standin.camera.frames", dir.getPath());
        return dir;
    }

    static List<File> files(String folder, String suffix) {
        List<File> out = new ArrayList<>();
        collect(new File(PathUtil.GetTemporaryFolder(folder)), suffix, out);
        out.sort((a, b) -> a.getName().compareTo(b.getName()));
        return out;
    }

    private static void clear(File dir) {
        File[] list = dir.listFiles();
        if (list != null) for (File f : list) {
            if (f.isDirectory()) clear(f);
            f.delete();
        }
    }

    /** Adds the files under dir (all depths) whose names end with suffix. */
    static void collect(File dir, String suffix, List<File> out) {
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (f.isDirectory()) collect(f, suffix, out);
            else if (f.getName().endsWith(suffix)) out.add(f);
        }
    }

    @Test
    public void photoModeWritesStampedJpegsOnItsFrequency() throws Exception {
        scene(20);
        settings().putString("model_select", "1").putInt("mSelect_FrequencyII", 1000).putString("motion_record_set_noAudio", "1").commit();
        start();
        // One a second, named by the time taken (besides the hourly "Periodical_" photo).
        Host.waitFor(() -> files("image", ".no.jpg").stream().filter(f -> !f.getName().startsWith("Periodical_")).count() >= 3, 10000);
        List<File> photos = files("image", ".no.jpg");
        photos.removeIf(f -> f.getName().startsWith("Periodical_"));
        java.text.SimpleDateFormat named = new java.text.SimpleDateFormat("yyyy-MM-dd-HH_mm_ss_SSS");
        for (int i = 1; i < photos.size(); i++) {
            long gap = named.parse(photos.get(i).getName()).getTime() - named.parse(photos.get(i - 1).getName()).getTime();
            assertTrue("gap " + gap, gap >= 900 && gap < 2000);
        }
        // The camera's picture turned upright for the portrait device: the block is at the top.
        BufferedImage photo = ImageIO.read(photos.get(0));
        assertEquals(240, photo.getWidth());
        assertEquals(320, photo.getHeight());
        Color scene = new Color(photo.getRGB(10, 200));
        assertTrue(scene.toString(), Math.abs(scene.getRed() - 40) + Math.abs(scene.getGreen() - 90) + Math.abs(scene.getBlue() - 200) < 30);
        assertTrue(new Color(photo.getRGB(110, 50)).getGreen() > 230);
    }

    @Test
    public void photoModeOnMotionKeepsAlarmPhotosOfAMovedPictureAndNoneOfStillOnes() throws Exception {
        File frames = scene(20);
        // OpenCV's detector, fed by the service's scaled frames and by WorkImageII's preview frames in turn.
        settings().putString("model_select", "1").putInt("mSelect_FrequencyII", 1000).putString("motion_record_set_noAudio", "0").commit();
        start();
        long still = System.currentTimeMillis() + 4000;
        Host.waitFor(() -> System.currentTimeMillis() > still, 6000);
        assertEquals(0, files("image", ".no.jpg").stream().filter(f -> f.getName().startsWith("Alarm_")).count());
        walk(frames, () -> files("image", ".no.jpg").stream().anyMatch(f -> f.getName().startsWith("Alarm_")));
    }

    @Test
    public void eachPeriodSendsOnePeriodicalPhoto() throws Exception {
        scene(20);
        // A photo every 2 s, so each new second also keeps a local record; the first frame opens the hour's period.
        settings().putString("model_select", "1").putInt("mSelect_FrequencyII", 2000).putString("motion_record_set_noAudio", "1").commit();
        WorkImageII.lastPeriodGenerateTime = 0;
        start();
        Host.waitFor(() -> files("image", ".no.jpg").size() >= 4, 10000);
        assertEquals(1, files("image", ".no.jpg").stream().filter(f -> f.getName().startsWith("Periodical_")).count());
    }

    @Test
    public void motionModeRecordsOnAMovedPictureAndNotOnStillOnes() throws Exception {
        File frames = scene(20);
        settings().putString("model_select", "0").putString("motion_record_set_noAudio", "0").putInt("videoUploadFrequency", 2).commit();
        start();
        long still = System.currentTimeMillis() + 3000;
        Host.waitFor(() -> System.currentTimeMillis() > still, 5000);
        assertEquals(0, files("video", ".mp4").size());
        walk(frames, () -> !files("video", ".mp4").isEmpty());
        assertTrue(files("video", ".mp4").get(0).getName().startsWith("Alarm_motion_"));
    }

    @Test
    public void afterPhotoModeVideoModeRecordsOnAMovedPictureAndNotOnStillOnes() throws Exception {
        File frames = scene(20);
        // A new process's detector, the picture one (OpenCV off); photo mode at 1280x720.
        DetectionCoreSets.detector = null;
        settings().putBoolean("OpenCV_Lib_Support", false).putString("model_select", "1").putInt("mSelectImageW", 1280)
                .putInt("mSelectImageH", 720).putInt("mSelect_FrequencyII", 1000).putString("motion_record_set_noAudio", "0")
                .putInt("videoUploadFrequency", 2).commit();
        start();
        Host.waitFor(() -> files("image", ".no.jpg").size() >= 2, 10000);
        // The licence moves the camera to video mode at 640x480.
        stop();
        settings().putString("model_select", "0").putInt("mSelectVideoW", 640).putInt("mSelectVideoH", 480).commit();
        start();
        // The first frame of the new size counts as motion (as a first frame does); after it, a still scene makes no clip.
        long settled = System.currentTimeMillis() + 4000;
        Host.waitFor(() -> System.currentTimeMillis() > settled, 6000);
        int clips = files("video", ".mp4").size();
        long still = System.currentTimeMillis() + 4000;
        Host.waitFor(() -> System.currentTimeMillis() > still, 6000);
        assertEquals(clips, files("video", ".mp4").size());
        walk(frames, () -> files("video", ".mp4").size() > clips);
        assertTrue(files("video", ".mp4").get(clips).getName().startsWith("Alarm_motion_"));
    }

    @Test
    public void soundModeRecordsOnALoudMicrophoneAndNotOnSilence() throws Exception {
        scene(20);
        // Sound only (mode 4), the microphone heard through WebRTC's audio device.
        settings().putString("model_select", "0").putString("motion_record_set", "4").putBoolean("webrtc_Support", true)
                .putInt("videoUploadFrequency", 2).commit();
        start();
        long silent = System.currentTimeMillis() + 3000;
        Host.waitFor(() -> System.currentTimeMillis() > silent, 5000);
        assertEquals(0, files("video", ".mp4").size());
        // A loud square wave from the microphone.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2) data[offset + i + 1] = (byte) ((i / 40) % 2 == 0 ? 0x50 : 0xB0);
                return size;
            }
        });
        Host.waitFor(() -> !files("video", ".mp4").isEmpty(), 10000);
        assertTrue(files("video", ".mp4").get(0).getName().startsWith("Alarm_audio_"));
    }

    @Test
    public void aClipIsWrittenWithAudio() throws Exception {
        scene(20);
        settings().putString("model_select", "0").putString("motion_record_set_noAudio", "1").putInt("videoUploadFrequency", 2).commit();
        start();
        Host.waitFor(() -> files("video", ".no.mp4").size() >= 2, 15000);
        File clip = files("video", ".no.mp4").get(0);
        List<long[]> tracks = NativeLibrariesTest.tracks(ByteBuffer.wrap(Files.readAllBytes(clip.toPath())), new ArrayList<>());
        assertEquals(2, tracks.size());
        long[] video = tracks.get(0)[0] == 'v' ? tracks.get(0) : tracks.get(1);
        long[] audio = tracks.get(0)[0] == 's' ? tracks.get(0) : tracks.get(1);
        assertEquals(240, video[1]);
        assertEquals(320, video[2]);
        // Two seconds at ten frames a second; AAC frames of 1024 samples at 8 kHz.
        assertTrue("frames " + video[3], video[3] >= 10 && video[3] <= 22);
        assertTrue("audio " + audio[3], audio[0] == 's' && audio[3] >= 12);
    }

    @Test
    public void theNotificationsStopButtonStopsRecording() throws Exception {
        scene(20);
        settings().putString("model_select", "1").putInt("mSelect_FrequencyII", 1000).putString("motion_record_set_noAudio", "1").commit();
        CameraService camera = start();
        Host.waitFor(() -> !files("image", ".no.jpg").isEmpty(), 10000);
        View shown = shadowOf(camera).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        shown.findViewById(R.id.stopstart).performClick();
        assertEquals("dhq.cloudcamera.record.stop", shadowOf(app).peekNextStartedService().getAction());
        Host.Services.get().deliver();
        assertFalse(CoreParams.playButtonStateWithNoUILock());
        shown = shadowOf(camera).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        assertEquals(app.getString(R.string.recording_off), ((TextView) shown.findViewById(R.id.notification_time)).getText().toString());
        int stopped = files("image", ".no.jpg").size();
        long end = System.currentTimeMillis() + 2500;
        Host.waitFor(() -> System.currentTimeMillis() > end, 5000);
        assertEquals(stopped, files("image", ".no.jpg").size());
    }

    @Test
    public void bridgeActivityStartsTheServiceAndCloses() {
        BridgeActivity bridge = Robolectric.buildActivity(BridgeActivity.class).create().get();
        assertEquals(CameraService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(bridge.isFinishing());
    }

    @Test
    public void theMonitorWatchesTheCameraServiceAndOffersARestartWhenItDies() {
        ServiceController<MonitorService> monitor = Robolectric.buildService(MonitorService.class).create().startCommand(0, 1);
        // It binds to the camera service (Robolectric lists a bind among the started services).
        assertTrue(shadowOf(app).getBoundServiceConnections().contains(monitor.get()));
        assertEquals(CameraService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The camera service's process dies: on this SDK the monitor restarts nothing itself, its notification offers it.
        monitor.get().onServiceDisconnected(new android.content.ComponentName(app, CameraService.class));
        assertEquals(null, shadowOf(app).getNextStartedService());
        View shown = shadowOf(monitor.get()).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        assertEquals(app.getString(R.string.Service_is_stopped), ((TextView) shown.findViewById(R.id.notification_time)).getText().toString());
        shown.findViewById(R.id.stopstart).performClick();
        assertEquals(CameraService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        monitor.destroy();
    }
}
