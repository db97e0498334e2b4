package dhq.cloudcamera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import dhq.common.util.LocalResource;
import dhq.views.ViewPagerAdapter;

/**
 * The introduction pages (what the app does), swiped one by one. The start button on the last
 * page, or the close button, returns to the screen that opened it; on the first run that is
 * Splash, which then goes on to log on. shouldHideQuitBtn hides the close button for that first
 * run, so the pages are seen to the end.
 */
public class Intro extends AppCompatActivity {

    public static boolean shouldHideQuitBtn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LocalResource.getInstance().GetLayoutID("guide"));

        LayoutInflater inflater = LayoutInflater.from(this);
        List<View> pages = new ArrayList<View>();
        for (String page : new String[]{"what_new_one", "what_new_two", "what_new_three", "what_new_four"}) {
            pages.add(inflater.inflate(LocalResource.getInstance().GetLayoutID(page), null));
        }
        ViewPager viewPager = (ViewPager) findViewById(LocalResource.getInstance().GetIDID("viewpager"));
        viewPager.setAdapter(new ViewPagerAdapter(pages, this));

        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        pages.get(pages.size() - 1).findViewById(LocalResource.getInstance().GetIDID("iv_start")).setOnClickListener(close);
        View closeBtn = findViewById(LocalResource.getInstance().GetIDID("close"));
        closeBtn.setVisibility(shouldHideQuitBtn ? View.GONE : View.VISIBLE);
        closeBtn.setOnClickListener(close);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        shouldHideQuitBtn = false;
    }
}
