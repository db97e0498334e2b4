/*
 * Handler whose handleMessage runs the base handling and then the UIMessage hook, which subclasses
 * override; any exception is logged, not rethrown.
 */
package dhq.common.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public  class CustomHander extends  android.os.Handler {
    @Override
    public void handleMessage(Message msg) {
        try {
            super.handleMessage(msg);
            UIMessage(msg);
        } catch (Exception ex) {
            Log.e("handler message:",""+ex.getMessage());
        }
    }

    public void  UIMessage(Message msg){}
}
