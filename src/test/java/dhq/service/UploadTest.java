package dhq.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dhq.Iface.IMSGUpdater;
import dhq.cloudcamera.CameraService;
import dhq.cloudcamera.Host;
import dhq.common.api.APICameraGetCameraLicense;
import dhq.common.util.ApplicationBase;
import dhq.common.util.LicenseBindManager;
import dhq.common.util.PathUtil;
import dhq.data.CoreParams;
import dhq.util.PhotoSettings;
import standin.Account;
import standin.StandIns;

/** Photos and clips from the local store uploaded over FTPS to the stand-in server by the app's scanners and tasks. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private static int users;
    private final List<String> toasts = new CopyOnWriteArrayList<>();
    private Account account;
    private String password;

    @Before
    public void logOn() throws Exception {
        Host.servers();
        String user = "up" + System.nanoTime() % 100000000 + "_" + users++;
        password = "secret1";
        ApplicationBase app = ApplicationBase.getInstance();
        new java.net.URL("http://localhost:8765/api/Signup?username=" + user + "&password=" + password + "&email=" + user + "%40mail.example")
                .openStream().close();
        assertTrue(app.apiUtil.Login(user, password).Result);
        account = StandIns.account(user);
        PhotoSettings settings = new PhotoSettings(app);
        settings.SaveUserInfo(user, password);
        settings.SavePreferSettings("ftp_dir", "Cam1");
        LicenseBindManager.selectedLicense = null;
        UploadFTPPhotoTask.uploadDirs.clear();
        UploadFTPVideoTask.uploadDirs.clear();
    }

    @After
    public void stop() throws Exception {
        CoreParams.Scan_Up_ImageThread = false;
        CoreParams.Scan_Up_VideoThread = false;
        UploadFTPPhotoTask.StopFTP();
        UploadFTPVideoTask.StopFTP();
        Thread.sleep(1200);
        for (int port : new int[]{FTPClientManager.PORT_EXPLICIT, FTPClientManager.PORT_IMPLICIT}) {
            if (FTPClientManager.getInstance(port).isConnected()) FTPClientManager.getInstance(port).disconnect();
        }
        UploadFTPVideoTask.portUse = FTPClientManager.PORT_EXPLICIT;
    }

    private File localPhoto(String name, int size) throws Exception {
        File dir = new File(PathUtil.GetTemporaryFolder("image"), name.substring(name.indexOf('2'), name.indexOf('2') + 16) + ".no.img");
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), bytes(size, 7));
        return f;
    }

    private File localClip(String name, int size) throws Exception {
        File f = new File(PathUtil.GetTemporaryFolder("video"), name);
        Files.write(f.toPath(), bytes(size, 11));
        return f;
    }

    private static byte[] bytes(int size, int seed) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = (byte) (i * seed + i / 256);
        return b;
    }

    private WorkImageFile photoScanner() {
        WorkImageFile work = new WorkImageFile(RuntimeEnvironment.getApplication());
        work.setITextUpdater(updater());
        CoreParams.Scan_Up_ImageThread = true;
        work.startUpload();
        work.startTdUploadImageFile();
        return work;
    }

    private WorkVideoFile clipScanner() {
        WorkVideoFile work = new WorkVideoFile(Robolectric.buildService(CameraService.class).get(), null);
        work.setITextUpdater(updater());
        CoreParams.Scan_Up_VideoThread = true;
        work.startUpload();
        work.startTdUploadVideoFile();
        return work;
    }

    @Test
    public void photoAndClipArriveUnderTheCameraFolderOrTheLicenceFolderWithTheirFinalNames() throws Exception {
        File photo = localPhoto("Periodical_2026-03-04-09_15_30_123.no.jpg", 40000);
        byte[] photoBytes = Files.readAllBytes(photo.toPath());
        photoScanner();
        File onServer = new File(account.home(), "Cam1/2026-03-04/09/Periodical_2026-03-04-09_15_30_123.jpg");
        Host.waitFor(onServer::isFile, 30000);
        Host.waitFor(() -> new File(photo.getParent(), "Periodical_2026-03-04-09_15_30_123.jpg").isFile(), 5000);
        assertArrayEquals(photoBytes, Files.readAllBytes(onServer.toPath()));
        CoreParams.Scan_Up_ImageThread = false;

        // a licence with its own FTP account, in the implicit TLS mode: /<date>/<HH>/ of that account
        Account.Licence licence = account.grantLicense("video");
        licence.camera = "Cam1";
        PhotoSettings settings = new PhotoSettings(RuntimeEnvironment.getApplication());
        assertTrue(new APICameraGetCameraLicense("0", "1", "", settings.mFTPDir, settings.mFTPPassword, settings.mFTPLogin).StartRequest().Result);
        assertEquals(licence.ftpName, LicenseBindManager.selectedLicense.mFTPName);
        UploadFTPVideoTask.portUse = FTPClientManager.PORT_IMPLICIT;
        File clip = localClip("Alarm_motion_2026-03-04-22_01_02.no.mp4", 300000);
        byte[] clipBytes = Files.readAllBytes(clip.toPath());
        clipScanner();
        File clipOnServer = new File(account.home(), "Cam1/2026-03-04/22/Alarm_motion_2026-03-04-22_01_02.mp4");
        Host.waitFor(clipOnServer::isFile, 30000);
        Host.waitFor(() -> new File(clip.getParent(), "Alarm_motion_2026-03-04-22_01_02.mp4").isFile(), 5000);
        assertArrayEquals(clipBytes, Files.readAllBytes(clipOnServer.toPath()));
    }

    @Test
    public void anInterruptedClipIsAppendedToWhatTheServerHas() throws Exception {
        File clip = localClip("2026-05-06-07_08_09.no.mp4", 200000);
        byte[] local = Files.readAllBytes(clip.toPath());
        File onServer = new File(account.home(), "Cam1/2026-05-06/07/2026-05-06-07_08_09.mp4");
        onServer.getParentFile().mkdirs();
        byte[] head = new byte[70000];   // a first part the server kept, marked so a new STOR would show
        Files.write(onServer.toPath(), head);
        clipScanner();
        Host.waitFor(() -> onServer.length() == local.length, 30000);
        byte[] got = Files.readAllBytes(onServer.toPath());
        for (int i = 0; i < local.length; i++) assertEquals("byte " + i, i < head.length ? 0 : local[i], got[i]);
    }

    @Test
    public void afterTheConnectionDropsTheNextClipStillGoesToItsDatedFolder() throws Exception {
        File first = localClip("2026-05-06-10_00_00.no.mp4", 1000);
        clipScanner();
        File hour = new File(account.home(), "Cam1/2026-05-06/10");
        Host.waitFor(() -> new File(hour, "2026-05-06-10_00_00.mp4").isFile(), 30000);
        Host.waitFor(() -> new File(first.getParent(), "2026-05-06-10_00_00.mp4").isFile(), 5000);
        FTPClientManager.getInstance(FTPClientManager.PORT_EXPLICIT).disconnect();   // the session drops while idle

        localClip("2026-05-06-10_05_00.no.mp4", 1000);
        File inHour = new File(hour, "2026-05-06-10_05_00.mp4"), inHome = new File(account.home(), "2026-05-06-10_05_00.mp4");
        Host.waitFor(() -> inHour.isFile() || inHome.isFile(), 30000);
        assertTrue(inHour.isFile());
        assertFalse(inHome.exists());
    }

    @Test
    public void aWrongPasswordIsReportedAndTriedAgainWhileTheClipWaits() throws Exception {
        new PhotoSettings(RuntimeEnvironment.getApplication()).SaveUserInfo(account.username, "wrong-password");
        File clip = localClip("2026-05-06-07_30_00.no.mp4", 1000);
        clipScanner();
        String failed = RuntimeEnvironment.getApplication().getString(dhq.cloudcamera.R.string.PhotoService_logFTPFailed);
        Host.waitFor(() -> toasts.stream().filter(failed::equals).count() >= 2, 30000);
        assertTrue(clip.isFile());
        assertEquals(clip.getAbsolutePath(), UploadFTPVideoTask.uploadDirs.peek());
        assertFalse(new File(account.home(), "Cam1/2026-05-06/07").exists());
    }

    @Test
    public void aFullStorageIsNotifiedOnceAndTheClipsWaitForSpace() throws Exception {
        account.setMaxSpace(0);
        Context app = RuntimeEnvironment.getApplication();
        PhotoSettings settings = new PhotoSettings(app);
        settings.getMSharedPrefs().edit().putBoolean("show_maxinum_reached", true).commit();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        localClip("2026-05-06-08_00_00.no.mp4", 1000);
        clipScanner();
        // the task clears the flag just after it notifies
        Host.waitFor(() -> shadowOf(nm).getNotification(1092) != null && !settings.getMSharedPrefs().getBoolean("show_maxinum_reached", true), 30000);
        assertTrue(toasts.stream().anyMatch(t -> t.contains("550") && t.contains("reached maximum storage")));
        nm.cancelAll();
        toasts.clear();
        File second = localClip("2026-05-06-08_01_00.no.mp4", 1000);
        Host.waitFor(() -> toasts.stream().anyMatch(t -> t.contains("reached maximum storage")), 30000);
        assertNull(shadowOf(nm).getNotification(1092));
        assertTrue(second.isFile());   // still waiting, not taken as uploaded

        account.setMaxSpace(1L << 30);   // space freed: the waiting clips go up
        Host.waitFor(() -> new File(account.home(), "Cam1/2026-05-06/08/2026-05-06-08_01_00.mp4").isFile()
                && new File(account.home(), "Cam1/2026-05-06/08/2026-05-06-08_00_00.mp4").isFile(), 30000);
    }

    @Test
    public void afterThreeRefusedConnectsTheClipGoesUpOnTheImplicitPortWhichIsKept() throws Exception {
        StandIns.current().explicitFtp(false);
        try {
            localClip("2026-05-06-09_00_00.no.mp4", 1000);
            clipScanner();
            Host.waitFor(() -> new File(account.home(), "Cam1/2026-05-06/09/2026-05-06-09_00_00.mp4").isFile(), 40000);
            assertEquals(FTPClientManager.PORT_IMPLICIT, UploadFTPVideoTask.portUse);
            assertEquals(FTPClientManager.PORT_IMPLICIT, new PhotoSettings(RuntimeEnvironment.getApplication()).FTPPortUse);
        } finally {
            StandIns.current().explicitFtp(true);
        }
    }

    private IMSGUpdater updater() {
        return new IMSGUpdater() {
            public void Toast(String s, int l) {
                toasts.add(s);
            }

            public void Toast2(String s, int l, int id) {
            }

            public void Toast3(String s, int l, int id) {
            }

            public void UpdateText() {
            }

            public void ToastError(String s) {
                toasts.add(s);
            }

            public void SetPreview(Bitmap bitmap) {
            }

            public void JobFinished() {
            }

            public void online() {
            }

            public void offline(boolean b) {
            }
        };
    }
}
