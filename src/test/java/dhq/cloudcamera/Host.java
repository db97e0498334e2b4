package dhq.cloudcamera;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandIns;

/** The host's part for tests: the stand-in servers on the ports the app's strings name, the app's native libraries, waiting. */
public final class Host {
    private static boolean nativeLoaded;

    private Host() {
    }

    /** Starts the stand-ins once per JVM (API_Host localhost:8765, FTP 8721, implicit FTP 8990). */
    public static StandIns servers() throws Exception {
        StandIns s = StandIns.current();
        return s != null ? s : StandIns.start(8765, 8721, 8990);
    }

    /** Loads the app's JNI libraries, built by build/native.sh, into this class loader (System.loadLibrary does nothing here). */
    public static synchronized void loadNative() {
        if (nativeLoaded) return;
        for (String lib : new String[]{"ffmpeg-jni", "OpenCV-jni", "yuvlib-jni"}) {
            System.load(new File("target/native/lib" + lib + ".so").getAbsolutePath());
        }
        nativeLoaded = true;
    }

    /**
     * Runs the main looper until the condition holds, letting the app's background threads work; the looper clock
     * follows the time that passes, so the app's delayed and periodic handler tasks run as on a device.
     */
    public static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            long before = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - before));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
