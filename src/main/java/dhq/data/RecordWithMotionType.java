package dhq.data;

/**
 * Modes are stored as plain ints. 0 is image motion, so an unset int field selects it.
 */
public class RecordWithMotionType {
    //record without Motion detect
    public static final int AlwaysRecording = 1;
    //just record when both image and audio detect
    public static final int AlwaysRecordingWithBothMotion = 2;
    //record when OpenCV detect
    public static final int RecordByImgMotion = 0;
    //record when audio detect
    public static final int RecordByAudioMotion = 4;
    //record when audio or OpenCV detect
    public static final int RecordByAudioOrImgMotion = 3;
    
}
