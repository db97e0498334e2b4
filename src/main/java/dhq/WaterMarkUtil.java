/*
 * Stamps a text label into the top-left corner of either a raw YUV 4:2:0 semi-planar frame or an
 * Android Bitmap. For the byte path, waterMark sizes the shared Paint from the larger image side,
 * createWatermark draws the label over a translucent gray box in an ARGB bitmap, encodeYUV420SP
 * converts that box to semi-planar YUV, and mergeOsd copies only its luma bytes into the frame.
 * The Bitmap path draws the same box and text straight onto a Canvas. Both public methods are
 * synchronized because they change the single static Paint, and errors are logged rather than
 * thrown.
 */
package dhq;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Typeface;
import android.text.TextUtils;

import dhq.common.util.xlog.XLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 功能: 对YUV数据图片进行NV12格式的水印添加。<br>
 */
public class WaterMarkUtil {

    /**
     * Shared by every call; size, color and alpha are reset on each watermark call, so its state
     * is only valid under the class lock.
     */
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); // 水印画笔
    private static final int   margin    = 5;                               // 水印距离边框的距离
    private static final int   padding   = 4;                               // 水印背景高度多出文字的部分
    private static final int   padding_H = 7;                               // 水印背景宽度多出文字的部分

    static {
        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // With centered alignment, the x passed to drawText is the horizontal middle of the text,
        // which is why callers pass half the box width.
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * 功能: 根据分辨率重计算边距和padding的预留入口 <br>
     * 详细: 目前为空实现，使用固定的边距和padding。
     */
    private static void resetMarginPadding(int width) {
    }

    /**
     * 功能: 根据图片的尺寸,自动获得一个适合的字号 <br>
     * 详细: <br>
     */
    private static int getFontSizeWithSection(int picWidth) {
        // Sections are keyed on the larger image side, e.g. a 1920x1080 frame gives 1920, which
        // falls in the 1700 to 2148 range and gets size 24.
        if (picWidth <= 370) {
            return 8;
        } else if (picWidth <= 690) {
            return 10;
        } else if (picWidth <= 850) {
            return 12;
        } else if (picWidth <= 1330) {
            return 18;
        } else if (picWidth <= 1700) {
            return 22;
        } else if (picWidth <= 2148) {
            return 24;
        } else if (picWidth <= 2660) {
            return 26;
        } else if (picWidth <= 3100) {
            return 28;
        } else if (picWidth <= 3700) {
            return 32;
        } else if (picWidth <= 4100) {
            return 34;
        } else {
            return 36;
        }
    }

    /**
     * 功能: 获取当前时间字符串 <br>
     * 详细: <br>
     */
    public static String getNowDateStr(long time) {
        // Formats a millisecond timestamp in the default locale and appends a fixed suffix, e.g.
        // "03/05/24 14:07:09 - ...".
        return new SimpleDateFormat("MM/dd/yy HH:mm:ss", Locale.getDefault()).format(new Date(time)) + " - CameraFTP";
    }

    /**
     * 功能: 给图片添加水印 <br>
     * 详细: <br>
     */
    public static synchronized void waterMark(byte[] yuvData, int width, int height, String waterMarkText) {
        // Null or empty text returns early and leaves the image unchanged.
        if (TextUtils.isEmpty(waterMarkText)) {
            return;
        }
        try {
            resetMarginPadding(width);
            paint.setTextSize(getFontSizeWithSection(Math.max(width, height)));
            paint.setColor(Color.DKGRAY);
            paint.setAlpha(128);
            FontMetricsInt fm = new FontMetricsInt();
            paint.getFontMetricsInt(fm);
            int textWidth = (int) paint.measureText(waterMarkText);
            // fm.top is negative, so bottom minus top is the full line height and -fm.top is the
            // baseline's distance from the top edge.
            int textHeight = fm.bottom - fm.top;

            byte[] WaterMarkNV21 = createWatermark(waterMarkText, textWidth, textHeight, -fm.top);
            // The box size passed here must equal the bitmap size createWatermark used, since
            // mergeOsd indexes the watermark rows with osdWidth.
            mergeOsd(yuvData, WaterMarkNV21, margin, margin, width, height, (textWidth + padding_H), (textHeight + padding));
        } catch (Exception e) {
            // Any exception during rendering or merging is only logged, so the frame may be left
            // partly stamped.
            XLog.logINFOToFile("WaterMarkUtil-waterMark-byte[]--", e.getMessage());
        }
    }

    /**
     * 功能: 给图片添加水印 <br>
     * 详细: <br>
     */
    public static synchronized void waterMarkII(Bitmap mBitmap, int width, int height, String waterMarkText) {
        if (TextUtils.isEmpty(waterMarkText)) {
            return;
        }
        try {
            paint.setTextSize(getFontSizeWithSection(Math.max(width, height)));
            paint.setColor(Color.DKGRAY);
            paint.setAlpha(128);
            FontMetricsInt fm = new FontMetricsInt();
            paint.getFontMetricsInt(fm);
            int textWidth = (int) paint.measureText(waterMarkText);
            int textHeight = fm.bottom - fm.top;

            // Canvas requires a mutable bitmap; an immutable one throws here and ends up in the
            // catch below.
            Canvas canvas = new Canvas(mBitmap);
            // The box is drawn while the paint is still dark gray at half alpha, before it is
            // switched to white for the text.
            canvas.drawRect(margin, margin, (margin + textWidth + padding_H), (margin + textHeight + padding), paint);
            paint.setColor(Color.WHITE);
            paint.setAlpha(255);
            canvas.drawText(waterMarkText, margin + (textWidth + padding_H) / 2, -fm.top + padding_H, paint);
        } catch (Exception e) {
            XLog.logINFOToFile("WaterMarkUtil-waterMark-Bmp--", e.getMessage());
        }
    }

    /**
     * 功能: 创建水印图片 <br>
     * 详细: <br>
     */
    private static byte[] createWatermark(String text, int textWidth, int textHeight, int indent) {
        Bitmap waterMarkBitmap = Bitmap.createBitmap((padding_H + textWidth), (padding + textHeight), Config.ARGB_4444);
        Canvas Cas = new Canvas(waterMarkBitmap);
        // Relies on waterMark having left the paint dark gray at alpha 128; the white text must be
        // drawn after this box.
        Cas.drawRect(0, 0, (padding_H + textWidth), (padding + textHeight), paint);
        paint.setColor(Color.WHITE);
        paint.setAlpha(255);
        Cas.drawText(text, (textWidth + padding_H) / 2, indent + padding / 2, paint);
        int[] mIntArray = new int[(padding_H + textWidth) * (padding + textHeight)];
        waterMarkBitmap.getPixels(mIntArray, 0, (padding_H + textWidth), 0, 0, (padding_H + textWidth), (padding + textHeight));
        // Semi-planar 4:2:0 size: one luma byte per pixel plus half as many chroma bytes, e.g.
        // 100x20 gives 2000 + 1000 = 3000.
        byte[] nv21InArray = new byte[(padding_H + textWidth) * (padding + textHeight) * 3 / 2];
        encodeYUV420SP(nv21InArray, mIntArray, (padding_H + textWidth), (padding + textHeight));
        if (!waterMarkBitmap.isRecycled()) {
            waterMarkBitmap.recycle();
        }
        return nv21InArray;
    }

    /**
     * 功能: ARGB转YUV420SP (Y平面后接交错的U、V) <br>
     * 详细: <br>
     */
    private static void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width, int height) {
        final int frameSize = width * height;
        int  yIndex  = 0;
        // Chroma pairs start right after the full luma plane.
        int  uvIndex = frameSize;
        for (int j = 0, index = 0; j < height; j++) {
            for (int i = 0; i < width; i++, index++) {
                int r = (argb[index] & 0x00ff0000) >> 16;
                int g = (argb[index] & 0x0000ff00) >> 8;
                int b = (argb[index] & 0x000000ff);
                // Integer BT.601 studio-range coefficients: black (0,0,0) gives y = (128>>8)+16 =
                // 16, and white gives ((220*255+128)>>8)+16 = 235 with u and v both 128.
                int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                int   newy     = (y < 0 ? 0 : (y > 255 ? 255 : y));
                byte  retByte  = (byte) newy;
                yuv420sp[yIndex++] = retByte;
                // evaluate chroma(色度) values
                if (j % 2 == 0 && index % 2 == 0) {
                    // A U byte then a V byte is written for pixels on even rows whose running
                    // pixel index is even; writes past the array end are swallowed by the catch.
                    try {
                        int  newu    = (u < 0 ? 0 : (u > 255 ? 255 : u));
                        byte retByteU = (byte) newu;
                        yuv420sp[uvIndex++] = retByteU;
                        int  newv    = (v < 0 ? 0 : (v > 255 ? 255 : v));
                        byte retByteV = (byte) newv;
                        yuv420sp[uvIndex++] = retByteV;
                    } catch (Exception e) {
                        // 超出色度区域的写入直接跳过
                    }
                }
            }
        }
    }

    /**
     * 功能: 将水印的Y分量合并到图像中 <br>
     * 详细: <br>
     */
    private static void mergeOsd(byte[] yuvIn, byte[] yImgIn, int startX, int startY, int width, int height, int osdWidth, int osdHeight) {
        if (null == yuvIn || null == yImgIn) {
            return;
        }
        int y, x;
        for (y = 0; y < osdHeight; y++) {
            for (x = 0; x < osdWidth; x++) {
                // Only the first osdWidth*osdHeight bytes, the luma plane, are read; the frame's
                // own chroma is left as it was.
                byte data = yImgIn[y * osdWidth + x];
                // Luma 16 is what pure black maps to, and such pixels keep the original frame
                // value.
                if (data != 16) {
                    // 目标位置即 yuvIn[((startY + y) * width + startX + x)]
                    yuvIn[(startY * width) + (y * width) + x + startX] = data;
                }
            }
        }

    }
}
