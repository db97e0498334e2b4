/*
 * Processes one captured bitmap on a worker thread and saves it as a JPEG. When detection applies,
 * run checks a scaled green-channel copy for motion with the detector shared in DetectionCoreSets.
 * The result decides the file prefix ("Alarm_", "Periodical_" or none), or whether the frame is
 * dropped. The image is then rotated to the device orientation, optionally watermarked, and
 * written to a per-minute folder through a temp file and a rename. lastGenerateTime is a shared
 * static that changes only after a successful rename.
 */
package dhq.service;

import android.graphics.Bitmap;
import android.util.Log;

import dhq.Iface.IMSGUpdater;
import dhq.WaterMarkUtil;
import dhq.cloudcamera.CameraLifecycleService;
import dhq.common.util.LocalResource;
import dhq.common.util.LogUtil;
import dhq.common.util.PathUtil;
import dhq.common.util.StringUtil;
import dhq.common.util.xlog.XLog;
import dhq.data.ScreenOrientation;
import dhq.detection.DetectionCoreSets;
import dhq.detection.RgbMotionDetection;
import dhq.ui.AppBase;
import dhq.util.CameraUtils;
import dhq.util.PhotoSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 拍照任务类
 * 
 * 对位图做运动检测、旋转、加水印并保存
 * 实现Runnable接口
 */
public class WorkImageXTaken implements Runnable {
    
    private static final String TAG = "WorkImageXTaken";
    
    /** 文字更新器 */
    private final IMSGUpdater mTextUpdater;
    /** 拍照设置 */
    private final PhotoSettings mSettings;
    
    /** 原始位图 */
    private final Bitmap sourceBitmap;
    /** 图片质量 */
    private final int mQuality;
    /** 分钟字符串 */
    private final String minuteStr;
    /** 是否需要定时拍摄 */
    private final boolean shouldPeriod;
    
    /** 上次生成时间 */
    public static long lastGenerateTime = System.currentTimeMillis();
    /** 是否需要定时拍摄 */
    public static boolean needPeriod = false;
    
    /**
     * 构造函数
     * 
     * @param mTextUpdater 文字更新器
     * @param sourceBitmap 原始位图
     * @param mQuality 图片质量
     * @param minuteStr 分钟字符串
     * @param shouldPeriod 是否需要定时拍摄
     */
    public WorkImageXTaken(IMSGUpdater mTextUpdater,
                          Bitmap sourceBitmap,
                          int mQuality, String minuteStr,
                          boolean shouldPeriod) {
        // 回调允许为空
        this.mTextUpdater = mTextUpdater;
        this.sourceBitmap = sourceBitmap;
        this.mQuality = mQuality;
        this.minuteStr = minuteStr;
        this.shouldPeriod = shouldPeriod;
        // Settings are read once, when the task is built; motionAndRecordValue, mMotionPixels and
        // the watermark fields all come from this object.
        this.mSettings = new PhotoSettings(AppBase.getAppBaseInstance());
    }

    @Override
    public void run() {
        // 检查位图是否有效
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            // A null or recycled bitmap cannot be processed, but the updater still receives
            // JobFinished.
            notifyJobFinish();
            return;
        }
        
        // 初始化运动检测器
        initMotionDetector();
        
        // 生成文件名
        String fileName = generateFileName();
        
        // Exceptions here are only logged, and the image is still saved under whatever name
        // fileName holds at that point.
        try {
            // 判断是否需要运动检测
            if (needMotionDetection()) {
                // When motion is found the name becomes "Alarm_<timestamp>.no.jpg".
                if (doMotionDetection()) {
                    // 检测到运动
                    fileName = "Alarm_" + fileName;
                    showToast("motion_detect");
                } else {
                    // 未检测到运动
                    showToast("no_motion_detect");
                    // 根据设置决定是否保存
                    if (mSettings.motionAndRecordValue() == 0) {
                        // 不保存
                        recycleBitmap(sourceBitmap);
                        // A setting value of 0 drops frames without motion. The source is recycled
                        // here because processAndSaveImage, which normally recycles it, is
                        // skipped.
                        notifyJobFinish();
                        return;
                    }
                }
            } else if (shouldPeriod) {
                // 定时拍摄
                fileName = "Periodical_" + fileName;
            }
        } catch (Exception e) {
            XLog.logINFOToFile(TAG, "运动检测异常: " + e.getMessage());
        }
        
        // 处理图片并保存
        processAndSaveImage(fileName);
        
        // 通知任务完成
        notifyJobFinish();
    }
    
    /**
     * 初始化运动检测器
     */
    private void initMotionDetector() {
        // The detector is created lazily on first use and then reused by later tasks rather than
        // rebuilt for each frame.
        if (DetectionCoreSets.detector_xTaken == null) {
            // 创建运动检测器
            DetectionCoreSets.detector_xTaken = new RgbMotionDetection();
        }
        // 设置未检测到运动
        DetectionCoreSets.setSceneInMotion(false);
    }
    
    /**
     * 生成文件名
     * 
     * @return 文件名
     */
    private String generateFileName() {
        // 获取当前时间
        final SimpleDateFormat sdf = new SimpleDateFormat(
            "yyyy-MM-dd-HH_mm_ss_SSS", Locale.US);
        // The pattern gives date, hour_minute_second and milliseconds, so two captures within the
        // same second still get distinct names.
        final String dateTime = sdf.format(new Date());
        // 添加后缀
        return dateTime + ".no.jpg";
    }
    
    /**
     * 判断是否需要运动检测
     * 
     * @return 如果需要运动检测返回true,否则返回false
     */
    private boolean needMotionDetection() {
        // Detection is skipped when the setting is 1 and for every periodical capture.
        return mSettings.motionAndRecordValue() != 1
                && !shouldPeriod;
    }
    
    /**
     * 执行运动检测
     * 
     * @return 如果检测到运动返回true,否则返回false
     */
    private boolean doMotionDetection() {
        Bitmap smallbit = null;
        try {
            // 缩小图片以提高检测速度
            int sourceWidth = sourceBitmap.getWidth();
            int sourceHeight = sourceBitmap.getHeight();
            // Example: a 1920x1080 frame becomes 320x180 (320*1080/1920); a 1080x1920 frame
            // becomes 180x320, so the longer side is always 320.
            int smallWidth = 320;
            int smallHeight;
            if (sourceWidth > sourceHeight) {
                smallHeight = smallWidth * sourceHeight / sourceWidth;
            } else {
                smallHeight = smallWidth;
                smallWidth = smallHeight * sourceWidth / sourceHeight;
            }
            // The floors are 160 wide and 120 high. A 4000x1000 frame would compute 320x80 and be
            // stretched to 320x120.
            smallWidth = Math.max(smallWidth, 160);
            smallHeight = Math.max(smallHeight, 120);
            // Passing false turns bilinear filtering off, which is cheaper; the result only feeds
            // detection.
            smallbit = Bitmap.createScaledBitmap(sourceBitmap, smallWidth,
                    smallHeight, false);
            // 取绿色通道作为灰度数组
            int[] pixelsint = new int[smallWidth * smallHeight];
            smallbit.getPixels(pixelsint, 0, smallWidth, 0, 0, smallWidth,
                    smallHeight);
            byte[] pixels = new byte[smallWidth * smallHeight];
            for (int i = 0; i < pixels.length; ++i) {
                // Each int is ARGB, so bits 8–15 hold green. The byte keeps the 0–255 value,
                // stored as a signed Java byte.
                pixels[i] = (byte) ((pixelsint[i] >> 8) & 0xFF);
            }
            // 执行运动检测
            return DetectionCoreSets.detector_xTaken.detect(pixels,
                    smallWidth, smallHeight, mSettings.mMotionPixels);
        } catch (Exception e) {
            XLog.logINFOToFile(TAG, "运动检测异常: " + e.getMessage());
            // A failed detection counts as no motion, so with setting 0 the frame is discarded.
            return false;
        } finally {
            // Runs on success and on failure; recycleBitmap tolerates the null left when scaling
            // threw.
            recycleBitmap(smallbit);
        }
    }
    
    /**
     * 处理并保存图片
     * 
     * @param fileName 文件名
     */
    private void processAndSaveImage(String fileName) {
        // 旋转后的图片
        Bitmap rotatedBitmap = null;
        
        try {
            // 根据屏幕方向旋转图片
            rotatedBitmap = rotateBitmapByOrientation(sourceBitmap);
            if (rotatedBitmap == null || rotatedBitmap.isRecycled()) {
                // Returns without saving; the finally block still recycles the source.
                return;
            }
            
            // 如果开启了水印,添加时间戳
            if (mSettings.watermark_on) {
                final String time = StringUtil.getWaterTimeStr(
                        mSettings.watermark_format,
                        mSettings.watermark_org,
                        AppBase.getAppBaseInstance());
                final int width = rotatedBitmap.getWidth();
                final int height = rotatedBitmap.getHeight();
                WaterMarkUtil.waterMarkII(rotatedBitmap, width, height, time);
            }
            
            // 保存图片文件
            saveBitmapToFile(rotatedBitmap, fileName);
            
        } catch (Exception e) {
            XLog.logINFOToFile(TAG, "图片处理/保存异常: " + e.getMessage());
        } finally {
            // 回收位图
            if (rotatedBitmap != sourceBitmap) {
                // When no rotation happened, rotatedBitmap is the source itself, which the next
                // line recycles.
                recycleBitmap(rotatedBitmap);
            }
            // The task owns the bitmap passed in and recycles it here, so callers must not use it
            // after run.
            recycleBitmap(sourceBitmap);
        }
    }
    
    /**
     * 根据屏幕方向旋转图片
     * 
     * @param bitmap 原始位图
     * @return 旋转后的位图
     */
    private Bitmap rotateBitmapByOrientation(Bitmap bitmap) {
        // 获取摄像头姿态
        ScreenOrientation oritation = CameraUtils.getCameraDeviceOritation
                (CameraLifecycleService.gOrientation);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        
        // 判断是否是原始横屏
        boolean isWidthGreater = width > height;
        // Example: a 1920x1080 frame with PORTRAIT orientation gives isWidthGreater true and
        // rotatedIsLS false, so the shapes differ and rotate is 270. With REVERSED_PORTRAIT the
        // same frame gets 90.
        boolean rotatedIsLS = oritation == ScreenOrientation.LANDSCAPE
                || oritation == ScreenOrientation.REVERSED_LANDSCAPE;
        
        // 根据屏幕方向决定旋转角度
        int rotate = 0;
        // Any shape mismatch whose orientation is not PORTRAIT gets 90, including a tall frame in
        // LANDSCAPE or REVERSED_LANDSCAPE.
        if (isWidthGreater != rotatedIsLS) {
            // 横屏和竖屏发生转变
            if (oritation == ScreenOrientation.PORTRAIT) {
                rotate = 270;
            } else {
                rotate = 90;
            }
        } else {
            // 没有发生变化
            if (oritation == ScreenOrientation.REVERSED_LANDSCAPE
                    || oritation == ScreenOrientation.REVERSED_PORTRAIT) {
                // When the shapes already match, only the reversed orientations need turning, by
                // 180.
                rotate = 180;
            }
        }
        
        Log.d(TAG, "图片旋转角度: " + rotate);
        
        if (rotate == 0) {
            // Returns the same object, which is why processAndSaveImage compares it against
            // sourceBitmap before recycling.
            return bitmap;
        }
        return CameraUtils.rotaingImageView(rotate, bitmap);
    }
    
    /**
     * 保存位图到文件
     * 
     * @param bitmap 位图
     * @param fileName 文件名
     * @throws IOException IO异常
     */
    private void saveBitmapToFile(Bitmap bitmap, String fileName) 
            throws IOException {
        // 获取图片目录
        File parentDir = new File(PathUtil.GetTemporaryFolder("image")
                , minuteStr + ".no.img");
        // Each minuteStr gets its own "<minuteStr>.no.img" folder under the temporary "image"
        // folder.
        if (!parentDir.exists()) {
            final boolean result = parentDir.mkdirs();
            if (!result) {
                XLog.logINFOToFile(TAG, "创建目录失败");
                // Returns normally rather than throwing, so the caller's catch does not log it and
                // the image is simply not saved.
                return;
            }
        }
        
        // The JPEG is written under a "_temp" name first, so a file ending in ".no.jpg" only
        // appears once the stream has been written and closed.
        final File tempFile = new File(parentDir, fileName + "_temp");
        final File finalFile = new File(parentDir, fileName);
        
        // 先写入临时文件,成功后再重命名
        try (FileOutputStream fos = new FileOutputStream(tempFile)) {
            // 压缩并保存
            bitmap.compress(Bitmap.CompressFormat.JPEG, mQuality, fos);
        }
        // The timestamp and the success log change only when the rename succeeds.
        if (tempFile.renameTo(finalFile)) {
            lastGenerateTime = System.currentTimeMillis();
            LogUtil.logInfoToFileTemp("HandleImgDataTemp.txt"
                    , fileName + " 保存成功");
        }
    }
    
    /**
     * 回收位图
     * 
     * @param bitmap 位图
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
    
    /**
     * 显示提示消息
     * 
     * @param key 资源键
     */
    private void showToast(String key) {
        if (mTextUpdater != null) {
            // The key is resolved to localized text before it is shown.
            final String value = LocalResource.getInstance().GetString(key);
            mTextUpdater.Toast(value, 1000);
        }
    }
    
    /**
     * 通知任务完成
     */
    private void notifyJobFinish() {
        if (mTextUpdater != null) {
            // Lets the caller know this capture is fully handled, whether it was saved, dropped or
            // invalid.
            mTextUpdater.JobFinished();
        }
    }
}
