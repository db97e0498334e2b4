package dhq.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;

public class ImageUtils {

    /**
     * Decodes the picture at path, sampled down near width x height, and crops it to exactly that
     * size. Throws when the file is missing or is no picture.
     */
    public static Bitmap createThumbnail(String path, int width, int height) throws FileNotFoundException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
            throw new FileNotFoundException("no picture at " + path);

        BitmapFactory.Options options = new BitmapFactory.Options();
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height)
            sample *= 2;
        options.inSampleSize = sample;
        Bitmap full = BitmapFactory.decodeFile(path, options);
        if (full == null)
            throw new FileNotFoundException("can't decode " + path);
        return ThumbnailUtils.extractThumbnail(full, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /** The bitmap compressed in format at quality, as Base64 without line breaks; "" for null. */
    public static String bitmapToBase64(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null)
            return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, quality, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
