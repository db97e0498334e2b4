/*
 * Holds shared FTP upload constants and a static, process-wide socket send buffer size that moves
 * between 8 KiB and 128 KiB. Callers report measured speeds through setCurrentSpeed and ask for a
 * buffer size through getSocketSendBufferSize. That method halves the size on a down request and
 * doubles it after ten quiet minutes, provided speeds are still being reported.
 */
package dhq.service;

import android.util.Log;

import dhq.common.util.xlog.XLog;

public class UploadFTPBase
    {
    public final static int bufferSize = 128 * 1024, connectTimeout = 10 * 1000, dataTimeout = 10 * 1000, soTimeout = 30 * 1000;
    public static final int socketSend_bufferSize_128 = 1024 * 128;
    public static final int socketSend_bufferSize_8 = 1024 * 8;
    /**
     * Starts at the 128 KiB ceiling; only getSocketSendBufferSize changes it.
     */
    private static int currentSendBufferSize = socketSend_bufferSize_128;
    private static int currentSpeed = 0;
    private static int lastSpeed = 0;
    // 上一次的当前时间
    private static long lastSpeedTime;


    /**
     * Keeps a running average of the old value and the new sample, so 100 then 200 gives 150; the
     * timestamp lets buffer growth require recent reports.
     */
    public static void setCurrentSpeed(int currentSpeed)
        {
        UploadFTPBase.lastSpeed = UploadFTPBase.currentSpeed;
        UploadFTPBase.lastSpeedTime = System.currentTimeMillis();
        UploadFTPBase.currentSpeed = (UploadFTPBase.currentSpeed + currentSpeed) / 2;
        }

    public final static int socketSend_bufferSize_16 = 1024 * 16;
    public final static int socketSend_bufferSize_32 = 1024 * 32;
    public final static int socketSend_bufferSize_64 = 1024 * 64;

    private static long lastDownUpSizeTime = System.currentTimeMillis();

    /**
     * A value of 1 asks to grow; any other value halves at once, for example 128 to 64 KiB,
     * floored at 8 KiB. Growth needs more than 600000 ms since the last change and a speed report
     * within that same span.
     */
    public static int getSocketSendBufferSize(int aSendUP)
        {
        if (aSendUP == 1)
            {
            if (System.currentTimeMillis() - lastDownUpSizeTime > 10 * 1000 * 60 && System.currentTimeMillis() - UploadFTPBase.lastSpeedTime < 10 * 1000 * 60) //more than 10 minute no modify trySendBufferSize size, try increase.
                {
                lastDownUpSizeTime = System.currentTimeMillis();
                currentSendBufferSize = getTryUPBufferSize(currentSendBufferSize);
                }
            }
        else
            {
            lastDownUpSizeTime = System.currentTimeMillis();
            currentSendBufferSize = getTryDownBufferSize(currentSendBufferSize);
            }
        return currentSendBufferSize;
        }

    /**
     * Doubling is capped at 128 KiB, so 64 KiB gives 128 and 128 stays at 128.
     */
    public static int getTryUPBufferSize(int aCurrent)
        {
        int next = aCurrent * 2;
        next = Math.min(next, socketSend_bufferSize_128);
        return next;
        }

    public static int getTryDownBufferSize(int aCurrent)
        {
        int next = aCurrent / 2;
        next = Math.max(next, socketSend_bufferSize_8);
        return next;
        }

    static void logUtil(final String aValue)
        {
        final String TAGLog = "UploadFTPVideoTask";
        Log.e(TAGLog, aValue);
        XLog.logINFOToFile(TAGLog, aValue);
        }

    /**
     * 2048 bytes over 2000 ms gives 2 KiB / 2 s = 1.0. With double division, a zero duration
     * yields infinity, or NaN when the size is also zero.
     */
    public static double calculateSpeedInKBps(long fileSize, long durationMillisec0s)
        {
        final double KiloByte = 1024;
        double kbps = (fileSize / KiloByte) / (durationMillisec0s / 1000.0);
        return kbps;
        }
    }
