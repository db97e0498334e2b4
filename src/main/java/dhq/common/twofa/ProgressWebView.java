package dhq.common.twofa;

import android.content.Context;
import android.util.AttributeSet;

import dhq.views.ProgressWebView_auth;

/**
 * WebView with a thin progress bar at its top, for the verify, tutorial and viewer pages.
 */
public class ProgressWebView extends ProgressWebView_auth {

	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
