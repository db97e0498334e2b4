/*
 * Integer codes for a camera's state: offline, powered on, powered off, recording or disabled.
 */
package dhq.service.localplay.playbase;

public class CameraStatus {
    public static final int OffLine = 0;
    public static final int PowerOn = 1;
    public static final int PowerOff = 2;
    public static final int Recording = 3;
    public static final int Disabled = 4;
}
