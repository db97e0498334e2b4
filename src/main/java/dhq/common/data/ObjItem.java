/*
 * Serializable entry for a folder or file (ObjType 0 or 1) with its size, dates, path, permission
 * bits and source. Thumbnails come either from the local cache alone, found through ObjPath, or
 * from the web loader. GetOriginal and GetFullURL rely on the application singleton's API helper,
 * URL base and session ID.
 */
package dhq.common.data;

import dhq.common.util.ApplicationBase;
import dhq.common.util.FileSystemUtil;
import dhq.common.util.UIUtil;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.Date;

public class ObjItem implements Serializable
{
	private static final long serialVersionUID = 1L;

	public long ObjID;
	public String ObjName;
	public long ObjSize=0;
	public Date CreateTime=null;
	public Date ModifyTime=null;
	public int  ObjType;//0 -- folder; 1 -- file
	public int  SubFoldersCount=0;
	public int SubFilesCount=0;
	public String ObjPath;
	public int Permission=0;//2 -- read; 4 -- write; 8 -- delete
	public long ShareID=0;
	public String Modify;
	public long CreatorID=0; //creator ID
	public String Md5Code; //file MD5 Code
	public DataSourceType DataSource = DataSourceType.CloudStorage;
	public Date RefreshTime=null; 
	public Bitmap GetThumbnail(String cacheDir,int width,int height) {
		return GetThumbnail(cacheDir,width,height,false);
	}

	public String GetOriginal(){
		// Passes an empty string and null to the cached download and returns only ObjValue,
		// dropping the Result flag.
		FuncResult<String> fRet = ApplicationBase.getInstance().ApiUtil.DownloadFileWithCache(this, "", null);
		return fRet.ObjValue;
		
	}
	public Bitmap GetThumbnail(String cacheDir,int width,int height,boolean cacheOnly) {
		Bitmap image = null;
		if(cacheOnly){
			String cacheFile = FileSystemUtil.GetCachedFilePath(ObjPath,cacheDir);
			// An empty cache path means nothing is cached, so null is returned without a network
			// request.
			if(!cacheFile.equals(""))
				image = UIUtil.GetImageThumbnail(cacheFile,width, height);
		}else
			 image = UIUtil.GetImageBitmapFromWeb(this, cacheDir, width, height);
		return image;
	}
	
	/**
	 * Appends the current session ID and this item's ObjID to the base, e.g. ObjID 42 ends the URL
	 * with &fileID=42.
	 */
	public String GetFullURL(){
		StringBuilder sb=new StringBuilder();
		sb.append(ApplicationBase.getInstance().GetUrlBase());
		sb.append("/file/df.aspx?sesID=");
		sb.append(ApplicationBase.getInstance().sessionID);
		sb.append("&fileID=");
		sb.append(ObjID);
		return sb.toString();
	}
}
