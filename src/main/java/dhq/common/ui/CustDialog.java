/*
 * Spinner progress dialog that, on the back key, interrupts the background threads of the owning
 * ActivityBase before the normal back handling closes the dialog.
 */
package dhq.common.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;

public  class CustDialog  extends ProgressDialog {
	
	ActivityBase contextBase = null;

	public CustDialog(Context context) {
		super(context);
		// The cast throws ClassCastException unless the context is an ActivityBase;
		// ShowProgressBar passes the activity itself.
		this.contextBase = (ActivityBase) context;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK){
	    	//為確保回復到先前畫面時動作正常，這邊先中斷背景執行緒
	    	this.contextBase.interruptThread();
	    	
	    }
	        
	    return super.onKeyDown(keyCode, event);
	}
}
