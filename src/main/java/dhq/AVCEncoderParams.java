/*
 * Records whether the encoder is running and the size and frame rate it runs with, so a caller can
 * tell whether it must be rebuilt.
 */
package dhq;

public class AVCEncoderParams
{
    public boolean started = false; //记录当前编码器是否启动

    public int width = 0; //当前编码器实际的宽度
    public int height = 0; //当前编码器实际的高度
    public int frameRate = 0; //当前编码器实际的帧率

    public AVCEncoderParams()
    {
    }

    /**
     * Returns true when not started or when any of the three values differs, e.g. stored 640x480
     * at 30 against a request for 640x480 at 25 gives true.
     */
    public boolean needStart(int width, int height, int frameRate)
    {
        if(!started)
        {
            return true;
        }
        if(width != this.width)
        {
            return true;
        }
        if(height != this.height)
        {
            return true;
        }
        if(this.frameRate != frameRate)
        {
            return true;
        }
        return false;
    }
}
