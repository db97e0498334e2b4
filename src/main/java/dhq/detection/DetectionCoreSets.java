/*
 * Holds process-wide static state shared by the detection code: touch and move timestamps, the
 * last motion, audio and remote-viewer event times, atomic flags for phone and scene motion, the
 * file-name prefix for recordings and the detector instances. Detectors record event times through
 * the setters and ask whether one fell within a recent window. refreshDetectSuffix or
 * setNewWRArriveTime then picks the prefix that names the next recording. The private constructor
 * on an abstract class leaves the static members as the only way in.
 */
package dhq.detection;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DetectionCoreSets {
	
	private DetectionCoreSets(){
		
	}
	public final static long durationTouchTime=180000;//3min非触摸
	public static long lastTouchTime=System.currentTimeMillis();
	public static long lastMoveTime=System.currentTimeMillis();
	private final static AtomicBoolean phoneInMotion=new AtomicBoolean(false);
	private final static AtomicBoolean sceneInMotion=new AtomicBoolean(false);
	/**
	 * Starts at 0, so MotionCheckedIn10S and MotionCheckedIn60S stay false until
	 * setLastMotionCheckedTime is called.
	 */
	private static long lastMotionCheckedTime=0;
	private static long lastAudioCheckedTime=0;
	public static String mDetectSuffix="";
	public static IMotionDetection detector;
	/** The detector of the picture-taking (image) recorder, apart from the video one. */
	public static IMotionDetection detector_xTaken;
	private static long lastWRConTime=0;
	
	public static boolean isPhoneInMotion(){
		return phoneInMotion.get();
	}
	public static void setPhoneInMotion(boolean b){
		phoneInMotion.set(b);
	}
	public static void setLastMotionCheckedTime(long time){
		lastMotionCheckedTime=time;
	}
	public static boolean MotionCheckedIn10S(){
		// The window is inclusive: a check exactly 10000 ms ago still counts.
		return (System.currentTimeMillis()-lastMotionCheckedTime<=1000*10);
	}
	public static boolean MotionCheckedIn60S(){
		return (System.currentTimeMillis()-lastMotionCheckedTime<=1000*60);
	}
	public static void setLastAudioCheckedTime(long time){
		lastAudioCheckedTime=time;
	}
	public static boolean AudioCheckedIn10S(){
		return (System.currentTimeMillis()-lastAudioCheckedTime<=1000*10);
	}
	public static boolean AudioCheckedIn200ms(){
		return (System.currentTimeMillis()-lastAudioCheckedTime<=1000);
	}
	public static void setSceneInMotion(boolean b){
		sceneInMotion.set(b);
	}
	public static boolean isSceneInMotion(){
		return sceneInMotion.get();
	}
	
	public static class DetectSuffix{
		public static final String motionStr="Alarm_motion_";
		public static final String audioStr="Alarm_audio_";
		public static final String WRCallStr="Alarm_call_";
		public static final String WRConStr="Alarm_viewer_";
		public static final String LocalStr="Local_record_";
		public static final String PeriodStr="Periodical_";
	}
	
	public static void refreshDetectSuffix(){
		// Whichever of audio or motion was checked more recently sets the prefix, and a tie goes
		// to audio. With both times still 0, the result is "Alarm_audio_".
		if(lastAudioCheckedTime - lastMotionCheckedTime>=0) mDetectSuffix=DetectSuffix.audioStr;
		else mDetectSuffix=DetectSuffix.motionStr;
	}
	
	public static void setNewWRArriveTime(long locateTime, int type) {
        lastWRConTime=locateTime;
        setSceneInMotion(true);
        // A type of 0 selects the viewer prefix, and any other value selects the call prefix.
        mDetectSuffix=type==0?DetectSuffix.WRConStr:DetectSuffix.WRCallStr;
	}
	
	public static boolean WRCheckedIn200ms(){
		return (System.currentTimeMillis()-lastWRConTime<=500);
	}
	
}
