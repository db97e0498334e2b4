/*
 * Wraps an Android MediaCodec H.264 encoder. getSupportedColorFmt probes a color format and stores
 * it in colorFormat, which StartEncoder then writes into the format it configures, so the probe
 * has to run first or the format gets 0. StartEncoder resets the frame counter but rebuilds the
 * codec only when encoderParams.needStart reports a change. encodeFrame and encode each queue one
 * raw frame, stamp it with a time derived from generateIndex and the stored frame rate, and return
 * at most one encoded buffer; encode also keeps the codec-config output in configByte and prepends
 * it to key frames. StopEncoder and StopThread release the codec.
 */
package dhq;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AvcEncoder {
    private final static String TAG = "AvcEncoder";
    private MediaCodec mediaCodec;

    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Passed to dequeueInputBuffer and dequeueOutputBuffer, which take microseconds, so each wait
     * lasts at most 12 ms.
     */
    private final int TIMEOUT = 12000;
    /**
     * Built once when the class loads; only createFile opens it.
     */
    private static final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/test1.h264"; // 保存路径

    private BufferedOutputStream outputStream;

    /**
     * Compared on every StartEncoder call; its frameRate is also the divisor in
     * computePresentationTime, so it must be nonzero before any frame is encoded.
     */
    public AVCEncoderParams encoderParams = new AVCEncoderParams();

    /**
     * Stays null until encode sees an output buffer whose flags equal BUFFER_FLAG_CODEC_CONFIG;
     * after that it is prepended to every key frame encode returns.
     */
    public byte[] configByte; // 存储第一次假解码的信息

    /**
     * Counts frames queued since the last StartEncoder; pts holds the timestamp given to the most
     * recent one.
     */
    long generateIndex;
    long pts;

    /**
     * 获取MediaCodecInfo.CodecCapabilities中支持的编码器格式（颜色格式）
     */
    private int colorFormat=0;
    /**
     * Builds a throwaway encoder with a 320x240 test format and first tries YUV420SemiPlanar. If
     * configure throws, it walks the codec's advertised formats except that one and keeps the last
     * one whose configure does not throw. It returns 0 when the encoder cannot be created or
     * nothing configures. The result is also left in colorFormat for StartEncoder.
     */
    public int getSupportedColorFmt()
    {
        // Cleared first, so a failed probe never returns the result of an earlier call.
        colorFormat=0;

        MediaCodec mediaCodec = null;
        try
        {
            mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Without an encoder nothing can be probed, so 0 is returned.
        if (mediaCodec==null)
            return colorFormat;

        // 初始化编码器
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        int[] colorFormatArr;
        try
        {
            // Holds a single entry, and the loop breaks after the first configure that succeeds.
            colorFormatArr=new int[]
                    {
                            // yuv420
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                    };
            for (int color:colorFormatArr)
            {
                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, color);
                // Test values that configure must accept: 320*240*5 = 384000 bit/s, 3 fps and a
                // key frame every 36 s.
                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 320 * 240 * 5);
                mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 3);
                mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 12*3);
                mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);


                Log.d("Color Format", "Supported Color Format: "+colorFormat);
                colorFormat=color;
                break;
            }
        }
        catch (Exception e)
        {
            // Any failure resets colorFormat to 0, which starts the fallback scan below.
            Log.d("Color Format", "Unsupported Color Format: "+colorFormat);
            //exception here..set status
            colorFormat=0;
        }

        //捕捉异常未能获取正确的colorFormat
        if(colorFormat==0)
        {
            // Uses the color formats that this codec advertises for video/avc; the loop does not
            // break, so a later success overwrites an earlier one.
            for (int color : mediaCodec.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).colorFormats)
            {
                //判断为除了yuv420类型的颜色空间（因为在外面有判断，所以这里不再做yuv420类型的判断），可尝试其他颜色空间
                if(color!=MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                {
                    try
                    {
                        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, color);
                        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 320 * 240 * 5);
                        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 3);
                        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 12 * 3);
                        mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);


                        Log.d("Color Format", "Supported Color Format: "+colorFormat);
                        colorFormat=color;

                    }
                    catch (Exception e)
                    {
                        Log.d("Color Format", "Unsupported Color Format: "+colorFormat);
                    }
                }

            }
        }

        // Only the probe codec is released here; the encoder used for real is created in
        // StartEncoder.
        mediaCodec.release();
        return colorFormat;
    }

    /**
     * 功能：启动编码器
     * @param width 设置编码的宽度
     * @param height  设置编码的高度
     * @param frameRate  设置编码的帧率
     */
    public void StartEncoder(int width,int height,int frameRate,int color)
    {
        try
        {
            // Reset on every call even when the running codec is kept, so timestamps restart at
            // 132 µs.
            generateIndex = 0;
            pts = 0;

            //需要先停止上次的编码器
            if (encoderParams.needStart(width, height, frameRate))
            {
                // The old codec is stopped before the new settings are stored. If the new codec
                // then fails with IOException, started is false and the next call rebuilds.
                StopEncoder();
                encoderParams.width = width;
                encoderParams.height = height;
                encoderParams.frameRate = frameRate;

                MediaFormat mediaFormat =MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);//创建format格式，保存图像宽高
                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);//设置YUV颜色格式
                // Bit rate equals the pixel count, e.g. 640x480 gives 307200 bit/s.
                mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, width * height);//设置“码率”
                // Integer division: frameRate 40 gives 25, any value above 1000 gives 0, and 0
                // throws ArithmeticException, which the IOException catch below does not stop.
                mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 1000 / frameRate);//设置“帧速率”
                // Same 1000 / frameRate value, read by MediaCodec as seconds between key frames.
                mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1000 / frameRate);//设置关键帧间隔
                // From Build.VERSION_CODES.S on, frame dropping is turned off and QP is pinned to
                // 35 by equal min and max.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                {
                    mediaFormat.setInteger("allow-frame-drop", 0);
                    mediaFormat.setInteger("video-qp-max", 35);
                    mediaFormat.setInteger("video-qp-min", 35);
                }
                mediaFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);//设置编码档次为Baseline
                mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);//创建编码器
                //初始化编码器
                mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

                mediaCodec.start();
                // Created once and reused by every dequeueOutputBuffer call in both encode
                // methods.
                if(bufferInfo==null)
                {
                    //相当于缓存buffer对象
                    bufferInfo=new MediaCodec.BufferInfo();
                }

                inputBuffers = mediaCodec.getInputBuffers();
                outputBuffers = mediaCodec.getOutputBuffers();

                // Set only after start() returns, so needStart keeps returning true while a start
                // has not completed.
                encoderParams.started = true;

            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // Cleared so the next StartEncoder call sees needStart true and tries again.
            encoderParams.started = false;
        }
    }

    /**
     * Stops and releases the current codec and marks it not started; any exception from stop or
     * release is printed and swallowed.
     */
    public void StopEncoder() {
        try {
            if(mediaCodec!=null)
            {
                mediaCodec.stop();
                mediaCodec.release();

                encoderParams.started = false;
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Synchronized. Queues the frame if an input buffer frees within TIMEOUT, then waits for one
     * output buffer and returns a copy of it. It returns null for null input, when no output
     * arrives, or after an exception. Codec-config output is returned like any other buffer,
     * without prepending.
     */
    public synchronized byte[] encodeFrame(byte[] input)
    {
        byte[] outData=null;
        // Returns before touching the codec, so a null frame is harmless even when no encoder
        // exists.
        if(input==null)
        {
            return outData;
        }
        int index=0;
        try
        {
            long s=System.currentTimeMillis();

            //获取buffer对象
            int inputBufferIndex = mediaCodec.dequeueInputBuffer(TIMEOUT);
            if (inputBufferIndex >= 0)
            {
                //创建显示帧,并且赋予数据源
                ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inputBufferIndex);
                inputBuffer.clear();
                inputBuffer.put(input);
                //国际惯例，输入数据，和NDK一样
                pts = computePresentationTime(generateIndex);
                mediaCodec.queueInputBuffer(inputBufferIndex, 0, input.length, pts, 0);//方法的参数pts是时间戳
                generateIndex += 1;
            }

            //等待把转换好的yuv-->h264
            index = mediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT);
            // When no output is ready in time the codec is flushed, which discards all its pending
            // input and output, and null is returned.
            if (index<0)
            {
                mediaCodec.flush();
            }
            //while（）为了等advanced,所以采用while方式更合理些
            while (index >= 0) {
                ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(index);
                if (outputBuffer != null) {

                    // Sized from bufferInfo as filled by the last dequeue; the buffer index is
                    // released before returning.
                    outData=new byte[bufferInfo.size];
                    outputBuffer.get(outData);
                    outputBuffer.clear();
                    Log.i("Avc Encoder", "cost time::" + (System.currentTimeMillis() - s));
                    mediaCodec.releaseOutputBuffer(index, false);
                    return outData;
                } else {
                    // A null buffer is released and the next output is awaited.
                    mediaCodec.releaseOutputBuffer(index, false);
                    index = mediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT);
                }
            }
        }
        catch (Exception e)
        {
            Log.i("Avc Encoder", e.toString());
            e.printStackTrace();
            try
            {
                // index may still be 0 or a negative dequeue code here, so a second failure is
                // only printed.
                mediaCodec.releaseOutputBuffer(index,false);
            }
            catch (Exception a)
            {
                a.printStackTrace();
            }

        }
        return outData;
    }
    /**
     * Same flow as encodeFrame but not synchronized. Flags are compared with ==, so a buffer
     * carrying more than one flag bit takes the plain branch and gets no config prepended. It
     * returns null for null input, when no usable output arrives, or after any Throwable.
     */
    public byte[] encode(byte[] input)
    {
        if(input==null)
        {
            return null;
        }
        byte[] alloc;
        try
        {
            long s=System.currentTimeMillis();
            Log.e("AVC Encoder"," middle0");
            //获取buffer对象

            int index = mediaCodec.dequeueInputBuffer(TIMEOUT);
            Log.e("AVC Encoder"," middle1");
            if (index>=0)
            {
                // Same timestamp formula as encodeFrame, computed here before the input buffer is
                // fetched.
                pts = computePresentationTime(generateIndex);
                ByteBuffer inputBuffer = mediaCodec.getInputBuffer(index);
                inputBuffer.clear();
                inputBuffer.put(input);
                Log.e("AVC Encoder"," middle2");
                //国际惯例，输入数据，和NDK一样
                mediaCodec.queueInputBuffer(index, 0, input.length, pts, 0);
                Log.e("AVC Encoder"," middle3");
                generateIndex += 1;

            }
            Log.e("AVC Encoder"," middle4");
            //等待把转换好的yuv-->h264
            int index1 = mediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT);
            //while（）为了等advanced,所以采用while方式更合理些
            while (index1>=0)
            {
                ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(index1);
                byte[] outData=new byte[bufferInfo.size];
                outputBuffer.get(outData);
                // The config buffer is stored, released and the loop waits again, so the same call
                // can still return the frame that follows it.
                if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                    //获取第一次假解码的信息,并保存起来
                    configByte = outData;

                    //假解码得到的信息，需要释放掉，后续还有数据要解码
                    mediaCodec.releaseOutputBuffer(index1, false);
                    index1 = mediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT);
                }
                //如果解码得到的是关键帧,这里需要将第一次的信息加上,防止黑屏
                else if(bufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME)
                {
                    mediaCodec.releaseOutputBuffer(index1, false);
                    // Config bytes come first, then the frame, e.g. 20 config bytes and a
                    // 5000-byte frame give 5020 bytes with the frame starting at offset 20. A null
                    // configByte throws, and the Throwable catch turns that into null.
                    alloc = new byte[bufferInfo.size + configByte.length];
                    System.arraycopy(configByte, 0, alloc, 0, configByte.length);
                    System.arraycopy(outData,0,alloc,configByte.length,outData.length);

                    return alloc;
                }
                else
                {
                    mediaCodec.releaseOutputBuffer(index1, false);
                    return outData;
                }

            }
            // Reached only when dequeueOutputBuffer returns a negative code, such as a timeout or
            // a format or buffer change.
            Log.i("Avc Encoder",  "cost time::"+(System.currentTimeMillis()-s) );

        }
        catch (Throwable e)
        {
            e.printStackTrace();

        }
        return null;
    }

    //创建好线程，才方便处理逻辑
    public boolean isRunning  = false ;
    //添加停止的方法
    public void StopThread() {
        // Cleared first so the polling thread leaves its loop within one 500 ms sleep; then the
        // codec is stopped and the file stream, if createFile opened one, is flushed and closed.
        isRunning = false ;
        try {
            StopEncoder();
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //开始编码的方法
    public void StartEncoderThread() {

        // The thread only sleeps in 500 ms steps while isRunning holds. It sets the flag itself,
        // after start(), rather than before.
        new Thread(new Runnable() {
            @Override
            public void run() {
                isRunning = true ;
                while (isRunning) {

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     *  NV21转换成NV12,
     */
    private void NV21ToNV12(byte[] nv21,byte[] nv12,int width,int height)
    {
        // Leaves nv12 untouched if either array is null.
        if(nv21==null || nv12==null)
        {
            return;
        }

        // The Y plane is width*height bytes, e.g. 640x480 gives 307200. It is copied once by
        // arraycopy and again by the loop; the chroma loops then step by two over frameSize/2
        // bytes.
        int frameSize = width*height;
        int i= 0;
        System.arraycopy(nv21,0, nv12,0, frameSize);
        for ( i=0;i<frameSize;i++)
        {
            nv12[i] = nv21[i];
        }
        for (i = 0; i < frameSize / 2; i += 2)
        {
            nv12[i + frameSize - 1] = nv21[i + frameSize];
        }
        for (i = 0; i < frameSize / 2; i += 2)
        {
            nv12[i + frameSize] = nv21[i + frameSize - 1];
        }
    }

    /**
     * 功能：根据帧号生成对应的时间戳
     * @param frameIndex 帧号
     * @return 时间戳，单位为微秒
     */
    private long computePresentationTime(long frameIndex) {
        //后面的增加132是为了防止黑视频，这个数字可以自己调整
        return 132 + frameIndex * 1000 * 1000 / encoderParams.frameRate;
    }

    /**
     * Deletes any existing file at path, then opens a buffered stream that StopThread later
     * flushes and closes; a failure is printed and outputStream is left as it was.
     */
    private void createFile() {

        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }

        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true at the first entry starting with "video/" other than "video/dolby-vision", and
     * false for an empty array.
     */
    private boolean containsVideoEncoderType(String[] varList)
    {
        for(String one:varList)
        {
            if(one.startsWith("video/"))
            {
                if(!one.equals("video/dolby-vision"))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
