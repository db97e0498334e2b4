/*
 * Dialog without a title bar that shows a view supplied by the caller as its whole content.
 */
package dhq.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class CustomDialog extends Dialog {

    private View _contentView = null;

	public CustomDialog(Context context, View contentView) {
        super(context);
        
        this._contentView = contentView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature has to be requested before any content is set, or the window throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //remove Dialog title
        super.onCreate(savedInstanceState);
        setContentView(_contentView);
    }
    
    
    
    
}
