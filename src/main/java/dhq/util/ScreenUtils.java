/*
 * Screen helpers: window brightness and the keep-screen-on flag on an Activity, screen size in
 * pixels, dp/px conversion from display density, and one shared static full wake lock created with
 * ACQUIRE_CAUSES_WAKEUP. makeScreenOnInBG creates and acquires that lock. Either remove method
 * releases it and drops the reference, so the next make call builds a new one.
 */
package dhq.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import dhq.common.util.xlog.XLog;

public class ScreenUtils {
	/**
	 * Cleared by removeScreenOnInBG; removeScreenOnInBGSingle leaves it unchanged.
	 */
	public static boolean mScreenOnInBG = false;
	/**
	 * Shared by all callers through the static methods.
	 */
	private static PowerManager.WakeLock wakeLock = null;
	
	// 设置亮度
	public static void adjustBrightness(float brightnessValue, Activity act){
		WindowManager.LayoutParams lp = act.getWindow().getAttributes();
		// Skips setAttributes when the brightness already matches, avoiding a redundant window
		// update.
		if (lp.screenBrightness==brightnessValue) return;
		lp.screenBrightness = brightnessValue;
		act.getWindow().setAttributes(lp);		
	}
	// 获取亮度
	float getBrightnessValue(Activity act){
		// Reads a copy of the window attributes rather than the live object.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(act.getWindow().getAttributes());
		float brightness = lp.screenBrightness;
		return brightness;
	}
	
	//bright screen
	public void makeScreenOn(Activity mContext){
		// Using the flag as both value and mask sets only that bit and leaves the other window
		// flags alone.
		mContext.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON	);
	}
	
	public void removeScreenOn(Activity mContext){
		mContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	//返回int类型的屏幕宽度
	public static int getScreenWidth(Context context) {
	    // Size in pixels of the default display, taken from its DisplayMetrics.
	    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    DisplayMetrics outMetrics = new DisplayMetrics();
	    wm.getDefaultDisplay().getMetrics(outMetrics);
	    return outMetrics.widthPixels;
	}

	//返回int类型的屏幕高度
	public static int getScreenHeight(Context context) {
	         WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	         DisplayMetrics outMetrics = new DisplayMetrics();
	         wm.getDefaultDisplay().getMetrics(outMetrics);
	         return outMetrics.heightPixels;

	}
	
	/**
	 * The lock is created once and reused until a remove method drops it. acquire() runs with no
	 * timeout, only while the lock is not held, so the one release in a remove method frees it.
	 * Failures are logged to file instead of thrown.
	 */
	public static void makeScreenOnInBG(Application application) {
		try {
			if (wakeLock == null)
	            wakeLock = ((PowerManager)application.getSystemService(Context.POWER_SERVICE)).newWakeLock(
	                    PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "CameraService:II");

	        if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire();
		}
		catch (Exception e) {
			e.printStackTrace();
			XLog.logINFOToFile("ScreenUtils",e.getMessage());
		}
	}
	public static void removeScreenOnInBG() {
		// Also clears mScreenOnInBG, which is the only difference from removeScreenOnInBGSingle.
		mScreenOnInBG =false;
		try {
			if (wakeLock != null && wakeLock.isHeld()) {
	            wakeLock.release();
	        }
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Dropping the reference even after a failed release makes the next makeScreenOnInBG build
		// a fresh lock.
		wakeLock = null;
	}
	
	public static void removeScreenOnInBGSingle() {
		try {
			if (wakeLock != null && wakeLock.isHeld()) {
	            wakeLock.release();
	        }
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		wakeLock = null;
	}
	
	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	 */
	public static int pxToDp(Context context, int pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest integer. At density 2.0, 300 px gives 150.
		return	Math.round(pxValue / scale);  
	}
	
	/**  
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素) 
	 */  
	public static int dpToPx(Context context, int dpValue) {  
	    final float scale = context.getResources().getDisplayMetrics().density;  
	    // At density 3.0, 48 dp gives 144 px.
	    return Math.round(dpValue * scale);  
	} 
	
	/**
	 * 按像素单位(COMPLEX_UNIT_PX)换算，结果仍为像素值
	 */
	public static int convertPxToDp(Context context,int dp){
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// COMPLEX_UNIT_PX returns the input unchanged at any density, so 100 in gives 100 out.
		int pxVal = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, dp, metrics));
		return pxVal;
	}
	
	/**
	 * dp 转像素点
	 */
	public static int convertDpToPx(Context context,int px){
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Truncates rather than rounds. At density 1.5, 3 dp gives 4.5, so the result is 4, where
		// dpToPx gives 5.
		int dpVal = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, metrics));
		return dpVal;
	}
}
