/*
 * Asks the server to copy or move a batch of files and folders into one destination folder,
 * reporting progress under a caller-supplied progress ID. StartRequest URL-encodes each path,
 * joins the paths with "|" and posts them as form data with an action of copy or move. After a
 * successful move, it removes each source path from the local ObjItemDBCache and from the file
 * cache, because those items no longer exist at their old paths.
 */
package dhq.common.api;

import dhq.common.data.FuncResult;
import dhq.common.data.ObjItemDBCache;
import dhq.common.util.ApplicationBase;
import dhq.common.util.FileSystemUtil;
import dhq.common.util.LocalResource;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

public class APICopy extends APIBase<Boolean>
{
	String[] mfilePaths;
	String [] mfolderPaths;
	String mDestFolderPaths;
	/**
	 * True sends action=copy and leaves local caches alone; false sends action=move and clears the
	 * cached source entries on success.
	 */
	boolean mIsCopy;
	String mProgressID="";
	public APICopy(boolean isCopy,String destFolderPaths,String [] filePaths,String [] folderPaths,String progressID)
	{	
		mIsCopy = isCopy;
		mDestFolderPaths = destFolderPaths;
		mfilePaths = filePaths;
		mfolderPaths = folderPaths;
		mProgressID = progressID;
	}

	@Override
	public FuncResult<Boolean> StartRequest() 
	{
		FuncResult<Boolean> fr = new FuncResult<Boolean>();
		// The URL is assembled directly from m_host and m_sesID rather than through
		// GetBaseUrlwithSession.
		String url =  "http://"+m_host+resManager.getString(LocalResource.getInstance().GetStringID("API_Copy"))+"?sesID="+m_sesID+"&progressID="+mProgressID;
		try 
		{
			URI uri = new URI(url);
			String strPath = "";
			String data = "";
			try 
			{
				data = "destFolderPath=" + URLEncoder.encode(mDestFolderPaths,"utf-8");
			} catch (UnsupportedEncodingException e1)
			{
				e1.printStackTrace();
			}
			
			if (mfolderPaths != null)
			{
				for (int i = 0; i < mfolderPaths.length; i++) 
				{
					try 
					{
						// URLEncoder turns a literal "|" inside a path into %7C, so only the
						// joining bars act as separators. For example, {"a b","c"} becomes
						// "a+b|c".
						strPath += URLEncoder.encode(mfolderPaths[i], "utf-8") + "|";
					} 
					catch (UnsupportedEncodingException e) 
					{
						e.printStackTrace();
					}
				}
				
			}
			// Drops the trailing bar left by the loop. With a null or empty array the value stays
			// empty and the request sends "folderpath=".
			if (strPath.endsWith("|")) 
			{
				strPath = strPath.substring(0, strPath.length() - 1);
			}
			data += "&folderpath=" + strPath;
			
			strPath = "";
			if (mfilePaths != null) 
			{
				for (int i = 0; i < mfilePaths.length; i++) 
				{
					try 
					{
						strPath += URLEncoder.encode(mfilePaths[i], "utf-8")
								+ "|";
					}
					catch (UnsupportedEncodingException e) 
					{
						e.printStackTrace();
					}
				}
			}
			if (strPath.endsWith("|"))
			{
				strPath = strPath.substring(0, strPath.length() - 1);
			}
			data += "&filepath=" + strPath;
			// Tells the server which character splits the folderpath and filepath lists built
			// above.
			data += "&separator=|";
			if (mIsCopy == true)
			{
				data += "&action=copy";
			}
			else
			{
				data += "&action=move";
			}
			
			
			FuncResult<String> fRet = super.SendRequestToServer(uri, null, data, null,null);
			if (fRet.Result == false)
			{
				fr.Result = fRet.Result;
				fr.Description = fRet.Description;
			}
			else
			{
				String status = mapResults.get("RETURN_STATUS");
				String descr = mapResults.get("RETURN_STATUSDESCR");
				if (status == null || status.equals(""))
				{
					fr.Result = false;
					fr.Description = resManager.getString(LocalResource.getInstance().GetStringID("API_Descr_ErrorOnServer"));
				}
				else
				{
					if (status.equalsIgnoreCase("0"))
					{
						if (mIsCopy == false)
						{
							// A single cache instance serves both loops and is closed only after
							// both have finished.
							ObjItemDBCache dbCache = new ObjItemDBCache(ApplicationBase.getInstance().getApplicationContext());
							for (int i = 0; mfolderPaths != null && i < mfolderPaths.length; i++) 
							{
								dbCache.DeleteCachedByPath(mfolderPaths[i]);
								FileSystemUtil.DeleteCachedFile(mfolderPaths[i], "");
							}
							for (int i = 0; mfilePaths != null && i < mfilePaths.length; i++) 
							{
								dbCache.DeleteCachedByPath(mfilePaths[i]);
								FileSystemUtil.DeleteCachedFile(mfilePaths[i],"");
							}
							dbCache.Close();
						}
						
						fr.Result = true;
						
						
					}
					else
					{
						fr.Result = false;						
						fr.Description = descr;
					}
				}
				
			}
		} 
		catch (URISyntaxException e)
		{
			// The stack trace is the only handling here, so fr is returned as it was constructed.
			e.printStackTrace();
		}
		
		return fr;
	}
}
