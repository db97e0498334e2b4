/*
 * Holds string key names for camera controls such as zoom range, camera selection, screen, flash,
 * recording and call state. The fields are not final, so any code can reassign them.
 */
package dhq.data;

public class ConfigurableParams {

    public static String ZoomStart = "zoomStart";
    public static String ZoomEnd = "zoomEnd";
    public static String ZoomValue = "zoomValue";
    public static String CamSelect = "camSelect";
    
    public static String ScreenState = "screenState";
    public static String CamState = "camState";
    
    public static String FlashState = "flashState";
    public static String RecordState = "recordState";
    public static String His_direct = "his_direct";
    public static String Callable = "callable";
}
