package dhq.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root of the video-chat overlay (layout chatview2, id attachRoot): holds the remote viewers'
 * cells that the WebRTC session finds by tag.
 */
public class AttachLayoutWindow extends RelativeLayout {
    public AttachLayoutWindow(Context context) {
        super(context);
    }

    public AttachLayoutWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttachLayoutWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
