package dhq.cloudcamera;

import android.content.Intent;
import android.os.IBinder;

/**
 * The camera service under the name that the intents, CoreParams.ServicePathUsedLevel and the
 * screens use. Its camera back end is CameraServiceX (CameraX); the shared statics stay in
 * CameraLifecycleService and are reached through this name.
 */
public class CameraService extends CameraServiceX {

    @Override
    public IBinder onBind(Intent intent) {
        super.onBind(intent);
        return new Binder();
    }

    /**
     * Returned from onBind, so bound screens get the service under this class.
     */
    public class Binder extends CameraLifecycleService.Binder {
        @Override
        public CameraService getService() {
            return CameraService.this;
        }
    }
}
