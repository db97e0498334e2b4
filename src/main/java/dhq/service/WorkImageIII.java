/*
 * Runnable that turns one captured JPEG frame into a saved image file. The constructor makes sure
 * the shared motion detector in DetectionCoreSets exists and clears its scene-in-motion flag.
 * run() then may test the frame for motion, picks a filename prefix, decodes the bytes with
 * memory-saving fallbacks, rotates them to the device orientation, watermarks them, and writes the
 * JPEG into a per-minute folder. run() clears mData and recycles its bitmaps, so a second run on
 * the same instance only reaches the empty-data path.
 */
package dhq.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.Log;

import dhq.Iface.IMSGUpdater;
import dhq.WaterMarkUtil;
import dhq.cloudcamera.CameraService;
import dhq.common.util.LocalResource;
import dhq.common.util.LogUtil;
import dhq.common.util.PathUtil;
import dhq.common.util.StringUtil;
import dhq.data.ScreenOrientation;
import dhq.detection.DetectionCoreSets;
import dhq.detection.OpenCVMotionDetection;
import dhq.detection.RgbMotionDetection;
import dhq.ui.AppBase;
import dhq.util.CameraUtils;
import dhq.util.PhotoSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WorkImageIII implements Runnable {
    private final IMSGUpdater mTextUpdater;
    private final PhotoSettings mSettings;
    /**
     * JPEG bytes of the frame; set to null when the frame is dropped or after saving, which the
     * null checks in run() rely on.
     */
    private byte[] mData;
    private final Camera.Size mSize;
    private final int mQuality;
    /**
     * Decoded bitmap; toSaveBmp is either this object or a copied or rotated one, and the finally
     * block recycles both.
     */
    private Bitmap gBmp = null;
    /**
     * When true, motion detection is skipped and the file gets the Periodical_ prefix.
     */
    private boolean shouldPeriod;
    /**
     * Names the subfolder: the image goes under the temporary image folder in minuteStr plus
     * ".no.img".
     */
    private String minuteStr;
    /**
     * Static, so shared by all instances: set to the wall-clock time after each file is written
     * and renamed.
     */
    public static long lastGenerateTime = 0;

    public WorkImageIII(IMSGUpdater textUpdater, byte[] data, Camera.Size size, int quality, String minuteStr, boolean shouldPeriod) {
        this.mTextUpdater = textUpdater;
        this.mData = data;
        this.mSize = size;
        this.mQuality = quality;
        this.minuteStr = minuteStr;
        this.mSettings = new PhotoSettings(AppBase.getAppBaseInstance());
        // The detector is a static shared across instances, so only the first WorkImageIII builds
        // it; OpenCV is chosen only when the settings report library support.
        if(DetectionCoreSets.detector == null) {
            if(mSettings.openCVLibSupport) {
                DetectionCoreSets.detector =  new OpenCVMotionDetection(CameraService.openCVUtil);
            } else {
                DetectionCoreSets.detector = new RgbMotionDetection();
            }
        }
        // Cleared on every construction, before run() decides whether this frame is in motion.
        DetectionCoreSets.setSceneInMotion(false);
        this.shouldPeriod = shouldPeriod;
    }

    @Override
    public void run() {
        // No frame data: log, tell the updater the job finished, and stop; the save path below
        // does not call JobFinished.
        if (mData == null) {
            if (mTextUpdater == null)
                Log.v("CameraService", "PhotoLock released!");
            else
                Log.v("MobileWebCam", "PhotoLock released!");
            if (mTextUpdater != null)
                mTextUpdater.JobFinished();
            return;
        }
        // Base name is the current time to the millisecond in the pattern yyyy-MM-dd-HH_mm_ss_SSS
        // followed by ".no.jpg"; prefixes are added below.
        String fileName = new SimpleDateFormat("yyyy-MM-dd-HH_mm_ss_SSS", Locale.US).format(new Date()) + ".no.jpg";
        try {
            // Mode 1 or a periodic shot skips detection. Otherwise the preview-size frame is
            // tested against mMotionPixels: no motion and no recent motion gives a toast, and in
            // mode 0 the frame is dropped; other modes still save it under the plain name.
            if (mSettings.motionAndRecordValue() != 1 && !shouldPeriod) {
                boolean bMotion = DetectionCoreSets.detector.detect(mData, mSettings.previewW, mSettings.preViewH, mSettings.mMotionPixels);
                if (!bMotion && !DetectionCoreSets.MotionCheckedIn10S()) {
                    if(mTextUpdater != null)
                        mTextUpdater.Toast(LocalResource.getInstance().GetString("no_motion_detect"), 1000);
                    if (mSettings.motionAndRecordValue() == 0) {
                        mData = null;
                        System.gc();
                        return;
                    }
                } else {
                    // Either this frame moved or DetectionCoreSets reports recent motion, so the
                    // file is saved as an alarm image.
                    fileName = "Alarm_" + fileName;
                    if(mTextUpdater != null) {
                        if (bMotion)
                            mTextUpdater.Toast(LocalResource.getInstance().GetString("motion_detect"), 1000);
                        else
                            mTextUpdater.Toast(LocalResource.getInstance().GetString("motion_scene"), 1000);
                    }
                }
            } else if(shouldPeriod) {
                fileName = "Periodical_" + fileName;
            }
        } catch (Exception e) {
            // A failure during detection is only logged; the frame still goes on to be saved under
            // whatever name was set so far.
            e.printStackTrace();
            System.gc();
        }

        // Single-pass loop so that break can leave the save path and still reach the final GC and
        // log.
        do {
            if (mData == null)
                break;
            boolean toSavePicAsFrontCam = false;
            // 0 selects back-camera rotation and 1 front-camera rotation; any other value keeps
            // the back-camera case.
            int temp2 = mSettings.cameraSelect;
            if (temp2 == 0) {
                toSavePicAsFrontCam = false;
            } else if (temp2 == 1) {
                toSavePicAsFrontCam = true;
            }
            ScreenOrientation orientation = CameraUtils.getCameraDeviceOritation(CameraService.gOrientation);

            // fall back to cheaper decode settings when running out of memory
            try{
                // Default decode; a null result for undecodable bytes skips the rest of the loop.
                gBmp = BitmapFactory.decodeByteArray(mData, 0, mData.length);
            }catch(OutOfMemoryError e){
                LogUtil.logInfoToFileTemp("HandleImgDataTemp.txt", fileName+" -> decodeByteArray2bmp ... OutOfMemoryError");
                try{
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 uses half the memory per pixel of the default ARGB_8888: a 1920x1080
                    // frame drops from about 8.3 MB to 4.1 MB.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    gBmp = BitmapFactory.decodeByteArray(mData, 0, mData.length, options);
                }catch(OutOfMemoryError f){
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    // Sample size 2 halves width and height, so 1920x1080 decodes to 960x540,
                    // about 1 MB in RGB_565.
                    options.inSampleSize = 2;
                    gBmp = BitmapFactory.decodeByteArray(mData, 0, mData.length, options);
                }
                e.printStackTrace();
            }

            if (gBmp != null) {
                Bitmap toSaveBmp = gBmp;
                LogUtil.logInfoToFileTemp("HandleImgDataTemp.txt", fileName+" -> toRotate ...");
                if (!toSavePicAsFrontCam) {
                    if (orientation == ScreenOrientation.LANDSCAPE) {
                        // Landscape needs no rotation; a mutable copy is taken instead of reusing
                        // gBmp.
                        toSaveBmp = gBmp.copy(gBmp.getConfig(), true);
                    }

                    if (orientation == ScreenOrientation.PORTRAIT) {
                        // Back camera: portrait turns 90, reversed portrait -90, reversed
                        // landscape 180; an orientation outside these four leaves toSaveBmp as
                        // gBmp itself.
                        toSaveBmp = CameraUtils.rotaingImageView(90, gBmp);
                    }
                    if (orientation == ScreenOrientation.REVERSED_PORTRAIT) {
                        toSaveBmp = CameraUtils.rotaingImageView(-90, gBmp);
                    }
                    if (orientation == ScreenOrientation.REVERSED_LANDSCAPE) {
                        toSaveBmp = CameraUtils.rotaingImageView(180, gBmp);
                    }
                } else {
                    if (orientation == ScreenOrientation.LANDSCAPE) {
                        toSaveBmp = gBmp.copy(gBmp.getConfig(), true);
                    }

                    if (orientation == ScreenOrientation.PORTRAIT) {
                        // Front camera turns portrait by 270 and reversed portrait by 90, the
                        // opposite directions to the back-camera case.
                        toSaveBmp = CameraUtils.rotaingImageView(270, gBmp);
                    }
                    if (orientation == ScreenOrientation.REVERSED_PORTRAIT) {
                        toSaveBmp = CameraUtils.rotaingImageView(90, gBmp);
                    }
                    if (orientation == ScreenOrientation.REVERSED_LANDSCAPE) {
                        toSaveBmp = CameraUtils.rotaingImageView(180, gBmp);
                    }
                }

                Log.v("MobileWebCam", "Workimage: imprint done");
                // Saving is skipped when the data was already cleared or the rotation produced no
                // bitmap.
                if (mData == null || mData.length <= 0 || toSaveBmp == null) {
                    Log.e("UploadFTPVideoTask", "Skipped image of size 0!");
                    break;
                }
                try {
                    if (mSettings.watermark_on) {
                        String timestr = StringUtil.getWaterTimeStr(mSettings.watermark_format, mSettings.watermark_org, AppBase.getAppBaseInstance());
                        // Stamps the formatted time onto the bitmap that will be written, passing
                        // the configured taken width and height.
                        WaterMarkUtil.waterMarkII(toSaveBmp, mSettings.takenW, mSettings.takenH, timestr);
                    }
                    String imagePath = PathUtil.GetTemporaryFolder("image");
                    String minuteFolderSuffix = minuteStr + ".no.img";
                    // One folder per minuteStr, created on demand.
                    File imgFolder = new File(imagePath+minuteFolderSuffix);
                    if(!imgFolder.exists())
                        imgFolder.mkdirs();

                    // write to a temporary file first, then rename it to the final name
                    File theDestination = new File(imgFolder.getAbsolutePath() + "/" + fileName + "_temp");
                    if (!theDestination.exists()) {
                        theDestination.createNewFile();
                    }
                    // createNewFile's result is ignored, so existence is checked again before
                    // writing; if the file is still missing, only a log line is written.
                    if (theDestination.exists()) {
                        FileOutputStream out = new FileOutputStream(theDestination);
                        // Full-quality JPEG; the temp file gets its final name only after the
                        // stream is closed, so a reader of the final name never meets a partly
                        // written file.
                        toSaveBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        try {
                            out.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        File theNDes = new File(imgFolder.getAbsolutePath() + "/" + fileName);
                        theDestination.renameTo(theNDes);
                        // Recorded after the rename is attempted, as the time of the most recently
                        // produced image.
                        lastGenerateTime = System.currentTimeMillis();
                    }else{
                        LogUtil.logInfoToFileTemp("HandleImgDataTemp.txt", fileName+" -> toSaveAsFile ... no target file");
                    }
                } catch (Exception e) {
                    LogUtil.logInfoToFileTemp("HandleImgDataTemp.txt", fileName+" -> toSaveAsFile ... "+e.getMessage());
                    e.printStackTrace();
                }finally {
                    try {
                        // Runs whether or not writing threw: frees both bitmaps and the frame
                        // bytes so this instance holds no large buffers.
                        toSaveBmp.recycle();
                        if (gBmp != null) {
                            gBmp.recycle();
                            gBmp = null;
                        }

                        mData = null;
                        System.gc();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        } while (false);
        System.gc();
        Log.v("MobileWebCam", "PhotoLock released!");
    }
}
