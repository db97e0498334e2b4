package dhq.cloudcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (README: mvn -Pstart test): Robolectric is the host. Starts the stand-in servers and the app's native
 * libraries, launches the launcher activity Splash as Android would, follows the screens the app opens (leaving the
 * first-run introduction with Back, as a user would), then prints
 * the texts of the screen it reaches and writes a picture of it to target/start.png (drawn where Robolectric has native
 * graphics for the machine: the pom asks for them on x86_64).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host.servers();
        Host.loadNative();
        Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        stack.push(Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_MAIN)).setup());
        long quietSince = System.currentTimeMillis();
        while (true) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(100);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                stack.peek().pause();
                stack.push(Robolectric.buildActivity(type, next).setup());
            } else if (stack.peek().get().isFinishing() && stack.size() > 1) {
                stack.pop().pause().stop().destroy();
                stack.peek().resume();
            } else if (System.currentTimeMillis() - quietSince < 4000) {
                continue;
            } else if (stack.peek().get() instanceof Intro) {
                ((Intro) stack.peek().get()).getOnBackPressedDispatcher().onBackPressed();   // the user leaves the first-run introduction
            } else {
                break;
            }
            quietSince = System.currentTimeMillis();
        }
        Activity screen = stack.peek().get();
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
