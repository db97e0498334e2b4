package dhq.service.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import dhq.cloudcamera.CameraService;
import dhq.cloudcamera.Host;
import dhq.common.data.SystemSettings;
import dhq.common.util.ApplicationBase;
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
    private ServiceController<CameraService> service;

    @Before
    public void logOnAndStartTheService() throws Exception {
        Host.servers();
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class);   // as Android does at process start
        user = "live" + System.nanoTime() % 100000 + "x" + accounts++;
        ApplicationBase app = ApplicationBase.getInstance();
        new java.net.URL(BASE + "/api/signup?username=" + user + "&email=" + user + "@example.com&password=" + pwd).openStream().close();
        assertTrue(app.apiUtil.Login(user, pwd).Result);
        app.getSharedPreferences("webcamsettings", 0).edit().putString("ftp_login", user).putString("ftp_password", pwd).commit();
        SystemSettings.SetValueByKey("KEEP_USER_PWD", user + "|" + pwd);
        assertTrue(app.apiUtil.NewEditFolder(Build.MODEL, Build.MODEL).Result);
        folderID = Long.parseLong(SystemSettings.GetValueByKey("folderID"));
        service = Robolectric.buildService(CameraService.class).create();
        Host.waitFor(() -> HubHandler.current().registeredCameras().contains(folderID), 30000);
    }

    @After
    public void stopTheService() {
        service.destroy();
    }

    @Test
    public void cameraRegistersWithItsFolderId() {
        HubHandler.Conn camera = HubHandler.current().camera(folderID);
        assertNotNull(camera);
        assertEquals("camera", camera.query.get("source"));
    }
}
