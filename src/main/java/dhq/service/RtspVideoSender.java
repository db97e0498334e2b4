package dhq.service;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import dhq.LibRTSPUtil;
import dhq.LibYUVUtil;
import dhq.cloudcamera.CameraService;
import dhq.common.data.SystemSettings;
import dhq.common.util.ApplicationBase;
import dhq.common.util.NetworkUtil;
import dhq.common.util.fileencryption.EncryManager;
import dhq.common.util.fileencryption.MD5;
import dhq.common.util.sunbase64.BASE64Encoder;
import dhq.data.DataInfo;
import dhq.ffmpegwrapper;
import dhq.util.PhotoSettings;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RtspVideoSender implements LifecycleObserver {
    Context context;
    private boolean RtspSend = false;
    private ffmpegwrapper mmWrapper = null;
    PhotoSettings mSettings;
    protected Queue<DataInfo> transRTSPQueue = new ConcurrentLinkedQueue<DataInfo>();
    long time = 0;
    long lastTime = System.currentTimeMillis();
    static LibRTSPUtil libRTSPUtil;
    boolean sizeChanged = false;
    int targetW;
    int targetH;

    public RtspVideoSender(Context context) {
        this.context = context;
    }

    public void setmSettings(PhotoSettings mSettings) {
        this.mSettings = mSettings;
    }

    public void setMmWrapper(ffmpegwrapper mmWrapper) {
        this.mmWrapper = mmWrapper;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private void RTSPSupportOpen() {
        final String localIP = NetworkUtil.getLocalIp();
        if (localIP == null || "".equalsIgnoreCase(localIP))
            return;
        if (!mSettings.librarySupport)
            return;
        if (mSettings.model_select != 0)
            return;
        if (!mSettings.rtspLibSupport)
            return;
        if (!mSettings.yuvLibSupport)
            return;
        try {
            String rtspPort = "55441";
            final String md5Info = MD5.getMD5(mSettings.mCustomID.getBytes("UTF-8"));
            final String rtspUser = String.valueOf(md5Info.charAt(9)) + md5Info.charAt(3) + md5Info.charAt(7) + md5Info.charAt(4);
            final String rtspPwd = String.valueOf(md5Info.charAt(3)) + md5Info.charAt(6) + md5Info.charAt(8) + md5Info.charAt(2);
            libRTSPUtil = new LibRTSPUtil();
            libRTSPUtil.InitRTSPServer("0.0.0.0", Integer.parseInt(rtspPort), rtspUser, rtspPwd);
            libRTSPUtil.InitOneRTSPSource(0, mSettings.mCustomID + "_Droid", 8000, 1, mSettings.model_select == 0 && mSettings.librarySupport ? true : false);
            rtspSendData(true);
            SystemSettings mSettings = new SystemSettings(context);
            String liveURL = "rtsp://" + rtspUser + ":" + rtspPwd + "@" + localIP + ":55441/" + this.mSettings.mCustomID + "_Droid";

            BASE64Encoder base64Encoder = new BASE64Encoder();
            liveURL = liveURL + "?uniquekeycftp=" + md5Info;
            String oldliveURL = mSettings.GetValue("LiveUrl");
            // the buffer is encrypted in place and then encoded
            byte[] liveBytes = liveURL.getBytes("UTF-8");
            String tempLiveU = "01-" + (EncryManager.EncryptBuffer(liveBytes, liveBytes.length, this.mSettings.mFTPPassword) ? base64Encoder.encode(liveBytes) : liveURL);
            final String realU = tempLiveU;
            if (oldliveURL != null && !oldliveURL.equals(realU + "&pwd=" + this.mSettings.mFTPPassword)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (ApplicationBase.getInstance().apiUtil.EditCameraInfo(RtspVideoSender.this.mSettings.mFTPDir, localIP, NetworkUtil.getLocalMac(context), realU).Result) {
                            mSettings.UpdateKey("LiveUrl", realU + "&pwd=" + RtspVideoSender.this.mSettings.mFTPPassword);
                        }
                    }
                }).start();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public void ResetTargetSizeInSwitchCam() {
        if ((mSettings.preViewH * mSettings.previewW - 960 * 540) > 320 * 240)
        {
            targetW = Math.min(mSettings.previewW, 960);
            targetH = Math.min(mSettings.preViewH, 540);
            sizeChanged = true;
        } else {
            targetW = mSettings.previewW;
            targetH = mSettings.preViewH;
            sizeChanged = false;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void RTSPSupportStop() {
        RtspSend = false;
        if (libRTSPUtil != null && mSettings != null && mSettings.rtspLibSupport) {
            libRTSPUtil.ShutDownRTSPServer();
        }
        mmWrapper = null;
    }

    public boolean needQueneRtspData() {
        if (!mSettings.rtspLibSupport)
            return false;
        Log.i("needQueneRtspData", "GetOneRourceCount ---- " + LibRTSPUtil.GetOneRourceCount());
        if (LibRTSPUtil.GetOneRourceCount() > 0)// rtsp打开时
            return true;
        else
            return false;
    }

    public int getRtspQueueSize() {
        return transRTSPQueue.size();
    }

    public void queueData(DataInfo dataInfo) {
        transRTSPQueue.add(dataInfo);
    }

    public void rtspSendData(boolean start) {
        RtspSend = start;
        new Thread(new Runnable() {
            byte[] datah;

            @Override
            public void run() {
                long start = System.currentTimeMillis();
                int res = 3;
                if ((mSettings.preViewH * mSettings.previewW - 960 * 540) > 320 * 240)
                {
                    targetW = Math.min(mSettings.previewW, 960);
                    targetH = Math.min(mSettings.preViewH, 540);
                    sizeChanged = true;
                } else {
                    targetW = mSettings.previewW;
                    targetH = mSettings.preViewH;
                    sizeChanged = false;
                }
                while (RtspSend) {
                    DataInfo dataInfo = transRTSPQueue.poll();
                    if (dataInfo != null) {
                        long start2 = System.currentTimeMillis();
                        int rotation = dataInfo.rotation;
                        int rotation1 = 1;
                        if (CameraService.isHorizontal(mSettings) && (rotation == 90 || rotation == 270)) {
                            rotation1 = 0;
                        }
                        if (!CameraService.isHorizontal(mSettings) && (rotation == 0 || rotation == 180)) {
                            rotation += 90;
                        }
                        byte[] data = LibYUVUtil.NV21ToI420(dataInfo.data, mSettings.previewW, mSettings.preViewH);

                        if (sizeChanged) {
                            data = LibYUVUtil.I420Scale(data, mSettings.previewW, mSettings.preViewH, targetW,
                                    targetH, res);
                        }
                        if (rotation != 0 && rotation1 != 0) {
                            data = LibYUVUtil.I420Rotate(data, targetW, targetH, rotation);
                        }
                        long mtmp = (System.currentTimeMillis() - start2);
                        datah = mmWrapper.encodeYUV2H264(data, targetW, targetH,
                                CameraService.isHorizontal(mSettings), (int) (System.currentTimeMillis() - start));
                        long mtmp2 = System.currentTimeMillis() - start2 - mtmp;
                        time = System.currentTimeMillis() - dataInfo.timeStamp;
                        Log.i("YUV to h264", "consume ---- " + mtmp + " :: " + mtmp2);
                        if (datah != null && datah.length > 0) {
                            LibRTSPUtil.RTSPsendData(datah, System.currentTimeMillis(), datah.length, 0);
                        }
                    } else {
                        try {
                            Thread.sleep((long) 100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                try {
                    if (mmWrapper != null) {
                        mmWrapper.RtspCloseVideo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
