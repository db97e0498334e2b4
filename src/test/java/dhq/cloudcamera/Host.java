package dhq.cloudcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowInstrumentation;

import standin.StandIns;

/**
 * The host's part, shared by the start and the tests: the stand-in servers on the ports the app's strings name, the
 * app's native libraries, the device as Android gives it to the app, its services, the screens it opens, waiting.
 */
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

    /** The device as Android gives it to every app at the process start: its id, the manifest's providers, a back and a front camera, free storage. */
    public static void device() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        providers();
        CameraManager cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(cameras).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
        freeSpace();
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

    /**
     * Android's part for the app's services (robolectric.properties registers it): the host creates a service at its
     * first started intent, delivers each started intent to onStartCommand and destroys it when stopped; a service is
     * asked for its binder when the app first binds it.
     */
    @org.robolectric.annotation.Implements(android.app.Instrumentation.class)
    public static class Services extends ShadowInstrumentation {
        private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
        private final Map<String, IBinder> binders = new HashMap<>();
        private final Set<Intent> binds = Collections.newSetFromMap(new IdentityHashMap<>());
        private int startId;

        /** The host's service manager for this run. */
        public static Services get() {
            return Shadow.extract(androidx.test.platform.app.InstrumentationRegistry.getInstrumentation());
        }

        @Override
        protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
            if (intent.getComponent() != null) binds.add(intent);   // bindService lists a bound intent among the started ones
            ServiceController<? extends Service> service = intent.getComponent() == null ? null : running.get(intent.getComponent().getClassName());
            if (service == null) return super.getServiceConnectionDataWrapper(intent);
            return new ServiceConnectionDataWrapper(intent.getComponent(), binders.computeIfAbsent(intent.getComponent().getClassName(), name -> service.get().onBind(intent)));
        }

        /** Delivers the intents that the app started and stopped since the last call. */
        public void deliver() throws ClassNotFoundException {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (binds.remove(i) || i.getComponent() == null) continue;
                String name = i.getComponent().getClassName();
                ServiceController<? extends Service> service = running.get(name);
                if (service == null) running.put(name, service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create());
                service.withIntent(i).startCommand(0, ++startId);
            }
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
                ServiceController<? extends Service> service = i.getComponent() == null ? null : running.remove(i.getComponent().getClassName());
                if (service == null) continue;
                binders.remove(i.getComponent().getClassName());
                service.destroy();
            }
        }

        /** The running service of that class, or null. */
        public <T extends Service> T service(Class<T> type) {
            ServiceController<? extends Service> service = running.get(type.getName());
            return service == null ? null : type.cast(service.get());
        }
    }

    /** Opens a screen as Android does: creates it, hands over the services it started, then starts and resumes it (its binds find them). */
    public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) throws ClassNotFoundException {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).create();
        Services.get().deliver();
        return screen.start().postCreate(null).resume().visible();
    }

    /**
     * The app launched as Android launches it: the device, the launcher activity Splash with ACTION_MAIN, then the
     * screens that the app opens and the services it starts, followed until the app is quiet.
     */
    public static final class Launch {
        private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

        /** Starts the stand-ins, loads the native libraries, gives the device and launches Splash. */
        public static Launch start() throws Exception {
            servers();
            loadNative();
            device();
            Launch launch = new Launch();
            launch.stack.push(open(Splash.class, new Intent(Intent.ACTION_MAIN)));
            return launch;
        }

        /** Follows the app (leaving the first-run introduction with Back, as a user would) until it is quiet for 4 s; the screen it shows. */
        public Activity follow() throws Exception {
            long quietSince = System.currentTimeMillis();
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                Services.get().deliver();
                Thread.sleep(100);
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    stack.peek().pause();
                    stack.push(open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next));
                } else if (stack.peek().get().isFinishing() && stack.size() > 1) {
                    stack.pop().pause().stop().destroy();
                    stack.peek().resume();
                } else if (System.currentTimeMillis() - quietSince < 4000) {
                    continue;
                } else if (stack.peek().get() instanceof Intro) {
                    ((Intro) stack.peek().get()).getOnBackPressedDispatcher().onBackPressed();   // the user leaves the first-run introduction
                } else {
                    return stack.peek().get();
                }
                quietSince = System.currentTimeMillis();
            }
        }
    }
}
