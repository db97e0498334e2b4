/*
 * Binds CameraX preview, YUV frame analysis and still-capture use cases to one lifecycle owner for
 * the front or back camera, and exposes torch, zoom and output-size helpers. The constructor asks
 * for the ProcessCameraProvider asynchronously, so enable, release and switch requests are queued
 * in pendingActions and run on the main thread once it arrives. Each enable method unbinds only
 * its own use case, builds a new one and rebinds it, keeping the returned Camera for the torch and
 * zoom calls. The selected camera comes from setCamSelector, which must run before binding, and
 * the static size fields are shared by every instance.
 */
package dhq.util;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import dhq.common.util.xlog.XLog;

import java.util.Objects;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings({"FieldCanBeLocal", "UnusedReturnValue"})
public class CameraXManager {
    private static final String TAG = "CameraXManager";
    private final Context context;
    private final LifecycleOwner lifecycleOwner;

    // Null until the provider future completes; it is assigned on the main thread inside the
    // pendingActions lock.
    private volatile ProcessCameraProvider cameraProvider;

    private Preview preview;
    private ImageAnalysis imageAnalysis;
    private ImageCapture imageCapture;

    // The Camera returned by the most recent bindToLifecycle call, whichever use case caused it;
    // torch and zoom methods read it and treat null as not bound.
    private Camera mCamera;
    // Kept so switchCamera can rebind the preview to the same view after unbinding everything.
    private PreviewView mPreviewView;

    // Static, so shared by all instances: largeSize_front and largeSize_back are filled once, by
    // the first instance whose provider becomes ready, and bestSize_YUV is overwritten by each
    // switchCamera.
    public static Size bestSize_YUV, bestSize_JPEG, largeSize_front, largeSize_back;

    private CameraProviderListener providerListener;
    private CameraPreviewBoundListener mPreviewBoundListener;
    private CameraDataListener mDataListener;

    public void setPreviewBoundListener(CameraPreviewBoundListener listener) {
        mPreviewBoundListener = listener;
    }


    // Set to true inside the pendingActions lock before the queue is drained, so
    // runWhenProviderReady, which checks it under the same lock, can never queue an action after
    // the drain.
    private volatile boolean isProviderReady = false;
    // Guarded by its own monitor; holds requests made before the provider is ready, run in the
    // order they were added.
    private final List<Runnable> pendingActions = new ArrayList<>();



    private volatile boolean isPreviewing = false;
    // Also read on the analyzer thread for every frame, so setting it false stops frames from
    // being passed on even before the analyzer is cleared.
    public volatile boolean isCapturing = false;
    private volatile boolean isImageCaptureEnabled = false;
    private int currentRotation = 0;
    // Null until setCamSelector is called; every bind and size lookup uses this value.
    private CameraSelector camSelector = null;
    // Single thread that runs the analyzer and the capture callbacks. releaseSessions(true) shuts
    // it down and sets it to null, and only enableYUVAnalysis creates a new one.
    private ExecutorService cameraExecutor;
    // Set by releaseSessions before its queued work runs, so the analyzer drops frames at once;
    // enableYUVAnalysis clears it again.
    private volatile boolean released = false;



    public interface CameraPreviewBoundListener {
        void onPreviewBound();
    }

    public interface CameraProviderListener {
        void onProviderReady();

        void onProviderError(Exception e);
    }

    public interface CameraDataListener {
        /**
         * The listener takes over the ImageProxy and has to close it; with the keep-only-latest
         * strategy, no further frame is delivered until it is closed.
         */
        void onFrameReceived(ImageProxy imageProxy);
    }


    /**
     * 构造函数
     */
    public CameraXManager(@NonNull Context context, @NonNull LifecycleOwner lifecycleOwner) {
        this.context = context;
        this.lifecycleOwner = lifecycleOwner;
        this.cameraExecutor = Executors.newSingleThreadExecutor();

        int rotation = getDisplayRotation();
        currentRotation = rotation;

        if (cameraProvider == null) {
            // getInstance returns a future; the listener below runs on the main executor, so
            // provider setup and the queued actions all run on the main thread.
            ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(context);

            cameraProviderFuture.addListener(() -> {
                try {
                    ProcessCameraProvider provider = cameraProviderFuture.get();
                    // Assigning the provider, setting the ready flag and draining the queue all
                    // happen under one lock, so no action queued concurrently can be lost between
                    // them.
                    synchronized (pendingActions) {
                        cameraProvider = provider;

                        // Provider就绪后，立即获取前后摄像头的最大YUV尺寸
                        if (largeSize_front == null) {
                            // This runs after cameraProvider is assigned; called any earlier,
                            // getMaxYuvSize would return its 640x480 default.
                            largeSize_front = getMaxYuvSize(ImageFormat.YUV_420_888, CameraSelector.DEFAULT_FRONT_CAMERA);
                        }
                        if (largeSize_back == null) {
                            largeSize_back = getMaxYuvSize(ImageFormat.YUV_420_888, CameraSelector.DEFAULT_BACK_CAMERA);
                        }

                        isProviderReady = true;

                        // Iterates over a copy because a queued releaseSessions clears
                        // pendingActions while holding this same reentrant lock, which would break
                        // iteration over the original list. Actions that call runWhenProviderReady
                        // themselves run inline, since the flag is already true.
                        for (Runnable r : new ArrayList<>(pendingActions)) {
                            r.run();
                        }
                        pendingActions.clear();
                    }
                    // Called outside the lock. A listener registered after this point is notified
                    // by setProviderListener instead.
                    if (providerListener != null) providerListener.onProviderReady();
                } catch (Exception e) {
                    // On failure isProviderReady stays false, so queued actions never run and
                    // later requests keep piling up in the queue.
                    Log.e(TAG, "Error getting camera provider", e);
                    if (providerListener != null) providerListener.onProviderError(e);
                }
            }, ContextCompat.getMainExecutor(context));
        } else {
            isProviderReady = true;
        }

    }

    // Before the provider is ready the action is queued; afterwards it runs inline on the main
    // thread (still holding the lock) or is posted to the main executor from any other thread.
    // Either way, camera work happens only on the main thread.
    private void runWhenProviderReady(@NonNull Runnable action) {
        synchronized (pendingActions) {
            if (!isProviderReady || cameraProvider == null) {
                pendingActions.add(action);
            } else {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    action.run();
                } else {
                    ContextCompat.getMainExecutor(context).execute(action);
                }
            }
        }
    }

    public void setCameraDataListener(CameraDataListener listener) {
        mDataListener = listener;
    }

    /**
     * 注册 Provider 监听器
     */
    public void setProviderListener(CameraProviderListener listener) {
        this.providerListener = listener;

        // A listener registered after the provider is ready gets onProviderReady right away.
        // Exceptions it throws are logged rather than propagated.
        if (isProviderReady && cameraProvider != null && listener != null) {
            try {
                listener.onProviderReady();
            } catch (Exception e) {
                Log.d(TAG, "==== listener.onProviderReady" + e.getMessage());
                XLog.logINFOToFile(TAG, "==== listener.onProviderReady" + e.getMessage());
            }
        }
    }

    /***
     * 获取当前屏幕旋转方向
     */

    private int getDisplayRotation() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Returns one of the Surface rotation constants, or 0 when no WindowManager is available.
        return wm != null ? wm.getDefaultDisplay().getRotation() : 0;
    }

    public void enablePreview(boolean enable, PreviewView previewView) {
        // Disabling with a null view is allowed, but enabling without a view is ignored.
        if (enable && previewView == null) {
            return;
        }
        runWhenProviderReady(() -> {
            // The flag records the request even if the bind below later fails.
            isPreviewing = enable;
            if (cameraProvider == null) {
                return;
            }
            if (preview != null) {
                // Only the preview use case is unbound; analysis and capture stay bound, and the
                // new preview is added next to them.
                cameraProvider.unbind(preview);
                preview = null;
            }
            if (enable) {
                int rotation = getDisplayRotation();
                currentRotation = rotation;
                preview = new Preview.Builder()
                        .setTargetRotation(rotation)
                        .build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                mCamera = cameraProvider.bindToLifecycle(lifecycleOwner, camSelector, preview);

                // The resolution may not be known right after binding, so it is logged only when
                // available.
                if (preview.getResolutionInfo() != null) {
                    Size previewSize = preview.getResolutionInfo().getResolution();
                    int actualW = previewSize.getWidth();
                    int actualH = previewSize.getHeight();
                    Log.d(TAG, "==== 实际预览分辨率：" + actualW + " x " + actualH);
                    XLog.logINFOToFile(TAG, "Reaal Preview Size: " + actualW + " x " + actualH);
                }

                // 通知预览已绑定
                if (mPreviewBoundListener != null) {
                    // The listener runs before mPreviewView is updated, so it still sees the
                    // previous view.
                    mPreviewBoundListener.onPreviewBound();
                }
                mPreviewView = previewView;
            } else {
                mPreviewView = null;
            }
        });
    }


    public void enableYUVAnalysis(boolean enable, int tagetW, int targetH, boolean forceRestart) {
        // 快速返回
        if (!enable && !isCapturing) {
            return;
        }
        // 不强制重启且已启用则返回
        if (enable && isCapturing && !forceRestart) {
            return;
        }

        // 回主线程执行
        runWhenProviderReady(() -> {
            isCapturing = enable;
            // The flag is already updated at this point, so with no provider the requested state
            // is recorded without binding.
            if (cameraProvider == null) return;

            // 先解绑旧的
            if (imageAnalysis != null) {
                // The analyzer is cleared before unbinding so that no frame reaches the old
                // analyzer once it is removed.
                imageAnalysis.clearAnalyzer();
                cameraProvider.unbind(imageAnalysis);
                imageAnalysis = null;
            }

            if (enable) {
                // 构建新实例
                Size similarSize = new Size(tagetW, targetH);

                Log.d(TAG, "==== 实际分析分辨率：" + tagetW + " x " + targetH);
                XLog.logINFOToFile(TAG, "Real Analysis size: " + tagetW + " x " + targetH);

                // With no fallback rule, only this exact size is accepted; a size the camera lacks
                // can make the bind below fail, and the catch block handles that.
                ResolutionStrategy strategy = new ResolutionStrategy(similarSize, ResolutionStrategy.FALLBACK_RULE_NONE);

                int rotation = getDisplayRotation();
                currentRotation = rotation;

                imageAnalysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .setTargetRotation(rotation)
                        .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
                        .setResolutionSelector(
                                new ResolutionSelector.Builder()
                                        .setResolutionStrategy(strategy)
                                        .build()
                        )
                        .build();

                // 确保线程池存活 (Executor)
                if (cameraExecutor == null) {
                    cameraExecutor = Executors.newSingleThreadExecutor();
                }

                // 每次重新 enable 都重置释放开关
                released = false;

                // 设置 Analyzer (Analyze 逻辑)
                imageAnalysis.setAnalyzer(cameraExecutor, imageProxy -> {
                    // 双重检查：既要检查 released，也要检查 isCapturing
                    // 如果相机已释放 OR 已经停止录制，直接关闭 imageProxy，防止内存泄漏
                    if (released || !isCapturing) {
                        imageProxy.close();
                        return;
                    }

                    if (mDataListener != null) {
                        mDataListener.onFrameReceived(imageProxy);
                    } else {
                        // 没有监听器则丢弃帧
                        imageProxy.close();
                    }
                });


                try {
                    // 绑定
                    mCamera = cameraProvider.bindToLifecycle(lifecycleOwner, camSelector, imageAnalysis);
                } catch (Exception e) {
                    // Retries with the largest supported size whose area is strictly below the
                    // failed one. Example: 1920x1080 (2073600) fails and 1600x1200 (1920000) is
                    // the largest smaller size, so it is tried next. Each retry lowers the area;
                    // if nothing is smaller, the fallback size is not smaller and retrying stops.
                    // isCapturing is set false first so the retry is not skipped by the early
                    // returns.
                    isCapturing = false;
                    Log.d(TAG, "==== bindToLifecycle Analysis error：" + e.getMessage());
                    Size efectSize = getBestSizeUnderTarget(tagetW, targetH, ImageFormat.YUV_420_888);
                    if (efectSize.getWidth() * efectSize.getHeight() < tagetW * targetH) {
                        enableYUVAnalysis(enable, efectSize.getWidth(), efectSize.getHeight(), forceRestart);
                    }

                }
            }

        });
    }

    /***
     * 分辨率优化执行部分
     */
    @SuppressWarnings("unused")
    public Size getClosestResolution(int targetWidth, int targetHeight, int format) {
        // Without a provider the target itself is returned unchanged; an empty size list does the
        // same, while any exception gives 640x480.
        if (cameraProvider == null) {
            return new Size(targetWidth, targetHeight);
        }

        try {
            Camera2CameraInfo camera2Info = Camera2CameraInfo.from(cameraProvider.getCameraInfo(camSelector));
            StreamConfigurationMap map = Objects.requireNonNull(camera2Info.getCameraCharacteristic(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP));
            Size[] sizes = map.getOutputSizes(format);

            if (sizes == null || sizes.length == 0) {
                return new Size(targetWidth, targetHeight);
            }

            // 调试输出支持的分辨率
            Log.d(TAG, "==== 支持分辨率列表 ==== ::" + (format == ImageFormat.JPEG ? "Jpeg" : "YUV"));
            for (Size s : sizes) {
                Log.d(TAG, "支持分辨率-- " + s.getWidth() + " × " + s.getHeight());
            }

            // Picks the size whose area is closest to the target's, and on equal distance the one
            // with the closer width. Example: for 1000x1000 (1000000), 1280x720 (distance 78400)
            // beats 1024x768 (distance 213568).
            Size bestSize = sizes[0];
            long minDiff = Long.MAX_VALUE;
            long targetArea = (long) targetWidth * targetHeight;

            for (Size option : sizes) {
                long optionArea = (long) option.getWidth() * option.getHeight();
                long diff = Math.abs(optionArea - targetArea);

                if (diff < minDiff) {
                    minDiff = diff;
                    bestSize = option;
                } else if (diff == minDiff) {
                    if (Math.abs(option.getWidth() - targetWidth) < Math.abs(bestSize.getWidth() - targetWidth)) {
                        bestSize = option;
                    }
                }
            }
            return bestSize;
        } catch (Exception e) {
            Log.e(TAG, "getClosestResolution error", e);
            return new Size(640, 480);
        }
    }

    /**
     * 功能：寻找最优尺寸。
     * 逻辑：以目标为起点，寻找 **面积严格小于目标** 的最大尺寸。
     */
    public Size getBestSizeUnderTarget(int targetW, int targetH, int format) {

        // 1. 基础检查
        if (cameraProvider == null || camSelector == null) {
            // Without a provider or a selected camera, the target itself is returned; a missing
            // map, an empty list or any exception gives 640x480.
            return new Size(targetW, targetH);
        }

        try {
            // 2. 获取相机硬件配置
            Camera2CameraInfo info = Camera2CameraInfo.from(cameraProvider.getCameraInfo(camSelector));
            StreamConfigurationMap map = info.getCameraCharacteristic(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            if (map == null) return new Size(640, 480);
            Size[] sizes = map.getOutputSizes(format);

            if (sizes == null || sizes.length == 0) return new Size(640, 480);


            // 3. 寻找面积小于目标面积的最大尺寸
            Size candidate = null;
            long targetArea = (long) targetW * targetH;

            // Keeps the largest size whose area is strictly below the target; among sizes of equal
            // area, the first one listed is kept. Example: for 1920x1080, 1280x720 wins over
            // 640x480, and 1920x1080 itself is excluded.
            for (Size s : sizes) {
                long currentArea = (long) s.getWidth() * s.getHeight();

                // 只有当 (当前面积 < 目标面积) 时才需要比较
                // 如果 (当前面积 >= 目标面积)，跳过，避免超分辨率
                if (currentArea < targetArea) {

                    // 初始化候选者
                    if (candidate == null) {
                        candidate = s;
                    } else {
                        // 如果当前尺寸比已有的候选者更大，则更新候选者
                        long candidateArea = (long) candidate.getWidth() * candidate.getHeight();
                        if (currentArea > candidateArea) {
                            candidate = s;
                        }
                    }
                }
            }

            // 4. [兜底策略] 如果没有任何一个尺寸小于目标
            // 就从所有支持的尺寸里找 "面积最小" 的那个作为保底
            if (candidate == null) {
                // When the target is at or below every supported area, the smallest supported size
                // is returned, which is not smaller than the target; enableYUVAnalysis relies on
                // this to stop retrying.
                candidate = sizes[0];
                long minArea = (long) candidate.getWidth() * candidate.getHeight();
                for (Size s : sizes) {
                    long area = (long) s.getWidth() * s.getHeight();
                    if (area < minArea) {
                        minArea = area;
                        candidate = s;
                    }
                }
            }
            // === 调试输出 ===
            Log.d("CameraSize", "目标尺寸：" + targetW + "x" + targetH + " | 最终选择(不超过目标的最大尺寸)：" + candidate.getWidth() + "x" + candidate.getHeight());

            return candidate;

        } catch (Exception e) {
            Log.e("CameraSize", "获取尺寸失败", e);
            return new Size(640, 480);
        }
    }


    /***
     * 获取YUV中最大分辨率
     */
    public Size getMaxYuvSize(int format, CameraSelector camSelector) {
        // Uses the camSelector argument, which shadows the field, so either camera can be queried
        // whatever is currently selected.
        if (cameraProvider == null) {
            // Provider还没好，返回一个默认值
            return new Size(640, 480);
        }

        try {
            Camera2CameraInfo camera2Info = Camera2CameraInfo.from(cameraProvider.getCameraInfo(camSelector));
            StreamConfigurationMap map = Objects.requireNonNull(camera2Info.getCameraCharacteristic(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP));

            // 请求指定格式的尺寸列表
            Size[] sizes = map.getOutputSizes(format);

            if (sizes == null || sizes.length == 0) {
                Log.e(TAG, "未找到支持的 YUV 尺寸");
                return new Size(640, 480);
            }

            Size maxSize = sizes[0];
            // maxArea starts at 0, so the first size with a positive area replaces it; among equal
            // areas, the first one listed is kept.
            long maxArea = 0;
            Log.d(TAG, "==== 扫描支持的分辨率 (YUV) ====");
            // 遍历所有尺寸，寻找面积 (width * height) 最大的
            for (Size size : sizes) {
                long area = (long) size.getWidth() * size.getHeight();
                Log.d(TAG, "支持: " + size.getWidth() + "x" + size.getHeight() + " (面积: " + area + ")");

                if (area > maxArea) {
                    maxArea = area;
                    maxSize = size;
                }
            }
            Log.d(TAG, camSelector + "： 可选择最大尺寸: " + maxSize.getWidth() + "x" + maxSize.getHeight());
            return maxSize;

        } catch (Exception e) {
            Log.e(TAG, "getMaxYuvSize error", e);
            return new Size(640, 480);
        }
    }

    /**
     * 获取当前实例状态
     */
    public String getStatus() {
        // The enable flags are set as soon as a request runs, even when binding then fails, so
        // this reports requested states rather than verified ones.
        if (!isProviderReady) return "INITIALIZING";

        StringBuilder sb = new StringBuilder("RUNNING");
        if (isPreviewing) sb.append(" + PREVIEW");
        if (isCapturing) sb.append(" + ANALYZING");
        if (isImageCaptureEnabled) sb.append(" + IMAGE_CAPTURE");
        return sb.toString();
    }

    /**
     * 释放所有相机资源（用于页面关闭时调用）
     *
     * @param closeExe 是否关闭 cameraExecutor
     */
    public void releaseSessions(boolean closeExe) {
        // A second call is ignored until enableYUVAnalysis resets the flag; the flag is set before
        // the queued work runs, so the analyzer stops passing frames right away.
        if (released) return;
        released = true;

        runWhenProviderReady(() -> {

            // ========================================================
            // 1. 一次性解绑所有 UseCase
            // ========================================================
            if (cameraProvider != null) {
                // unbindAll removes every use case from the provider, including any bound outside
                // this class.
                cameraProvider.unbindAll();
            }

            // ========================================================
            // 2. 清理业务对象并置空，允许GC回收
            // ========================================================
            if (imageAnalysis != null) {
                imageAnalysis.clearAnalyzer();
                imageAnalysis = null;
            }
            imageCapture = null;
            isPreviewing = false;
            isCapturing = false;
            isImageCaptureEnabled = false;
            preview = null;
            mCamera = null;
            mPreviewView = null;
            synchronized (pendingActions) {
                // Drops requests still waiting in the queue. When this runs during the initial
                // drain, actions queued after it still run, because the drain iterates over a
                // copy.
                pendingActions.clear();
            }
            // ========================================================
            // 3. 按需关闭 cameraExecutor
            // ========================================================

            if (cameraExecutor != null && closeExe) {
                // shutdownNow 会尝试中断正在运行的线程
                cameraExecutor.shutdownNow();
                // Only enableYUVAnalysis recreates the executor; the capture methods pass this
                // field as their callback executor.
                cameraExecutor = null; // 置空，标记为不可用
            }
        });
    }


    /***
     * 0：后置, 1：前置
     *
     * @return 是否从另一个已选摄像头切换过来
     */

    public boolean setCamSelector(int selector) {

        // Returns true only when a different camera was already selected; the first call returns
        // false. The reference comparison works because only the two library constants are ever
        // assigned.
        boolean b = false;
        // 非 1 时默认后置
        if (selector == 1) {
            b = camSelector != null && camSelector != CameraSelector.DEFAULT_FRONT_CAMERA;
            camSelector = CameraSelector.DEFAULT_FRONT_CAMERA;
        } else {
            b = camSelector != null && camSelector != CameraSelector.DEFAULT_BACK_CAMERA;
            camSelector = CameraSelector.DEFAULT_BACK_CAMERA;
        }
        return b;
    }


    /**
     * 功能：切换摄像头，并重新绑定当前已开启的用例（预览+分析+拍照）
     */
    public void switchCamera(int selector, PhotoSettings settings) {
        // 判断 : 录像 or 拍照
        int W = settings.mSelectVideoW;
        // model_select 0 targets the video size; any other value targets the image size.
        int targetW = (settings.model_select == 0) ? W : settings.mSelectImageW;
        int H = settings.mSelectVideoH;
        int targetH = (settings.model_select == 0) ? H : settings.mSelectImageH;

        final int tW = targetW;
        final int tH = targetH;
        // Run on the main thread, so the nested enable calls below execute inline and in order
        // rather than being queued behind this action.
        runWhenProviderReady(() -> {
            setCamSelector(selector);
            // 清空状态
            if (cameraProvider != null) {
                // After unbindAll the old use-case objects are stale; the enable calls below
                // unbind them harmlessly and bind fresh ones on the new camera.
                cameraProvider.unbindAll();
            }
            if (imageAnalysis != null) {
                imageAnalysis.clearAnalyzer();
                imageAnalysis = null;
            }
            imageCapture = null;

            // 重新启用当前已开启的功能
            // (重新绑定预览)
            enablePreview(isPreviewing, mPreviewView);
            // 获取能匹配上的分辨率
            bestSize_YUV = getClosestResolution(tW, tH, ImageFormat.YUV_420_888);
            // (重新绑定分析)
            // 注意：isCapturing 表示是否需要帧分析
            enableYUVAnalysis(isCapturing, bestSize_YUV.getWidth(), bestSize_YUV.getHeight(), true);
            if (isImageCaptureEnabled) {
                enableImageCapture(true, settings.mSelectImageW, settings.mSelectImageH, true);
            }
        });

    }

    /***
     * 设置闪光灯
     */
    public boolean setTorchState(boolean on) {
        // Returns false when no camera is bound or it has no flash; true means the request was
        // issued, not that the torch changed, since a failure of the returned future is not
        // checked.
        if (mCamera == null) {
            XLog.logINFOToFile(TAG, "Camera not bound, cannot set torch = " + on);
            return false;
        }
        if (!mCamera.getCameraInfo().hasFlashUnit()) return false;

        CameraControl ctl = mCamera.getCameraControl();
        try {
            ctl.enableTorch(on);
        } catch (Exception e) {
            Log.e(TAG, "Failed to set torch", e);
        }
        return true;
    }


    /***
     * 变焦，合法取值范围一般为 [minZoom ~ maxZoom]
     *
     * @param zoomRatio 变焦倍数
     */

    private void setZoomRatio(float zoomRatio) {
        if (mCamera == null) return;

        // A ratio outside the camera's range is rejected through the future, and that error is
        // only logged.
        ListenableFuture<Void> future = mCamera.getCameraControl().setZoomRatio(zoomRatio);
        future.addListener(() -> {
            try {
                future.get();
            } catch (Exception e) {
                Log.e(TAG, "Set zoom ratio failed", e);
            }
        }, ContextCompat.getMainExecutor(context));
    }


    /***
     * 按百分比变焦
     *
     * @param percent 0.0 ~ 1.0 范围
     */
    public void setZoomByPercent(float percent) {
        if (mCamera == null) {
            XLog.logINFOToFile(TAG, "Camera not bound! -- setZoomByPercent()" + percent);
            return;
        }

        float min = getMinZoom();
        float max = getMaxZoom();
        // A linear mapping: with min 1.0, max 8.0 and percent 0.5, the target is 1.0 + 7.0 × 0.5 =
        // 4.5. percent is not clamped, so values outside 0–1 give out-of-range ratios.
        float target = min + (max - min) * percent;
        setZoomRatio(target);
    }

    /***
     * @return 最小变焦，未绑定时为 1.0，
     * 有的变焦可以小于 1.0
     */
    public float getMinZoom() {
        if (mCamera == null) return 1.0f;
        // The zoom LiveData may have no value yet, so null gives the neutral 1.0.
        ZoomState zs = mCamera.getCameraInfo().getZoomState().getValue();
        if (zs == null) return 1.0f;
        return zs.getMinZoomRatio();
    }

    /**
     * @return 最大变焦倍数
     */
    public float getMaxZoom() {
        if (mCamera == null) return 1.0f;
        ZoomState zs = mCamera.getCameraInfo().getZoomState().getValue();
        if (zs == null) return 1.0f;
        return zs.getMaxZoomRatio();  // 数码变焦倍数
    }


    /**
     * 获取当前变焦
     */
    public float getCurrentZoom() {
        if (mCamera == null) return 1.0f;
        ZoomState zs = mCamera.getCameraInfo().getZoomState().getValue();
        if (zs == null) return 1.0f;
        return zs.getZoomRatio();
    }

    /**
     * 判断当前绑定的摄像头变焦是否可用
     * （最大变焦倍数大于最小变焦倍数时可用）
     */
    public boolean isZoomSupported() {
        if (mCamera == null) {
            XLog.logINFOToFile(TAG, "Camera not bound! -- isZoomSupported()");
            return false;
        }
        ZoomState zs = mCamera.getCameraInfo().getZoomState().getValue();
        // False when no zoom state has been reported yet, or when the minimum and maximum ratios
        // are equal.
        return zs != null && zs.getMaxZoomRatio() > zs.getMinZoomRatio();
    }


    /**
     * 判断当前绑定的摄像头闪光灯是否可用
     */
    public boolean isFlashLightSupported() {
        if (mCamera == null) {
            XLog.logINFOToFile(TAG, "Camera not bound! -- isFlashLightSupported()");
            return false;
        }
        try {
            return mCamera.getCameraInfo().hasFlashUnit();
        } catch (Exception e) {
            Log.w(TAG, "Check flash support failed", e);
            return false;
        }
    }


    /**
     * 启用或禁用 ImageCapture 用例（用于拍照）
     *
     * @param enable 是否启用
     * @param realW  期望的拍照宽度
     * @param realH  期望的拍照高度
     * @param force  已启用时是否强制重新绑定
     */
    public void enableImageCapture(boolean enable, int realW, int realH, boolean force) {
        // A rebind is needed when enabling something not yet enabled (or when force is set), or
        // when disabling something enabled; the flag is read before the queued action updates it.
        boolean needRebind = false;
        if (enable) {
            if (!isImageCaptureEnabled || force) {
                needRebind = true;
            }
        } else {
            if (isImageCaptureEnabled) {
                needRebind = true;
            }
        }
        if (!needRebind) return;


        runWhenProviderReady(() -> {
            isImageCaptureEnabled = enable;
            if (cameraProvider == null) return;

            // 1. 先解绑旧的
            if (imageCapture != null) {
                cameraProvider.unbind(imageCapture);
                imageCapture = null;
            }

            if (enable) {
                // 2. 构建新实例
                ResolutionStrategy strategy = new ResolutionStrategy(new Size(realW, realH), ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER);

                imageCapture = new ImageCapture.Builder()
                        .setResolutionSelector(new ResolutionSelector.Builder()
                                .setResolutionStrategy(strategy)
                                .build())
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                        .build();

                // Bound next to whatever use cases are already bound on this lifecycle owner.
                mCamera = cameraProvider.bindToLifecycle(lifecycleOwner, camSelector, imageCapture);
            }
        });

    }


    /**
     * 拍照并保存到指定文件
     */
    public void takePictureOutFile(File file, @NonNull ImageCapture.OnImageSavedCallback savedCallback) {

        // Without a bound capture use case, the error is reported through the callback on the
        // calling thread.
        if (imageCapture == null) {
            savedCallback.onError(new ImageCaptureException(ImageCapture.ERROR_UNKNOWN, "ImageCapture not initialized", null));
            return;
        }
        // 1. Options
        ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(file).build();

        // 2. Take
        imageCapture.takePicture(
                outputOptions,
                cameraExecutor,
                savedCallback
        );

    }


    /**
     * 拍照并返回 ImageProxy
     * 注意：回调中请务必调用 imageProxy.close()
     */
    public void takePictureImageProxy(@NonNull ImageCapture.OnImageCapturedCallback capturedCallback) {
        // Without a bound capture use case the call only logs, and the callback is never invoked.
        if (imageCapture == null) {
            Log.e(TAG, "takePicture: ImageCapture not bound");
            return;
        }
        imageCapture.takePicture(
                cameraExecutor,
                capturedCallback
        );
    }


}
