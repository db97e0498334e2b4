/*
 * Broadcast receiver whose onReceive does nothing with the intent it receives.
 */
package dhq.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CloudStorageUploader extends BroadcastReceiver {

	@Override
	public void onReceive(Context arg0, Intent arg1) {

	}

}
