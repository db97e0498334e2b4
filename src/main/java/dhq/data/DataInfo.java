package dhq.data;

import android.hardware.Camera;

/**
 * One frame buffer with its metadata. All fields are public and mutable.
 */
public class DataInfo {
    public int previewType = 0;
    public int rotation = 0;
    public byte[] data = null;
    public Camera.Size size;
    public Long timeStamp = 0L;
    public int length = 0;
}
