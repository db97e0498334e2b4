/*
 * Static helpers log to the XLog file and logcat, send a log message to a server on a background
 * thread, build intents for classes in the dhq.cloudcamera package, color the status bar, and keep
 * boolean flags in a SharedPreferences file named after the stored ftp_login value. Instance state
 * drives a WAV capture. PutDataToLocalFile lazily creates pcm/test.wav under the external files
 * directory and writes a 44-byte PCM header. It appends data for ten seconds after the instance is
 * built, then patches the header sizes through updateWavHeader and closes the stream.
 */
package dhq.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.WindowManager;

import dhq.common.api.APIPostLogs;
import dhq.common.data.SystemSettings;
import dhq.common.util.ApplicationBase;
import dhq.common.util.xlog.XLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Utils {

	///////////////////////////start for UI statues/////////
	public static final String mBtnStateStr = "buttonStateOn";
	public static final String flashLightState = "flashLightOnOff";
	public static final String keepRecordingStateStr = "keepRecordingOn";
	public static final String uiLockRecordOnStr = "uiLockRecordOn";
	///////////////////////////end for UI statues////////////////////

	public static final String IntentActionFrom_notificationCenter = "notificationCenter";

	/**
	 * Sends the same text to the XLog file and to logcat at debug level, and catches and prints
	 * any exception so callers are not interrupted by logging.
	 */
	static public void log(String Tag, String Content)
	{
		try {
			XLog.logINFOToFile(Tag, Content);
			Log.d(Tag, Content);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same path as log but with an "Error:: " prefix; the levels used are still info for the file
	 * and debug for logcat.
	 */
	static public void logE(String Tag, String Content)
	{
		try {
			XLog.logINFOToFile(Tag, "Error:: "+Content);
			Log.d(Tag, "Error:: "+Content);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The Tag doubles as a SystemSettings key that is set to "used" once the message is handled. A
	 * successful upload, an exception in the upload, and a failure while setting up the thread all
	 * set it.
	 */
	static public void logToServer(final String Tag, final String Content){
		try {
			final SystemSettings configs = new SystemSettings(ApplicationBase.getInstance());
			configs.GetValue(Tag);
			// Only "previewdatacheck" is marked before the upload starts, so it reads as used even
			// if the request later fails to return a true Result.
			if (Tag.equalsIgnoreCase("previewdatacheck")) {
				configs.UpdateKey(Tag, "used");
			}
			Utils.log(Tag, Content);
			// The request runs on a separate thread so the caller never waits on the network; a
			// success is logged again with an "_successfully" suffix.
			Thread frameThread = new Thread(new Runnable() {
				@Override
				public void run(){
					try {
						APIPostLogs api = new APIPostLogs(Content);
						if (api.StartRequest().Result) {
							log(Tag,Content+"_successfully");
							configs.UpdateKey(Tag, "used");
						}
					} catch (Exception e){
						e.printStackTrace();
						try {
							configs.UpdateKey(Tag, "used");
						} catch (Exception e1){
							e1.printStackTrace();
						}
					}
				}
			});
			// As a daemon, this thread does not keep the process's JVM alive while a request is
			// still pending.
			frameThread.setDaemon(true);
			frameThread.start();
		} catch (Exception e){
			e.printStackTrace();
			try {
				SystemSettings configs = new SystemSettings(ApplicationBase.getInstance());
				configs.UpdateKey(Tag, "used");
			} catch (Exception e1){
				e.printStackTrace();
			}
		} 
	}

	public static Intent GetDestActivityIntent(String DestActivity) {
		Intent intent = new Intent();
		intent.setClassName(ApplicationBase.getInstance().getApplicationContext(), GetFullActivityName(DestActivity));
		return intent;
	}

	/**
	 * For example, "MainActivity" becomes "dhq.cloudcamera.MainActivity".
	 */
	public static String GetFullActivityName(String DestActivity) {
		return "dhq.cloudcamera." + DestActivity;
	}

	static public void setStatusBarColor(Activity activity){
		setStatusBarColor(activity, "#3a69b3");
	}

	/**
	 * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for setStatusBarColor to take effect, and
	 * Color.parseColor throws IllegalArgumentException if colorStr is not a valid color string.
	 */
	static public void setStatusBarColor(Activity activity, String colorStr){
		activity.getWindow().addFlags(WindowManager.LayoutParams.  
				FLAG_TRANSLUCENT_STATUS);

		//去除半透明状态栏  
		activity.getWindow().clearFlags( WindowManager.LayoutParams.  
				FLAG_TRANSLUCENT_STATUS);

		activity.getWindow().addFlags(WindowManager.LayoutParams.
				FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		activity.getWindow().setStatusBarColor(Color.parseColor(colorStr));

	}


	/**store to context global store*/
	static public void storeBooleanParamByAccount(String key, boolean statue){
		// Each account gets its own preferences file: a stored ftp_login of "abc" selects
		// "abc_webcamsettings"; commit writes synchronously before returning.
		String accountStatesKey = ApplicationBase.getInstance()
                .getApplicationContext().getSharedPreferences("webcamsettings", Context.MODE_PRIVATE)
                .getString("ftp_login", "");
		String str = accountStatesKey + "_webcamsettings";
		SharedPreferences storeConfig = ApplicationBase.getInstance().getApplicationContext().getSharedPreferences(str, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = storeConfig.edit();
		edit.putBoolean(key, statue);
		edit.commit();
	}

	/**
	 * Reads from the same per-account file that storeBooleanParamByAccount writes, returning
	 * defaultValue when the key is absent.
	 */
	static public boolean takeBooleanParamByAccount(String key, boolean defaultValue){
		String accountStatesKey = ApplicationBase.getInstance()
                .getApplicationContext().getSharedPreferences("webcamsettings", Context.MODE_PRIVATE)
                .getString("ftp_login", "");
		String str = accountStatesKey + "_webcamsettings";
		SharedPreferences storeConfig = ApplicationBase.getInstance().getApplicationContext().getSharedPreferences(str, Context.MODE_PRIVATE);
		boolean result = storeConfig.getBoolean(key, defaultValue);
		return result;
	}
	FileOutputStream fos = null;
	/**
	 * Set once when the instance is built, so the ten-second write window in PutDataToLocalFile
	 * counts from construction.
	 */
	private long lastCheckTime = System.currentTimeMillis();
	int totalBytes = 0;
	String filePathOuter = "";
	/**
	 * All multi-byte fields are little-endian; with 48000 Hz, one channel and 16 bits, the byte
	 * rate is 48000*1*16/8 = 96000 and the block align is 2. Both size fields stay zero until
	 * updateWavHeader runs.
	 */
	private void writeWavHeader(FileOutputStream out, int sampleRate, short channels, short bitsPerSample) throws IOException {
		byte[] header = new byte[44];

		// RIFF chunk descriptor
		header[0] = 'R'; header[1] = 'I'; header[2] = 'F'; header[3] = 'F';

		// Chunk size (filled in later by updateWavHeader)
		header[4] = 0; header[5] = 0; header[6] = 0; header[7] = 0;

		// Format
		header[8] = 'W'; header[9] = 'A'; header[10] = 'V'; header[11] = 'E';

		// fmt subchunk
		header[12] = 'f'; header[13] = 'm'; header[14] = 't'; header[15] = ' ';

		// Subchunk1Size (16 for PCM)
		header[16] = 16; header[17] = 0; header[18] = 0; header[19] = 0;

		// Audio format (1 for PCM)
		header[20] = 1; header[21] = 0;

		// Number of channels (1 for mono, 2 for stereo)
		header[22] = (byte) channels; header[23] = 0;

		// Sample rate
		writeInt(header, 24, sampleRate);

		// Byte rate
		writeInt(header, 28, sampleRate * channels * bitsPerSample / 8);

		// Block align
		header[32] = (byte) (channels * bitsPerSample / 8); header[33] = 0;

		// Bits per sample
		header[34] = (byte) bitsPerSample; header[35] = 0;

		// Data subchunk
		header[36] = 'd'; header[37] = 'a'; header[38] = 't'; header[39] = 'a';

		// Subchunk2Size (Audio data size)
		header[40] = 0; header[41] = 0; header[42] = 0; header[43] = 0;

		out.write(header);
	}

	private void updateWavHeader(String filePath, int audioDataSize) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(filePath, "rw");
		// Update the ChunkSize at offset 4
		raf.seek(4);
		// ChunkSize excludes the first 8 bytes (the RIFF id and this field), leaving 36 of the 44
		// header bytes; for 96000 data bytes it becomes 96036.
		writeInt(raf, 36 + audioDataSize);

		// Update the Subchunk2Size at offset 40
		raf.seek(40);
		writeInt(raf, audioDataSize);

		raf.close();
	}

	/**
	 * Writes the low byte first, so 96000 goes out as 00 77 01 00.
	 */
	private void writeInt(RandomAccessFile raf, int value) throws IOException {
		raf.write(value & 0xFF);
		raf.write((value >> 8) & 0xFF);
		raf.write((value >> 16) & 0xFF);
		raf.write((value >> 24) & 0xFF);
	}

	private void writeInt(byte[] header, int offset, int value) {
		header[offset] = (byte) (value & 0xFF);
		header[offset + 1] = (byte) ((value >> 8) & 0xFF);
		header[offset + 2] = (byte) ((value >> 16) & 0xFF);
		header[offset + 3] = (byte) ((value >> 24) & 0xFF);
	}

	/**
	 * Opens the file on the first call, deleting any earlier test.wav, and resets totalBytes
	 * before writing the header.
	 */
	private void PutDataToLocalFile(byte[] aacData, long ts){

		if (fos == null) {
			try {
				String path = ApplicationBase.getInstance().getExternalFilesDir(null).getAbsolutePath();
				File cacheDirTest = new File(path + "/pcm/");
				if (!cacheDirTest.exists()) {
					cacheDirTest.mkdirs();
				}
				String wavName = "test.wav";
				File fileTest = new File(path+"/pcm/", wavName);
				filePathOuter = fileTest.getAbsolutePath();
				if (fileTest.exists()) {
					fileTest.delete();
				}
				fos = new FileOutputStream(fileTest);
				totalBytes = 0;
				writeWavHeader(fos, 48000, (short) 1, (short)16);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Within 10000 ms of lastCheckTime each chunk is appended; after that, every call patches
		// the header with totalBytes and closes fos.
		if (System.currentTimeMillis() - lastCheckTime < 10000l) {
			if (fos != null) {
				try {
					fos.write(aacData);
					// The running size grows by ts, not by aacData.length, and the long sum is
					// cast back to int.
					totalBytes = (int) (totalBytes + ts);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else {
			try {
				if (fos != null) {
					updateWavHeader(filePathOuter, totalBytes);
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
