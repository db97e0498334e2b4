/*
 * Fetches the details of one folder from a server and returns them as an ObjItem wrapped in a
 * FuncResult. StartRequest builds a session URL, posts the URL-encoded folder path as form data,
 * and then reads the RETURN_ fields held in mapResults. Transport failures, a missing status, a
 * nonzero status and a malformed URL all come back as Result false with a description.
 */
package dhq.common.api;

import dhq.common.data.FuncResult;
import dhq.common.data.ObjItem;
import dhq.common.util.LocalResource;
import dhq.common.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

public class APIFolderDetail extends APIBase<ObjItem> 
{
	/**
	 * Sent to the server as folderPath and also used as the prefix of the returned ObjPath.
	 */
	String mfolderPath = "";
	public APIFolderDetail(String folderPath)
	{
		mfolderPath = folderPath;
	}
	@Override
	public FuncResult<ObjItem> StartRequest()
	{
		FuncResult<ObjItem> fr = new FuncResult<ObjItem>();
		String url = super.GetBaseUrlwithSession(resManager.getString(LocalResource.getInstance().GetStringID("API_FolderDetail")));
		try 
		{
			URI uri = new URI(url);
			String data = "";
			try 
			{
				// If encoding fails, data stays empty and the request is still sent without a
				// folderPath parameter.
				data = "folderPath=" + URLEncoder.encode(mfolderPath, "utf-8");
			}
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
			FuncResult<String> fRet = super.SendRequestToServer(uri, null,data, null,null);
			// A transport-level failure is passed through unchanged.
			if (fRet.Result == false)
			{
				fr.Result = fRet.Result;
				fr.Description = fRet.Description;
			}
			else
			{
				String status = mapResults.get("RETURN_STATUS");
				// A missing or empty status counts as a server error.
				if (status == null || status.equals(""))
				{
					fr.Result = false;
					fr.Description = resManager.getString(LocalResource.getInstance().GetStringID("API_Descr_ErrorOnServer"));
				}
				else
				{
					// Only status "0" counts as success. Any other status returns the server's own
					// RETURN_STATUSDESCR text.
					if (status.equalsIgnoreCase("0"))
					{
						String prex = "RETURN_";
						fr.Result = true;
					
						ObjItem item = new ObjItem();
						item.ObjID = StringUtil.StrToLong(mapResults.get(prex+"FOLDERID"));
						item.ObjName = mapResults.get(prex+"FOLDERNAME");
						// For example, folderPath "A" and FOLDERNAME "B" give "A\B".
						item.ObjPath = mfolderPath+"\\"+ item.ObjName;
						item.ObjType = 0;
						item.ObjSize = StringUtil.StrToLong(mapResults.get(prex+"FOLDERSIZE"));
						item.SubFilesCount = StringUtil.StrToInt(mapResults.get(prex+"SUBFILESCOUNT"));
						item.SubFoldersCount = StringUtil.StrToInt(mapResults.get(prex+"SUBFOLDERSCOUNT"));
						item.ModifyTime = StringUtil.StrToDate(mapResults.get(prex+"MODIFYTIME"));
						// These fields are set to fixed defaults rather than read from the
						// response.
						item.ShareID = 0l;
						item.Permission = 0; 
						item.Md5Code = ""; 
						item.CreatorID =  StringUtil.StrToLong(mapResults.get(prex+"CREATORID"));
						item.CreateTime = StringUtil.StrToDate(mapResults.get(prex+"CREATETIME"));
						
						fr.ObjValue = item;
							
					}
					else
					{
						fr.Result = false;						
						String descr = mapResults.get("RETURN_STATUSDESCR");
						fr.Description = descr;					
					}
				}
				
			}
			
		}
		catch (URISyntaxException e) 
		{
			fr.Result = false;
			fr.Description = e.getMessage();			
		}
		
		
		return fr;
	}
}
