package dhq.cloudcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(HostRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MyAccountTest {

    @Before
    public void newInstall() throws Exception {
        Screens.newInstall();
    }

    /** The saved account logged on by Splash, then the account screen. */
    private static MyAccount open(String name) throws Exception {
        Screens.account(name, "secret1").setCash(12.5);
        Screens.introSeen();
        Screens.saveAccount(name, "secret1");
        Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_MAIN)).setup();
        Screens.next(CheckPermission.class);
        return Robolectric.buildActivity(MyAccount.class).setup().get();
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void showsTheBalanceTheServerHolds() throws Exception {
        MyAccount account = open("accountcash");
        View info = account.findViewById(R.id.myaccount_baseinfo);
        Host.waitFor(() -> shows(info, "$12.50"), 20000);
        assertEquals("accountcash", ((TextView) account.findViewById(R.id.accountinfotitle)).getText().toString());
    }

    @Test
    public void logOffReturnsToLoginWhichNoLongerLogsOnByItself() throws Exception {
        MyAccount account = open("accountoff");
        account.findViewById(R.id.neweditfile_forget).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Robolectric.buildActivity(Login.class, Screens.next(Login.class)).setup();
        Screens.settle(1000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
