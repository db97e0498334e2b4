/*
 * Buffered input stream that counts bytes read through the three-argument read, reports
 * loaded-over-total to an optional listener, and can copy each chunk it reads into a
 * BufferedOutputStream. available reports the declared content length, not the bytes left in the
 * buffer. After close or closeNoneDo, the three-argument read returns -1.
 */
package dhq.common.ui.gallerywidget;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class InputStreamWrapper extends BufferedInputStream {
	 
	public interface InputStreamProgressListener {
	     void onProgress(float progressCompleted, long bytesLoaded, long contentLength);
	     void clearPart();
	 }

	protected long mContentLen;
	protected long mBytesLoaded;
	protected InputStreamProgressListener mProgressListener;
	BufferedOutputStream out;
	String filePath="";
	private boolean closed=false;
	
	public InputStreamWrapper(InputStream in, int size, long contentLen,BufferedOutputStream out, String fp) {
		super(in, size);
		mContentLen = contentLen;
		mBytesLoaded = 0;
		this.out=out;
		this.filePath=fp;
	}
	
	@Override
	public synchronized int available() throws IOException {
		// Returns the constructor's length no matter how much has been read; the int cast
		// truncates lengths above Integer.MAX_VALUE.
		return (int) mContentLen;
	}

	 
	@Override
	public synchronized void mark(int readLimit) {
		super.mark(readLimit);
		// The read limit is stored so that reset later restores it into mBytesLoaded.
		_internalPos=readLimit;
	}
	
	

	@Override
	public boolean markSupported() {
		return super.markSupported();
	}

	@Override
	public synchronized void reset() throws IOException {
		super.reset();
		mBytesLoaded=_internalPos;
	}
	private int _internalPos;
	
	@Override
	public synchronized int read(byte[] buffer, int byteOffset, int byteCount)
			throws IOException {
		if(closed)
			return -1;
		int readSize=0;
		try{
			readSize = super.read(buffer, byteOffset, byteCount);
		}catch(IOException ex)
		{
		  // On a read error, the method returns 0 instead of throwing, unless the underlying
		  // stream is gone, in which case it returns -1.
		  if(in==null)
			  return -1;
		  in.mark((int)mBytesLoaded);
		  in.reset();
		  ex.printStackTrace();
		}
		
		if (readSize > 0) {
			
			mBytesLoaded += readSize;
		}
		if (mProgressListener != null) {
			// Reading 4096 of 8192 bytes reports 0.5; a content length of 0 makes the float
			// division give NaN or infinity.
			mProgressListener.onProgress(mBytesLoaded*1.0f / mContentLen, mBytesLoaded, mContentLen);
		}
		// Only positive reads are copied; a write error is printed and flush still runs.
		if(out!=null&&readSize>0)
		{
			try{
			  out.write(buffer, byteOffset, readSize);
			}catch(IOException ex)
			{
				ex.printStackTrace();
			}
			out.flush();
		}
		return readSize;
		 
	}
	
	@Override
	public int read(byte[] buffer) throws IOException {
		// The superclass routes this through the three-argument read above, so these bytes are
		// still counted.
		int readSize = super.read(buffer);
		 
		return readSize;
	}
	
	@Override
	public synchronized int read() throws IOException {
		// Single-byte reads always throw; callers must read into arrays.
		throw new IOException("read()");
	}
	
	@Override
	public void close() throws IOException {
		if (out != null) {
			// clearPart fires only when copying and every declared byte was read, and it expects a
			// listener to be set at that point.
			if (mBytesLoaded == mContentLen) {
				mProgressListener.clearPart();
			}
		}
		super.close();
		out=null;
		closed=true;
	}
	
	/**
	 * @return the closed
	 */
	public boolean isClosed() {
		return closed;
	}

	/**
	 * @param closed the closed to set
	 */
	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	/**
	 * Marks the stream closed without closing the source, so later reads return -1 while the
	 * source stays open.
	 */
	public void closeNoneDo() throws IOException {
		closed=true;
	}

	@Override
	public synchronized long skip(long byteCount) throws IOException {
		return super.skip(byteCount);
	}
	
	public void setProgressListener(InputStreamProgressListener listener) {
		mProgressListener = listener;
	}
}
