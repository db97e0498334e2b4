package dhq.cloudcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;


import org.robolectric.RuntimeEnvironment;

import dhq.common.data.SystemSettings;
import dhq.common.util.ApplicationBase;
import dhq.common.util.LicenseBindManager;
import dhq.data.CoreParams;
import standin.Account;
import standin.StandIns;

/** Test helper for the screen tests: accounts on the server stand-in, the saved account, the next screen started. */
final class Screens {
    private Screens() {
    }

    /** Each test starts as a new install: the app's settings database handle is static and would outlive the test's files. */
    static void newInstall() throws Exception {
        Host.closeSettingsDatabase();
        CoreParams.WithInternetIssue = false;
        LicenseBindManager.selectedLicense = null;
        Host.device();
    }

    /** A new account on the server stand-in, signed up through the app's own API call. */
    static Account account(String name, String pwd) throws Exception {
        Host.servers();
        dhq.common.data.FuncResult<Boolean> r = ApplicationBase.getInstance().apiUtil.Signup(name, name + "@example.com", pwd, "");
        assertTrue(r.Description, r.Result);
        return StandIns.account(name);
    }

    /** Past the first run's introduction, as Splash leaves it. */
    static void introSeen() {
        RuntimeEnvironment.getApplication().getSharedPreferences("webcamsettings", Context.MODE_PRIVATE).edit().putString("isfirst", "no").commit();
    }

    /** The account as Login saves it with remember me (user 0). */
    static void saveAccount(String name, String pwd) {
        SystemSettings s = new SystemSettings(RuntimeEnvironment.getApplication());
        s.UpdateKey("KEEP_USER", name, 0L);
        s.UpdateKey("KEEP_USER_PWD", name + "|" + pwd, 0L);
        s.UpdateKey("KEEP_INFO", "1", 0L);
    }

    /** Lets the main looper and the app's threads run for that long. */
    static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        Host.waitFor(() -> System.currentTimeMillis() > end, millis + 1000);
    }

    /** Waits for the next activity the app starts, which must be of that class (any, for null). */
    static Intent next(Class<? extends Activity> expected) {
        Intent[] next = new Intent[1];
        Host.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 20000);
        if (expected != null) assertEquals(expected.getName(), next[0].getComponent() == null ? next[0].toString() : next[0].getComponent().getClassName());
        return next[0];
    }
}
