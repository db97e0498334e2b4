package dhq.common.ui.gallerywidget;

import android.content.Context;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import dhq.common.ui.IconTextView;

/**
 * Gallery page for server and local pictures: a TouchImageView_outer that also keeps the
 * picture's path.
 */
public class TouchImageView_server_local extends TouchImageView_outer {
	private String path = "";

	public TouchImageView_server_local(Context context, IconTextView downBt, IconTextView shareBt, LinearLayout top,
			LinearLayout bottom, FrameLayout backGroud, Handler handler, boolean isServer) {
		super(context, downBt, shareBt, top, bottom, backGroud, handler, isServer);
	}

	public void setPath(String path) {
		this.path = path;
	}
}
