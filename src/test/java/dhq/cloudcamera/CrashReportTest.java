package dhq.cloudcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import dhq.common.data.SystemSettings;
import dhq.common.util.PathUtil;
import dhq.service.MyCrashHandler;

@RunWith(HostRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CrashReportTest {

    @Test
    public void anUncaughtExceptionIsReportedOnceWithItsStack() throws Exception {
        Screens.newInstall();
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MyCrashHandler);
        SecurityManager before = System.getSecurityManager();
        // the app's handler ends the process; the host keeps its one JVM
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("the camera went away");
            });
            crash.start();
            crash.join();
        } finally {
            System.setSecurityManager(before);
        }
        Intent chooser = Screens.next(null);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: the camera went away"));
        assertEquals("true", SystemSettings.GetValueByKeyWithNoUserID("receiverStart"));
        assertEquals(0, new File(PathUtil.GetTemporaryFolder("crash")).list().length);
        // the next start has nothing more to send
        RuntimeEnvironment.getApplication().onCreate();
        Screens.settle(300);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
