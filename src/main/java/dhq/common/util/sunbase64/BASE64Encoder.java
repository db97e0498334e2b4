package dhq.common.util.sunbase64;

/**
 * Base64 encoder with the classic encoder's output: standard alphabet, padding, a line break after
 * every 76 characters.
 */
public class BASE64Encoder {

    public String encode(byte[] data) {
        return java.util.Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(data);
    }
}
