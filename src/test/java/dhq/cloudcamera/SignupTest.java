package dhq.cloudcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import standin.StandIns;

@RunWith(HostRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SignupTest {

    @Before
    public void newInstall() throws Exception {
        Screens.newInstall();
        Host.servers();
    }

    private static Signup signUp(String email, String pwd, String confirm) {
        Signup signup = Robolectric.buildActivity(Signup.class).setup().get();
        ((TextView) signup.findViewById(R.id.signup_emailaddress)).setText(email);
        ((TextView) signup.findViewById(R.id.signup_password)).setText(pwd);
        ((TextView) signup.findViewById(R.id.signup_password_confirm)).setText(confirm);
        ((CheckBox) signup.findViewById(R.id.agreeBox)).setChecked(true);
        signup.findViewById(R.id.signup_register).performClick();
        return signup;
    }

    @Test
    public void signupCreatesAnAccountThatTheServerThenLogsOn() throws Exception {
        Screens.introSeen();
        signUp("newcomer@example.com", "secret1", "secret1");
        Robolectric.buildActivity(Splash.class, Screens.next(Splash.class)).setup();
        assertEquals("secret1", StandIns.account("newcomer@example.com").password);
        Screens.next(CheckPermission.class);
    }

    @Test
    public void passwordsThatDifferAreRefusedBeforeTheServer() {
        Signup signup = signUp("twice@example.com", "secret1", "secret2");
        assertEquals(signup.getString(R.string.signup_req_confirmpass), ((TextView) signup.findViewById(R.id.login_tips)).getText().toString());
        Screens.settle(300);
        assertNull(StandIns.account("twice@example.com"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
