/*
 * Collects items with a caller-set Copy or Cut action, which stays null until assigned; GetItems
 * hands out the live list, which Reset then empties.
 */
package dhq.common.data;

import java.util.ArrayList;
import java.util.List;

public class Clipboard {
	private List<ObjItem> copiedData = null;
	public OperationAction Action;
	
	public static enum OperationAction
	{
		Copy,
		Cut
	}
	
	public Clipboard() {
		copiedData = new ArrayList<ObjItem>();
	}

	public void Reset() {
		copiedData.clear();
	}
	
	public void AddItem(ObjItem objItem) {
		copiedData.add(objItem);
	}
	
	public List<ObjItem> GetItems() {
		return this.copiedData;
	}
}
