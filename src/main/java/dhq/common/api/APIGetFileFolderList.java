/*
 * Returns the children of one folder path, served from the local item cache unless a refresh is
 * requested. On a refresh or a cache miss it posts the path to the server and parses indexed keys
 * into ObjItems. It then replaces that parent's cached children inside one transaction and stamps
 * or creates the parent's own cache row. The constructor normalizes the path first, because both
 * the cache lookup and the parent ID derive from that exact string.
 */
package dhq.common.api;

import dhq.common.data.FuncResult;
import dhq.common.data.ObjItem;
import dhq.common.data.ObjItemDBCache;
import dhq.common.util.FileSystemUtil;
import dhq.common.util.LocalResource;
import dhq.common.util.StringUtil;

import android.content.Context;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class APIGetFileFolderList extends APIBase<List<ObjItem>>{

	String mParentpath;	
	long mParentID;
	long mShareID;
	boolean mIsFresh = false;
	Context mContext = null;
	
	public APIGetFileFolderList(Context context, long parentID, long shareID, String parentpath, boolean isRefresh )
	{
		// An empty path becomes the root "\\", and one trailing backslash is dropped except from
		// "\\" and "\\\\"; for example "\\Docs\\" becomes "\\Docs".
		if(parentpath.equals(""))
			parentpath = "\\";
		else
		if(parentpath.endsWith("\\") &&  !parentpath.equals("\\\\") && !parentpath.equals("\\")) 
		{
			parentpath = parentpath.substring(0, parentpath.length()-1);
		}
		
		this.mParentpath = parentpath;
		this.mIsFresh = isRefresh;
		this.mContext = context;
		// The parent ID is the normalized path's hashCode, so "\\Docs" and "\\Docs\\" share one
		// cache key; the value may be negative.
		this.mParentID = parentpath.hashCode();
		this.mShareID = shareID;
	}
	
	
	@Override
	public void putKeyValue(String key, String value)
	{
		super.putKeyValue(key, value);
	}
	
	/**
	 * Overridden with an empty body, so section ends trigger no work during parsing.
	 */
	@Override
	public void putSectionEnd()
	{
	}
	
	@Override
	public FuncResult<List<ObjItem>> StartRequest() {
		FuncResult<List<ObjItem>> fr = new FuncResult<List<ObjItem>>();
		ObjItemDBCache itemCacheManager = null;
		{
			
			itemCacheManager = new ObjItemDBCache(this.mContext);
			
			//Read first from Cache, if exists
			if(!this.mIsFresh)
			{
				List<ObjItem> cachedItems = itemCacheManager.GetCachedItems(this.mParentpath);
				if(cachedItems != null)
				{
					fr.Result = true;
					fr.ObjValue = cachedItems;
					itemCacheManager.Close();
					return fr;
				}
			}
			
			String url = "http://" + this.m_host + 
					resManager.getString(LocalResource.getInstance().GetStringID("API_GetFileFolderList")) + "?sesID=" + this.m_sesID; 
			
			try
			{
				
				
				URI uri = new URI(url);
				
				// The path is URL-encoded as UTF-8 and sent with a fixed fetchMethod value.
				String postData = "parentpath=" + URLEncoder.encode(this.mParentpath, "utf-8") + "&fetchMethod=2" ;
				FuncResult<String> fRet = SendRequestToServer(uri, null, postData, null, null);
				if(fRet.Result == false)
				{
					fr.Result = false;
					fr.Description = fRet.Description;
					return fr;
				}
				else
				{
					String status = this.mapResults.get("RETURN_STATUS");
					if(status != null && status.equalsIgnoreCase("0"))
					{
						// Without a count key, a single unsuffixed entry is assumed.
						int ObjCount = 1;
						String strKeyNum = "RETURN_OBJNAME_NUM";
						if(this.mapResults.containsKey(strKeyNum))
							ObjCount = StringUtil.StrToInt(this.mapResults.get(strKeyNum));
						
						String prex = "RETURN_";
						List<ObjItem> listResult = new ArrayList<ObjItem>();
						Date d1 = new Date();
						// Old children are deleted before any insert. A cancelled or failed loop
						// therefore leaves only the rows inserted so far.
						itemCacheManager.DeleteCachedItem(this.mParentID, this.mShareID, this.mParentpath);
						
						//Insert into local db
						itemCacheManager.BeginTransaction();
						// Runs from 0 through ObjCount inclusive; index 0 reads unsuffixed keys
						// and index i reads keys ending in "_i". For example, ObjCount 2 reads
						// OBJPATH, OBJPATH_1 and OBJPATH_2.
						for(Integer i =0; i <= ObjCount; i++)
						{
							// On cancel the loop stops, but the transaction is still ended and the
							// partial list is returned as success.
							if((this.ProgressHandler != null) && this.ProgressHandler.IfCancelled())
								break;
							
							String key = (i == 0)?"":"_"+i;
							String filePath = this.mapResults.get(prex + "OBJPATH" + key);
							// Empty paths and entries equal to the parent itself, with or without
							// a trailing backslash and ignoring case, are skipped.
							if(filePath != null && !filePath.equalsIgnoreCase("")  && (filePath.compareToIgnoreCase(this.mParentpath) != 0))
							{
								if(filePath.compareToIgnoreCase(this.mParentpath + "\\") == 0)
									continue;
								
								if(filePath != null && filePath.endsWith("\\") )
								{
									filePath = filePath.substring(0, filePath.length()-1);
								}								
								// A missing name concatenates to "null", which the path will not
								// end with, so the name falls back to the last path segment.
								String objName = this.mapResults.get(prex + "OBJNAME" + key) + "";
								if(!filePath.endsWith(objName))
								{
									objName = FileSystemUtil.GetThisName(filePath);								
								}
								
								ObjItem item = new ObjItem();							
								item.ObjID = StringUtil.StrToLong(this.mapResults.get(prex + "OBJID" + key));
								item.ObjName = objName;
								item.ObjPath = filePath;
								item.ObjType = StringUtil.StrToInt(this.mapResults.get(prex + "OBJTYPE" + key));
								item.ObjSize = StringUtil.StrToLong(this.mapResults.get(prex + "OBJSIZE" + key));
								item.SubFilesCount = StringUtil.StrToInt(this.mapResults.get(prex + "SUBFILESCOUNT" + key));
								item.SubFoldersCount = StringUtil.StrToInt(this.mapResults.get(prex + "SUBFOLDERSCOUNT" + key));
								item.ModifyTime = StringUtil.StrToDate(this.mapResults.get(prex + "MODIFYTIME" + key));
								item.ShareID = StringUtil.StrToLong(this.mapResults.get(prex + "SHAREID" + key));
								item.Permission = StringUtil.StrToInt(this.mapResults.get(prex + "PERMISSIONID" + key));
								item.Md5Code = this.mapResults.get(prex + "MD5CODE" + key)+"";
								item.CreatorID = StringUtil.StrToLong(this.mapResults.get(prex + "CREATEID" + key));
								item.CreateTime = StringUtil.StrToDate(this.mapResults.get(prex + "CREATETIME" + key));
								Date d2 = new Date();
								Log.i("Parse from dictionary:", ObjCount + " / " + (d2.getTime()-d1.getTime()) + "ms");
								
								listResult.add(item);
								//Insert into local db
								itemCacheManager.InsertItem(item, this.mParentID);
								Date d21 = new Date();
								Log.i("Insert into DB:" ,  ObjCount + " / " + (d21.getTime()-d1.getTime()) + "ms");
							}
						}
						itemCacheManager.EndTransaction();
						// If the parent has no cache row, a synthetic one is inserted with the
						// hashed ID under parent 0, so the refresh time is recorded either way.
						ObjItem objitem = itemCacheManager.GetSingleItemByPath(this.mParentpath);
						if(objitem != null)
							itemCacheManager.UpdateLastRefreshTime(objitem.ObjID, this.mShareID, new Date());
						else
						{
							objitem = new ObjItem();
							objitem.ObjName = FileSystemUtil.GetThisName(this.mParentpath);
							objitem.ObjID = this.mParentID;
							objitem.ShareID = this.mShareID;
							objitem.ObjPath = this.mParentpath;
							objitem.CreateTime = new Date();
							objitem.ModifyTime = new Date();
							objitem.RefreshTime = new Date();
							
							itemCacheManager.InsertItem(objitem, 0);
						}
						
						fr.Result = true;
						fr.ObjValue = listResult;						
					}
					else
					{						
						fr.Result = false;						
						// The status is kept for callers. A description is set only when the reply
						// has a description key: status "1" with an empty description maps to the
						// session-timeout text, and any other status to a not-found message.
						fr.status = status;
						//Get error description
						if(this.mapResults.containsKey("RETURN_STATUSDESCR"))
						{
							String descr = this.mapResults.get("RETURN_STATUSDESCR");
							if(descr == null || descr.equals(""))
							{
									if(status.equals("1"))
									{
										descr =  resManager.getString(LocalResource.getInstance().GetStringID("API_Descr_SessionTimeout"));
									}
									else
										descr = "Couldn't find this folder on server!";
							}
							
							fr.Description = descr;
						}
					}
				}	
			}
			catch(URISyntaxException e)
			{
				fr.Result = false;
				fr.Description = "Failed to connect DriveHQ";
				e.printStackTrace();
			}			
			catch(Exception ex)
			{
				fr.Result = false;
				fr.Description = ex.getMessage();
			}
			finally
			{
				// Closes the cache on every path through the try.
				if(itemCacheManager != null)
					itemCacheManager.Close();
			}
			
			itemCacheManager.Close();
		}
		return fr;
	}

}
