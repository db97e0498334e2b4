package dhq.cloudcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.net.Uri;
import android.text.Spanned;
import android.widget.RatingBar;

import androidx.fragment.app.DialogFragment;
import android.text.style.ClickableSpan;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import dhq.common.util.ApplicationBase;
import dhq.common.util.PathUtil;
import dhq.common.util.StringUtil;
import dhq.data.CommonParams;
import dhq.ui.AppBase;
import dhq.work.RatingCheckWorker;
import standin.Account;
import standin.StandIns;

@RunWith(HostRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MyAccountTest {

    @Before
    public void newInstall() throws Exception {
        Screens.newInstall();
    }

    /** The saved account logged on by Splash, then the account screen. */
    private static MyAccount open(String name) throws Exception {
        return open(Screens.account(name, "secret1").setCash(12.5));
    }

    private static MyAccount open(Account a) throws Exception {
        Screens.introSeen();
        Screens.saveAccount(a.username, "secret1");
        Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_MAIN)).setup();
        Screens.next(CheckPermission.class);
        return Robolectric.buildActivity(MyAccount.class).setup().get();
    }

    /** The next screen the app opens must be the browser on a page of the server; its page as the browser gets it. */
    private static String browse() throws Exception {
        Intent view = Screens.next(null);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return LoginTest.fetch(view.getDataString());
    }

    private static void waitText(MyAccount account, int id, String text) {
        TextView v = account.findViewById(id);
        Host.waitFor(() -> v.getText().toString().equals(text), 20000);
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
    public void logOffAnsweredNoKeepsTheWaitingVideosAndYesReturnsToLoginWhichNoLongerLogsOnByItself() throws Exception {
        MyAccount account = open("accountoff");
        File waiting = new File(PathUtil.GetTemporaryFolder("video"), "waiting.mp4");
        assertTrue(waiting.createNewFile());
        account.findViewById(R.id.neweditfile_forget).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Screens.settle(300);
        assertTrue(waiting.exists());
        account.findViewById(R.id.neweditfile_forget).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Robolectric.buildActivity(Login.class, Screens.next(Login.class)).setup();
        assertFalse(waiting.exists());
        Screens.settle(1000);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aFreePlanShowsTheFreeServiceTip() throws Exception {
        MyAccount account = open("accountfree");
        waitText(account, R.id.account_freeTip, account.getString(R.string.service_free));
        assertEquals(View.GONE, account.findViewById(R.id.myaccount_manage).getVisibility());
    }

    @Test
    public void anExpiredPlanRenewsWithTheServersCaptcha() throws Exception {
        // yesterday 15:00 UTC: an afternoon expiry, which the server sends with its PM marker
        long expiry = System.currentTimeMillis() / Account.DAY * Account.DAY - Account.DAY + 15 * 3600_000L;
        MyAccount account = open(Screens.account("accountexpired", "secret1").setPlan("free", expiry));
        TextView tip = account.findViewById(R.id.account_freeTip);
        String limited = account.getString(R.string.service_limited, account.getString(R.string.extend_free_trial));
        Host.waitFor(() -> tip.getText().toString().equals(limited), 20000);
        ((Spanned) tip.getText()).getSpans(0, tip.length(), ClickableSpan.class)[0].onClick(tip);
        View renew = ShadowDialog.getLatestDialog().findViewById(R.id.maincontent).getRootView();
        assertEquals(StringUtil.DateToStr(new Date(expiry)), ((TextView) renew.findViewById(R.id.lasttime)).getText().toString().trim());
        String ses = ApplicationBase.getInstance().sessionID;
        Host.waitFor(() -> StandIns.current().state.captcha(ses) != null, 20000);
        ((TextView) renew.findViewById(R.id.mVerifyCode)).setText(StandIns.current().state.captcha(ses));
        renew.findViewById(R.id.renewconfirm).performClick();
        waitText(account, R.id.account_freeTip, account.getString(R.string.service_free));
        assertTrue(StandIns.account("accountexpired").expiry > System.currentTimeMillis());
    }

    @Test
    public void anOverdueAccountLinksToTheDepositPage() throws Exception {
        MyAccount account = open(Screens.account("accountoverdue", "secret1").setPlan("paid", 0).setCash(-5));
        waitText(account, R.id.account_freeTip, account.getString(R.string.service_paid_overdue));
        account.findViewById(R.id.account_freeTip).performClick();
        String page = browse();
        assertTrue(page, page.contains("<h2>Deposit</h2>") && page.contains("Account: accountoverdue") && page.contains("$-5.00"));
    }

    @Test
    public void refreshShowsWhatTheServerNowHolds() throws Exception {
        MyAccount account = open("accountrefresh");
        View info = account.findViewById(R.id.myaccount_baseinfo);
        Host.waitFor(() -> shows(info, "$12.50"), 20000);
        StandIns.account("accountrefresh").setCash(30);
        account.findViewById(R.id.neweditfile_refresh).performClick();
        Host.waitFor(() -> shows(info, "$30.00"), 20000);
    }

    @Test
    public void managePlanAndDeleteAccountOpenTheServersPagesLoggedOn() throws Exception {
        MyAccount account = open(Screens.account("accountpages", "secret1").setPlan("paid", 0));
        account.findViewById(R.id.myaccount_manage).performClick();
        String plans = browse();
        assertTrue(plans, plans.contains("<h2>Plans</h2>") && plans.contains("Account: accountpages"));
        account.findViewById(R.id.myaccount_delete_account).performClick();
        String delete = browse();
        assertTrue(delete, delete.contains("<h2>Delete account</h2>") && delete.contains("Account: accountpages"));
    }

    @Test
    public void buyingWithoutTheStoreOpensTheSubscribePageAndStaysUnpaid() throws Exception {
        MyAccount account = open("accountbuy");
        Screens.settle(500);
        account.findViewById(R.id.radioButtonMonth).performClick();
        String subscribe = Screens.next(null).getDataString();
        assertTrue(subscribe, Uri.decode(subscribe).contains("/api/Subscribe?sesID="));
        assertTrue(((android.widget.RadioButton) account.findViewById(R.id.radioButtonOther)).isChecked());
        assertFalse(StandIns.account("accountbuy").isPaid());
    }

    @Test
    public void sendLogsOpensTheLogScreen() throws Exception {
        MyAccount account = open("accountlogs");
        account.findViewById(R.id.myaccount_sendlogs).performClick();
        Screens.next(SendMSG.class);
    }

    @Test
    public void aRatingReachesTheServer() throws Exception {
        MyAccount account = open("accountrate");
        account.findViewById(R.id.rate).performClick();
        Screens.settle(300);
        android.app.Dialog rating = ((DialogFragment) account.getSupportFragmentManager().findFragmentByTag("RatingDialogFragment")).getDialog();
        ((RatingBar) rating.findViewById(R.id.rateBar)).setRating(4);
        ((TextView) rating.findViewById(R.id.contentMSG)).setText("works well");
        rating.findViewById(R.id.sendMsg).performClick();
        Host.waitFor(() -> !StandIns.current().state.ratings.isEmpty(), 20000);
        String[] r = StandIns.current().state.ratings.get(0);
        assertEquals("accountrate", r[0]);
        assertEquals("works well", r[5]);
    }

    @Test
    public void aRatingSentThenClosedBeforeTheReplyStillReachesTheServer() throws Exception {
        MyAccount account = open("accountrateback");
        account.findViewById(R.id.rate).performClick();
        Screens.settle(300);
        DialogFragment fragment = (DialogFragment) account.getSupportFragmentManager().findFragmentByTag("RatingDialogFragment");
        android.app.Dialog rating = fragment.getDialog();
        ((RatingBar) rating.findViewById(R.id.rateBar)).setRating(5);
        rating.findViewById(R.id.sendMsg).performClick();
        // closed at once, as back does once the main thread gets to it; the reply comes later
        account.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        Host.waitFor(() -> !StandIns.current().state.ratings.isEmpty(), 20000);
        Screens.settle(1000);
        // the app still takes the rating as given, so it does not ask again
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("webcamsettings", 0).getString(CommonParams.RatingHasShowedStr, "").startsWith("5.0"));
    }

    @Test
    public void quitLeavesForTheHomeScreen() throws Exception {
        MyAccount account = open("accountquit");
        account.findViewById(R.id.neweditfile_quit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent home = Screens.next(null);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(account.isFinishing());
        AppBase.QuitImmediately = false;
    }

    @Test
    public void theRatingCheckWorkerLetsTheAccountScreenAskForARating() throws Exception {
        open(Screens.account("accountrating", "secret1").setPlan("paid", 0));
        // WorkManager hands the worker only these parameters; doWork uses none of them
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, List.of("RatingTask"), new WorkerParameters.RuntimeExtras(), 0, 0, null, null, null, null, null);
        assertEquals(ListenableWorker.Result.success(), new RatingCheckWorker(RuntimeEnvironment.getApplication(), params).doWork());
        assertNotNull(StandIns.account("accountrating").lastCheckedVersion);
        MyAccount again = Robolectric.buildActivity(MyAccount.class).setup().get();
        Host.waitFor(() -> again.getSupportFragmentManager().findFragmentByTag("RatingDialogFragment") != null, 20000);
    }
}
