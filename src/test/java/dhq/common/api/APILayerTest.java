package dhq.common.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dhq.cloudcamera.Host;
import dhq.cloudcamera.R;
import dhq.common.data.AcctBalance_CFTP;
import dhq.common.data.FuncResult;
import dhq.common.data.LicenseObj;
import dhq.common.data.ObjItem;
import dhq.common.data.SystemSettings;
import dhq.common.util.ApplicationBase;
import dhq.common.util.LicenseBindManager;
import standin.Account;
import standin.StandIns;

/** The API layer as the app calls it (ApplicationBase.apiUtil), against the account server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class APILayerTest {
    private static final String PWD = "secret12";
    private APIUtil api;
    private String user;

    @Before
    public void signUpAndLogOn() throws Exception {
        Host.servers();
        api = ApplicationBase.getInstance().apiUtil;
        user = "cam" + Long.toString(System.nanoTime(), 36);
        FuncResult<Boolean> signup = api.Signup(user, user + "@mail.example", PWD, "");
        assertTrue(signup.Description, signup.Result);
        assertTrue(signup.ObjValue);
        FuncResult<Boolean> logon = api.Login(user, PWD);
        assertTrue(logon.Description, logon.Result);
    }

    @Test
    public void signUpThenLogOnAWrongPasswordRefusedWithTheAppsMessageAndASecondFactorAsked() {
        assertEquals(StandIns.account(user).id, ApplicationBase.getInstance().Customer.CustomerID);
        assertEquals(user, ApplicationBase.getInstance().Customer.Username);

        FuncResult<Boolean> wrong = api.Login(user, PWD + "x");
        assertFalse(wrong.Result);
        assertEquals(ApplicationBase.getInstance().getString(R.string.login_invalidinfo), wrong.Description);
        assertFalse(api.Signup(user, "other@mail.example", PWD, "").Result);

        StandIns.account(user).setTwoFactor(true);
        FuncResult<Boolean> twoFactor = api.Login(user, PWD);
        assertTrue(twoFactor.Result);
        assertEquals(ApplicationBase.getInstance().getString(R.string.login_need_two_factor), twoFactor.Description);
    }

    @Test
    public void anExpiredSessionIsRenewedAndTheCallRepeated() {
        String before = ApplicationBase.getInstance().sessionID;
        StandIns.current().state.expireSessions();
        FuncResult<Boolean> balance = api.CameraGetCameraAccountBalanceForMobile(APIUtil.cameraType.image);
        assertTrue(balance.Description, balance.Result);
        assertNotEquals(before, ApplicationBase.getInstance().sessionID);
        assertEquals("1", ApplicationBase.getInstance().Customer.acctBalance.userTypeWithTrial);
    }

    @Test
    public void cameraBalanceAndLicencesAreReadIntoTheAppsObjects() {
        Account account = StandIns.account(user).setCash(-5);
        Account.Licence granted = account.grantLicense("video");
        assertTrue(new APIAllocateLicense(granted.key, "porch").StartRequest().Result);

        assertTrue(api.CameraGetCameraAccountBalanceForMobile(APIUtil.cameraType.video).Result);
        AcctBalance_CFTP balance = (AcctBalance_CFTP) ApplicationBase.getInstance().Customer.acctBalance;
        assertEquals(-5, balance.CashBalance, 0);
        assertEquals("1280x720", balance.Resolution);
        assertEquals(66, balance.Frequency);
        assertEquals("false", balance.isFreePlan_video);
        assertEquals("true", balance.isMotionDetected_video);
        assertTrue(balance.isAccountIssues());

        assertTrue(new APICameraGetCameraLicense("0", balance.userTypeWithTrial, "video", "porch", "", "").StartRequest().Result);
        LicenseObj selected = LicenseBindManager.selectedLicense;
        assertEquals(granted.key, selected.licenseKey);
        assertEquals("1", selected.mType);
        assertEquals(66, selected.frameRate_video);
        assertEquals(granted.retentionDays, selected.retention);
        assertEquals(granted.clipSeconds, selected.clipDuration);
        assertEquals(granted.ftpName, selected.mFTPName);
        assertTrue(selected.getKey(), selected.getKey().startsWith("video recording, 1280x720, every 66ms"));
        assertFalse(LicenseBindManager.freeLicense.isEmpty());
    }

    @Test
    public void theCamerasFolderIsMadeAndListedAndKeepsItsIdWhenAnotherFolderIsMadeInIt() {
        ApplicationBase.getInstance().getSharedPreferences("webcamsettings", 0).edit().putString("ftp_dir", "porch").commit();
        FuncResult<Long> made = api.NewEditFolder("porch", "porch");
        assertTrue(made.Description, made.Result);
        List<ObjItem> list = api.GetFileFolderList(0, 0, "\\", true).ObjValue;
        assertEquals(1, list.size());
        assertEquals("porch", list.get(0).ObjName);
        assertEquals(made.ObjValue.longValue(), list.get(0).ObjID);
        assertEquals(0, list.get(0).ObjType);

        assertTrue(api.NewEditFolder("\\porch\\2026", "").Result);
        assertEquals(made.ObjValue + "", SystemSettings.GetValueByKey("folderID"));
        ObjItem porch = api.GetFolderDetail("\\porch").ObjValue;
        assertEquals(1, porch.SubFoldersCount);
        assertEquals(0, porch.SubFilesCount);
    }

    @Test
    public void aFileIsUploadedAndDownloadedBackEqual() throws Exception {
        assertTrue(api.NewEditFolder("porch", "porch").Result);
        byte[] data = new byte[70_000];
        new Random(4).nextBytes(data);
        File file = File.createTempFile("clip", ".mp4");
        file.deleteOnExit();
        Files.write(file.toPath(), data);

        FuncResult<Long> up = api.UploadFile("\\porch", file, 0, false, "1", null);
        assertTrue(up.Description, up.Result);
        FuncResult<Long> again = api.UploadFile("\\porch", file, 0, false, "2", null);
        assertEquals(Long.valueOf(8), again.ObjValue);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FuncResult<Boolean> down = api.DownloadFile(0, up.ObjValue, "", out, "3", null);
        assertTrue(down.Description, down.Result);
        assertArrayEquals(data, out.toByteArray());
    }

    @Test
    public void downloadingAMissingFileFailsWithTheServersMessageAndWritesNothing() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FuncResult<Boolean> down = api.DownloadFile(0, 999999, "", out, "3", null);
        assertFalse(down.Result);
        assertEquals("The file does not exist.", down.Description);
        assertEquals(0, out.size());
    }
}
