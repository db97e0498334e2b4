/*
 * Turns one camera frame into a JPEG file in a per-minute temporary folder, with optional motion
 * detection first. Both constructors copy the frame as NV21, read PhotoSettings, create the shared
 * DetectionCoreSets.detector if none exists yet, and clear its scene-in-motion flag. run() picks a
 * file-name prefix or drops the frame, and works out a rotation from device orientation and the
 * camera's rotation fix. It then either rotates and watermarks with LibYUV and writes the encoded
 * bytes, or decodes them to a Bitmap, rotates it and re-encodes it. Each file is written as
 * name_temp and renamed. Saved names not starting with "Local_" raise CoreParams.gUploadingCount.
 */
package dhq.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.Log;

import dhq.Iface.IMSGUpdater;
import dhq.LibYUVUtil;
import dhq.WaterMarkUtil;
import dhq.cloudcamera.CameraService;
import dhq.common.util.LocalResource;
import dhq.common.util.PathUtil;
import dhq.common.util.StringUtil;
import dhq.data.CoreParams;
import dhq.data.ScreenOrientation;
import dhq.data.ThumbGenParamsUtil;
import dhq.detection.DetectionCoreSets;
import dhq.detection.OpenCVMotionDetection;
import dhq.detection.RgbMotionDetection;
import dhq.ui.AppBase;
import dhq.util.CameraUtils;
import dhq.util.PhotoSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class WorkImageII implements Runnable {
    private static final int pictureNum = 0;
    /**
     * Static and shared by every instance: it is set to System.currentTimeMillis() whenever a
     * frame whose name starts with "Periodical_" reaches the end of a save branch.
     */
    public static long lastPeriodGenerateTime;
    private final int mWidth, mHeight;
    /**
     * NV21 bytes of the frame, width mWidth and height mHeight. run() sets it to null when the
     * frame is dropped and after a Bitmap-path save.
     */
    private byte[] mData;
    private final int mQuality;
    private final PhotoSettings mSettings;
    private final IMSGUpdater mTextUpdater;
    /**
     * Base file name of the photo. run() prepends "Alarm_", "Local_record_" or "Periodical_", and
     * that prefix later decides the counters.
     */
    private String timeTemp = "";
    private String minuteStr = "";
    private final boolean shouldSendWithNewSecond;
    private final boolean shouldPeriod;
    private final boolean mShouldDetect;


    /**
     * Copies the frame so the caller's preview buffer can be reused at once. The detector is only
     * created while the static field is null, so the first instance's openCVLibSupport setting
     * fixes the detector type for every later frame.
     */
    public WorkImageII(IMSGUpdater updater, byte[] data, Camera.Size size, int quality,
                       String timeTemp, String minuteStr, boolean shouldSend, boolean mShouldDetect, boolean shouldPeriod) {
        this.mTextUpdater = updater;
        this.shouldSendWithNewSecond = shouldSend;
        this.mShouldDetect = mShouldDetect;
        mData = new byte[data.length];
        long s1 = System.currentTimeMillis();
        System.arraycopy(data, 0, mData, 0, data.length);
        Log.e("WorkImageII-Tag","WorkImageII()---"+(System.currentTimeMillis() - s1));
        mWidth = size.width;
        mHeight = size.height;
        mQuality = quality;
        this.timeTemp = timeTemp;
        this.minuteStr = minuteStr;
        mSettings = new PhotoSettings(AppBase.getAppBaseInstance());

        if (DetectionCoreSets.detector == null) {
            if (mSettings.openCVLibSupport) {
                DetectionCoreSets.detector = new OpenCVMotionDetection(CameraService.openCVUtil);
            } else {
                DetectionCoreSets.detector = new RgbMotionDetection();
            }
        }
        // Every new frame job resets the shared scene-in-motion flag, whatever detection later
        // decides.
        DetectionCoreSets.setSceneInMotion(false);
        this.shouldPeriod = shouldPeriod;
    }

    /**
     * A CameraX frame: format YV12 marks planar I420 (Y, U, V), which is turned into NV21 here;
     * fileName is the photo's name, minuteStr its minute folder. onlyActionFile saves the
     * per-second local record, needMotionKey runs the motion check, period marks the hourly photo.
     */
    public WorkImageII(IMSGUpdater updater, byte[] data, int format, android.util.Size size, int quality,
                       String fileName, String minuteStr, boolean onlyActionFile, boolean needMotionKey,
                       boolean period, boolean taken) {
        this.mTextUpdater = updater;
        this.shouldSendWithNewSecond = onlyActionFile;
        this.mShouldDetect = needMotionKey;
        mWidth = size.getWidth();
        mHeight = size.getHeight();
        // The YV12 frame is read as Y, U, V planes and interleaved into NV21; any other format is
        // assumed to be NV21 already and is cloned.
        mData = format == ImageFormat.YV12 ? i420ToNV21(data, mWidth, mHeight) : data.clone();
        mQuality = quality;
        this.timeTemp = fileName;
        this.minuteStr = minuteStr;
        mSettings = new PhotoSettings(AppBase.getAppBaseInstance());
        if (DetectionCoreSets.detector == null) {
            if (mSettings.openCVLibSupport) {
                DetectionCoreSets.detector = new OpenCVMotionDetection(CameraService.openCVUtil);
            } else {
                DetectionCoreSets.detector = new RgbMotionDetection();
            }
        }
        DetectionCoreSets.setSceneInMotion(false);
        this.shouldPeriod = period;
    }

    /**
     * Repacks planar I420 (Y plane, then U quarter plane, then V quarter plane) into NV21 (Y
     * plane, then interleaved V,U pairs). Example: a 4x2 frame gives ySize 8 and uvSize 2; the
     * output has 12 bytes, with nv21[8] = i420[10] (first V) and nv21[9] = i420[8] (first U).
     * Width and height must be even for ySize / 4 to match the chroma size. The input needs at
     * least ySize + 2 * uvSize bytes, or the copy throws ArrayIndexOutOfBoundsException.
     */
    private static byte[] i420ToNV21(byte[] i420, int width, int height) {
        int ySize = width * height;
        int uvSize = ySize / 4;
        byte[] nv21 = new byte[ySize + uvSize * 2];
        System.arraycopy(i420, 0, nv21, 0, ySize);
        for (int i = 0; i < uvSize; i++) {
            nv21[ySize + 2 * i] = i420[ySize + uvSize + i];
            nv21[ySize + 2 * i + 1] = i420[ySize + i];
        }
        return nv21;
    }

    @Override
    public void run() {
        long s1 = System.currentTimeMillis();
        // Neither constructor leaves mData null, so this exit only happens when run() is called
        // again after an earlier run cleared the buffer. The updater, when present, is then told
        // the job finished.
        if (mData == null) {
            if (mTextUpdater == null) {
                Log.v("CameraService", "PhotoLock released!");
            } else {
                Log.v("MobileWebCam", "PhotoLock released!");
            }
            if (mTextUpdater != null) {
                mTextUpdater.JobFinished();
            }
            return;
        }

        // Periodic frames skip detection and take the else branch, so they always get the
        // "Periodical_" prefix even when detection was requested.
        if(mShouldDetect && !shouldPeriod){
            try {
                // Mode 1, or an account flagged accountInIssues on a per-second frame, skips the
                // detector and keeps the frame. Only the second case adds "Local_record_"; mode 1
                // alone leaves the name bare, so it counts as an upload later.
                if(mSettings.motionAndRecordValue()==1
                        ||(mSettings.accountInIssues && shouldSendWithNewSecond)){
                    if(mSettings.accountInIssues && shouldSendWithNewSecond){
                        this.timeTemp = "Local_record_" + this.timeTemp;
                    }
                }else{
                    // The detector is given the preview size from the settings, not this frame's
                    // mWidth and mHeight.
                    boolean hasDetected = DetectionCoreSets.detector.detect(mData, mSettings.previewW, mSettings.preViewH, mSettings.mMotionPixels);
                    // A frame becomes an alarm either from motion found in this frame or from
                    // DetectionCoreSets.MotionCheckedIn10S(). The toast text tells the two cases
                    // apart.
                    if (hasDetected || DetectionCoreSets.MotionCheckedIn10S()) {
                        this.timeTemp = "Alarm_" + this.timeTemp;
                        if(mTextUpdater!=null){
                            if(hasDetected){
                                mTextUpdater.Toast(LocalResource.getInstance().GetString("motion_detect"), 1000);
                            }else{
                                mTextUpdater.Toast(LocalResource.getInstance().GetString("motion_scene"), 1000);
                            }
                        }
                    }else{
                        if(mTextUpdater!=null){
                            mTextUpdater.Toast(LocalResource.getInstance().GetString("no_motion_detect"), 1000);
                        }
                        // A per-second frame without motion is still saved as a local record. In
                        // mode 0 any other frame is dropped with no file and no counter change;
                        // other modes fall through and save it with its bare name.
                        if(shouldSendWithNewSecond){
                            this.timeTemp = "Local_record_" + this.timeTemp;
                        }else{
                            if(mSettings.motionAndRecordValue()==0){
                                mData = null;
                                System.gc();
                                return;
                            }
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                System.gc();
            }
        }
        else{
            if(shouldPeriod){
                this.timeTemp = "Periodical_" + this.timeTemp;
            }
            else if(shouldSendWithNewSecond){
                this.timeTemp = "Local_record_" + this.timeTemp;
            }
        }

        if (mData != null) {
            // 1 selects the front camera, anything else the back camera
            int type = 0;
            if (mSettings.cameraSelect == 1) {
                type = 1;
            } else if (mSettings.cameraSelect == 0) {
                type = 0;
            }
            ScreenOrientation oritation = CameraUtils.getCameraDeviceOritation(CameraService.gOrientation);
            // Base rotation in degrees by orientation. Back camera: portrait 90, reversed portrait
            // 270, reversed landscape 180, otherwise 0. Front camera: portrait 270, reversed
            // portrait 90, reversed landscape 180. Example: a front camera held in portrait with
            // rotation_fix_1 = 1 gives (270 + 90) % 360 = 0.
            int rotation = 0;
            if (mSettings.cameraSelect == 0) {
                rotation = 0;
                if (oritation == ScreenOrientation.PORTRAIT)
                    rotation = 90;
                if (oritation == ScreenOrientation.REVERSED_PORTRAIT)
                    rotation = 270;
                if (oritation == ScreenOrientation.REVERSED_LANDSCAPE)
                    rotation = 180;
            } else {
                rotation = 0;
                if (oritation == ScreenOrientation.PORTRAIT)
                    rotation = 270;
                if (oritation == ScreenOrientation.REVERSED_PORTRAIT)
                    rotation = 90;
                if (oritation == ScreenOrientation.REVERSED_LANDSCAPE)
                    rotation =  180;
            }
            // The user's rotation fix of the camera ("Rotate once") adds quarter turns, as for clips.
            rotation = (rotation + 90 * (type == 1 ? mSettings.rotation_fix_1 : mSettings.rotation_fix_0)) % 360;
            // drawH carries the output width and drawW the output height, as they are passed to
            // YuvImage below. For 0 or 180 degrees they keep the frame's size. For 90 or 270 they
            // swap, so a 640x480 frame turned 90 degrees encodes 480 wide and 640 high.
            int drawH;
            int drawW;

            if (rotation == 0 || rotation == 180) {
                drawH = mWidth;
                drawW = mHeight;
            } else {
                drawH = mHeight;
                drawW = mWidth;
            }

            // LibYUV path: the frame is converted to I420, rotated when needed, watermarked on the
            // rotated layout using the rotated dimensions, then converted back to NV21. The JPEG
            // encoded below is therefore already upright.
            if (mSettings.yuvLibSupport) {
                byte[] temp = LibYUVUtil.NV21ToI420(mData, mWidth, mHeight);
                if (rotation != 0) {
                    temp = LibYUVUtil.I420Rotate(temp, mWidth, mHeight, rotation);
                    if (mSettings.watermark_on) {
                        String watermarkStr = StringUtil.getWaterTimeStr(mSettings.watermark_format, mSettings.watermark_org, AppBase.getAppBaseInstance());
                        WaterMarkUtil.waterMark(temp, drawH, drawW, watermarkStr);
                    }
                } else if (mSettings.watermark_on) {
                    String watermarkStr = StringUtil.getWaterTimeStr(mSettings.watermark_format, mSettings.watermark_org, AppBase.getAppBaseInstance());
                    WaterMarkUtil.waterMark(temp, drawH, drawW, watermarkStr);
                }
                mData = LibYUVUtil.I420ToNV21(temp, mWidth, mHeight);
            }

            // With librarySupport the encoder uses the rotated dimensions. Without it the frame's
            // own dimensions are used, and the later Bitmap step does the rotation instead.
            if (mSettings.librarySupport) {
                if (rotation == 0 || rotation == 180) {
                    drawH = mWidth;
                    drawW = mHeight;
                } else {
                    drawH = mHeight;
                    drawW = mWidth;
                }
            } else {
                drawH = mWidth;
                drawW = mHeight;
            }
            // The whole frame is encoded at the caller's quality. The LibYUV path stores this JPEG
            // as is, while the Bitmap path decodes it again.
            YuvImage image = new YuvImage(mData, ImageFormat.NV21, drawH, drawW, null);
            ByteArrayOutputStream outstr = new ByteArrayOutputStream();
            Rect rect = new Rect(0, 0, drawH, drawW);
            image.compressToJpeg(rect, mQuality, outstr);

            // LibYUV path: the encoded bytes are written straight to the file with no Bitmap round
            // trip. A Bitmap is decoded only when a thumbnail is due, and this branch returns
            // without the final log at the bottom.
            if (mSettings.yuvLibSupport) {
                Bitmap bitmapOrg = null;
                byte[] data = new byte[0];

                try {
                    String tempPath = PathUtil.GetTemporaryFolder("image");

                    // Frames of one minute share a folder named by the temporary image folder plus
                    // minuteStr plus ".no.img"; mkdirs creates any missing parents.
                    File fileDir = new File(tempPath + minuteStr+".no.img");
                    if(!fileDir.exists()){
                        fileDir.mkdirs();
                    }
                    // Bytes go to a "_temp" file that is renamed only after the stream is closed,
                    // so the final name never points to a partly written JPEG.
                    File _file = new File(fileDir.getAbsolutePath()+"/"+this.timeTemp+"_temp");
                    if (!_file.exists()) {
                        _file.createNewFile();
                    }
                    if (_file.exists()) {
                        FileOutputStream fOut = new FileOutputStream(_file);
                        fOut.write(outstr.toByteArray());
                        try {
                            fOut.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        _file.renameTo(new File(fileDir.getAbsolutePath()+"/"+this.timeTemp));

                        // The thumbnail is made only when ThumbGenParamsUtil.reSetThumbGenParams()
                        // returns true. If decoding runs out of memory, it is retried as RGB_565,
                        // then as RGB_565 at half size. The finally block makes a 240x180
                        // thumbnail from any decoded Bitmap and clears shouldGenerateThumb once it
                        // is saved.
                        if (ThumbGenParamsUtil.reSetThumbGenParams()) {
                            try {
                                data = outstr.toByteArray();
                                bitmapOrg = BitmapFactory.decodeByteArray(data, 0, data.length);
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                                try {
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                                    bitmapOrg = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                                } catch (OutOfMemoryError e1) {
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                                    options.inSampleSize = 2;
                                    bitmapOrg = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                                }
                            } finally {
                                if (bitmapOrg != null) {
                                    Bitmap thumbnail = ThumbGenParamsUtil.createThumbnail(bitmapOrg, 240, 180);
                                    if (thumbnail != null) {
                                        ThumbGenParamsUtil.saveBitmapToFile(thumbnail);
                                        ThumbGenParamsUtil.shouldGenerateThumb = false;
                                        if (thumbnail != null) {
                                            thumbnail.recycle();
                                            thumbnail = null;
                                        }
                                    }
                                }
                                if (bitmapOrg != null) {
                                    bitmapOrg.recycle();
                                    bitmapOrg = null;
                                }
                            }
                        }
                    }
                }catch ( Exception e ){
                    e.printStackTrace();
                }finally {
                    try {
                        outstr.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        System.gc();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // These updates run after the try block, so they happen even when writing the file
                // threw. Any name not starting with "Local_" counts as an upload, including a bare
                // name and "Alarm_".
                if (timeTemp != null && !timeTemp.startsWith("Local_")) {
                    CoreParams.gUploadingCount += 1;
                }
                if(timeTemp != null && timeTemp.startsWith("Periodical_")){
                    lastPeriodGenerateTime = System.currentTimeMillis();
                }
                Log.e("WorkImageII-Tag"," save ---"+(System.currentTimeMillis() - s1));
                return;
            }

            // Bitmap path: the JPEG is decoded to a Bitmap. If memory runs out, it is retried as
            // RGB_565 at half size, then at quarter size; the stream is closed whichever way
            // decoding ends.
            Bitmap bitmapOrg = null;
            byte[] data = new byte[0];
            try {
                data = outstr.toByteArray();
                bitmapOrg = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inSampleSize = 2;
                    bitmapOrg = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                } catch (OutOfMemoryError e1) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inSampleSize = 4;
                    bitmapOrg = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                }
            } finally {
                try {
                    outstr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // When CoreParams.useLibYuv and librarySupport are both set the pixels are taken as
            // already rotated; otherwise the Bitmap is turned by the orientation table for the
            // selected camera. A -90 turn equals the 270 used above. With no matching orientation,
            // rotaingImage stays the same object as bitmapOrg.
            if (bitmapOrg != null) {
                Bitmap rotaingImage = null;
                if(CoreParams.useLibYuv && mSettings.librarySupport){
                    rotaingImage = bitmapOrg;
                } else if (type == 0){
                    rotaingImage = bitmapOrg;
                    if (oritation == ScreenOrientation.PORTRAIT)
                        rotaingImage = CameraUtils.rotaingImageView(90, bitmapOrg);
                    if (oritation == ScreenOrientation.REVERSED_PORTRAIT)
                        rotaingImage = CameraUtils.rotaingImageView(-90, bitmapOrg);
                    if(oritation == ScreenOrientation.REVERSED_LANDSCAPE) {
                        rotaingImage = CameraUtils.rotaingImageView(180, bitmapOrg);
                    }
                } else {
                    rotaingImage = bitmapOrg;
                    if (oritation == ScreenOrientation.PORTRAIT)
                        rotaingImage = CameraUtils.rotaingImageView(270, bitmapOrg);
                    if (oritation == ScreenOrientation.REVERSED_PORTRAIT)
                        rotaingImage = CameraUtils.rotaingImageView(90, bitmapOrg);
                    if(oritation == ScreenOrientation.REVERSED_LANDSCAPE) {
                        rotaingImage = CameraUtils.rotaingImageView(180, bitmapOrg);
                    }
                }

                Log.v("MobileWebCam", "Workimage: imprint done");

                // The file is written only when the frame buffer is non-empty and a Bitmap exists.
                // The re-encode uses JPEG quality 100, so mQuality only affected the first
                // encoding.
                if (mData != null && mData.length > 0 && rotaingImage != null) {
                    try {
                        String tempPath = PathUtil.GetTemporaryFolder("image");

                        File fileDir = new File(tempPath + minuteStr+".no.img");
                        if(!fileDir.exists()){
                            fileDir.mkdirs();
                        }
                        File _file = new File(fileDir.getAbsolutePath()+"/"+this.timeTemp+"_temp");
                        if (!_file.exists()) {
                            _file.createNewFile();
                        }
                        if (_file.exists()) {
                            FileOutputStream fOut = new FileOutputStream(_file);
                            rotaingImage.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                            try {
                                fOut.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            _file.renameTo(new File(fileDir.getAbsolutePath()+"/"+this.timeTemp));

                            // On this path a thumbnail is also gated by
                            // CoreParams.supportWebRTCByAPI, and it is made from the rotated
                            // Bitmap.
                            if (CoreParams.supportWebRTCByAPI) {
                                if (ThumbGenParamsUtil.reSetThumbGenParams()) {
                                    Bitmap thumbnail = ThumbGenParamsUtil.createThumbnail(rotaingImage, 240, 180);
                                    if (thumbnail != null) {
                                        ThumbGenParamsUtil.saveBitmapToFile(thumbnail);
                                        ThumbGenParamsUtil.shouldGenerateThumb = false;
                                        if (thumbnail != null) {
                                            thumbnail.recycle();
                                            thumbnail = null;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            rotaingImage.recycle();
                            if (bitmapOrg != null) {
                                bitmapOrg.recycle();
                            }
                            // Clearing the buffer means a second run() on this instance takes the
                            // early exit at the top.
                            mData = null;
                            System.gc();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (timeTemp != null && !timeTemp.startsWith("Local_")) {
                        CoreParams.gUploadingCount += 1;
                    }
                    if(timeTemp != null && timeTemp.startsWith("Periodical_")){
                        lastPeriodGenerateTime = System.currentTimeMillis();
                    }
                } else {
                    // Reached when the frame buffer is empty or no rotated Bitmap was produced;
                    // nothing is written and no counter changes.
                    Log.e("UploadFTPVideoTask", "Skipped image of size 0!");
                }
            }
        }
        // Also reached when JPEG decoding gave no Bitmap, in which case nothing was written.
        System.gc();
        Log.v("MobileWebCam", "PhotoLock released!");
    }

}
