/*
 * Updates a server file's name, description and caption, identified by its path. StartRequest
 * URL-encodes the four values into a form body and posts it to the session URL. When the server
 * returns status "0", it deletes the locally cached copy of that path so the stale version is not
 * reused.
 */
package dhq.common.api;

import dhq.common.data.FuncResult;
import dhq.common.util.FileSystemUtil;
import dhq.common.util.LocalResource;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

public class APIEditFile extends APIBase<Boolean>
{
	String mfilePath = "";
	String mfileName = "";
	String mfileDescr = "";
	String mfileCaption = "";
	public APIEditFile(String filePath,String fileName,String fileDescr,String fileCaption)
	{
		mfilePath = filePath;
		mfileName = fileName;
		mfileDescr = fileDescr;
		mfileCaption = fileCaption;
	}
	
	@Override
	public FuncResult<Boolean> StartRequest()
	{
		FuncResult<Boolean> fr = new FuncResult<Boolean>();
		String url = super.GetBaseUrlwithSession(resManager.getString(LocalResource.getInstance().GetStringID("API_EditFile")));
		try 
		{
			URI uri = new URI(url);
			String data = "";
			try 
			{
				// Every value is encoded, so spaces and "&" in names or captions cannot split the
				// form body into extra fields.
				data = "filePath=" + URLEncoder.encode(mfilePath, "utf-8")+"&fileName="+URLEncoder.encode(mfileName, "utf-8")+"&fileDescr="+URLEncoder.encode(mfileDescr, "utf-8")+"&fileCaption="+URLEncoder.encode(mfileCaption, "utf-8");
			}
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
			
			// If encoding had failed, data would still be empty here and the request would be sent
			// with no fields.
			FuncResult<String> fRet = super.SendRequestToServer(uri, null,data, null,null);
			if (fRet.Result == false)
			{
				fr.Result = fRet.Result;
				fr.Description = fRet.Description;	
			}
			else
			{
				String status = mapResults.get("RETURN_STATUS");
				if (status == null || status.equals(""))
				{
					fr.Result = false;
					fr.Description = resManager.getString(LocalResource.getInstance().GetStringID("API_Descr_ErrorOnServer"));
				}
				else
				{
					if (status.equalsIgnoreCase("0"))
					{
						fr.Result = true;			
						// The cached file is cleared only after the server confirms the edit.
						FileSystemUtil.DeleteCachedFile(mfilePath,"");
					}
					else
					{
						// The server's description is passed through as-is, and may be null if
						// RETURN_STATUSDESCR is missing.
						fr.Result = false;						
						String descr = mapResults.get("RETURN_STATUSDESCR");
						fr.Description = descr;	
					}
				}
				
			}
			
		}
		catch (URISyntaxException e) {

			fr.Result = false;
			fr.Description = e.getMessage();			
		}
		
		
		return fr;
	}
}
