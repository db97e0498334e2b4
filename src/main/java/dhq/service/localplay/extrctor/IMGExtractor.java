/*
 * Plays back a directory of still images. init scans parentPath into a queue of image names, and
 * each extractOnePic call takes the next name, decodes the file to a Bitmap, writes its width,
 * height and a millisecond value parsed from the name into result, and returns the pixels as NV21
 * bytes. init must run first, or the queue stays null and extractOnePic returns null. stop empties
 * and drops the queue, after which getSampleFlag reports -1.
 */
package dhq.service.localplay.extrctor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaFormat;

import dhq.service.localplay.base.DecodeType;
import dhq.service.localplay.base.IExtractor;
import dhq.service.localplay.playbase.LocalPlayUtils;
import dhq.service.localplay.playbase.SpeedManager;
import dhq.service.webrtc.WebRTCUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.util.Queue;

public class IMGExtractor implements IExtractor {
    private final String parentPath;

    /**
     * Stays null until init succeeds; poll removes each name, so every image is delivered once.
     */
    private Queue<String> images = null;
    /**
     * Microseconds, -1 until a file has been found and its timestamp read.
     */
    private long mCurrentTimeStamp = -1;

    public IMGExtractor(String parentPath) {
        this.parentPath = parentPath;
    }

    @Override
    public void init() {
        try {
            images = LocalPlayUtils.scanImagesInDirectory(parentPath);
        } catch (Exception e) {
            // On a failed scan the queue stays null, so no frames are produced.
            e.printStackTrace();
        }
    }

    @Override
    public int[] readBuffer(ByteBuffer byteBuffer) {
        // Returns result without filling it; image data goes through extractOnePic instead.
        return result;
    }

    @Override
    public byte[] extractOnePic() {
        if (images == null || images.isEmpty()) {
            return null;
        }
        String imagePath = parentPath + File.separator + images.poll();
        File file = new File(imagePath);
        if (!file.exists()) {
            // A second path is tried only when parentPath itself ends with "no.jpg", formed by
            // replacing that text in parentPath with "jpg".
            if (parentPath.endsWith("no.jpg")) {
                imagePath = parentPath.replace("no.jpg", "jpg");
                file = new File(imagePath);
            }
            if (!file.exists()) {
                return null;
            }
        }
        try {
            // The time parsed from the file name is in milliseconds and is multiplied by 1000 into
            // microseconds, so 1500 ms becomes 1500000 µs; this is set even if decoding then
            // fails.
            mCurrentTimeStamp = LocalPlayUtils.getFileCreateTime(file.getName()).getTime() * 1000;
            Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(file));
            if (bitmap == null) {
                return null;
            }
            String filename = file.getName();
            result[0] = bitmap.getWidth();
            result[1] = bitmap.getHeight();
            result[2] = LocalPlayUtils.extractMilliseconds(filename);
            return LocalPlayUtils.convertBitmapToNV21(bitmap);
        } catch (FileNotFoundException e) {
            // Only a missing file is caught here; any other exception goes to the caller.
            WebRTCUtil.log(e.getMessage());
        }
        return null;
    }

    @Override
    public MediaFormat getFormat() {
        return null;
    }

    @Override
    public void stop() {
        if (images != null) {
            images.clear();
        }
        images = null;
    }

    @Override
    public long getCurrentTimestamp() {
        return mCurrentTimeStamp;
    }

    @Override
    public long seek(long timeUs) {
        return 0;
    }

    @Override
    public void setStartPos(long startPos) {

    }

    @Override
    public int getSampleFlag() {
        // Reports how many images remain, or -1 when none remain or the queue was dropped.
        return (images == null || images.isEmpty()) ? -1 : images.size();
    }

    @Override
    public DecodeType getDecodeType() {
        return DecodeType.img;
    }

    @Override
    public SpeedManager getSpeedManager() {
        return null;
    }
}
