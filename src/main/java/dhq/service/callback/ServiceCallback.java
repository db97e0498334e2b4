/*
 * Callback interface through which the service asks its host for feature support and the Activity,
 * and passes status, properties, audio data and thumbnail requests.
 */
package dhq.service.callback;

import android.app.Activity;

public interface ServiceCallback {
    void notifyServicePcNum(int num);

    void checkUpdateCamStatus();

    void setProperty(String type, String name , String val, String shareName);

    Activity getUIHandler();

    boolean getSupportHistory();

    boolean getSupportWebRTC();

    boolean noNeedRunCam();

    boolean supportFlashlight();

    void sendAudioDataToService(byte[] arrayByte);

    boolean needDetectAudio();

    boolean getThumbForServer(String viewer, String videoFileName, int width, int height);
}
