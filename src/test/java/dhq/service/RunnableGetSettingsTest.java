package dhq.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dhq.cloudcamera.Host;
import dhq.common.util.ApplicationBase;
import dhq.common.util.LicenseBindManager;
import dhq.util.PhotoSettings;
import standin.Account;
import standin.StandIns;

/** The server settings sync: plan and licence from the account server into the camera's resolution, frequency and mode. */
@RunWith(RobolectricTestRunner.class)
public class RunnableGetSettingsTest {
    @Test
    public void aPlanChangeSetsResolutionAndFrequencyAndALicenceChangeRestartsRecording() throws Exception {
        Host.servers();
        String user = "sync" + System.nanoTime() % 100000000;
        new java.net.URL("http://localhost:8765/api/Signup?username=" + user + "&password=secret1&email=" + user + "%40mail.example")
                .openStream().close();
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(true, ApplicationBase.getInstance().apiUtil.Login(user, "secret1").Result);
        PhotoSettings settings = new PhotoSettings(app);
        settings.SaveUserInfo(user, "secret1");
        settings.SavePreferSettings("ftp_dir", "Cam1");
        LicenseBindManager.selectedLicense = null;
        LicenseBindManager.lastSelectedLicenseKey = "";
        SharedPreferences prefs = settings.getMSharedPrefs();
        Account account = StandIns.account(user);

        new RunnableGetSettings(app).run();   // free plan: the free image licence
        assertEquals("1", prefs.getString("model_select", ""));
        assertEquals(1280, prefs.getInt("mSelectImageW", 0));
        assertEquals(720, prefs.getInt("mSelectImageH", 0));
        assertEquals(5000, prefs.getInt("mSelect_FrequencyII", 0));
        assertNull(shadowOf(app).getNextStartedService());

        account.setPlan("trial", System.currentTimeMillis() + 7 * Account.DAY);
        new RunnableGetSettings(app).run();
        assertEquals(1920, prefs.getInt("mSelectImageW", 0));
        assertEquals(1080, prefs.getInt("mSelectImageH", 0));
        assertEquals(1000, prefs.getInt("mSelect_FrequencyII", 0));
        assertEquals("dhq.cloudcamera.record.restart", shadowOf(app).getNextStartedService().getAction());

        account.grantLicense("video").camera = "Cam1";   // a bought video licence bound to this camera
        new RunnableGetSettings(app).run();
        assertEquals("0", prefs.getString("model_select", ""));
        assertEquals(1280, prefs.getInt("mSelectVideoW", 0));
        assertEquals(720, prefs.getInt("mSelectVideoH", 0));
        assertEquals(66, prefs.getInt("mSelect_Frequency", 0));
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals("dhq.cloudcamera.record.restart", restart.getAction());

        new RunnableGetSettings(app).run();   // nothing changed on the server: no restart
        assertNull(shadowOf(app).getNextStartedService());
    }
}
