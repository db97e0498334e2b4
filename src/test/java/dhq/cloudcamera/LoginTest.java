package dhq.cloudcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.util.Base64;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import dhq.common.data.SystemSettings;
import standin.StandIns;

@RunWith(HostRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LoginTest {

    @Before
    public void newInstall() throws Exception {
        Screens.newInstall();
    }

    private static Login logOn(String name, String pwd, boolean remember) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((TextView) login.findViewById(R.id.login_username)).setText(name);
        ((TextView) login.findViewById(R.id.login_password)).setText(pwd);
        ((CheckBox) login.findViewById(R.id.login_rememberme)).setChecked(remember);
        login.findViewById(R.id.login_btnlogin).performClick();
        return login;
    }

    @Test
    public void rememberMeSavesTheAccountAndGoesOn() throws Exception {
        Screens.account("loginremember", "secret1");
        logOn("loginremember", "secret1", true);
        Screens.next(CheckPermission.class);
        SystemSettings s = new SystemSettings(RuntimeEnvironment.getApplication());
        assertEquals("loginremember", s.GetValue("KEEP_USER", 0L));
        assertEquals("loginremember|secret1", s.GetValue("KEEP_USER_PWD", 0L));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() throws Exception {
        Screens.account("loginwrong", "secret1");
        Login login = logOn("loginwrong", "secret2", true);
        TextView tip = login.findViewById(R.id.login_tips);
        Host.waitFor(() -> tip.getText().length() > 0, 20000);
        assertEquals(login.getString(R.string.login_invalidinfo), tip.getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("", new SystemSettings(RuntimeEnvironment.getApplication()).GetValue("KEEP_USER_PWD", 0L));
    }

    @Test
    public void aSavedPasswordChangedOnTheServerIsRefusedThenTheNewOneTypedGoesOn() throws Exception {
        Screens.account("loginchanged", "secret1");
        Screens.saveAccount("loginchanged", "secret1");
        StandIns.account("loginchanged").password = "secret9";
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        TextView tip = login.findViewById(R.id.login_tips);
        Host.waitFor(() -> tip.getText().length() > 0, 20000);
        ((TextView) login.findViewById(R.id.login_password)).setText("secret9");
        login.findViewById(R.id.login_btnlogin).performClick();
        Screens.next(CheckPermission.class);
    }

    @Test
    public void anEmptyPasswordIsRefusedWithoutCallingTheServer() {
        Login login = logOn("loginempty", "", true);
        Screens.settle(300);
        assertEquals(login.getString(R.string.need_name_pwd), ((TextView) login.findViewById(R.id.login_tips)).getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void googleSignInAsksToCreateTheAccountThenTheServerCreatesIt() throws Exception {
        Host.servers();
        String email = "googler@example.com";
        String token = "h." + Base64.encodeToString(("{\"email\":\"" + email + "\"}").getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".s";
        // the device's Google account, where Play services' sign-in library keeps it
        RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE).edit()
                .putString("defaultGoogleSignInAccount", "g1")
                .putString("googleSignInAccount:g1", "{\"id\":\"g1\",\"tokenId\":\"" + token + "\",\"email\":\"" + email
                        + "\",\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\",\"obfuscatedIdentifier\":\"o1\",\"grantedScopes\":[\"email\"]}")
                .commit();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.login_google_outer).performClick();
        DialogFragment[] confirm = new DialogFragment[1];
        Host.waitFor(() -> (confirm[0] = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("ConfirmThirdSignupDialogFragment")) != null, 20000);
        assertNull(StandIns.account(email));
        confirm[0].getDialog().findViewById(R.id.quitOK).performClick();
        Screens.next(Splash.class);
        assertNotNull(StandIns.account(email));
    }

    /** The page a browser or WebView gets from that address of the server stand-in. */
    static String fetch(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    @Test
    public void forgotPasswordOpensTheServersPage() throws Exception {
        Host.servers();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.login_forgetpassword).performClick();
        Intent browser = Screens.next(null);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(fetch(browser.getDataString()).contains("<h2>Forgot password</h2>"));
    }

    @Test
    public void appleSignInGoesThroughTheServersPageAndSignsOn() throws Exception {
        Screens.account("appler", "secret1");
        Screens.introSeen();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.login_apple_outer).performClick();
        Intent auth = Screens.next(AuthViaThirdOrg.class);
        AuthViaThirdOrg apple = Robolectric.buildActivity(AuthViaThirdOrg.class, auth).setup().get();
        WebView web = apple.findViewById(R.id.scurewebview);
        assertTrue(fetch(shadowOf(web).getLastLoadedUrl()).contains("Apple sign-in"));
        // what the page's script hands to the app's bridge once the Apple ID is given
        String token = "h." + Base64.encodeToString("{\"email\":\"appler@example.com\"}".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".";
        ((dhq.server.WebInterfaceJsLocal) shadowOf(web).getJavascriptInterface("Android")).NativeCallback("0", token, "apple");
        Host.waitFor(apple::isFinishing, 5000);
        shadowOf(login).receiveResult(auth, shadowOf(apple).getResultCode(), shadowOf(apple).getResultIntent());
        Screens.next(Splash.class);
        assertEquals("appler", dhq.common.util.ApplicationBase.getInstance().Customer.Username);
    }

    @Test
    public void theLanguagePickerChangesTheAppLanguage() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.localeSetOuter).performClick();
        android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView list = picker.findViewById(R.id.lv_languages);
        int de = java.util.Arrays.asList(login.getResources().getStringArray(R.array.locale_values)).indexOf("de-DE");
        list.performItemClick(list.getAdapter().getView(de, null, list), de, de);
        picker.findViewById(R.id.tv_save).performClick();
        assertEquals("de-DE", androidx.appcompat.app.AppCompatDelegate.getApplicationLocales().toLanguageTags());
        assertEquals("de-DE", dhq.common.util.LanguageUtils.getStoredLocaleTag());
    }
}
