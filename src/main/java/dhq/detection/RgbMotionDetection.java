/*
 * Detects motion by comparing the first width*height bytes of a new frame with the same bytes of a
 * stored reference frame, counting those that differ by at least mPixelThreshold. That count is
 * compared with a threshold derived from the "motion_value" shared preference, which is read again
 * on every check. detect limits checks to one per second across all instances through a static
 * timestamp and replaces the reference only when motion is found. The reference bytes belong to
 * each instance, but their width and height are static and shared.
 */
package dhq.detection;

import dhq.Iface.IMSGUpdater;
import dhq.ui.AppBase;
import dhq.util.PhotoSettings;

public class RgbMotionDetection implements IMotionDetection {
    /**
     * A byte counts as changed when its difference from the reference, with both values masked to
     * 0..255, is at least this much.
     */
    private static final int mPixelThreshold = 50;
    /**
     * Changed-byte count needed at the neutral sensitivity of 50; each isDifferent shifts it for
     * the other levels.
     */
    private static final int mThreshold = 10000;
    private byte[] mPrevious = null;

    enum DetectType {
        // 根据rgb颜色检测
        USERGBCOLOR,
    }

    DetectType useType = RgbMotionDetection.DetectType.USERGBCOLOR;

    /**
     * Masks each int to its low byte (color & 0xFF) and compares that with the reference byte at
     * the same index. Unlike the byte overload, it always scans every position and adds 1000
     * rather than 600 per level below 50, so level 20 needs more than 10000 + 30*1000 = 40000
     * changed entries.
     */
    protected boolean isDifferent(int[] rgb, int width, int height) {
        if (rgb == null) throw new NullPointerException();

        int sensitive_level = 50;
        sensitive_level = new PhotoSettings(AppBase.getAppBaseInstance()).getMSharedPrefs().getInt("motion_value", 50);
        if (mPrevious == null) return true;
        if (rgb.length != mPrevious.length) return true;
        if (mPreviousWidth != width || mPreviousHeight != height) {
            return true;
        }

        int pixels = 0;

        int posn = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = rgb[posn];
                int alphaCur = (color & 0xFF);
                color = mPrevious[posn];
                int alphaPre = (color & 0xFF);
                if (alphaCur < 0) {
                    alphaCur = 0;
                }
                if (alphaCur > 255) {
                    alphaCur = 255;
                }

                if (alphaPre < 0) {
                    alphaPre = 0;
                }
                if (alphaPre > 255) {
                    alphaPre = 255;
                }

                int b = Math.abs(alphaCur - alphaPre);
                if (b >= mPixelThreshold) ++pixels;
                ++posn;
            }
        }

        if (pixels <= 0) pixels = 1;

        //区分灵敏度
        int threshold = mThreshold;
        if (sensitive_level > 50) {
            threshold = mThreshold;
            threshold -= (sensitive_level * 50);
        } else if (sensitive_level < 50) {
            threshold = mThreshold;
            threshold += ((50 - sensitive_level) * 1000);
        }

        return (pixels > threshold);
    }

    private static long lastCheckTime;

    @Override
    public boolean detect(byte[] data, int width, int height) throws Exception {
        // Unlike the OpenCV detector, this throttle applies whether or not the scene is already in
        // motion. A throttled call neither examines the frame nor updates the reference.
        if (System.currentTimeMillis() - lastCheckTime < 1000) { //避免添加太过频繁
            return DetectionCoreSets.isSceneInMotion();
        }
        // The null check comes after the throttle, so a null frame within a second of the last
        // check returns without throwing.
        if (data == null) throw new NullPointerException();

        lastCheckTime = System.currentTimeMillis();

        boolean b = false;

        int size = data.length;

        // The reference starts as zeros, sized to the first frame. The first frame counts as
        // motion while the stored width and height still differ from its own.
        if (mPrevious == null)
            mPrevious = new byte[size];

        b = isDifferent(data, width, height);

        // The reference is replaced only when motion is found, so gradual change builds up against
        // the last motion frame until it crosses the threshold. A frame of another size replaces
        // it at its own length.
        if (b) {
            DetectionCoreSets.setLastMotionCheckedTime(System.currentTimeMillis());
            // The copy keeps later writes to the caller's array from changing the reference.
            mPrevious = data.clone();
            mPreviousWidth = width;
            mPreviousHeight = height;
        }

        return b;
    }

    @Override
    public boolean detect(byte[] data, int cam_id, int width, int height) throws Exception {
        return detect(data, cam_id, width);
    }

    @Override
    public boolean detect(int[] data, int width, int height) {
        return false;
    }

    protected boolean isDifferent(byte[] rgb, int width, int height) {
        if (rgb == null) throw new NullPointerException();

        int sensitive_level = 50;
        sensitive_level = new PhotoSettings(AppBase.getAppBaseInstance()).getMSharedPrefs().getInt("motion_value", 50);
        // Each of these mismatches counts as motion, and in detect that replaces the reference
        // with the new frame and its size.
        if (mPrevious == null) return true;
        if (rgb.length != mPrevious.length) return true;
        if (mPreviousWidth != width || mPreviousHeight != height) {
            return true;
        }

        //区分灵敏度
        int threshold = mThreshold;
        // Example: level 80 gives 10000 - 80*50 = 6000, level 51 gives 7450 (a sharp drop from
        // 10000 at level 50), and level 20 gives 10000 + 30*600 = 28000.
        if (sensitive_level > 50) {
            threshold = mThreshold;
            threshold -= (sensitive_level * 50);
        } else if (sensitive_level < 50) {
            threshold = mThreshold;
            threshold += ((50 - sensitive_level) * 600);
        }

        int pixels = 0;
        int isEnd = 0;
        int posn = 0;
        // Walks width*height entries from index 0, so the array must hold at least that many;
        // bytes past that point are not compared.
        for (int y = 0; y < height && isEnd == 0; y++) {
            for (int x = 0; x < width; x++) {
                if (useType == RgbMotionDetection.DetectType.USERGBCOLOR) {
                    int color = rgb[posn];
                    int alphaCur = (color & 0xFF);
                    color = mPrevious[posn];
                    int alphaPre = (color & 0xFF);
                    if (alphaCur < 0) {
                        alphaCur = 0;
                    }
                    if (alphaCur > 255) {
                        alphaCur = 255;
                    }

                    if (alphaPre < 0) {
                        alphaPre = 0;
                    }
                    if (alphaPre > 255) {
                        alphaPre = 255;
                    }

                    int b = Math.abs(alphaCur - alphaPre);
                    if (b >= mPixelThreshold) {
                        // Stops the scan once the count passes the threshold, because the result
                        // can then only be true. The break ends only the inner loop, so isEnd is
                        // what ends the outer one.
                        if (++pixels > threshold) {
                            isEnd = 1;
                            break;
                        }
                    }
                }
                posn++;
            }
        }
        if (pixels <= 0) pixels = 1;

        return (pixels > threshold);
    }

    /**
     * Returns the share of changed bytes out of the whole array length instead of a yes or no.
     * When there is no comparable reference, it returns the threshold argument unchanged. Example:
     * 30 changed bytes in a 150-byte array give 0.2, and no change still gives 1/150 because the
     * count is raised to 1.
     */
    protected double isDifferent2(byte[] rgb, int width, int height, double threshold) {
        if (rgb == null) throw new NullPointerException();

        int sensitive_level = 50;
        sensitive_level = new PhotoSettings(AppBase.getAppBaseInstance()).getMSharedPrefs().getInt("motion_value", 50);
        if (mPrevious == null) return threshold;
        if (rgb.length != mPrevious.length) return threshold;
        if (mPreviousWidth != width || mPreviousHeight != height) {
            return threshold;
        }

        int pixels = 0;

        int posn = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (useType == RgbMotionDetection.DetectType.USERGBCOLOR) {
                    int color = rgb[posn];
                    int alphaCur = (color & 0xFF);
                    color = mPrevious[posn];
                    int alphaPre = (color & 0xFF);
                    if (alphaCur < 0) {
                        alphaCur = 0;
                    }
                    if (alphaCur > 255) {
                        alphaCur = 255;
                    }

                    if (alphaPre < 0) {
                        alphaPre = 0;
                    }
                    if (alphaPre > 255) {
                        alphaPre = 255;
                    }

                    int b = Math.abs(alphaCur - alphaPre);
                    if (b >= mPixelThreshold) {
                        ++pixels;
                    }
                }
                posn++;
            }
        }
        if (pixels <= 0) pixels = 1;

        return pixels * 1.0 / rgb.length;
    }

    /**
     * Static and shared by all instances, unlike mPrevious; both start at 0.
     */
    private static int mPreviousWidth;
    private static int mPreviousHeight;

    @Override
    public void setPreview(IMSGUpdater mUpdater) {
    }
}
