/*
 * Gathers shared constants: timestamp patterns, notification channel ids and names, audio sample
 * rates, preference keys, image quality levels, and option tables for capture frequency and
 * resolution. Each option table is a set of parallel arrays in which index i of the label, int and
 * string arrays describes the same choice. checkInSet maps a stored int back to its index in such
 * a table, and the two keep-time helpers return retention periods in milliseconds.
 */
package dhq.data;

import dhq.common.data.SystemSettings;
import dhq.util.Utils;

public class CommonParams {
    public static final String TimeFormat = "yyyy-MM-dd-HH_mm";
    public static final String TimeFormatTilHour = "yyyy-MM-dd-HH";
    /**
     * 60 * 60 * 1000 is 3,600,000 ms, which is one hour.
     */
    public static final long PeriodRecordInterVal = 60 * 60 * 1000;
    public static final long PeriodRecordInterVal_video = 60 * 60 * 1000;
    
    public static final String imageMinute_FolderFormat = "yyyy-MM-dd-HH_mm_ss";
    public static final String videoName_TimeFormat = "yyyy-MM-dd-HH_mm_ss";
    public static final String imageName_TimeFormat = "yyyy-MM-dd-HH_mm_ss_SSS";
    public static final String server_TimeFormat = "MM/dd/yyyy HH:mm:ss";
    
    
    public static final String searchHourFormat = "yyyy-MM-dd";
    public static final String searchDayFormat = "yyyy-MM";
  
    public static final String mChannelID_BText = "CloudCamera_message";
    public static final String mChannelName_BText = "Cloud Camera message";
    public static final String mChannelID = "CloudCamera";
    public static final String mChannelName = "Cloud Camera";
    public static final String mChannelID_BKG = "CloudCamera_Background";
    public static final String mChannelName_BKG = "Cloud Camera Background";
    
    public static final int notificationNOSOUND = 273;
    public static final int notificationNOTSUPPORT = 819;
    public static final int notificationNOSPACE = 1092;
    public static final int SampleRateInHZ = 8000;
    
    public static final String keep_tag = "KEEP_INFO";
    public static final String keep_user = "KEEP_USER";
    public static final String keep_pwd = "KEEP_USER_PWD";
    public static final int SampleRateInHZ_RTC = 48000;
 
    public static final String SharedPreferencesName = "webcamsettings";
        
    public static long getRecordsKeepTime() {
    	// 1000 * 60 * 60 * 24 * 7 is 604,800,000 ms, which still fits in an int, so the int
    	// arithmetic does not overflow before widening to long.
    	return 1000 * 60 * 60 * 24 * 7;
    }
    
    /**
     * A positive parsed value n yields n * 3,600,000 ms, so 2 gives 7,200,000. A value that is
     * zero or less, cannot be parsed (including null), or fails lookup falls through to the
     * 86,400,000 ms default.
     */
    public static long getLocalsKeepTime() {
        try {
            String valueByKey = SystemSettings.GetValueByKey("RTC_local_keepTime");
            int days = Integer.parseInt(valueByKey);
            if (days > 0)
                return days * 3600 * 1000L;
        } catch (Exception e) {
            Utils.log("getLocalsKeepTime -- ", e.getMessage());
        }
        
        return 1000 * 60 * 60 * 24 * 1;
    }
    
    public static final long RateScheduleStartTime = 1000 * 60;
    public static final long RateScheduleExecuteTime = 8;
    public static final String RateScheduleTaskTag_CC = "RatingTask";
  
    public static String ShowRatingUI_spKey = "ShowRatingUI";
    public static String RatingHasShowedStr = "RateHasShowedStr";
    public static String RatingLastCheckValue_spKey = "RatingLastCheckValue";
    
    public static String CoreUILockLogicalShouldUse = "CoreUILockLogicalShouldUse";
    
    public static final int imgQuality_100 = 100;
    public static final int imgQuality_80 = 80;
    public static final int imgQuality_95 = 95;
    public static final int imgQuality_90 = 90;
    public static final int imgQuality_85 = 85;
    
    /**
     * Labels for capture frequency. image_fre_value holds the matching interval in milliseconds,
     * so "2 images/s" at index 3 maps to 500. All three image arrays have 22 entries.
     */
    public static final String[] image_fre = {"5 images/s", "4 images/s", "3 images/s", "2 images/s", "1 image/s", "1 image/2s", 
        "1 image/3s", "1 image/4s", "1 image/5s", "1 image/6s", "1 image/7s", "1 image/8s", 
        "1 image/9s", "1 image/10s", "1 image/15s", "1 image/30s", "1 image/min", "1 image/2 mins", 
        "1 image/5 mins", "1 image/15 mins", "1 image/30 mins", "1 image/hour"};
    public static final int[] image_fre_value = {200, 250, 333, 500, 1000, 2000, 3000, 4000, 5000, 6000, 
        7000, 8000, 9000, 10000, 15000, 30000, 60000, 120000, 300000, 900000, 1800000, 3600000};
    public static final String[] image_fre_str__value = {"200", "250", "333", "500", "1000", "2000", "3000", "4000", "5000", "6000", 
        "7000", "8000", "9000", "10000", "15000", "30000", "60000", "120000", "300000", "900000", "1800000", "3600000"};
    
    public static final String[] video_fre = {"30 frames/s", "24 frames/s", "20 frames/s", "15 frames/s", "10 frames/s", "5 frames/s", 
        "4 frames/s", "3 frames/s", "2 frames/s", "1 frame/s"};
    /**
     * Frame intervals in milliseconds, truncated to whole numbers, so 30 frames/s is 33 and 24
     * frames/s is 41.
     */
    public static final int[] video_fre_value = {33, 41, 50, 66, 100, 200, 250, 333, 500, 1000};
    public static final String[] video_fre_str_value = {"33", "41", "50", "66", "100", "200", "250", "333", "500", "1000"};
    
    public static final String[] image_res = {
        "7680x5760", "6144x4608", "4096x3072", "3072x2304", "2048x1536",
        "1920x1080", "1280x960", 
        "800x600", "640x480", "320x240"};
    /**
     * Only the width of each resolution label is stored, so "1280x960" at index 6 maps to 1280.
     */
    public static final int[] image_res_value = {7680, 6144, 4096, 3072, 2048, 1920, 1280, 800, 640, 320};
    public static final String[] image_res_str__value = {"7680", "6144", "4096", "3072", "2048", "1920", "1280", "800", "640", "320"};
    
    public static final String[] video_res = {"1920x1080", "1280x720", "800x600", "640x480", "320x240"};
    public static final int[] video_res_value = {1920, 1280, 800, 640, 320};
    public static final String[] video_res_str_value = {"1920", "1280", "800", "640", "320"};
        
    
    /**
     * Linear scan returning the first matching index, or -1 when nothing matches or the array is
     * empty. checkInSet(video_res_value, 640) gives 3, and 700 gives -1.
     */
    public static int checkInSet(int[] array, int value) {
        int index = 0;
        for ( ; index < array.length; index++) {
            if (value == array[index])
                break;
        }
        if (index == array.length) {
            return -1;
        }
        return index;
    }
    
    
    
}
