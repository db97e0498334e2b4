package dhq.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The list of the account screen: every row shown at full height inside the scrolling page.
 */
public class MyListView extends NoScrollListview {

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
