/*
 * Carries one frame's byte buffer along with its size, rotation and timestamp.
 */
package dhq.data;

import android.util.Size;

public class DataInfo {
    public int previewType = 0;
    public int rotation = 0;
    public byte[] data = null;
    public Size size;
    public Long timeStamp = 0L;
    public int length = 0;
}
