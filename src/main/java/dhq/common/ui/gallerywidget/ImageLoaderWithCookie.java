/*
 * Universal Image Loader downloader that appends the current session ID to each request URL as
 * "&sesID=". When a probe response carries the dhq-status header value 8, it logs in again under a
 * lock and reconnects with the new session ID. The constructor resets lastLogonTime to 0, so the
 * first relogon is not held back by the 30-second window.
 */
package dhq.common.ui.gallerywidget;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import dhq.common.util.ApplicationBase;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ImageLoaderWithCookie extends BaseImageDownloader{

	public ImageLoaderWithCookie(Context ctx) {
		super(ctx);
		ApplicationBase.lastLogonTime = 0;
	}
	
	/**
	 * Session ID recorded at the last relogon; a probe request is made only while it differs from
	 * the current session.
	 */
	String sesTemp = "";
    private final Lock lock = new ReentrantLock();
    
	  
    @Override
    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
    	String encodedUrl = (url);
    	HttpURLConnection conn=null;
    	String dhqStatus=null;
       if(!sesTemp.equals(ApplicationBase.getInstance().sessionID))
       {
         conn = super.createConnection(encodedUrl + "&sesID=" + ApplicationBase.getInstance().sessionID, extra);
         // Reading a header makes HttpURLConnection connect and send the request.
         dhqStatus=conn.getHeaderField("dhq-status");
       }
    	  
    	
    	if (dhqStatus != null && dhqStatus.equalsIgnoreCase("8"))
    	{
    		lock.lock();
    		try {
    			// Relogon happens at most once per 30 seconds across all threads sharing
    			// lastLogonTime.
    			if(System.currentTimeMillis()-ApplicationBase.lastLogonTime>1*30*1000 )
    			{
    			  sesTemp = ApplicationBase
    						.getInstance().sessionID;
    			  ApplicationBase
    						.getInstance().apiUtil.LoginRelogon(ApplicationBase
    								.getInstance().Customer.Username,
    								ApplicationBase
    										.getInstance().Customer.Password, true);
    			}
    			
    			// The code reconnects only when the relogon changed the session ID.
    			if (!sesTemp.equals(ApplicationBase
    					.getInstance().sessionID)) {
    				conn = super.createConnection(encodedUrl + "&sesID="
    						+ ApplicationBase.getInstance().sessionID, extra);
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		} finally {
    			lock.unlock();
    		}
    	}
    	
    	// This fallback runs when no probe was made or the retry was skipped.
    	if (conn == null) {
    		conn = super.createConnection(encodedUrl + "&sesID="
    				+ ApplicationBase.getInstance().sessionID, extra);
    	}
        return conn;
    }
}
