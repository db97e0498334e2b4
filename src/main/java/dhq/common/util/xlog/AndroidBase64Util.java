package dhq.common.util.xlog;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class AndroidBase64Util {

    /** Base64 (no line breaks) of the string's UTF-8 bytes. */
    public static String encodeStringToBase64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
