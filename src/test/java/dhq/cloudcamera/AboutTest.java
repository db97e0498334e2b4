package dhq.cloudcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;

import dhq.common.util.ApplicationBase;
import dhq.common.util.PackageUtil;

@RunWith(HostRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AboutTest {

    @Before
    public void newInstall() throws Exception {
        Screens.newInstall();
    }

    @Test
    public void aboutShowsTheAppsVersion() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        String brand = ((TextView) about.findViewById(R.id.aboutus_brandname)).getText().toString();
        assertTrue(brand, brand.contains(ApplicationBase.getInstance().GetAppVersion()) && !brand.contains("{VERSION}"));
        assertTrue(((TextView) about.findViewById(R.id.aboutus_brandname2)).getText().toString().contains(PackageUtil.getVersion()));
    }

    @Test
    public void theTutorialOpensTheServersTutorialPage() throws Exception {
        Host.servers();
        About about = Robolectric.buildActivity(About.class).setup().get();
        ArrayList<View> button = new ArrayList<>();
        about.getWindow().getDecorView().findViewsWithText(button, about.getString(R.string.watch_tutorial_video), View.FIND_VIEWS_WITH_TEXT);
        button.get(0).performClick();
        WatchTutorialByWebView tutorial = Robolectric.buildActivity(WatchTutorialByWebView.class, Screens.next(WatchTutorialByWebView.class)).setup().get();
        WebView web = tutorial.findViewById(R.id.scurewebviewer);
        assertTrue(LoginTest.fetch(shadowOf(web).getLastLoadedUrl()).contains("<h2>Tutorial</h2>"));
        String video = "https://www.youtube.com/watch?v=tutorial";   // a link on the page to another site opens outside the app
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, video);
        Intent outside = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(video, outside.getDataString());
    }
}
