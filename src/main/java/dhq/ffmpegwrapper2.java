/*
 * Records camera frames and microphone samples into one output file through native methods whose
 * libraries the constructor loads. Callers push frames with queueVideoData or
 * queueCachedVideoData, and samples with queueAudioData, into two concurrent queues. Open calls
 * the native open and, once the state reaches RECORDING, starts a video writer thread and, if
 * enabled, an audio writer thread that drain those queues. The video thread converts, rotates,
 * watermarks and optionally hardware-encodes each frame before writing. Both writers and Close
 * take the shared lock around native writes and the native close, and recordState, guarded by
 * stateLock, decides which calls take effect.
 */
package dhq;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Environment;
import android.util.Log;

import dhq.common.util.FileUtil;
import dhq.common.util.PathUtil;
import dhq.common.util.StorageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ffmpegwrapper2 {

	private AvcEncoder	avcEncoder;
	private boolean		canUseAVC = false;
	private final boolean RemoveAVCModule = true;

	/**
	 * Frames queued while idle by queueCachedVideoData stay here and are the first ones the video
	 * writer drains once recording starts, so they become the start of the file.
	 */
	private ConcurrentLinkedQueue<MediaInfo> videoDataQueue = new ConcurrentLinkedQueue<MediaInfo>();
	private ConcurrentLinkedQueue<MediaInfo> audioDataQueue = new ConcurrentLinkedQueue<MediaInfo>();
	/**
	 * Serializes the native writevideo, writeaudio and close calls in Close, so the native close
	 * waits for any write already in progress.
	 */
	private final Lock lock = new ReentrantLock();
	private int mWidth = 0, mHeight = 0;
	/**
	 * Set by the video writer from frame timestamps; the audio writer compares against
	 * RecordEndTime to keep pace, and recordedTime returns their difference.
	 */
	private long RecordingStartTime = 0L, RecordEndTime = 0L;
	private int _preWidth, _preHeight;
	private boolean includeAudio = true; // 控制是否录制音频
	private boolean waterSupport = true; // control water mark
	private boolean isSupportYUVUtil = true;
	/**
	 * In milliseconds (60000); only the audio writer uses it, stopping once its own written span
	 * reaches this value.
	 */
	public final long RecordTime = 1000 * 60L;
	private SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy HH:mm:ss", Locale.US);
	private OnRecordStateChangeListener stateChangeListener;

	public interface OnRecordStateChangeListener {
		void onRecordStateChanged(RecordState newState);
	}

	public void setOnRecordStateChangeListener(OnRecordStateChangeListener listener) {
		this.stateChangeListener = listener;
	}

	private void notifyStateChange(RecordState newState) {
		if (stateChangeListener != null) {
			stateChangeListener.onRecordStateChanged(newState);
		}
	}

	public enum RecordState {
		IDLE, // 空闲：未录制
		OPENING, // 正在开启：open()已调用，C层初始化中
		RECORDING, // 录制中：正常录制
		CLOSING // 正在关闭：close()已调用，等待C层完成
	}

	/**
	 * Writes happen under stateLock; volatile makes the unsynchronized read in Close see the
	 * latest value.
	 */
	private volatile RecordState recordState = RecordState.IDLE;
	private final Object stateLock = new Object(); // 状态锁，保证线程安全

	/**
	 * Both writer loops use this as their run condition, so leaving RECORDING stops them at their
	 * next check.
	 */
	public boolean isRecording() {
		return getRecordState() == RecordState.RECORDING;
	}

	public RecordState getRecordState() {
		synchronized (stateLock) {
			return this.recordState;
		}
	}

	public enum DataFormat {
		YV12,
		NV21,
		h264
	}

	public static class MediaInfo {
		public byte[] data;
		public long timestamp;
		public int len;
		public int type;
		public String timeStr;
		public int rotation = 0;
		public DataFormat dataFmt = DataFormat.YV12;
	}

	/**
	 * The shared libraries are loaded one by one ahead of the JNI bridge. Catching Throwable also
	 * covers UnsatisfiedLinkError. On failure, an activity named by a fixed class is started
	 * instead, and the object is still built, so later native calls would fail to link.
	 */
	public ffmpegwrapper2(Context mContext) {
		try
		{
			System.loadLibrary("avutil");
			System.loadLibrary("avcodec");
			System.loadLibrary("swresample");
			System.loadLibrary("avformat");
			System.loadLibrary("swscale");
			System.loadLibrary("postproc");
			System.loadLibrary("avfilter");
			System.loadLibrary("ffmpeg-jni");
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			
			// 加载失败时回到启动页
			Intent intent = new Intent();
			intent.setClassName("dhq.CloudCamera", "dhq.cloudcamera.Splash");
			// A new-task flag is required when starting an activity from a Context that may not be
			// an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);  
		}
	}

	private native String writeaudio(byte[] data, int length);
	private native String writeaudioRS(byte[] data, int length, int samplerate);

	/**
	 * format is the DataFormat ordinal (YV12 0, NV21 1, h264 2), and timestamp is relative to the
	 * first frame the writer took.
	 */
	private native String writevideo(byte[] data, long timestamp, int format);

	/**
	 * Height comes before width here, unlike the public Open signature.
	 */
	private native String open(String filename, int framerate, int height, int width, int bitrate,
			int nbaudioChannel, int nbaudioSampleRate, int baudiobitRate, int aAudioCodecId);

	private native String close();

	/*===============ffmpeg projects===========*/
	public native String stringFromJNI();

	public native byte[] encodeYUV2H264(byte[] yuvBuffer, int yuvWidth, int yuvHeight, boolean generateIdrFrame, int frameIndex);

	public native int getAudioSamplesSize();

	public native boolean PCM2AACInit(int samplerate, int channels);

	public native byte[] encodePCM2AAC(byte[] pcmBuffer, int pcmLen, int generateIdrFrame);

	public native int getEncodeDataCount();

	private native String writeTestData();

	public native void closeAudio();

	public native void RtspCloseVideo();

	/**
	 * Loops while recording, takes one frame per pass from the video queue and sleeps 3 ms
	 * whenever the queue is empty.
	 */
	class writerProcess extends Thread {

		/**
		 * Timestamp of the first frame taken. For example, a first frame at 1000 followed by one
		 * at 1040 is written as 0 and then 40.
		 */
		long LastTime = 0L;
		long lastWriteTime = System.currentTimeMillis();
		/**
		 * writeNum is reset after each once-per-second log line, while totalNum keeps counting;
		 * totalNum starts at 1.
		 */
		int writeNum = 0, totalNum = 1;
		int logNum=0;

		final int targetWidth = 320;
		final int targetHeight = 240;
		
		/**
		 * Each writer thread, and so each recording, saves one thumbnail from its first frame.
		 */
		boolean ThumbSaved = false;
		byte[] ThumbProcessData = null;

		private final String TimeFormat = "yyyy-MM-dd-HH_mm";
		
		@Override
		public void run() {

			while (isRecording()) {

				MediaInfo mi = videoDataQueue.poll();

				if (mi != null && mi.data != null) {

					Log.e("WriteVideo-Tag", "fetch data Yes---" + System.currentTimeMillis());

					if (LastTime == 0L) {
						LastTime = mi.timestamp;
						RecordingStartTime = mi.timestamp;
						RecordEndTime = mi.timestamp;
					}

					int rotation = mi.rotation;
					// For landscape output with rotation 90 or 270 nothing is rotated. For
					// portrait output, rotation 0 becomes 90 and 180 becomes 270, so the frame is
					// turned. Landscape output at 180 is rotated by 180.
					boolean needRotate = !(isHorizontal() && (rotation == 90 || rotation == 270)); // 如果不是HOR模式或不需要旋转90或270

					if (!isHorizontal() && (rotation == 0 || rotation == 180)) { // 如果不是HOR模式且需要旋转0或180,则Rotate数据
						rotation += 90;
					}

					long ts = System.currentTimeMillis();
					
					// NV21 frames are converted to I420 before the I420 steps below; YV12 frames
					// are not converted here.
					if (mi.dataFmt == DataFormat.NV21) {
						mi.data = LibYUVUtil.NV21ToI420(mi.data, _preWidth, _preHeight); // NV21 to I420
					}
					// Rotation works on the preview size and can be turned off by the
					// isSupportYUVUtil flag given to Open.
					if (rotation != 0 && needRotate && isSupportYUVUtil) {
						mi.data = LibYUVUtil.I420Rotate(mi.data, _preWidth, _preHeight, rotation);
					}


					// The copy keeps the thumbnail thread's input apart from mi.data, which later
					// steps pass to the watermark and the encoder while that thread still runs.
					if (!ThumbSaved)
					{
						ThumbSaved = true;
						ThumbProcessData = new byte[mi.data.length];
						System.arraycopy(mi.data, 0, ThumbProcessData, 0, mi.data.length);
						new Thread(new Runnable() {
							@Override
							public void run() {
								int thumbWidth=0;
								int thumbHeight=0;
								// The longer side is scaled to 320 or 240. For example, 1280x720
								// gives scale 0.25 and a 320x180 thumbnail, and 720x1280 gives
								// scale 0.1875 and a 135x240 thumbnail.
								if (mWidth>=mHeight)
								{
									 final float scale = (float) targetWidth / mWidth;
									 thumbHeight = Math.round(mHeight * scale);
									 thumbWidth = targetWidth;
								}
								else
								{
									final float scale = (float) targetHeight / mHeight;
									thumbWidth = Math.round(mWidth * scale);
									thumbHeight = targetHeight;
								}
								
								// The source size passed here is the output size mWidth x mHeight,
								// whereas rotation above used the preview size.
								byte[] thumbData = LibYUVUtil.I420Scale(ThumbProcessData, mWidth,
										mHeight, thumbWidth, thumbHeight, 3);
								 Bitmap bitmap = I420ToNV21ToBitmap(thumbData, thumbWidth,thumbHeight);
								
								 FileOutputStream fos = null;
								 try {
								
									 SimpleDateFormat formatter = new SimpleDateFormat(TimeFormat, Locale.US);
									 String SplitMarker = "_";
									 // Splitting the "yyyy-MM-dd-HH_mm" text on "_" yields the
									 // date-and-hour part, used for the folder, and the minute
									 // part, used as the file name.
									 String strCurTimes[] = formatter.format(new Date()).split(SplitMarker);
									 String BmpSuffix = ".jpg";
									 String BmpName = strCurTimes[1] + BmpSuffix;

									 String filePath = PathUtil.GetTemporaryFolder("thumb")+strCurTimes[0];
									 // The folder is created before the stream is opened, since
									 // FileOutputStream does not create parent directories.
									 FileUtil.mkdirs(filePath);
									 filePath+="/"+BmpName;
									 File file = new File(filePath);
									
									 fos= new FileOutputStream(file);
									 bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
								
								 } catch (IOException e) {
									 e.printStackTrace();
								 } finally {
									 if (fos != null)
										 try {
											fos.close();
											} catch (IOException e) {
												e.printStackTrace();
											}
								 }
							}	
						}).start();
					}
					
					// 增加水印
					if (waterSupport) {
						WaterMarkUtil.waterMark(mi.data, mWidth, mHeight, mi.timeStr);
					}
					Log.e("AVC Encoder", " before");
					// When the hardware encoder runs, the frame is turned into NV12, encoded, and
					// tagged h264 so the native writer receives ordinal 2.
					if (canUseAVC && avcEncoder.encoderParams.started) {
						mi.data = LibYUVUtil.I420ToNV12(mi.data, _preWidth, _preHeight);// 转为NV12后
																						// 编码
						mi.data = avcEncoder.encodeFrame(mi.data);
						mi.dataFmt = DataFormat.h264;
					}
					Log.e("AVC Encoder", " after");
					long te = System.currentTimeMillis();
					
					Log.e("WriteVideo-Tag", "handle data middle ---" + (te - ts));

					try {
						lock.lock();

						// The state is checked again under the lock because Close may have left
						// RECORDING since the poll. Because Close takes this lock before the
						// native close, any write that passes this check finishes before that
						// close.
						if (isRecording() && mi.data != null) {
							long currCtime = mi.timestamp;
							if (isRecording()) {
								writevideo(mi.data, mi.timestamp - LastTime, mi.dataFmt.ordinal());
							}
							
							Log.e("WriteVideo-Tag", "just write num --- time :: " + currCtime);
							writeNum++;
							totalNum++;
							if (System.currentTimeMillis() - lastWriteTime >= 1000) {
								logNum++;
								Log.e("WriteVideo-Tag", "just write num --- nums: "+logNum+"--------" + writeNum + " / " + totalNum);
								writeNum = 0;
								lastWriteTime = System.currentTimeMillis();
							}
							// This is updated only after a write; the audio writer uses it as the
							// point it must catch up to.
							RecordEndTime = mi.timestamp;
						}
					} finally {
						lock.unlock();
					}

					Log.e("WriteVideo-Tag", "handle data ---10010--" + (System.currentTimeMillis() - ts));

				} else {
					try {
						Thread.sleep(3);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}

		}


	}


	/**
	 * @param filename
	 *            输出文件名
	 * @param framerate
	 *            帧数
	 * @param height
	 *            视频高
	 * @param width
	 *            视频宽
	 * @param bitrate
	 *            视频比特率
	 * @param nbaudioChannel
	 *            音频通道数
	 * @param nbaudioSampleRate
	 *            音频采样率
	 * @param baudiobitRate
	 *            音频比特率
	 * @param aAudioCodecId
	 *            音频编码格式
	 * @param preWidth
	 *            预览宽度
	 * @param preHeight
	 *            预览高度
	 * @param isSupportYUVUtil
	 *            是否支持旋转
	 * @param includeAudio
	 *            未使用，是否录制音频由setIncludeAudio决定
	 * @param isSupportWater
	 *            是否添加水印
	 * @return 返回结果
	 */
	public String Open(String filename, int framerate, int height, int width, int bitrate,
			int nbaudioChannel, int nbaudioSampleRate, int baudiobitRate, int aAudioCodecId,
			int preWidth, int preHeight, boolean isSupportYUVUtil, boolean includeAudio, boolean isSupportWater) {


		// 检查当前状态，只有IDLE状态才能开始录制
		synchronized (stateLock) {
			// Only an idle wrapper can open; any other state returns "error: not idle" without
			// touching native state.
			if (recordState != RecordState.IDLE) {
				Log.w("ffmpegwrapper", "Open ignored, current state: " + recordState);
				return "error: not idle";
			}
			recordState = RecordState.OPENING;
		}
		
		notifyStateChange(RecordState.OPENING);
		
		// Stores the output size, which isHorizontal, the thumbnail and the watermark use later.
		width = mWidth = width;
		height = mHeight = height;
		_preWidth = preWidth;
		_preHeight = preHeight;
		this.isSupportYUVUtil = isSupportYUVUtil;
		waterSupport = isSupportWater;
		
		// Any existing file at the target path is removed before the native open.
		File f = new File(filename);
		if (f.exists())
			f.delete();
		
		if (canUseAVC) {			
			avcEncoder.StartEncoder(width, height, framerate, bitrate);
		}

		// The native open runs outside stateLock, so Close can run meanwhile and move the state to
		// CLOSING.
		String rtn = open(filename, framerate, height, width, bitrate, nbaudioChannel, nbaudioSampleRate, baudiobitRate, aAudioCodecId);

		synchronized (stateLock) {
			// Close during OPENING only marks CLOSING; here Open finishes that close itself and
			// returns "cancelled" instead of the native result.
			if (recordState == RecordState.CLOSING) {
				// 开启期间已请求关闭，直接调用原生close()清理
				close(); // 这个close()调用的是原生方法，不会递归
				recordState = RecordState.IDLE;
				notifyStateChange(RecordState.IDLE);
				return "cancelled";
			}

			// The state becomes RECORDING whatever string the native open returned.
			if (recordState == RecordState.OPENING) {
				// 正常开始录制
				recordState = RecordState.RECORDING;
	
				// The writers start after the state is RECORDING, so their loop conditions hold
				// from the first check. Whether audio is recorded is decided by the includeAudio
				// field.
				Thread wpr = new writerProcess();
				wpr.setName("video-writer-Process");
				wpr.start();
	
				if (this.includeAudio) {
					// 开始录制音频
					Thread wapr = new writerAudioProcess();
					wapr.setName("audio-writer-Process");
					wapr.start();
				}
				
				// Listeners are called on the thread that called Open, while stateLock is still
				// held.
				notifyStateChange(RecordState.RECORDING);
			}
		}
		return rtn;
	}

	/**
	 * 关闭保存文件
	 * 
	 * @throws InterruptedException 中断异常
	 */
	public void Close() throws InterruptedException {
		
		// 状态安全地转换到CLOSING，获取需要处理的情况
		synchronized (stateLock) {
			// 1. 如果已经空闲或正在关闭，直接返回
			if (recordState == RecordState.IDLE || recordState == RecordState.CLOSING) {
				// A repeated Close, or a Close with nothing open, does nothing.
				return;
			}
			// 2. 如果正在开启中，不立即处理（改为CLOSING）
			// 只设置状态，让open()方法自己在完成后处理关闭
			if (recordState == RecordState.OPENING) {
				// Open sees this state after its native open returns and performs the cleanup
				// itself.
				recordState = RecordState.CLOSING;
				return;
			}
			// 3. 如果正在录制中，立即转换状态
			recordState = RecordState.CLOSING;
		}
		
		if (recordState == RecordState.CLOSING) {
			notifyStateChange(RecordState.CLOSING);
		}
		
		// 在后台线程中执行C层和资源清理
		new Thread(() -> {
			try {
				// 调用C层关闭
				lock.lock();
				try {
					close();
				} finally {
					lock.unlock();
				}

				// 关闭编码器
				if (avcEncoder != null && canUseAVC) {
					avcEncoder.StopEncoder();
				}

				// 状态转换回IDLE，允许下一次录制
				synchronized (stateLock) {
					// Resetting the timestamps makes recordedTime return 0 until the next
					// recording writes frames.
					recordState = RecordState.IDLE;
					// 重置时间戳
					RecordingStartTime = 0L;
					RecordEndTime = 0L;
				}
				notifyStateChange(RecordState.IDLE);
			} catch (Exception e) {
				// On failure the state still returns to IDLE so Open can be called again; the
				// timestamps are not reset in this branch.
				Log.e("ffmpegwrapper", "Error during Close", e);
				synchronized (stateLock) {
					recordState = RecordState.IDLE;
				}
				notifyStateChange(RecordState.IDLE);
			}
		}).start();
	}

	/**
	 * Waits for the first queued sample to fix its time base, then drains samples under the lock
	 * until audio has nearly caught up with written video.
	 */
	class writerAudioProcess extends Thread {

		long LastTime = 0L;
		private long RecordingAudioStartTime = 0L, RecordingAudioEndTime = 0L;

		@Override
		public void run() {

			while (isRecording()) {

				if (LastTime == 0L) {
					// The head is only peeked, so the drain loop below still writes that first
					// sample.
					MediaInfo mi = audioDataQueue.peek();
					if (mi == null) {
						try {
							Thread.sleep(3);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					LastTime = mi.timestamp;
					RecordingAudioStartTime = mi.timestamp;
					RecordingAudioEndTime = mi.timestamp;
				}
				try {
					lock.lock();

					MediaInfo mediaInfo;
					// For example, with RecordEndTime 5000, a sample at 4800 is 200 behind and
					// draining continues, while a sample at 4950 is 50 behind and the loop stops
					// after writing it. This releases the lock so video can write.
					do {
						mediaInfo = audioDataQueue.poll();

						// 如果不再录制了 并且 队列中的音频数据已经写完了
						if (!isRecording() && mediaInfo == null) {
							break;
						}

						if (mediaInfo != null && mediaInfo.data.length > 0) {

							Log.e("writeaudio", mediaInfo.data.length + " : " + audioDataQueue.size() + " : "
									+ df.format(new Date(mediaInfo.timestamp)) + " : " + (mediaInfo.timestamp - LastTime));

							if (isRecording()) {
								// Entries with an empty array are skipped, but the native call
								// uses the stored len rather than the array length.
								writeaudio(mediaInfo.data, mediaInfo.len);
							}

							RecordingAudioEndTime = mediaInfo.timestamp;
						}

						// 跳出循环的条件 队列已经为空
						// 或者音频已追上视频写入时间
					} while (mediaInfo != null && RecordEndTime - mediaInfo.timestamp > 100);

				} finally {
					lock.unlock();
				}

				// 录音超过一分钟 或者 已经停止录制
				if (!isRecording() || RecordingAudioEndTime - RecordingAudioStartTime >= RecordTime) {
					break;
				}
			}
		}

	}

	/**
	 * Expects packed R, G, B bytes per pixel, width*height*3 in all, and sets alpha to 255 for
	 * every pixel.
	 */
	public Bitmap rgb24ToBitmap(byte[] data, int width, int height) {
		int[] colors = new int[width * height];
		int m = 0;
		for (int i = 0; i < height; i++)
			for (int j = 0; j < width; j++) {
				int r = (data[m * 3] & 0xff);
				int g = (data[m * 3 + 1] & 0xff);
				int b = (data[m * 3 + 2] & 0xff);
				colors[m++] = (255 << 24) | (r << 16) | (g << 8) | b;
			}
		Bitmap bmp = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
		return bmp;
	}

	/**
	 * YuvImage accepts NV21 but not I420, so the data is converted first, compressed to JPEG at
	 * quality 100 and decoded. On OutOfMemoryError it retries with RGB_565 and then also at half
	 * size. It returns null if the conversion yields nothing.
	 */
	public Bitmap I420ToNV21ToBitmap(byte[] data, int width, int height) {

		byte[] nv21 = LibYUVUtil.I420ToNV21(data, width, height);
		if (nv21 != null && nv21.length > 0) {
			YuvImage image = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			image.compressToJpeg(new Rect(0, 0, width, height), 100, baos);

			Bitmap mapBitmap = null;
			// If toByteArray itself runs out of memory, the later decodes receive this empty
			// array.
			byte[] rawImage = new byte[0];
			try {
				rawImage = baos.toByteArray();
				mapBitmap =
						BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);
				return mapBitmap;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}

			try {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				mapBitmap =
						BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length, options);
				return mapBitmap;
			} catch (OutOfMemoryError e) {
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inSampleSize = 2;
				mapBitmap =
						BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length, options);
			}
			return mapBitmap;
		}
		return null;
	}

	/**
	 * Uses a fixed ratio of 1/6 and keeps about every sixth byte. For example, fromLength 960
	 * gives 160 bytes. It works on bytes, not on multi-byte samples.
	 */
	private byte[] resampleTo8000(byte[] audioData, int fromLength) {
		int fromSampleRate = 48000;
		int toSampleRate = 8000;

		double ratio = (double) toSampleRate / fromSampleRate;
		int toLength = (int) (fromLength * ratio);

		byte[] resampledData = new byte[toLength];
		for (int i = 0; i < toLength; i++) {
			int fromIndex = (int) (i / ratio);
			resampledData[i] = audioData[fromIndex];
		}

		return resampledData;
	}

	public void queueAudioData(byte[] data, int length, long timestamp) {
		// Null or zero-length input is dropped without queuing.
		if (data == null) {
			return;
		}

		if (length == 0) {
			return;
		}

		MediaInfo mi = new MediaInfo();
		mi.data = data;
		mi.len = length;
		mi.type = 1;
		mi.timestamp = timestamp;

		try {
			// While idle, old samples are dropped from the head until the oldest audio is at least
			// 200 ms after the oldest video. For example, with the video head at 1000, audio at
			// 900 is dropped and audio at 1250 is kept. Nothing is dropped while recording.
			while (true) {
				if (audioDataQueue == null || audioDataQueue.isEmpty() || audioDataQueue.peek() == null) {
					break;
				}
				if (videoDataQueue == null || videoDataQueue.peek() == null) {
					break;
				}
				if (audioDataQueue.peek().timestamp - videoDataQueue.peek().timestamp >= 200) {
					// 音频比最早的视频晚200毫秒以上,保留
					break;
				}
				if (isRecording()) {
					// 录像中,不能丢弃数据
					break;
				}
				// 丢弃早于视频缓存的音频
				MediaInfo dmi = audioDataQueue.poll();
			}
		} catch (NullPointerException nullPtrExc) {
			nullPtrExc.printStackTrace();
			if (audioDataQueue == null) {
				audioDataQueue = new ConcurrentLinkedQueue<MediaInfo>();
			}
		}

		audioDataQueue.add(mi);

	}

	long lastQueueTime = System.currentTimeMillis();

	/**
	 * @param data
	 *            数据
	 * @param timestamp
	 *            时间戳
	 * @param rotation
	 *            旋转角度
	 * @param timeStr
	 *            时间水印
	 * @param format
	 *            视频格式
	 */
	public void queueVideoData(byte[] data, long timestamp, int rotation, String timeStr, int format) {
		Log.e("WriteVideo-Tag", "fetch data add---" + (System.currentTimeMillis() - lastQueueTime));
		lastQueueTime = System.currentTimeMillis();

		// Only accepts frames while recording; idle frames go through queueCachedVideoData.
		if (!isRecording()) {
			return;
		}

		if (data == null) {
			return;
		}

		try {
			int count = 0;
			// When StorageUtil reports no cached memory space, up to two of the oldest frames are
			// dropped per call.
			while (true) {

				if (videoDataQueue == null || videoDataQueue.isEmpty() || videoDataQueue.peek() == null) {
					break;
				}

				if (StorageUtil.hasCachedMemorySpace()) {
					break;
				}

				if (count >= 2) {
					break;
				}

				MediaInfo dmi = videoDataQueue.poll();
				count++;
			}
		} catch (NullPointerException nullPtrExc) {
			nullPtrExc.printStackTrace();
			if (videoDataQueue == null) {
				videoDataQueue = new ConcurrentLinkedQueue<MediaInfo>();
			}
		}

		MediaInfo mi = new MediaInfo();
		mi.data = data;
		mi.timestamp = timestamp;
		mi.type = 0;
		mi.rotation = rotation;
		mi.timeStr = timeStr;
		// Any format other than YV12 is treated as NV21.
		if (format == ImageFormat.YV12) {
			mi.dataFmt = DataFormat.YV12;
		} else {
			mi.dataFmt = DataFormat.NV21;
		}

		videoDataQueue.add(mi);
	}

	public void queueCachedVideoData(byte[] data, long timestamp, int rotation, String timeStr, int format) {
		// Fills the pre-record buffer only while not recording.
		if (isRecording()) {
			return;
		}

		if (data == null) {
			return;
		}

		try {
			int count = 0;
			while (true) {

				if (videoDataQueue == null || videoDataQueue.isEmpty() || videoDataQueue.peek() == null) {
					break;
				}
				// Old frames are dropped when the head is more than 5000 ms older than the new
				// frame or space runs out. For example, a new frame at 12000 with the head at 6500
				// gives 5500, so the head is dropped. At most two are dropped per call.
				if (timestamp - videoDataQueue.peek().timestamp <= 5000 && StorageUtil.hasCachedMemorySpace()) {
					break;
				}

				if (count >= 2) {
					break;
				}

				MediaInfo dmi = videoDataQueue.poll();
				count++;
			}
		} catch (NullPointerException nullPtrExc) {
			nullPtrExc.printStackTrace();
			if (videoDataQueue == null) {
				videoDataQueue = new ConcurrentLinkedQueue<MediaInfo>();
			}
		}

		MediaInfo mi = new MediaInfo();
		mi.data = data;
		mi.timestamp = timestamp;
		mi.type = 0;
		mi.rotation = rotation;
		mi.timeStr = timeStr;
		if (format == ImageFormat.YV12) {
			mi.dataFmt = DataFormat.YV12;
		} else {
			mi.dataFmt = DataFormat.NV21;
		}

		videoDataQueue.add(mi);
	}

	private boolean isHorizontal() {
		// Compares the output size from Open, not the preview size.
		return mWidth > mHeight;
	}

	private long cachedTime() {
		try {
			if (videoDataQueue == null || videoDataQueue.isEmpty() || videoDataQueue.peek() == null) {
				return 0;
			}

			// Compares against System.currentTimeMillis, so the result is meaningful only when
			// frame timestamps use the same clock.
			long cachedTime = System.currentTimeMillis() - videoDataQueue.peek().timestamp;
			return cachedTime;
		} catch (NullPointerException nullPtrExc) {
			nullPtrExc.printStackTrace();
			if (videoDataQueue == null) {
				videoDataQueue = new ConcurrentLinkedQueue<MediaInfo>();
			}
			return 0;
		}
	}

	public void clearAllCacheData() {
		videoDataQueue.clear();
		audioDataQueue.clear();
	}

	public long recordedTime() {
		// The span of written video timestamps; it is 0 before the first frame and after a
		// successful Close.
		return this.RecordEndTime - this.RecordingStartTime;
	}

	public void printEndTimes() {
		Log.e("writevideo", df.format(new Date(RecordEndTime)) + " )) : (( " + df.format(new Date(RecordingStartTime)));
	}

	public void Destroy() {
		// 释放编码器资源
		if (avcEncoder != null) {
			// Stops the encoder whenever one exists, without checking canUseAVC.
			avcEncoder.StopEncoder();
		}
	}

	// 设置是否允许录制的音频
	public void setIncludeAudio(boolean includeAudio) {
		this.includeAudio = includeAudio;
	}

	// 获取当前是否录制音频
	public boolean shouldIncludeAudio() {
		return includeAudio;
	}

	/*
	 *
	 * test
	 */
	public void test() {
		// Calls the native open, writeTestData and close directly, so the state machine, the
		// listener and the lock are not involved.
		String strFileName = Environment.getExternalStorageDirectory() + "/test2.wav";

		File f = new File(strFileName);
		if (f.exists())
			f.delete();

		this.open(strFileName, 10, 640, 320, 400000, 1, 48000, 8000, 64000);
		this.writeTestData();
		close();
	}
}
