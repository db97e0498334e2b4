package dhq.common.util;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding, no line breaks), as StringUtil.EncrptyBySHA uses it.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
