package dhq.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {

    /** The picture of the asset at assetPath, or null when it is missing. */
    public static Bitmap getAssetBitmap(Context context, String assetPath) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e("BitmapUtil", "asset " + assetPath + ": " + e.getMessage());
            return null;
        }
    }
}
