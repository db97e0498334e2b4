/*
 * Holds the shared per-minute naming state for saved thumbnails and provides helpers to scale
 * bitmaps and write them as JPEG files. Callers first run reSetThumbGenParams, which sets the
 * static folder, file name and the shouldGenerateThumb flag. saveBitmapToFile then reads that
 * state. So the call order matters: without a prior reset, the flag stays false and nothing is
 * written.
 */
package dhq.data;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import dhq.common.util.FileUtil;
import dhq.common.util.PathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ThumbGenParamsUtil {
	public static String thumbTimeFull = "";
	public static String thumbTimeName = "";
	public static String thumbTimeFolder = "";
	public static boolean shouldGenerateThumb = false;
	
	public static boolean reSetThumbGenParams(){
		// The minute-precision stamp makes the method return true only once per clock minute;
		// repeated calls within the same minute return false and leave the fields unchanged.
		String cmpTimeFull = new SimpleDateFormat("yyyy-MM-dd-HH_mm", Locale.US).format(new Date());
		if(!cmpTimeFull.equalsIgnoreCase(ThumbGenParamsUtil.thumbTimeFull)){
			ThumbGenParamsUtil.shouldGenerateThumb = true;
			ThumbGenParamsUtil.thumbTimeFull = cmpTimeFull;
			// The split on "_" separates the minute from the rest. At 14:07, resStrs[1] is "07",
			// giving "07.jpg", and resStrs[0] is the date with "-14" appended, which becomes the
			// hourly subfolder under the temporary thumb folder.
			String[] resStrs = ThumbGenParamsUtil.thumbTimeFull.split("_");
			ThumbGenParamsUtil.thumbTimeName = resStrs[1] + ".jpg";
			ThumbGenParamsUtil.thumbTimeFolder = PathUtil.GetTemporaryFolder("thumb") + resStrs[0];
			
			return true;
		}
		else
			return false;
	}
	
	
	 public static Bitmap createThumbnail(Bitmap source, int width, int height) {  
         Bitmap thumbnail = createConditionalThumbnail(source, width, height);  
         return thumbnail;  
     }  
	 
	 /**
	  * Keeps the aspect ratio and fits the longer side. A square or landscape image takes the
	  * given width: 640x480 with width 160 scales by 0.25 to 160x120. A portrait image takes the
	  * given height: 480x640 with height 160 becomes 120x160.
	  */
	 private static Bitmap createConditionalThumbnail(Bitmap image,int width,int height){
		 int nWidth = image.getWidth();  
         int nHeight = image.getHeight();
         if(nWidth >= nHeight){
        	 float scaleWidth  = ((float)width / nWidth);

        	 return Bitmap.createScaledBitmap(image, width, (int)Math.round((nHeight * scaleWidth)), true);
         }
         else{
        	 float scaleHeight = ((float)height / nHeight);

        	 return Bitmap.createScaledBitmap(image, (int)Math.round((nWidth * scaleHeight)), height, true);
         }
	 }
	 
	 public static Bitmap createThumbnail2(Bitmap source, int width, int height) {  
	        // Unlike createThumbnail, this centre-crops to exactly width by height instead of
	        // keeping the whole image.
	        return  ThumbnailUtils.extractThumbnail(source, width, height);
	     }  
	 
	 public static void saveBitmapToFile(Bitmap bitmap) {
		 if(ThumbGenParamsUtil.shouldGenerateThumb){
			 FileOutputStream outStream = null;
		     try {
			       FileUtil.mkdirs(ThumbGenParamsUtil.thumbTimeFolder);
			  
			       // A second save within the same minute reuses this path and overwrites the
			       // earlier file.
			       String location = ThumbGenParamsUtil.thumbTimeFolder + "/" + ThumbGenParamsUtil.thumbTimeName;
			       File file = new File(location);
			       outStream = new FileOutputStream(file);
			       bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
			   } catch (IOException e) {
				   // Write failures are only printed, so the caller is never told the thumbnail
				   // was not saved.
				   e.printStackTrace();
			   } finally {
				   try{
					   if(outStream != null){
						   outStream.close();
					   }
				   }
				   catch(IOException ex){
					   ex.printStackTrace();
				   }
			   }
		 }
	   }
}
