/*
 * Callback through which a dialog reports a chosen menu action and the button that triggered it.
 */
package dhq.Iface;

import dhq.data.MenuActionTypes;

public interface DialogFragmentDataCallbackWithActions
{
	void doAction(MenuActionTypes action, int buttonID);
}
