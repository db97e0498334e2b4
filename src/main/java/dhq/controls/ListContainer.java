/*
 * An AbsListView subclass that fills the abstract contract with stubs: the layout hooks throw
 * AbstractMethodError, getAdapter and getSelectedView return null, and setAdapter and setSelection
 * do nothing.
 */
package dhq.controls;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

public class ListContainer extends AbsListView {
	
	public ListContainer(Context context) {
		super(context);
	}

	protected void fillGap(boolean arg0) {
		throw new AbstractMethodError();
	}

	protected int findMotionRow(int arg0) {
		throw new AbstractMethodError();
	}

	@Override
	public ListAdapter getAdapter() {
		  return null;
	}

	
	@Override
	public View getSelectedView() {
		
		return null;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		
	}

	protected void setSelectionInt(int arg0) {
		throw new AbstractMethodError();
	}

	@Override
	public void setSelection(int arg0) {

	}

}
