/*
 * Uploads one local file into a server folder and, on success, records it in the local object
 * cache. StartRequest first checks the file size against the customer's storage quota held in
 * ApplicationBase. It then builds the upload URL from the session base URL, folder path, share and
 * overwrite flags and the file's UTC modification time. The file goes out through the inherited
 * SendRequestToServer with the progress id and UI handler, and the server's status is read back
 * from the inherited mapResults.
 */
package dhq.common.api;

import dhq.common.data.FuncResult;
import dhq.common.data.ObjItem;
import dhq.common.data.ObjItemDBCache;
import dhq.common.util.ApplicationBase;
import dhq.common.util.LocalResource;
import dhq.common.util.StringUtil;

import android.os.Handler;

import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Date;

/**
 * This class uploads a file to the server
 */
public class APIUpload extends APIBase<Long>{

	/**
	 *  output stream
	 */
	OutputStream moutputStream;
	/**
	 * input file
	 */
	File mInputFile=null;
	/**
	 * check to see if the uploads file is overwritten or not
	 */
	boolean mOverwrite=false;
	
    private String mProgressID = "";	
    /**
     * folder share id
     */
    long mShareID;
    /**
     * folder path
     */
    String mfolderPath;
    
    Handler mSendMessageToUI;
    public APIUpload(long shareID, String folderPath,File inputFile,boolean overwrite,String progressID,Handler SendMessageToUI)
    {
    	mShareID = shareID;
    	mfolderPath=folderPath;
    	mInputFile=inputFile;
    	mSendMessageToUI= SendMessageToUI ;
    	mOverwrite = overwrite;
    	mProgressID = progressID;
    }
	
	@Override
	public FuncResult<Long> StartRequest() {

		FuncResult<Long> fr = new FuncResult<Long>();
		try {
			
			//check the upload file size before uploads them to the server if exceed current quota
			if(mInputFile != null && mInputFile.length() > 0 && ApplicationBase.getInstance().Customer!=null && ApplicationBase.getInstance().Customer.acctBalance!=null)
			{
				// Example: a 5000-byte file with Usedspace 995000 and Maxspace 999000 totals
				// 1000000, which is not above 1000000, so it passes. The whole check is skipped
				// when the file is empty or missing, or no balance is loaded.
				if( (mInputFile.length() + ApplicationBase.getInstance().Customer.acctBalance.Usedspace) > (ApplicationBase.getInstance().Customer.acctBalance.Maxspace + 1000) ) //make sure usedspace does not exceed the quota, allowing 1000 bytes of slack
				{
					fr.Result = false;
					
					fr.Description = resManager.getString(LocalResource.getInstance().GetStringID("API_Descr_NotEnoughStorage"));
					return fr;
				}
			}
			
			String url = super.GetBaseUrlwithSession(false, resManager.getString(LocalResource.getInstance().GetStringID("API_Upload")));
						
			url += "&folderpath=" + URLEncoder.encode(mfolderPath, "UTF-8");
			
			// A positive share id is sent explicitly; otherwise a path starting with two
			// backslashes is flagged as shared without an id.
			if(mShareID > 0)
			{
				url += "&share=true&shareID=" + mShareID;
			}
			else if(mfolderPath.startsWith("\\\\"))
			{
				url += "&share=true";
			}
			
			if(mOverwrite)
			{
				url += "&overwrite=true";
			}
			Date fDate=new Date();
			fDate.setTime(mInputFile.lastModified());
			fDate = StringUtil.LocalDateToUTC(fDate);
			String Time=URLEncoder.encode(StringUtil.DateToStr(fDate),"utf-8");
			// URLEncoder turns spaces into "+", so they are rewritten as %20 before being added to
			// the query.
			Time = Time.replace("+", "%20");
			url += "&modifytime="+Time;
			
			URI uri = new URI(url);
			FuncResult<String> fRet = super.SendRequestToServer(uri,mInputFile,"",null,mProgressID,mSendMessageToUI);
			if (!fRet.Result) {
				fr.Result=fRet.Result;
				fr.Description=fRet.Description;
			} else {
				String status = super.mapResults.get("RETURN_STATUS");
				// A reply without a status key is a failure carrying the transport's description.
				if(status==null){
					fr.Result = false;
					fr.Description = fRet.Description;
				}
				else if (status.equals("0") || status.equals("24")) { //success
					fr.Result = true;
					fr.ObjValue= StringUtil.StrToLong( super.mapResults.get("RETURN_FILEID"));
					
					//add the file object to the local cache
					String fielPath=mfolderPath+"\\"+mInputFile.getName();

					// The cached parent folder supplies the share id of the new cache entry, or 0
					// when the parent is not cached.
					long shareID = 0;
					ObjItemDBCache dbCache=new ObjItemDBCache(ApplicationBase.getInstance().getApplicationContext());
					ObjItem pItem = dbCache.GetSingleItemByPath(mfolderPath);
					if(pItem != null)
					{
						shareID = pItem.ShareID;
					}
					// Any earlier cache entry at this path is removed first, so an overwrite
					// leaves a single entry.
					dbCache.DeleteCachedByPath(fielPath);
					
					ObjItem item=new ObjItem();
					item.CreateTime=new Date();
					item.ModifyTime=new Date();
					item.ObjID=fr.ObjValue;
					item.ObjName=mInputFile.getName();
					item.ObjPath=fielPath;
					item.ObjSize=mInputFile.length();
					// ObjType 1 marks a file, matching how cached items are sorted into files
					// elsewhere.
					item.ObjType=1;
					item.Permission=7;
					item.RefreshTime=new Date();
					item.ShareID=mShareID;
					item.SubFilesCount=0;
					item.SubFoldersCount=0;
					// This later assignment decides the stored ShareID, replacing the
					// constructor's share id set above.
					item.ShareID = shareID;

					dbCache.InsertItemLocally(item,mfolderPath);
					dbCache.Close();
				} 
				else if(status.equals("8")) //same file already exists on the server
				{
					fr.Result = false;
					// Status 8 gives Result false with ObjValue 8, so callers can tell an existing
					// file apart from other failures.
					fr.ObjValue = 8L;
					fr.Description ="Exists same file on server";    				
				}
				else{
					fr.Result = false;
					fr.Description= fRet.Description;
				}
			}
		} catch (URISyntaxException e) {
			// A malformed URL is reported as a connection failure; Result is not set here.
			fr.Description=resManager.getString(LocalResource.getInstance().GetStringID("API_Descr_FailedToConnect"));
			e.printStackTrace();

		} catch (Exception e) {
			fr.Description="Unexpect error";
			e.printStackTrace();
		}
		return fr;
	}
	
		
}
