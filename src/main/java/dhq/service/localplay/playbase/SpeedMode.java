/*
 * Two integer codes for who sets the speed: the viewer or the camera.
 */
package dhq.service.localplay.playbase;

public class SpeedMode {
    public static final int viewerSelf = 1;
    public static final int cameraSet = 2;
}
