package dhq.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import dhq.common.util.ApplicationBase;

/**
 * Every constructor runs init, so the icon typeface applies whether the view is built in code or
 * inflated from XML.
 */
public class IconTextView2 extends TextView {   
    public IconTextView2(Context context) {  
        super(context);   
        init();   
    }   
    public IconTextView2(Context context, AttributeSet attrs) {  
        super(context, attrs);   
        init();   
    }   
    public IconTextView2(Context context, AttributeSet attrs, int defStyle) {  
        super(context, attrs, defStyle);   
        init();   
    }   
    
    /**
     * Glyphs are drawn with the application's icon font.
     */
    private void init() {
    	setTypeface(ApplicationBase.getInstance().getIconTypeFace());
    }
}
