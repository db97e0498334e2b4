/*
 * A WebView that overlays a thin green horizontal progress bar while pages load. The inner
 * WebChromeClient shows and advances the bar on each progress step. At 100 it hides the bar and
 * enables JavaScript. onScrollChanged moves the bar to the scroll offset, so the bar stays at the
 * top of the visible area instead of scrolling away with the page.
 */
package dhq.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class ProgressWebView_auth extends WebView {
 public class WebChromeClient extends
 android.webkit.WebChromeClient {
 @Override
 public void onProgressChanged(WebView view,
	 int newProgress) {
	 // JavaScript stays at the WebView default until some load first reaches 100.
	 if (newProgress == 100) {
		 getSettings().setJavaScriptEnabled(true);
		 progressbar.setProgress(newProgress);		 
		 progressbar.setVisibility(GONE);
		 }
	else {
		// A new load after a finished one makes the hidden bar visible again.
		if (progressbar
		 .getVisibility() == GONE)
		progressbar
		 .setVisibility(VISIBLE);
		progressbar
	 .setProgress(newProgress);
		}
		super.onProgressChanged(view,
		newProgress);
		}
 } 
 private final ProgressBar progressbar;
 public ProgressWebView_auth(Context context,AttributeSet attrs) {
 super(context, attrs);
 progressbar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
 // The bar is full width and 8 px tall.
 FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 8);
 progressbar.setLayoutParams(lp1);
 lp1.gravity=Gravity.CENTER ;
 // The ClipDrawable reveals the flat green fill from the left in proportion to the progress level.
 Drawable clipDrawable = new ClipDrawable(new ColorDrawable(Color.rgb(0x55, 0xa7, 0x1c)),Gravity.LEFT,ClipDrawable.HORIZONTAL);
 progressbar.setProgressDrawable(clipDrawable);//设置进度条的样式
 addView(progressbar);
 setWebChromeClient(new WebChromeClient());
 }
 @Override
 protected void onScrollChanged(int l, int t,int oldl, int oldt) {
 // The bar's position is set to the new scroll offsets l and t, which keeps it pinned to the
 // visible top-left.
 LayoutParams lp = (LayoutParams) progressbar.getLayoutParams();
 lp.x = l;
 lp.y = t;
 progressbar.setLayoutParams(lp);
 super.onScrollChanged(l, t, oldl, oldt);
 }
}
