/*
 * Buffered output stream that counts bytes passed to the three-argument write and reports
 * loaded-over-total to an optional listener before buffering them.
 */
package dhq.common.ui.gallerywidget;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamWrapper extends BufferedOutputStream {

	 public interface OutputStreamProgressListener {
	     void onProgress(float progressCompleted, long bytesLoaded, long contentLength);
	 }

	protected long mContentLen;
	protected long mBytesLoaded;
	protected OutputStreamProgressListener mProgressListener;
	
	public OutputStreamWrapper(OutputStream out, int size, long contentLen) {
		super(out, size);
		mContentLen = contentLen;
		mBytesLoaded = 0;
	}
	
	@Override
	public synchronized void write(byte[] buffer, int offset, int count) throws IOException {
		// Bytes are counted before super.write, so a write of 1024 of 4096 bytes reports 0.25 even
		// if that write then throws.
		mBytesLoaded += count;
		if (mProgressListener != null) {
			mProgressListener.onProgress((mBytesLoaded * 1.0f) / mContentLen, mBytesLoaded, mContentLen);
		}
		super.write(buffer, offset, count);
	}
	
	@Override
	public synchronized void write(int oneByte) throws IOException {
		// Single-byte writes bypass the counter and the listener.
		super.write(oneByte);
	}

	public void setProgressListener(OutputStreamProgressListener listener) {
		mProgressListener = listener;
	}
}
