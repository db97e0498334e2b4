/*
 * Creates or renames a folder on the server, then mirrors the change in the local item cache and,
 * for a rename, on the device file system. An empty folder name means creating mParentpath itself;
 * otherwise the item at mParentpath is renamed to mFolderName. The folder path and name go in the
 * request body, and an optional modify time is sent in UTC in the query string.
 */
package dhq.common.api;

import dhq.common.data.FuncResult;
import dhq.common.data.ObjItem;
import dhq.common.data.ObjItemDBCache;
import dhq.common.util.ApplicationBase;
import dhq.common.util.FileSystemUtil;
import dhq.common.util.LocalResource;
import dhq.common.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Date;

public class APINewEditFolder extends APIBase<Long> {
	String mParentpath;
	String mFolderName;
	Date mModifyTime;
	
	public APINewEditFolder(String parentPath, String folderName) {
		mParentpath = parentPath;
		mFolderName = folderName;
	}
	
	public APINewEditFolder(String parentPath, String folderName, Date modifytime) {
		mParentpath = parentPath; 
		mFolderName = folderName;
		mModifyTime = modifytime;
	}
	
	@Override
	public FuncResult<Long> StartRequest() {
		FuncResult<Long> fr = new FuncResult<Long>();
		String url = GetBaseUrlwithSession(resManager.getString(LocalResource.getInstance().GetStringID("API_NewEditFolder").intValue()));
        if (mModifyTime != null) {
        	Date UTCDate = StringUtil.LocalDateToUTC(mModifyTime);
        	String Time = null;
        	try {
        		// URLEncoder encodes a space as a plus sign, so pluses are turned into %20 to keep
        		// spaces in the date intact.
        		Time = URLEncoder.encode(StringUtil.DateToStr(UTCDate), "utf-8").replace("+", "%20");
    			url += "&modifytime=" + Time;
        	} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
        }
		
		URI uri;
		
		try {
			uri = new URI(url);
			String data = "";
			try {
				data = "folderPath=" + URLEncoder.encode(mParentpath, "utf-8") + "&newFolderName=" + URLEncoder.encode(mFolderName, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			FuncResult<String> fRet = SendRequestToServer(uri, null, data, null, null);
			if (fRet.Result == false) { // Error on the server
				fr.Result = fRet.Result;
				fr.Description = fRet.Description; 				
			}
			else {
				String status = mapResults.get("RETURN_STATUS");
				if (status == null || status.equals("")) {
					fr.Result = false;
					fr.Description =resManager.getString(LocalResource.getInstance().GetStringID("API_Descr_ErrorOnServer").intValue());
				}
				else {
					String descr = mapResults.get("RETURN_STATUSDESCR");
					if(status.equalsIgnoreCase("0")) {
						fr.Result = true;
						// Long.parseLong throws on a missing or non-numeric folder ID, and only
						// URISyntaxException is caught here.
						Long folderID = Long.parseLong(mapResults.get("RETURN_FOLDERID"));
						fr.ObjValue = folderID; 
						String parentPath ="";
						// Server paths here use backslashes, so the parent is everything before
						// the last one. For example, \Docs\Old gives \Docs. With no backslash
						// after the first character, parentPath stays empty.
						int i=mParentpath.lastIndexOf("\\");
						if (i >0)
						{    
							parentPath = mParentpath.substring(0, i);
						}
						
						ObjItemDBCache dbCache = new ObjItemDBCache(ApplicationBase.getInstance().getApplicationContext());
						ObjItem pItem = dbCache.GetSingleItemByPath(parentPath);
						// The cache is updated only when the parent is cached, because the new
						// entry takes the parent's ShareID. The old entry at mParentpath is
						// removed first and a fresh entry is then inserted.
						if (pItem != null) { 
							dbCache.DeleteCachedByPath(mParentpath);
							long mShareID = pItem.ShareID;
							String folderName = mFolderName;
							String folderPath = mParentpath;
							// For a new folder, mParentpath is the folder itself and its name is
							// the last part of that path. For a rename, the new path is the parent
							// plus the new name; for example, \Docs\Old renamed to New gives
							// \Docs\New.
							if (mFolderName.equals("")) {
								folderName = FileSystemUtil.GetThisName(mParentpath);
							}
							else {
								folderPath = parentPath + "\\" + mFolderName;
							}
							ObjItem item = new ObjItem();
					        item.CreateTime = new Date();
					        item.ModifyTime = new Date();
					        item.ObjID = fr.ObjValue;
					        item.ObjName = folderName;
					        item.ObjPath  = folderPath; 
					        item.ObjSize = 0;
					        item.ObjType = 0;
					        item.Permission = 7;
					        item.RefreshTime = new Date();
					        item.ShareID = mShareID;
					        item.SubFilesCount = 0;
					        item.SubFoldersCount = 0;
					        dbCache.InsertItemLocally(item, parentPath);
					        dbCache.Close();
						}

						if (!mFolderName.equalsIgnoreCase("")) { // New folder does not have old folder to call rename on local file system.
							FileSystemUtil.RenameDirecotry(mParentpath, mFolderName); 
						}
							
					} 
					else {
						fr.Result = false;
						fr.Description = descr;
					}
				}
			}	
		} catch (URISyntaxException e) {
			fr.Result = false;
			fr.Description = e.getMessage();
		}
		return fr;
		
	}
}
