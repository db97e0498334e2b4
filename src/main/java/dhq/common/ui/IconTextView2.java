package dhq.common.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The icon-font text view under the second name that the screens cast to.
 */
public class IconTextView2 extends IconTextView {
    public IconTextView2(Context context) {
        super(context);
    }
    public IconTextView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public IconTextView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
