/*
 * Sends requests to a server API over HTTP and turns each reply into a FuncResult, either by
 * parsing the reply's <P>key=value</P> pairs into mapResults or by streaming a download into a
 * caller's OutputStream. URLs get the stored host and session id, and a request becomes a GET, a
 * form POST or a multipart file upload depending on the arguments. SendRequestToServer wraps one
 * attempt in TrySendRequestToServer and retries once after a re-logon when the reply has status
 * "1". Upload and download progress goes both to an optional Android Handler (message 100 per
 * chunk, 101 when done) and to ProgressHandler, which can also cancel the transfer. mapResults is
 * per-instance state that each parsed reply replaces; subclasses implement StartRequest and read
 * it afterwards.
 */
package dhq.common.api;

import dhq.common.data.FuncResult;
import dhq.common.data.IProgressHandler;
import dhq.common.data.ProgressInfo;
import dhq.common.data.SystemSettings;
import dhq.common.util.ApplicationBase;
import dhq.common.util.fileencryption.EncryManager;
import dhq.common.util.LocalResource;
import dhq.common.util.NetworkManager;
import dhq.common.util.StringUtil;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public abstract class APIBase<T>
{
	/**
	 * Static and shared by every instance; it is only read to open SystemSettings for an encrypted
	 * download, so it must be set before one runs.
	 */
	public static Context mContext;
	
	/**
	 * Captured once in the constructor; a later re-logon does not change it, so the retry path
	 * swaps the id inside the URL text instead.
	 */
	protected String m_sesID ="";
	protected String m_host="";
	protected String m_protocol = "";
	protected Resources resManager = null;
	public  IProgressHandler ProgressHandler = null;
	/**
	 * Replaced with a new object at the start of each upload and each download, then changed on
	 * every chunk and passed to ProgressHandler.Update.
	 */
	private ProgressInfo progressInfo = null;
	
	/**
	 * Null until the first reply is parsed; putKeyValue needs it to be non-null.
	 */
	protected Map<String,String> mapResults = null;
		
	public APIBase()
	{
		resManager = ApplicationBase.getInstance().getResources();
		m_host = ApplicationBase.getInstance().GetHost();
		m_sesID = ApplicationBase.getInstance().sessionID;		
	}

	private void UpdateProgress()
	{
		if(ProgressHandler != null)
		{
			ProgressHandler.Update(this.progressInfo);
		}
	}

	/**
	 * Finds each <P>...</P> block case-insensitively by searching an upper-cased copy, then cuts
	 * the text from the original so keys and values keep their case. A block is kept only when
	 * splitting on '=' gives exactly two parts; the key is trimmed and the value is not. Parsing
	 * stops at the first <P> with no later </P>. For duplicates, "<P>A=1</P><P>A=2</P><P>A=3</P>"
	 * gives A=1, then A_1=2 with A_NUM=1, then A_2=3 with A_NUM=2.
	 */
	protected Map<String,String> parseResult(String inputResult) 
	{
		mapResults = new HashMap<String,String>();
		int j =0;
		String sTag = "<P>";
		String eTag = "</P>";
		String upperString = inputResult.toUpperCase();
		while (true)
		{
			int i= upperString.indexOf(sTag, j); 
			if(i>=0)
			{
				// j moves to the closing tag, so the next search starts after this block.
				j = upperString.indexOf(eTag,i); 
				if(j>i)
				{
					String k = inputResult.substring(i + sTag.length(), j);
					String[] kv = k.split("=");
					if (kv!=null && kv.length==2)
					{
						kv[0]=kv[0].trim();
						
						if (mapResults.containsKey(kv[0]))
						{
							String strNumKey=kv[0]+"_NUM";
							int seq=1;
							if (mapResults.containsKey(strNumKey))
							{
								seq=Integer.parseInt(mapResults.get(strNumKey));
								seq=seq+1;
							}
							String key = kv[0]+"_"+seq;
							this.mapResults.put(key, kv[1]);
							mapResults.put(strNumKey, seq+"");
						}
						else								
							this.mapResults.put(kv[0], kv[1]);						
					}
					
				}
				else break;
			}
			else break;
		}
		return mapResults;
	}
	
	/**
	 * Stores a pair with the same duplicate scheme as parseResult: the first value keeps the plain
	 * key, and later ones go to key_1, key_2 and so on, with key_NUM holding the last index used.
	 */
	public void putKeyValue(String key,String value)
	{
		if (mapResults.containsKey(key))
		{
			String strNumKey=key+"_NUM";
			int seq=1;
			if (mapResults.containsKey(strNumKey))
			{
				seq=Integer.parseInt(mapResults.get(strNumKey));
				seq=seq+1;
			}
			String key_Index = key+"_"+seq;
			mapResults.put(key_Index, value);
			mapResults.put(strNumKey, seq+"");
		}
		else mapResults.put(key, value);
			
	}
	
	/**
	 * Called by the streaming parser each time a pair's closing tag is followed directly by CR LF;
	 * it does nothing here and is public and non-final so a subclass can override it.
	 */
	public void putSectionEnd()
	{
		
	}
	
	public abstract FuncResult<T>  StartRequest();

	/**
	 * Sends a request to the path named by the string resource pathName (with query appended, and
	 * the session) and reads RETURN_STATUS: "0" gives Result true, any other status Result false
	 * with RETURN_STATUSDESCR. The status is kept in FuncResult.status, the reply in mapResults.
	 */
	protected FuncResult<Boolean> RequestForStatus(String pathName, String query, String postData)
	{
		FuncResult<Boolean> fr = new FuncResult<Boolean>();
		String url = GetBaseUrlwithSession(resManager.getString(LocalResource.getInstance().GetStringID(pathName)) + query);
		try
		{
			// With no file and no output stream, the reply is parsed into mapResults. postData
			// must not be null: pass "" to send a GET.
			FuncResult<String> fRet = SendRequestToServer(new URI(url), null, postData, null, null);
			if (!fRet.Result)
			{
				fr.Result = false;
				fr.Description = fRet.Description;
				return fr;
			}
			String status = mapResults.get("RETURN_STATUS");
			fr.status = status;
			// A reply with no RETURN_STATUS pair is reported with the localized server-error text
			// rather than as success.
			if (status == null || status.equals(""))
			{
				fr.Result = false;
				fr.Description = resManager.getString(LocalResource.getInstance().GetStringID("API_Descr_ErrorOnServer"));
			}
			else if (status.equalsIgnoreCase("0"))
			{
				fr.Result = true;
				fr.ObjValue = true;
			}
			else
			{
				fr.Result = false;
				fr.Description = mapResults.get("RETURN_STATUSDESCR");
			}
		}
		catch (URISyntaxException e)
		{
			fr.Result = false;
			fr.Description = e.getMessage();
		}
		return fr;
	}

	/** URL-encodes a form value as UTF-8; null gives "". */
	protected static String Encode(String value)
	{
		try
		{
			return value == null ? "" : java.net.URLEncoder.encode(value, "utf-8");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			return "";
		}
	}
	
	protected String GetBaseUrlwithSession(String appURL)
	{
		return GetBaseUrlwithSession(false,appURL);
	}

	protected String GetBaseUrlwithSession(boolean security,String appURL)
	{
		String prex;
		if (security)
			prex = "https://";
		else
			prex = "http://";
		String url = prex+ this.m_host + appURL ;
		if (url.indexOf("?")>0)
			url = url + "&sesID=" + this.m_sesID;
		else
			url = url + "?sesID=" + this.m_sesID;
		
		return url;
	}
		
	protected FuncResult<String> SendRequestToServer(URI url, File uploadFile, String requestBody, OutputStream outputStream, Handler SendMessageToUI)
	{
		return SendRequestToServer(url, uploadFile, requestBody, outputStream, "", SendMessageToUI);
	}
	
	/**
	 * Retries only when the first attempt succeeded and parsed RETURN_STATUS "1", the path does
	 * not contain the logon API path (so re-logon can't recurse), and non-empty stored credentials
	 * exist. It re-logs on, and if that succeeds it retries once with the new session id.
	 */
	protected FuncResult<String> SendRequestToServer(URI url, File uploadFile, String requestBody, OutputStream outputStream, String ProgressID, Handler SendMessageToUI) 
	{
		FuncResult<String> fRet = TrySendRequestToServer(url, uploadFile, requestBody, outputStream, ProgressID, SendMessageToUI);
		if (fRet.Result && mapResults != null && mapResults.size() > 0 
				&& mapResults.containsKey("RETURN_STATUS")                                                                     //It is an API call, and request returns "Session Expired" error
				&& url.getPath().indexOf(resManager.getString(LocalResource.getInstance().GetStringID("API_Logon")))<0         //The request is not a Log-on API call
				&& mapResults.get("RETURN_STATUS").equals("1")
				&& ApplicationBase.getInstance().Customer != null && ApplicationBase.getInstance().Customer.Username != null 
				&& !ApplicationBase.getInstance().Customer.Username.equals("") && ApplicationBase.getInstance().Customer.Password != null 
				&& !ApplicationBase.getInstance().Customer.Password.equals(""))
		{
			FuncResult<Boolean> fLogonRet = ApplicationBase.getInstance().ApiUtil.LoginRelogon(ApplicationBase.getInstance().Customer.Username, ApplicationBase.getInstance().Customer.Password, true);
			if(fLogonRet.Result)
			{
				//Reset the sesID
				mapResults.clear();

				// The old id is replaced textually in the URL; if the new text doesn't parse as a
				// URI, the stack trace is printed and the retry uses the old URL.
				String strURL = url.toASCIIString();
				strURL = strURL.replace("sesID=" + this.m_sesID, "sesID=" + ApplicationBase.getInstance().sessionID);

				try {
					url = new URI(strURL);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				fRet = TrySendRequestToServer(url, uploadFile, requestBody, outputStream, ProgressID, SendMessageToUI);				
			}
		}
		return fRet;
	}

	/**
	 * Makes one attempt. It returns early when there is no network or the task is already
	 * cancelled, and never sets Result on a non-200 reply or in the closing catch blocks, so those
	 * keep FuncResult's default.
	 */
	private FuncResult<String> TrySendRequestToServer(URI url, File uploadFile, String requestBody, OutputStream outputStream, String ProgressID, Handler SendMessageToUI) 
	{
		FuncResult<String> fRet = new FuncResult<String>();
		if(!NetworkManager.GetInternetState())
		{
			fRet.Result = false;
			fRet.Description = resManager.getString(LocalResource.getInstance().GetStringID("API_Descr_NetworkError"));
			return fRet;
		}
		else if(ProgressHandler!=null&&ProgressHandler.IfCancelled())
		{
			fRet.Result=false;
			fRet.Description="The request has been cancelled.";
			return fRet;
		}
		
		// Only the path is logged, the query string carries the session id
		Log.i("API_Url",url.getPath());
		HttpParams httpParams = new BasicHttpParams();
		// 600000 ms is ten minutes, for both connecting and waiting for data.
		HttpConnectionParams.setConnectionTimeout(httpParams,600000);
		HttpConnectionParams.setSoTimeout(httpParams,600000);
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
		
		HttpClient httpClient = new DefaultHttpClient(httpParams);
		HttpRequestBase request = null;
		
		if (uploadFile == null && requestBody.equals(""))
		{//Provide information through query string
			request = new HttpGet(url);	
		}
		else	
		{//Provide file and information through post
			request = new HttpPost(url);
			
			byte[] mbyteheader = null;
			String mfooter = "";
			long length;
			// The multipart length is the header bytes plus the footer plus the file size. For
			// example, a 150-byte header, a 38-byte footer and a 1000-byte file give 1188. It must
			// match exactly what writeTo writes, because CustomTemplate reports it as the content
			// length.
			if (uploadFile != null)
			{
				request.addHeader("Content-Type", "multipart/form-data; boundary=gL6Ij5KM7gL6gL6ae0Ef1cH2Ij5KM7");
				String mheader = "--gL6Ij5KM7gL6gL6ae0Ef1cH2Ij5KM7\r\n";
				
				mheader += "Content-Disposition: form-data; name=\"Filedata\"; filename=\"" + uploadFile.getName() + "\"" + "\r\n";
				mheader += "Content-Type: application/octet-stream\r\n\r\n";
				mfooter = "\r\n--gL6Ij5KM7gL6gL6ae0Ef1cH2Ij5KM7--\r\n";
				mbyteheader = mheader.getBytes();
				length = mbyteheader.length + mfooter.length();			
				length += uploadFile.length();
			}
			else
			{
				request.addHeader("Content-Type", "application/x-www-form-urlencoded");
				// This counts the characters of the body; writeTo writes those characters as
				// UTF-8.
				length = requestBody.length();
			}


            final byte[] byteheader=mbyteheader;
            final String footer=mfooter;
    		ContentProducer cp = new ContentProducer() 
    		{
	    		// Runs when HttpClient sends the body: the header, then the file in 10 KB chunks,
	    		// then the footer. A cancel only stops the loop, and the footer is still written.
	    		// Read errors are logged, and the footer is still written. Other exceptions are
	    		// logged and swallowed, so the request itself goes on.
	    		public void writeTo(OutputStream outstream) throws IOException 
	    		{ 
		    		if(uploadFile != null)
		    		{
                        try { 
                            long totalLoaded=0;
                            // The running total starts with the header bytes, so Loaded can exceed
                            // TotalSize. With a 150-byte header and a 1000-byte file, the last
                            // message carries Loaded=1150 and TotalSize=1000.
                            totalLoaded=totalLoaded+byteheader.length;
                            outstream.write(byteheader); 
                            outstream.flush();                             
                            byte[] buffer = new byte[10 * 1024];           
                            int len; 
                            InputStream inputStream =  new FileInputStream(uploadFile.getAbsolutePath()); 
                            try
                            {
	                            progressInfo = new ProgressInfo();
	                            while ((len = inputStream.read(buffer))!= -1) 
	                            { 
                                    totalLoaded=totalLoaded+len;
	                            	outstream.write(buffer, 0, len);	     
	                            	outstream.flush();
	                            	if (SendMessageToUI != null)
	                            	{
	                            		Message msg = SendMessageToUI.obtainMessage();
	                            		msg.what = 100;
	                            		Bundle bd = new Bundle();
	                            		bd.putLong("TotalSize", uploadFile.length());
	                            		bd.putLong("Loaded", totalLoaded);
	                            		bd.putString("ProgressID", ProgressID);
	                            		msg.setData(bd);
	                            		SendMessageToUI.sendMessage(msg);
	                            	}
	                            	if(ProgressHandler != null)
	                            	{
	                            		if(ProgressHandler.IfCancelled())
	                            		{
	                            			break;
	                            		}
	                            		else
	                            		{
	                            			// ProgressID is "" when the five-argument overload was
	                            			// used; StringUtil.StrToLong turns it into the task
	                            			// id, and doneSize gets only this chunk's length.
	                            			progressInfo.taskID = StringUtil.StrToLong(ProgressID);
		                            		progressInfo.doneSize = len;
		                            		progressInfo.totalSize = uploadFile.length();
		                            		UpdateProgress();	                            		
	                            		}
	                            	}    	                            	
	                            } 
                            }catch (Exception readException) 
                            { 
                                Log.e("API_UploadFile", readException.getMessage()); 
                            }
                            outstream.write(footer.getBytes()); 
                            outstream.flush();
                            if (SendMessageToUI != null)
                            {
                            	Message msg = new Message();
                            	msg.what = 101;
                            	SendMessageToUI.sendMessage(msg);
                            }
                            inputStream.close(); 
                        } catch (Exception ex) { 
                            Log.e("API_UploadFile", ex.getMessage()); 
                            ex.printStackTrace(); 
                        }
		    		}
		    		else
		    		{
                        // The form body is written as UTF-8 and also logged in full under
                        // API_Post.
                        Writer writer = new OutputStreamWriter(outstream, "UTF-8");                           		
                        writer.write(requestBody);
                	    Log.i("API_Post" , requestBody);
                        writer.flush();
                        writer.close();
		    		}
	    		} 
    		};  		    		
    		Log.i("length:", length + "");

    		// EntityTemplate alone reports an unknown length; the subclass supplies the computed
    		// one instead.
    		HttpEntity entity = new CustomTemplate(cp, length);   
	        ((HttpPost)request).setEntity(entity);
		}

		 // The User-Agent is the product label followed by the app version, "Android", the OS
		 // release and the device model.
		 String userAgent = "DriveHQ File Manager";
    	 userAgent += " " + ApplicationBase.getInstance().GetAppVersion();	
    	 userAgent += " Android";    	                                 //Platform: Android
    	 userAgent += " " + Build.VERSION.RELEASE;         //OS Version: like "2.3.3"
    	 userAgent += " " + Build.MODEL;                   //Device model: like "GT-I9300"
    	
    	 request.setHeader("User-Agent",userAgent);
    	 request.setHeader("Keep-Alive", "300");
    	 request.setHeader("Connection", "keep-alive");

    	 // Writes the downloaded data to the caller's stream and reports the progress
    	 class InternalOutputStream extends OutputStream 
    	 {
    		 private OutputStream internalStream = null;
    		 long contentLength = 0;
    		 long totalLoaded = 0;

    		 public InternalOutputStream(OutputStream outputStream, long len)
    		 {
    			 internalStream = outputStream;
    			 contentLength = len;
    		 }

    		 @Override
    		 public void write(int oneByte) throws IOException 
    		 {

    		 }	

    		 @Override
    		 public void write(byte[] buffer, int offset, int count) throws IOException
    		 {
    			 totalLoaded = totalLoaded + count;
    			 // True only on the first call, when the first chunk is checked to see whether the
    			 // server sent an error reply instead of file data.
    			 if(totalLoaded == count)
    			 {
    				 if(count > 0)
    				 {
    					 // The whole buffer is decoded with the default charset, ignoring offset
    					 // and count. Any "RETURN_STATUS" after index 0 is parsed into mapResults,
    					 // and the download is aborted with status 10001 by throwing an
    					 // IOException carrying the description.
    					 String strHeader = new String(buffer); 
    					 if(strHeader.indexOf("RETURN_STATUS") > 0)
    					 {
    						 parseResult(strHeader);
    						 fRet.Result = false;
    						 fRet.status = "10001";
    						 fRet.Description = "Download file error!";
    					 }
    					 else
    					 {
    						 fRet.Result = true;
    					 }					
    				 }
    				 else
    				 {
    					 // An empty first chunk also aborts the download with the same message.
    					 fRet.Result = false;
    					 fRet.Description = "Download file error!";
    				 }

    				 if(!fRet.Result)
    				 {
    					 try 
    					 {
    						 throw new Exception("error");
    					 } 
    					 catch (Exception e)
    					 {
    						 e.printStackTrace();
    						 throw new IOException(fRet.Description);
    					 }
    				 }					
    			 }

    			 internalStream.write(buffer, offset, count);
    			 internalStream.flush();
    			 if (SendMessageToUI != null)
    			 {
    				 Message msg = SendMessageToUI.obtainMessage();
    				 msg.what = 100;
    				 Bundle bd = new Bundle();
    				 bd.putLong("TotalSize", contentLength);
    				 bd.putLong("Loaded", totalLoaded);
    				 bd.putString("ProgressID", ProgressID);
    				 msg.setData(bd);
    				 SendMessageToUI.sendMessage(msg);
    			 }
    			 if(ProgressHandler != null)
    			 {
    				 // A cancel during download is raised as an IOException, so the copy loop's
    				 // catch returns it as a failed result.
    				 if(ProgressHandler.IfCancelled())
    				 {
    					 try 
    					 {
    						 throw new Exception("the upload task has been cancelled");
    					 } 
    					 catch (Exception e)
    					 {
    						 e.printStackTrace();
    						 throw new IOException(e.getMessage());
    					 }
    				 }
    				 progressInfo.taskID = StringUtil.StrToLong(ProgressID);
    				 progressInfo.doneSize = count;
    				 progressInfo.totalSize = contentLength;
    				 UpdateProgress();	                            		
    			 }   
    		 }			
    	 }

    	 try 
    	 {
			HttpResponse response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) 
			{ 	
				// With no output stream, the reply is parsed byte by byte with a state machine.
				// ReadingStart matches "<p>" or "<P>". ReadingKey buffers bytes up to '='.
				// ReadingValue buffers every byte, including "</P", up to '>' and then drops the
				// last three. ReadingSectionEnd calls putSectionEnd on CR LF; any other byte goes
				// back to ReadingStart. For example, "<P>A=1</P>\r\n" buffers "1</P" and stores
				// A=1.
				if (outputStream == null)
				{
					int bufferSize=10*1024;
					InputStream input = null;
					input = response.getEntity().getContent();
					byte[] buffer = new byte[bufferSize];		
					mapResults = new HashMap<String,String>();
					
					long totalLoaded = 0;
					String key="";
					String value="";
					byte expectchar='<';
					ReadState rs= ReadState.ReadingStart;
					int capacity=bufferSize;
					// A key or value longer than 10240 bytes makes put throw, which ends in the
					// last catch with that exception's message.
					ByteBuffer processbuffer = ByteBuffer.allocate(capacity);
					byte[] bs = null;
					int position = 0;
					int count=0;
					
					while (true)
					{
						int len = input.read(buffer, 0, buffer.length);		
						if (len <= 0)
							break;

						totalLoaded = totalLoaded + len;
						for (int i = 0; i < len; i++) 
						{
							if (rs==ReadState.ReadingStart)
							{
								if (expectchar=='<'&&buffer[i]=='<') expectchar='p';
								else if (expectchar=='p'&&(buffer[i]=='p'||buffer[i]=='P')) expectchar='>';
								else if (expectchar=='>'&&buffer[i]=='>') 
								{									
									processbuffer.clear();
									if (processbuffer.position()>0)
										processbuffer.position(0);
									rs=ReadState.ReadingKey;
									expectchar='=';
								}
								else 
								{
									expectchar='<';
								}
							}
							else if (rs==ReadState.ReadingKey)
							{
								if (expectchar=='='&&buffer[i]=='=') 
								{
									position = processbuffer.position();
									bs= new byte [position];
									processbuffer.position(0);									
									processbuffer.get(bs,0,position);
									key = new String(bs);
									processbuffer.clear();
									rs=ReadState.ReadingValue;
									expectchar='<';									
								}
								else processbuffer.put(buffer[i]);
							}
							else if (rs==ReadState.ReadingValue)
							{
								if (expectchar=='<'&&buffer[i]=='<') 
									expectchar='/';
								else if (expectchar=='/'&&buffer[i]=='/') 
									expectchar='p';
								else if (expectchar=='p'&&(buffer[i]=='p'||buffer[i]=='P')) 
									expectchar='>';
								else if (expectchar=='>'&&buffer[i]=='>') 
								{									
									position = processbuffer.position();
									bs= new byte [position];
									processbuffer.position(0);									
									processbuffer.get(bs,0,position);
									value = new String(bs);
									processbuffer.clear();
									// Drop the "</P" already buffered before the closing '>'
									if (value.length()>=3)
										value = value.substring(0,value.length()-3);
									putKeyValue(key.trim() , value.trim());
									rs=ReadState.ReadingSectionEnd;
									expectchar=0x0d;
								}
								else 
									expectchar='<';
								processbuffer.put(buffer[i]);
							}
							else if (rs==ReadState.ReadingSectionEnd)
							{
								if (expectchar==0x0d&&buffer[i]==0x0d) 
									expectchar=0x0a;
								else if (expectchar==0x0a&&buffer[i]==0x0a) 
								{									
									putSectionEnd();
									rs=ReadState.ReadingStart;
									expectchar='<';
									count++;
								}
								else 
								{
									rs=ReadState.ReadingStart;
									
									if (expectchar=='<'&&buffer[i]=='<') 
										expectchar='p';
									else expectchar='<';
								}
							}
				
						}												
							
					}
					// Success only means the stream was read to its end; RETURN_STATUS is left for
					// the caller to check.
					fRet.Result = true;
					System.gc();
					return fRet;
				}
				progressInfo = new ProgressInfo();
				try {
					InputStream input = null;
					input = response.getEntity().getContent();
					long contentLength = response.getEntity().getContentLength();
					InternalOutputStream internalStream = new InternalOutputStream(outputStream, contentLength);
					
					// Takes the value of the last query parameter. For example, query "a=1&f=X"
					// gives "X". A download counts as encrypted when that value starts, ignoring
					// case, with the encrypted-data folder prefix. A URL with no query leads to
					// the catch below.
					String urlFP = url.getQuery();
					String[] ss = urlFP.split("&");
					ss = ss[ss.length-1].split("=");
					urlFP = ss[ss.length-1];
					Boolean ifEncrypt = false;
					if(urlFP.toLowerCase().startsWith("\\My+Documents\\My+Encrypted+Data".toLowerCase()))
					{
						ifEncrypt = true;
					}
					if(ifEncrypt)
					{
                        // The decryption password is read from SystemSettings under "DecryptPwd"
                        // for the current customer id, so mContext and Customer must both be set.
                        SystemSettings ss2 = new SystemSettings(this.mContext);
                        String pwd = ss2.GetValue("DecryptPwd", ApplicationBase.getInstance().Customer.CustomerID);
                        ss2.Close();						
						// An unknown content length is -1 here, and the cast also cuts any length
						// above Integer.MAX_VALUE.
						int FileLen = (int) contentLength;
						try {
							int result = EncryManager.DencryBuffer(input, internalStream, pwd,FileLen);
							// A result of 2 means a wrong password. It is stored as status 10002,
							// and also in mapResults, so callers that read RETURN_STATUS see it.
							// Any other non-zero result is a generic decryption failure. These
							// early returns skip closing the input and the 101 message.
							if(result == 2)
							{
								fRet.status = "10002";
								//return error message: encryption password is incorrect
								parseResult("<P>RETURN_STATUS=10002</P>");
								fRet.Result = false;
								fRet.Description = "The encryption password is incorrect.";
								return fRet;
							}
							else if(result != 0)
							{
								fRet.Result = false;
								fRet.Description = "Decryption failed.";
								return fRet;
							}
						} catch (Exception e1) 
						{
							fRet.Result = false;
							fRet.Description = e1.getMessage();
							return fRet;
						}
					}
					else
					{
						// A plain download is copied in 10 KB chunks through InternalOutputStream.
						// Its first-chunk check or a cancel ends the copy with the exception's
						// message.
						byte[] buffer = new byte[10 * 1024];           
						int len = input.read(buffer, 0, buffer.length);	
						while (len > 0) 
						{
	                    	try 
	                    	{ 
	                    		internalStream.write(buffer, 0, len);	   
	                    	}
	                    	catch(Exception ex)
	                    	{
	                    		fRet.Result = false;
								fRet.Description = ex.getMessage();
								return fRet;
	                    	}
	                    	len = input.read(buffer, 0, buffer.length);
						}
					}
					input.close();
					
					if (SendMessageToUI != null)
                    {
                    	Message msg = new Message();
                    	msg.what = 101;
                    	SendMessageToUI.sendMessage(msg);
                    }
					fRet.Result = true;
				} 
				catch (Exception ex) 
				{
					// Only this path closes the caller's stream; every other path leaves it open
					// for the caller.
					outputStream.close();
					fRet.Result = false;
					fRet.Description = "Download file error!";
				}
			}
		}	
		catch (ClientProtocolException e) 
		{    	 
        	fRet.Description = e.getMessage();
        	e.printStackTrace();
		} 
		catch (IOException e) 
		{
        	// Any IOException, connect and read timeouts included, becomes the localized
        	// failed-to-connect text.
        	fRet.Description = resManager.getString(LocalResource.getInstance().GetStringID("API_Descr_FailedToConnect"));
        	e.printStackTrace();
		} 
		catch (Exception e) 
		{
        	fRet.Description = e.getMessage();
        	e.printStackTrace();
		}  
    	System.gc();	
    	return fRet;
	}
	 
	/**
	 * Gives an EntityTemplate a fixed content length, set by the caller, instead of an unknown
	 * one.
	 */
	public class CustomTemplate extends EntityTemplate 
	{
		 private long _length;
		 public CustomTemplate(ContentProducer contentproducer, long length) 
		 {
			 super(contentproducer);
			 _length=length;
		 }
		 
		 @Override
		 public long getContentLength() 
		 {
			 return _length;
		 }
	}
	/**
	 * States of the streaming reply parser used when no output stream is given.
	 */
	enum ReadState{
		ReadingStart,
		ReadingKey,
		ReadingValue,
		ReadingSectionEnd
	}

	private class ResultParser{
		long totalLoaded = 0;
		String key="";
		String value="";
		byte expectchar='<';
		ReadState rs= ReadState.ReadingStart;
		int capacity=10240;
		ByteBuffer processbuffer = ByteBuffer.allocate(capacity);
		byte[] bs = null;
		int position = 0;
		int count=0;
		
	}

	private static final byte tag_e='>';
	private static final byte tag_m='=';
	private static final byte tag_n=0x0a;
	private static final byte tag_r=0x0d;
	private static final byte tag_P='P';
	private static final byte tag_p='p';
	private static final byte tag_s='<';
	private static final byte tag_e2='/';
}
