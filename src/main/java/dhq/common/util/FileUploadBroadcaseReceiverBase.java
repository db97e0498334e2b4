/*
 * Broadcast receiver whose onReceive ignores every intent it receives.
 */
package dhq.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class FileUploadBroadcaseReceiverBase extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}
