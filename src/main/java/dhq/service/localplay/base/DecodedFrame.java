/*
 * Mutable holder for one decoded frame, as listeners receive it through decodeOneFrame, carrying
 * image or raw bytes, codec buffer info, timing and source-file details.
 */
package dhq.service.localplay.base;

import android.media.MediaCodec;

public class DecodedFrame {
    public int width, height;
    public byte[] image;
    public byte[] mByteBuffer ;
    public MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo() ;
    public long FrameTimeStampInNanoAbsolute ;
    public String mFileName ;
    public DecodeType decoderType;
    public int position = 0 ;
    public int positionInMinInMill ;
    public long fileStartTimeInMill ;

    public long fileLastModify;
    public String lastSearchedFilePathStr;

    public void setBufferInfo(MediaCodec.BufferInfo mBufferInfo){
        // Copies the four values into this frame's own BufferInfo instead of keeping the caller's
        // object, so later reuse of that object leaves the frame unchanged; null is ignored.
        if(mBufferInfo!=null)
            this.mBufferInfo.set(mBufferInfo.offset, mBufferInfo.size, mBufferInfo.presentationTimeUs, mBufferInfo.flags);
    }
    public void setFrameData(byte[] buffer){
        // Stores the array reference itself, not a copy.
        mByteBuffer = buffer ;
    }

}
