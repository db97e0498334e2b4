/*
 * Downloads one file's content, optionally from a share, into a caller-supplied OutputStream. It
 * passes a progress ID and a UI Handler along with the request. StartRequest builds the URL from
 * the session base plus file, share and extra query parameters, then hands the stream, progress ID
 * and handler to SendRequestToServer. On failure it prefers the server's RETURN_STATUSDESCR when
 * one is present in mapResults.
 */
package dhq.common.api;

import dhq.common.data.FuncResult;
import dhq.common.util.LocalResource;

import android.os.Handler;

import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

public class APIDownload extends APIBase<Boolean>
{
	Long mShareID = 0l;
	Long mFileID = 0l;
	String madditQuery;
	Handler mSendMessageToUI;
	OutputStream moutputStream;
	private String mProgressID="";
	public APIDownload(long shareID,long fileID,String additQuery,OutputStream outputStream,String progressID,Handler SendMessageToUI)
	{
		mShareID = shareID;
		mFileID = fileID;
		moutputStream = outputStream;
		mSendMessageToUI = SendMessageToUI;
		madditQuery = additQuery;
		mProgressID = progressID;
	}
	@Override
	public FuncResult<Boolean> StartRequest()
	{
		FuncResult<Boolean> fr = new FuncResult<Boolean>();
		try
		{
			// The false argument selects a different GetBaseUrlwithSession overload from the other
			// requests, and the parameters below are appended with "&".
			String url = super.GetBaseUrlwithSession(false,resManager.getString(LocalResource.getInstance().GetStringID("API_Download")));
			url += "&fileID="+mFileID+"&forcedDownload=true";
			// A shareID of zero or less means a plain file download, with no share parameters.
			if (mShareID > 0)
				url +="&share=true&shareID="+mShareID;
			
			// additQuery is appended verbatim, without encoding, so the caller must pass it
			// already formatted as key=value pairs.
			if (madditQuery != null && !madditQuery.equalsIgnoreCase(""))
				url += "&"+madditQuery;
			
			URI uri = new URI(url);
			
			FuncResult<String>fRet = super.SendRequestToServer(uri, null,"", moutputStream,mProgressID,mSendMessageToUI);
			if (fRet.Result == false)
			{
				// A RETURN_STATUS entry means the server answered with an error payload, so its
				// description is used instead of the transport-level one. The status is copied in
				// both cases.
				if (mapResults != null && mapResults.containsKey("RETURN_STATUS"))
				{
					fr.Result = false;
					fr.Description = mapResults.get("RETURN_STATUSDESCR");	
					fr.status = fRet.status;
				}
				else
				{
					fr.Result = fRet.Result;
					fr.Description = fRet.Description;
					fr.status = fRet.status;
				}
				
			}
			else
			{
				fr.Result = fRet.Result;
				fr.Description = fRet.Description;
			}
		}
		catch (URISyntaxException e) 
		{
			fr.Description = resManager.getString(LocalResource.getInstance().GetStringID("API_Descr_FailedToConnect")); 
			e.printStackTrace();
		}
		catch (Exception e) 
		{
			// Any other exception leaves Result as constructed and sets only a fixed description.
			fr.Description = "Unexpect error";
			e.printStackTrace();
		}
		return fr;
	}

}
