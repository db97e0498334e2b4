/*
 * Two-factor SMS verification screen that asks for no title bar and an indeterminate progress
 * feature and sets the status bar colour before the base onCreate runs.
 */
package dhq.cloudcamera;

import android.os.Bundle;
import android.view.Window;

import dhq.common.twofa.SmsSecureActivityByWebInterface;
import dhq.util.Utils;

public class SmsScureActivityByWeb extends SmsSecureActivityByWebInterface {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Utils.setStatusBarColor(this);
        super.onCreate(savedInstanceState);
    }
}
