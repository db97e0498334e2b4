package dhq.cloudcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.graphics.Color;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import dhq.common.api.APIAllocateLicense;
import dhq.common.api.APIUtil;
import dhq.common.util.ApplicationBase;
import dhq.controls.SeekBaPreferenceWithProgress;
import dhq.common.util.LicenseBindManager;
import dhq.service.RunnableGetSettings;
import dhq.util.PhotoSettings;
import standin.Account;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application app;
    private Account account;

    /** Creates the account through the server's sign-up call (the app's APISignup goes over https). */
    @Before
    public void logOn() throws Exception {
        Host.servers();
        app = RuntimeEnvironment.getApplication();
        LicenseBindManager.selectedLicense = null;
        LicenseBindManager.lastSelectedLicenseKey = "";
        String user = "cam" + System.nanoTime();
        String q = "username=" + user + "&password=secret1&email=" + user + "%40example.com";
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://localhost:8765/api/Signup?" + q).openConnection();
        assertTrue(new String(c.getInputStream().readAllBytes()).contains("RETURN_STATUS=0"));
        account = StandIns.account(user);
    }

    /** The app's settings database handle is static: closed here, so that the next test's app opens its own. */
    @After
    public void closeSystemSettings() throws Exception {
        Host.closeSettingsDatabase();
    }

    private void login() {
        String user = account.username;
        assertTrue(ApplicationBase.getInstance().apiUtil.Login(user, "secret1").Result);
        new PhotoSettings(app).SaveUserInfo(user, "secret1");
        new RunnableGetSettings(true, app, false).run();
    }

    private SettingsActivity open() {
        login();
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle(a);
        return a;
    }

    private static void settle(SettingsActivity a) {
        Host.waitFor(() -> a.popMessageHandler == null || !a.popMessageHandler.isShowing(), 15000);
    }

    private static void click(SettingsActivity a, String key) {
        ListView list = a.getListView();
        ListAdapter ad = list.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            if (ad.getItem(i) instanceof Preference && key.equals(((Preference) ad.getItem(i)).getKey())) {
                list.performItemClick(ad.getView(i, null, list), i, ad.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("not on the screen: " + key);
    }

    /** The rows of the list dialog that the last click opened. */
    private static ListView rows() {
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.list);
    }

    private static List<String> texts(ListView rows) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) r.add(String.valueOf(rows.getAdapter().getItem(i)));
        return r;
    }

    private static void pick(ListView rows, int i) {
        rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> startedServiceActions() {
        List<String> r = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) r.add(i.getAction());
        return r;
    }

    @Test
    public void renamingTheCameraRenamesItsFolderOnTheServerAndAnEmptyNameIsRefused() {
        SettingsActivity a = open();
        File home = account.home();
        Host.waitFor(() -> new File(home, Build.MODEL).isDirectory(), 5000);
        startedServiceActions();

        click(a, "ftp_dir");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) d.findViewById(android.R.id.edit)).setText("  ");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Build.MODEL, new PhotoSettings(app).mFTPDir);
        assertTrue(startedServiceActions().isEmpty());

        click(a, "ftp_dir");
        d = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) d.findViewById(android.R.id.edit)).setText("Garage");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> new File(home, "Garage").isDirectory(), 10000);
        settle(a);
        assertFalse(new File(home, Build.MODEL).exists());
        assertEquals("Garage", new PhotoSettings(app).mFTPDir);
        assertEquals("Garage", a.findPreference("ftp_dir").getSummary());
        assertEquals(List.of("dhq.cloudcamera.upload.stop", "dhq.cloudcamera.record.restart"), startedServiceActions());
    }

    @Test
    public void afterARenameTheCameraServicesPhotosGoUpToTheNewFolder() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Host.loadNative();
        Host.device();
        CameraServiceTest.scene(20);
        SettingsActivity a = open();
        startedServiceActions();
        App.startCameraService(0);
        try {
            Host.Services.get().deliver();
            Host.waitFor(() -> photos(new File(account.home(), Build.MODEL)) > 0, 30000);
            startedServiceActions();
            click(a, "ftp_dir");
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) d.findViewById(android.R.id.edit)).setText("Garage");
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            File garage = new File(account.home(), "Garage");
            Host.waitFor(garage::isDirectory, 10000);
            settle(a);
            int moved = photos(garage);
            Host.Services.get().deliver();
            Host.waitFor(() -> photos(garage) > moved, 30000);
        } finally {
            App.stopCameraService();
            Host.Services.get().deliver();
        }
    }

    private static int photos(File dir) {
        List<File> found = new ArrayList<>();
        CameraServiceTest.collect(dir, ".jpg", found);
        return found.size();
    }

    @Test
    public void choosingALicenceWithNoneSelectedBindsItOnTheServer() {
        account.setPlan("paid", 0);
        Account.Licence licence = account.grantLicense("video");
        SettingsActivity a = open();
        assertNull(LicenseBindManager.selectedLicense);

        click(a, "license_select");
        ListView rows = rows();
        assertEquals(1, rows.getAdapter().getCount());
        pick(rows, 0);
        Host.waitFor(() -> licence.camera != null, 10000);
        settle(a);
        assertEquals(Build.MODEL, licence.camera);
        assertNotNull(LicenseBindManager.selectedLicense);
        assertEquals(licence.key, LicenseBindManager.selectedLicense.licenseKey);
        assertEquals(0, new PhotoSettings(app).model_select);
    }

    /** With two free licences and none selected, picking the second row binds it alone: the first row's licence is left as it was. */
    @Test
    public void choosingTheSecondOfTwoFreeLicencesBindsOnlyThatOneOnTheServer() {
        account.setPlan("paid", 0);
        Account.Licence video = account.grantLicense("video"), image = account.grantLicense("image");
        SettingsActivity a = open();
        assertNull(LicenseBindManager.selectedLicense);

        click(a, "license_select");
        ListView rows = rows();
        List<String> keys = texts(rows);
        assertEquals(2, keys.size());
        Account.Licence first = keys.get(0).contains("video recording") ? video : image, second = first == video ? image : video;
        long untouched = first.modified;
        pick(rows, 1);
        Host.waitFor(() -> second.camera != null, 10000);
        settle(a);
        assertEquals(Build.MODEL, second.camera);
        assertNull(first.camera);
        assertEquals(untouched, first.modified);
        assertEquals(second.key, LicenseBindManager.selectedLicense.licenseKey);
    }

    @Test
    public void choosingALicenceBoundToAnotherCameraExchangesTheTwoOnTheServer() {
        account.setPlan("paid", 0);
        Account.Licence mine = account.grantLicense("video"), other = account.grantLicense("image");
        assertTrue(ApplicationBase.getInstance().apiUtil.Login(account.username, "secret1").Result);
        assertTrue(new APIAllocateLicense(mine.key, Build.MODEL).StartRequest().Result);
        assertTrue(new APIAllocateLicense(other.key, "Garage").StartRequest().Result);
        SettingsActivity a = open();
        assertEquals(mine.key, LicenseBindManager.selectedLicense.licenseKey);

        click(a, "license_select");
        ListView rows = rows();
        List<String> keys = texts(rows);
        assertEquals(2, keys.size());
        pick(rows, keys.get(0).endsWith("[Garage]") ? 0 : 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // labelled OK
        Host.waitFor(() -> Build.MODEL.equals(other.camera) && "Garage".equals(mine.camera), 10000);
        settle(a);
        assertEquals(other.key, LicenseBindManager.selectedLicense.licenseKey);
        assertEquals(1, new PhotoSettings(app).model_select);
    }

    @Test
    public void choosingPorchsLicenceOverTheFreePlansTakesItOnTheServerAndGivesPorchTheFreeOne() {
        Account.Licence porch = account.grantLicense("video");
        assertTrue(ApplicationBase.getInstance().apiUtil.Login(account.username, "secret1").Result);
        assertTrue(new APIAllocateLicense(porch.key, "Porch").StartRequest().Result);
        SettingsActivity a = open();   // free plan: its image licence
        assertEquals(1, new PhotoSettings(app).model_select);

        click(a, "license_select");
        ListView rows = rows();
        pick(rows, texts(rows).indexOf(LicenseBindManager.boundLicense.get("Porch").getKey()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // labelled OK
        Account.Licence free = account.licence("FREE-IMAGE-" + account.id);
        Host.waitFor(() -> Build.MODEL.equals(porch.camera) && "Porch".equals(free.camera), 10000);
        settle(a);
        assertEquals(porch.key, LicenseBindManager.selectedLicense.licenseKey);
        assertEquals(0, new PhotoSettings(app).model_select);
    }

    /** Logged on, but the device is offline when the screen opens: the settings are never read, and no licence is known. */
    @Test
    public void theSpinnerClosesWhenTheSettingsCannotBeReadFromTheServer() {
        assertTrue(ApplicationBase.getInstance().apiUtil.Login(account.username, "secret1").Result);
        assertTrue(ApplicationBase.getInstance().apiUtil.CameraGetCameraAccountBalanceForMobile(APIUtil.cameraType.video).Result);
        new PhotoSettings(app).SaveUserInfo(account.username, "secret1");
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle(a);
        assertNull(LicenseBindManager.selectedLicense);
        assertFalse(a.isFinishing());
    }

    @Test
    public void resolutionAndFrequencyListsStopAtThePlansLimit() {
        SettingsActivity a = open();   // free plan: image licence 1280x720, a picture every 5 s
        click(a, "camera_Resolution");
        List<String> res = texts(rows());
        assertFalse(res.contains("1920x1080"));
        assertEquals("1280x960", res.get(0));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        click(a, "camera_Frequency");
        List<String> fre = texts(rows());
        assertEquals("1 image/5s", fre.get(0));
        assertFalse(fre.contains("1 image/s"));
    }

    /** A paid account whose one bought licence of the type ("video" or "image"), recording on motion only, is bound to this camera. */
    private void licence(String type) {
        account.setPlan("paid", 0);
        Account.Licence l = account.grantLicense(type);
        assertTrue(ApplicationBase.getInstance().apiUtil.Login(account.username, "secret1").Result);
        assertTrue(new APIAllocateLicense(l.key, Build.MODEL).StartRequest().Result);
    }

    @Test
    public void aCheckBoxReachesTheCameraServiceSettingsAndIsShownOnTheNextVisit() {
        PhotoSettings service = new PhotoSettings(app);
        SettingsActivity a = open();
        assertTrue(((CheckBoxPreference) a.findPreference("support_set_property_remote")).isChecked());
        click(a, "support_set_property_remote");
        click(a, "support_keepScreenOn");
        assertFalse(service.support_set_property_remote);
        assertTrue(service.support_keepOn);

        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle(again);
        assertFalse(((CheckBoxPreference) again.findPreference("support_set_property_remote")).isChecked());
        assertTrue(((CheckBoxPreference) again.findPreference("support_keepScreenOn")).isChecked());
    }

    @Test
    public void theFrontCameraIsChosenWhenTheDeviceHasTwo() {
        Host.device();
        SettingsActivity a = open();
        click(a, "camera_select");
        pick(rows(), 1);
        assertEquals(1, new PhotoSettings(app).cameraSelect);
        assertEquals(app.getString(R.string.Front_Camera), a.findPreference("camera_select").getSummary());
    }

    @Test
    public void soundModeIsChosenAndContinuousIsRefusedWhenTheLicenceRecordsOnMotion() {
        licence("video");
        SettingsActivity a = open();
        assertNull(a.findPreference("motion_record_set_noAudio"));
        click(a, "motion_record_set");
        ListView rows = rows();
        int continuous = texts(rows).indexOf(app.getString(R.string.motionAndRecord_1));
        pick(rows, continuous);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        pick(rows, texts(rows).indexOf(app.getString(R.string.motionAndRecord_3)));
        PhotoSettings service = new PhotoSettings(app);
        assertEquals(3, service.motionAndRecordValue());
        assertTrue(service.needAudioDetection());
        assertEquals(app.getString(R.string.motionAndRecord_3), a.findPreference("motion_record_set").getSummary());
    }

    @Test
    public void theTriggerListGreysWhatTheLicenceRefusesAndMarksTheCurrentChoice() {
        licence("video");   // records on motion: no continuous recording
        SettingsActivity a = open();
        click(a, "motion_record_set");
        assertMarks(rows(), R.string.motionAndRecord_0, true);
    }

    @Test
    public void inPhotoModeTheTriggerListMarksTheSavedRowAndGreysWhatTheLicenceRefuses() {
        SettingsActivity a = open();   // free plan: its image licence records continuously, marking motion
        assertEquals(app.getString(R.string.motionAndRecord_2_2), a.findPreference("motion_record_set_noAudio").getSummary());
        click(a, "motion_record_set_noAudio");
        assertMarks(rows(), R.string.motionAndRecord_2_2, false);
        licence("image");   // records on motion only
        click(open(), "motion_record_set_noAudio");
        assertMarks(rows(), R.string.motionAndRecord_0, true);
    }

    /** The row of the current choice is marked; "continuously" rows are grey when the licence refuses them. */
    private void assertMarks(ListView rows, int current, boolean continuousRefused) {
        List<String> texts = texts(rows);
        for (int i = 0; i < texts.size(); i++) {
            TextView row = (TextView) rows.getAdapter().getView(i, null, rows);
            int want = texts.get(i).equals(app.getString(current)) ? Color.rgb(69, 149, 229)
                    : continuousRefused && texts.get(i).contains("continuously") ? Color.LTGRAY : Color.BLACK;
            assertEquals(texts.get(i), want, row.getCurrentTextColor());
        }
    }

    @Test
    public void imageModeOffersOnlyTheMotionListWithoutSound() {
        SettingsActivity a = open();   // free plan: image licence
        assertNull(a.findPreference("motion_record_set"));
        assertNull(a.findPreference("need_record_audio"));
        click(a, "motion_record_set_noAudio");
        ListView rows = rows();
        assertEquals(3, rows.getAdapter().getCount());
        pick(rows, texts(rows).indexOf(app.getString(R.string.motionAndRecord_1)));
        PhotoSettings service = new PhotoSettings(app);
        assertEquals(1, service.motionAndRecordValue());
        assertFalse(service.needAudioDetection());
        assertEquals(app.getString(R.string.motionAndRecord_1), a.findPreference("motion_record_set_noAudio").getSummary());
    }

    private static boolean checked(SettingsActivity a, String key) {
        return ((CheckBoxPreference) a.findPreference(key)).isChecked();
    }

    @Test
    public void checkBoxesKeepTheirRulesWithEachOther() {
        licence("video");
        SettingsActivity a = open();
        click(a, "motion_record_set");
        pick(rows(), 4);   // sound only
        assertNotNull(a.findPreference("audio_value"));
        click(a, "need_record_audio");   // audio left out: no sound sensitivity, and sound-only recording falls back
        assertNull(a.findPreference("audio_value"));
        assertEquals(0, new PhotoSettings(app).motionAndRecordValue());

        click(a, "support_webrtc");   // live view off takes two-way calls with it, and brings them back
        assertFalse(checked(a, "support_webrtc_2way"));
        assertFalse(new PhotoSettings(app).support_webrtc_2way);
        click(a, "support_webrtc");
        assertTrue(checked(a, "support_webrtc_2way"));

        click(a, "adjust_audioNoise");   // a manual audio effect turns the automatic one off, none on turns it back
        assertFalse(checked(a, "auto_adjust_audioEffects"));
        click(a, "adjust_audioNoise");
        assertTrue(checked(a, "auto_adjust_audioEffects"));
    }

    @Test
    public void sensitivitiesAreSavedAndTheSoundDialogRunsTheMicrophoneMeter() {
        licence("video");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SettingsActivity a = open();
        click(a, "audio_value");
        SeekBaPreferenceWithProgress sound = (SeekBaPreferenceWithProgress) a.findPreference("audio_value");
        assertTrue(a.isReCording);
        Host.waitFor(() -> sound.motionText.getText().length() > 0, 5000);
        sound.mSeekBar.setProgress(70);
        sound.onStopTrackingTouch(sound.mSeekBar);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isReCording);

        click(a, "motion_value");
        SeekBaPreferenceWithProgress motion = (SeekBaPreferenceWithProgress) a.findPreference("motion_value");
        motion.mSeekBar.setProgress(30);
        motion.onStopTrackingTouch(motion.mSeekBar);
        PhotoSettings service = new PhotoSettings(app);
        assertEquals(70, service.mAudioValue);
        assertEquals(30, service.mMotionPixels);
        assertTrue(String.valueOf(a.findPreference("audio_value").getSummary()).endsWith(" 70."));
    }

    @Test
    public void theWatermarkDialogSavesItsTextAndTimeFormat() {
        SettingsActivity a = open();
        click(a, "setWaterParams");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.orgName)).setText("Back door");
        ((Spinner) d.findViewById(R.id.spinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        PhotoSettings service = new PhotoSettings(app);
        assertEquals("Back door", service.watermark_org);
        assertEquals("yyyy-MM-dd HH:mm:ss", service.watermark_format);
    }

    @Test
    public void notificationAndBatteryEntriesOpenTheirSystemPages() {
        SettingsActivity a = open();
        shadowOf(a).clearNextStartedActivities();
        click(a, "notify_set");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        click(a, "preview_rotate");
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void footerTabsAndBottomLinksOpenTheirScreens() {
        SettingsActivity a = open();
        shadowOf(a).clearNextStartedActivities();
        String[] links = {"login_aboutus", "rate", "myaccount_forgotme", "myaccount_sendlogs", "goWatchTutorial", "viewer_subscribe"};
        String[] targets = {About.class.getName(), null, Intro.class.getName(), SendMSG.class.getName(),
                WatchTutorialByWebView.class.getName(), MyAccount.class.getName()};
        for (int i = 0; i < links.length; i++) {
            a.findViewById(a.getResources().getIdentifier(links[i], "id", a.getPackageName())).performClick();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (targets[i] == null) assertEquals("market://details?id=" + a.getPackageName(), next.getDataString());
            else assertEquals(targets[i], next.getComponent().getClassName());
        }
        LinearLayout footer = a.findViewById(R.id.footer_container);
        assertEquals(4, footer.getChildCount());
        footer.getChildAt(2).findViewWithTag("wrapper").performClick();
        assertEquals(ViewerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void firstSetUpGoesFromCheckLibraryToSettingsThenToTheCamera() {
        login();
        app.getSharedPreferences("webcamsettings", Context.MODE_PRIVATE).edit().putBoolean("shouldSetFirst", true).commit();
        Robolectric.buildActivity(CheckLibrary.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        settle(a);
        View start = a.findViewById(R.id.footer_container_above);
        assertEquals(View.VISIBLE, start.getVisibility());
        a.gotoStart(start);
        assertEquals(MobileWebCam.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new PhotoSettings(app).getMSharedPrefs().getBoolean("shouldSetFirst", true));
    }
}
