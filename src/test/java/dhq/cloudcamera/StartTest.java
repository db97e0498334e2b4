package dhq.cloudcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

import dhq.util.PhotoSettings;
import standin.StandIns;

/** The app run as the start runs it (Host.Launch), then used as a new user would. */
@RunWith(HostRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartTest {

    @Test
    public void signUpFromTheStartReachesTheCameraScreenWithItsServiceBoundAndUploadsPhotos() throws Exception {
        Host.Launch app = Host.Launch.start();
        Login login = (Login) app.follow();
        login.findViewById(R.id.login_btnReg).performClick();
        Signup signup = (Signup) app.follow();
        ((TextView) signup.findViewById(R.id.signup_emailaddress)).setText("starter@example.com");
        ((TextView) signup.findViewById(R.id.signup_password)).setText("secret1");
        ((TextView) signup.findViewById(R.id.signup_password_confirm)).setText("secret1");
        ((CheckBox) signup.findViewById(R.id.agreeBox)).setChecked(true);
        signup.findViewById(R.id.signup_register).performClick();
        CheckPermission check = (CheckPermission) app.follow();
        ShadowActivity.PermissionsRequest asked = shadowOf(check).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);   // the user allows them
        check.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        MobileWebCam screen = (MobileWebCam) app.follow();

        CameraService service = Host.Services.get().service(CameraService.class);
        assertTrue("bound", service != null && service.uiCallback != null);
        assertTrue(new PhotoSettings(screen).getMSharedPrefs().getBoolean("OpenCV_Lib_Support", false));
        File home = StandIns.account("starter@example.com").home();
        Host.waitFor(() -> jpegs(home).size() >= 2, 30000);
        for (File photo : jpegs(home)) assertEquals(1280, ImageIO.read(photo).getHeight());
    }

    private static List<File> jpegs(File dir) {
        List<File> found = new java.util.ArrayList<>();
        CameraServiceTest.collect(dir, ".jpg", found);
        return found;
    }
}
