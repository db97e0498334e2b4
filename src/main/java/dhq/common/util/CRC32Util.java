package dhq.common.util;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public class CRC32Util {

    /** CRC-32 of the text's bytes (UTF-8), as an unsigned value. */
    public static long GetCheckSum(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }
}
