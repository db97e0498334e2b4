package dhq.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Shows every row at full height, for use inside a scrolling parent.
 */
public class NoScrollListview extends ListView {

	public NoScrollListview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Integer.MAX_VALUE >> 2 (536870911) fits in the 30-bit size field, since the top two bits of
	 * a MeasureSpec hold the mode.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measure with a very large AT_MOST height so every item is laid out and nothing scrolls
		int expandSpec = MeasureSpec.makeMeasureSpec(  
					Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
	
}
