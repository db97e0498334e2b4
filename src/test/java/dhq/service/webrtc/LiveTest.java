package dhq.service.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.PowerManager;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.StandInCamera;
import androidx.camera.lifecycle.ProcessCameraProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPowerManager;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;
import org.webrtc.RtpSender;
import org.webrtc.VideoTrack;

import dhq.cloudcamera.App;
import dhq.cloudcamera.Host;
import dhq.common.data.SystemSettings;
import dhq.common.util.ApplicationBase;
import dhq.common.util.PathUtil;
import dhq.data.CoreParams;
import standin.StandIns;
import standin.hub.HubHandler;
import standin.hub.Viewer;

/** Live viewing through the app's own camera service, the hub stand-in and viewers on loopback. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    private static final String BASE = "http://localhost:8765";
    private static int accounts;
    private String user;
    private final String pwd = "secret1";
    private long folderID;

    @Before
    public void logOnAndStartTheService() throws Exception {
        Host.servers();
        Host.loadNative();
        Host.device();
        user = "live" + System.nanoTime() % 100000 + "x" + accounts++;
        ApplicationBase app = ApplicationBase.getInstance();
        new java.net.URL(BASE + "/api/signup?username=" + user + "&email=" + user + "@example.com&password=" + pwd).openStream().close();
        assertTrue(app.apiUtil.Login(user, pwd).Result);
        app.getSharedPreferences("webcamsettings", 0).edit().putString("ftp_login", user).putString("ftp_password", pwd).commit();
        SystemSettings.SetValueByKeyWithNoUserID("KEEP_USER_PWD", user + "|" + pwd);   // as Login keeps it with remember me
        assertTrue(app.apiUtil.NewEditFolder(Build.MODEL, Build.MODEL).Result);
        folderID = Long.parseLong(SystemSettings.GetValueByKey("folderID"));
        App.startCameraService(0);
        Host.Services.get().deliver();
        Host.waitFor(() -> HubHandler.current().registeredCameras().contains(folderID), 30000);
    }

    @After
    public void stopTheService() throws Exception {
        App.stopCameraService();
        Host.Services.get().deliver();
    }

    private static final String CANDIDATE = "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host";

    /** The next camproperty reply to a setCamProperty of the given property (other camproperty messages are skipped). */
    private static JSONObject propertySet(Viewer v, String property) throws Exception {
        while (true) {
            JSONObject reply = new JSONObject(v.await("camproperty", 20000));
            if (property.equals(reply.optString("setCamPropertyName"))) return reply;
        }
    }

    /** Offers as a live viewer and waits until the camera's peer connection to it is connected. */
    private PCManager watchLive(Viewer v) throws Exception {
        String cam = Long.toString(folderID);
        assertEquals(0, v.sendOffer(cam, Viewer.sampleOffer()));
        assertNotNull(v.await("answer", 20000));
        v.sendCandidate(cam, "0", 0, CANDIDATE);
        PCManager manager = SignalRWebRTCSession.getPcManagerByID(v.id());
        Host.waitFor(() -> manager.getPC().connectionState() == PeerConnection.PeerConnectionState.CONNECTED, 20000);
        return manager;
    }

    @Test
    public void cameraRegistersWithItsFolderId() {
        HubHandler.Conn camera = HubHandler.current().camera(folderID);
        assertNotNull(camera);
        assertEquals("camera", camera.query.get("source"));
    }

    @Test
    public void viewersOffersAreAnsweredAndAFourthViewerGetsCamMaxViewer() throws Exception {
        String cam = Long.toString(folderID);
        List<Viewer> viewers = new ArrayList<>();
        try {
            for (int i = 0; i < 4; i++) viewers.add(Viewer.connect(BASE, user, pwd));
            for (Viewer v : viewers.subList(0, 3)) {
                assertEquals(0, v.sendOffer(cam, Viewer.sampleOffer()));
                JSONObject answer = new JSONObject(v.await("answer", 20000));
                assertTrue(answer.getString("sdp").contains("a=mid:2"));
                assertEquals(0, v.sendCandidate(cam, "0", 0, CANDIDATE));
            }
            Host.waitFor(() -> SignalRWebRTCSession.pcManagerSets.values().stream().filter(m -> m.getPC() != null
                    && m.getPC().connectionState() == PeerConnection.PeerConnectionState.CONNECTED).count() == 3, 20000);
            AtomicInteger frames = new AtomicInteger();   // the camera's frames reach the third viewer's video track
            PCManager third = SignalRWebRTCSession.getPcManagerByID(viewers.get(2).id());
            third.getPC().getSenders().stream().map(RtpSender::track).filter(t -> t instanceof VideoTrack)
                    .forEach(t -> ((VideoTrack) t).addSink(f -> frames.incrementAndGet()));
            Host.waitFor(() -> frames.get() >= 3, 20000);
            viewers.get(3).sendOffer(cam, Viewer.sampleOffer());
            JSONObject refused = new JSONObject(viewers.get(3).await("cammaxviewer", 20000));
            assertEquals(3, refused.getInt("maxviewercount"));
            assertEquals(3, SignalRWebRTCSession.pcManagerSets.size());
        } finally {
            for (Viewer v : viewers) v.close();
        }
    }

    /** Counts the camera's frames that reach a viewer's video track. */
    private static AtomicInteger framesTo(PCManager manager) {
        AtomicInteger frames = new AtomicInteger();
        manager.getPC().getSenders().stream().map(RtpSender::track).filter(t -> t instanceof VideoTrack)
                .forEach(t -> ((VideoTrack) t).addSink(f -> frames.incrementAndGet()));
        return frames;
    }

    @Test
    public void afterThreeViewersLeaveAFourthIsAnsweredAndGetsFrames() throws Exception {
        List<Viewer> viewers = new ArrayList<>();
        for (int i = 0; i < 3; i++) viewers.add(Viewer.connect(BASE, user, pwd));
        for (Viewer v : viewers) watchLive(v);
        AtomicInteger third = framesTo(SignalRWebRTCSession.getPcManagerByID(viewers.get(2).id()));
        Host.waitFor(() -> third.get() >= 3, 20000);   // the camera counts three viewers
        for (Viewer v : viewers) v.close();
        try (Viewer v = Viewer.connect(BASE, user, pwd)) {
            AtomicInteger frames = framesTo(watchLive(v));
            Host.waitFor(() -> frames.get() >= 3, 20000);
        }
    }

    @Test
    public void setCamPropertyRecordOffStopsTheRecordingAndTheReplySaysSo() throws Exception {
        Host.waitFor(() -> "3".equals(HubHandler.current().cameraStatus(folderID)), 20000);
        try (Viewer v = Viewer.connect(BASE, user, pwd)) {
            assertEquals(0, v.sendType(Long.toString(folderID), "setCamProperty", "property", "recordState", "status", "0"));
            JSONObject reply = new JSONObject(v.await("camproperty", 20000));
            assertEquals("recordState", reply.getString("setCamPropertyName"));
            assertEquals("0", reply.getString("setResult"));
            assertEquals("0", reply.getString("recordState"));
            assertEquals("dhq.cloudcamera.record.stop", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction());
            Host.Services.get().deliver();
            assertFalse(CoreParams.playButtonStateWithNoUILock());
            Host.waitFor(() -> "1".equals(HubHandler.current().cameraStatus(folderID)), 20000);
        }
    }

    @Test
    public void setCamPropertyCamSelectSwitchesTheCameraAndTheReplySaysSo() throws Exception {
        try (Viewer v = Viewer.connect(BASE, user, pwd)) {
            assertEquals(0, v.sendType(Long.toString(folderID), "setCamProperty", "property", "camSelect", "status", "1"));
            JSONObject reply = new JSONObject(v.await("camproperty", 20000));
            assertEquals("camSelect", reply.getString("setCamPropertyName"));
            assertEquals("0", reply.getString("setResult"));
            assertEquals("1", reply.getString("camSelect"));
            assertEquals("1", ApplicationBase.getInstance().getSharedPreferences("webcamsettings", 0).getString("camera_select", "0"));
        }
    }

    /** Records a photo-mode minute: its pictures (160x96, at 5, 10 and 15 s) and its thumbnail. Returns the pictures' folder. */
    private static File record(Date minute) throws Exception {
        String name = new SimpleDateFormat("yyyy-MM-dd-HH_mm", Locale.US).format(minute);
        File photos = new File(PathUtil.GetTemporaryFolder("image") + name + ".img");
        File thumb = new File(PathUtil.GetTemporaryFolder("thumb") + name.substring(0, 13), name.substring(14) + ".jpg");
        photos.mkdirs();
        thumb.getParentFile().mkdirs();
        Bitmap picture = Bitmap.createBitmap(160, 96, Bitmap.Config.ARGB_8888);
        for (File file : new File[]{new File(photos, name + "_05_000.jpg"), new File(photos, name + "_10_000.jpg"), new File(photos, name + "_15_000.jpg"), thumb}) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
        }
        return photos;
    }

    private static Date tenMinutesAgo() {
        return new Date((System.currentTimeMillis() / 60000 - 10) * 60000);
    }

    /** A time as the viewers write it: UTC, with seven decimals. */
    private static String utc(Date date) {
        SimpleDateFormat utc = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.0000000", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utc.format(date);
    }

    @Test
    public void timelineListsTheRecordedMinuteAndPlayingItSendsItsFramesAndProgress() throws Exception {
        Date minute = tenMinutesAgo();
        record(minute);
        String cam = Long.toString(folderID);
        try (Viewer v = Viewer.connect(BASE, user, pwd)) {
            v.sendType(cam, "GetTimeLine", "unit", "1min", "clientToken", "t1",
                    "startTime", utc(new Date(minute.getTime() - 3600000)), "endTime", utc(new Date()));
            JSONObject timeline = new JSONObject(v.await("GetTimeLine", 20000));
            assertEquals(1, timeline.getJSONArray("time").length());
            assertEquals(utc(minute), timeline.getJSONArray("time").getJSONObject(0).getString("startTime"));

            PCManager manager = watchLive(v);
            AtomicInteger played = new AtomicInteger();   // frames of the recorded pictures' size
            manager.getPC().getSenders().stream().map(RtpSender::track).filter(t -> t instanceof VideoTrack)
                    .forEach(t -> ((VideoTrack) t).addSink(f -> played.addAndGet(f.getBuffer().getWidth() == 160 ? 1 : 0)));
            v.sendType(cam, "setRemotePlayTime", "playDate", utc(minute), "searchForward", "1");
            Host.waitFor(() -> played.get() >= 3, 20000);
            JSONObject progress = new JSONObject(v.await("syncVideoProgressByRemote", 20000));
            assertEquals("2", progress.getString("viewStatus"));
        }
    }

    @Test
    public void aBrokenFirstPictureOfTheMinuteIsSkippedAndPlayingStillSendsFrames() throws Exception {
        Date minute = tenMinutesAgo();
        File photos = record(minute);
        String first = photos.getName().replace(".img", "_01_000.jpg");
        Files.write(new File(photos, first).toPath(), "not a picture".getBytes());   // a picture cut short
        ShadowBitmapFactory.setAllowInvalidImageData(false);   // undecodable data gives null, as on a device
        try (Viewer v = Viewer.connect(BASE, user, pwd)) {
            PCManager manager = watchLive(v);
            AtomicInteger played = new AtomicInteger();   // frames of the recorded pictures' size
            manager.getPC().getSenders().stream().map(RtpSender::track).filter(t -> t instanceof VideoTrack)
                    .forEach(t -> ((VideoTrack) t).addSink(f -> played.addAndGet(f.getBuffer().getWidth() == 160 ? 1 : 0)));
            v.sendType(Long.toString(folderID), "setRemotePlayTime", "playDate", utc(minute), "searchForward", "1");
            Host.waitFor(() -> played.get() >= 3, 20000);
        } finally {
            ShadowBitmapFactory.setAllowInvalidImageData(true);
        }
    }

    @Test
    public void aThumbnailRequestWithSpacedJsonGetsItsSingleThumbnailReply() throws Exception {
        Date minute = tenMinutesAgo();
        record(minute);
        try (Viewer v = Viewer.connect(BASE, user, pwd)) {   // spaced as a viewer may write its JSON
            v.send(Long.toString(folderID), "{ \"type\" : \"GetCameraThumbnail\", \"clientToken\" : \"t1\", \"width\" : \"160\", \"height\" : \"96\", "
                    + "\"ReturnSets\" : \"-1\", \"CameraDate\" : \"" + utc(minute) + "\" }");
            Predicate<String> single = m -> m.contains("\"ReturnSets\":\"1\"") && m.contains("\"isend\":\"False\"");
            Host.waitFor(() -> v.history().stream().anyMatch(single), 20000);
            JSONObject reply = new JSONObject(v.history().stream().filter(single).findFirst().get());
            assertFalse(reply.getJSONObject("thumbnailInfo").getString("content").isEmpty());
        }
    }

    @Test
    public void adminThumbnailIsAnsweredWithTheLastFrame() throws Exception {
        String cam = Long.toString(folderID);
        try (Viewer v = Viewer.connect(BASE, user, pwd)) {
            assertEquals(0, v.send(cam, "{ \"type\": \"ADMIN_THUMB\", \"cameraID\": \"" + cam + "\", \"width\": 160, \"height\": 120 }"));
            JSONObject reply = new JSONObject(v.await("ADMIN_THUMB_RESULT", 20000));
            assertEquals(cam, reply.getString("cameraID"));
            assertEquals("", reply.getString("message"));
            byte[] jpeg = android.util.Base64.decode(reply.getString("thumbnail"), 0);
            assertEquals((byte) 0xFF, jpeg[0]);
            assertEquals((byte) 0xD8, jpeg[1]);
        }
    }

    @Test
    public void setCamPropertyFlashSwitchesTheTorchAndScreenHoldsAWakeLock() throws Exception {
        String cam = Long.toString(folderID);
        StandInCamera back = StandInCamera.of(ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get()
                .getCameraInfo(CameraSelector.DEFAULT_BACK_CAMERA));
        try (Viewer v = Viewer.connect(BASE, user, pwd)) {
            watchLive(v);
            Host.waitFor(() -> {   // a live viewer keeps the camera running: the back camera's torch answers
                try {
                    back.getCameraControl().enableTorch(false).get();
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }, 20000);
            v.sendType(cam, "setCamProperty", "property", "flashState", "status", "1");
            JSONObject reply = propertySet(v, "flashState");
            assertEquals("0", reply.getString("setResult"));
            assertEquals("1", reply.getString("flashState"));
            assertTrue(back.isTorchOn());
            v.sendType(cam, "setCamProperty", "property", "flashState", "status", "0");
            assertEquals("0", propertySet(v, "flashState").getString("flashState"));
            assertFalse(back.isTorchOn());

            v.sendType(cam, "setCamProperty", "property", "screenState", "status", "1");
            assertEquals("0", propertySet(v, "screenState").getString("setResult"));
            Host.waitFor(() -> ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld(), 5000);
            PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
            Thread.sleep(1500);   // the service renews the screen-on lock every second
            v.sendType(cam, "setCamProperty", "property", "screenState", "status", "0");
            propertySet(v, "screenState");
            Host.waitFor(() -> !lock.isHeld(), 5000);
        }
    }

    @Test
    public void afterTheSessionExpiresTheCameraLogsOnAgainAndReRegisters() throws Exception {
        HubHandler.Conn before = HubHandler.current().camera(folderID);
        StandIns.current().state.expireSessions();
        try (Viewer v = Viewer.connect(BASE, user, pwd)) {   // the camera's next hub call is answered 8, session invalid
            v.sendType(Long.toString(folderID), "requestCamProperties");
            Host.waitFor(() -> HubHandler.current().camera(folderID) != null && HubHandler.current().camera(folderID) != before, 30000);
        }
        HubHandler.Conn after = HubHandler.current().camera(folderID);
        assertFalse(before.sessionID().equals(after.sessionID()));
        Host.waitFor(() -> "3".equals(HubHandler.current().cameraStatus(folderID)), 20000);   // status sent again on the new connection
    }

    @Test
    public void afterTheReLogOnTheFirstViewersOfferIsAnsweredAndGetsFrames() throws Exception {
        try (Viewer watching = Viewer.connect(BASE, user, pwd)) {
            watchLive(watching);   // its connection is destroyed with the expired session
            HubHandler.Conn before = HubHandler.current().camera(folderID);
            StandIns.current().state.expireSessions();
            try (Viewer v = Viewer.connect(BASE, user, pwd)) {
                v.sendType(Long.toString(folderID), "requestCamProperties");
                Host.waitFor(() -> HubHandler.current().camera(folderID) != null && HubHandler.current().camera(folderID) != before, 30000);
                AtomicInteger frames = framesTo(watchLive(v));
                Host.waitFor(() -> frames.get() >= 3, 20000);
            }
        }
    }

    @Test
    public void whenTheHubDropsTheConnectionTheCameraConnectsAndRegistersAgain() {
        HubHandler.Conn before = HubHandler.current().camera(folderID);
        HubHandler.current().drop(before);
        Host.waitFor(() -> HubHandler.current().camera(folderID) != null && HubHandler.current().camera(folderID) != before, 30000);
        assertEquals(before.sessionID(), HubHandler.current().camera(folderID).sessionID());
    }

    @Test
    public void theViewersDataChannelGetsTheCamerasGreeting() throws Exception {
        try (Viewer v = Viewer.connect(BASE, user, pwd)) {
            PCManager manager = watchLive(v);
            Host.waitFor(() -> !manager.getPC().remoteDataChannels().isEmpty(), 20000);
            LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
            manager.getPC().remoteDataChannels().get(0).registerObserver(new DataChannel.Observer() {
                public void onBufferedAmountChange(long previousAmount) {
                }

                public void onStateChange() {
                }

                public void onMessage(DataChannel.Buffer buffer) {
                    received.add(PCManager.getString(buffer.data));
                }
            });
            assertEquals("Hello, data coming!!", received.poll(20, TimeUnit.SECONDS));
        }
    }
}
