package dhq.service;

import dhq.common.data.SystemSettings;
import dhq.common.util.CrashHandler;

public class MyCrashHandler extends CrashHandler {
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        handleException(ex);
        try {
            Thread.sleep(3000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        SystemSettings.SetValueByKeyWithNoUserID("receiverStart", "true");
        System.exit(0);
    }
}
