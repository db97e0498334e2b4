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

    /** Closes the app's settings database, whose handle is static and would outlive this test's application and files. */
    public static void closeSettingsDatabase() throws Exception {
        java.lang.reflect.Field db = dhq.common.data.SystemSettings.class.getDeclaredField("db");
        db.setAccessible(true);
        if (db.get(null) != null) ((android.database.sqlite.SQLiteDatabase) db.get(null)).close();
    }

    /** Creates the app's androidx.startup provider (WorkManager, process lifecycle) as Android does at the process start. */
    public static void providers() {
        org.robolectric.Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class, "dhq.cloudcamera.androidx-startup");
    }

    /** Gives the device's storage 4 GB free (Robolectric's StatFs reports none until told). */
    public static void freeSpace() {
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
    }

    /** The device's JPEG encoder for YuvImage (NV21), which Robolectric's legacy graphics lack. */
    @org.robolectric.annotation.Implements(android.graphics.YuvImage.class)
    public static class YuvJpeg {
        @org.robolectric.annotation.RealObject
        private android.graphics.YuvImage real;

        @org.robolectric.annotation.Implementation
        protected boolean compressToJpeg(android.graphics.Rect rect, int quality, java.io.OutputStream stream) throws java.io.IOException {
            byte[] nv21 = real.getYuvData();
            int w = real.getWidth(), h = real.getHeight();
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(rect.width(), rect.height(), java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int y = rect.top; y < rect.bottom; y++) {
                for (int x = rect.left; x < rect.right; x++) {
                    int c = w * h + (y / 2) * w + (x / 2) * 2;
                    int luma = (nv21[y * w + x] & 0xFF) - 16, v = (nv21[c] & 0xFF) - 128, u = (nv21[c + 1] & 0xFF) - 128;
                    int r = clamp((298 * luma + 409 * v + 128) >> 8), g = clamp((298 * luma - 100 * u - 208 * v + 128) >> 8), b = clamp((298 * luma + 516 * u + 128) >> 8);
                    image.setRGB(x - rect.left, y - rect.top, (r << 16) | (g << 8) | b);
                }
            }
            return javax.imageio.ImageIO.write(image, "jpg", stream);
        }

        private static int clamp(int v) {
            return v < 0 ? 0 : Math.min(v, 255);
        }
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
