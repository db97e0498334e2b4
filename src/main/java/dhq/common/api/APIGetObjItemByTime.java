/*
 * Posts a folder ID, a time value and an existing file ID to the server, optionally flagged as a
 * search, and parses the reply's indexed keys into a list of ObjItems. Nothing is cached. The keys
 * differ from the folder listing: PATH, FILEID, FILESIZE, and the count key RETURN_OBJNAME8_NUM.
 * Any exception ends in a description on the result.
 */
package dhq.common.api;

import dhq.common.data.FuncResult;
import dhq.common.data.ObjItem;
import dhq.common.util.FileSystemUtil;
import dhq.common.util.LocalResource;
import dhq.common.util.StringUtil;

import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class APIGetObjItemByTime extends APIBase<List<ObjItem>> {
	long ParentID;
	String Time;
	String strSearch;
	String existFileID;

	public APIGetObjItemByTime(long parentID, String time,String ExistFileID,boolean search) {
		this.ParentID = parentID;
		this.Time = time;
		this.existFileID = ExistFileID;
		// The flag is kept as the text "true" or "false" because it is sent verbatim in the post
		// body.
		this.strSearch = search? "true":"false";
	}


	@Override
	public FuncResult<List<ObjItem>> StartRequest() {
		FuncResult<List<ObjItem>> fr = new FuncResult<List<ObjItem>>();
		
		try
		{
			// URLEncoder turns spaces into "+", which is replaced with "%20"; for example "a b"
			// becomes "a%20b". The Time field itself is overwritten with the encoded form.
			this.Time = URLEncoder.encode(this.Time,"utf-8").replace("+", "%20");
			
			String postData = "&folderID=" + String.valueOf(this.ParentID)
					+ "&setTime=" + this.Time + "&ExistFileID=" + this.existFileID;
			// The isSearch parameter is inserted only for searches; existFileID is appended
			// without encoding.
			if(this.strSearch == "true")
				postData = "&folderID=" + String.valueOf(this.ParentID)+"&isSearch=" + this.strSearch		
				+ "&setTime=" + this.Time + "&ExistFileID=" + this.existFileID;
			
			String url = "http://" + this.m_host
					+ resManager.getString(LocalResource.getInstance()
							.GetStringID("API_GetObjItemByTime")) + "?sesID="
					+ this.m_sesID;
			URI uri = new URI(url);
			FuncResult<String> fRet = SendRequestToServer(uri, null, postData, null, null);
			
			if (fRet.Result == false)
			{
				fr.Result = false;
				fr.Description = fRet.Description;
			} 
			else
			{
				
				String status = this.mapResults.get("RETURN_STATUS");
				// The status is copied before it is checked, so callers see it on both success and
				// failure.
				fr.status = status;
				if (status != null && status.equalsIgnoreCase("0")) {
					int ObjCount = 1;
					String strKeyNum = "RETURN_OBJNAME8_NUM";
					if (this.mapResults.containsKey(strKeyNum))
						ObjCount = StringUtil
								.StrToInt(this.mapResults.get(strKeyNum));

					String key = "";
					String prex = "RETURN_";
					List<ObjItem> listResult = new ArrayList<ObjItem>();
					Date d1 = new Date();
					// Unlike the folder listing, this loop is exclusive; ObjCount 3 reads the
					// suffixes "", "_1" and "_2".
					for (Integer i = 0; i < ObjCount; i++) {
						key = (i == 0) ? "" : "_" + i;
						String filePath = this.mapResults.get("RETURN_" + "PATH" + key);
						if (filePath != null && filePath.endsWith("\\")) {
							filePath = filePath.substring(0,
									filePath.length() - 1);
						}
						String objName = this.mapResults.get(prex + "OBJNAME"
								+ key) + "";
						// A missing PATH entry leaves filePath null, so this call throws and the
						// generic catch turns the exception message into the description.
						if (!filePath.endsWith(objName)) {
							objName = FileSystemUtil.GetThisName(filePath);
						}

						ObjItem item = new ObjItem();
						item.ObjID = StringUtil
								.StrToLong(this.mapResults.get(prex + "FILEID"
										+ key));
						item.ObjName = objName;
						item.ObjPath = filePath;
						item.ObjType = StringUtil.StrToInt(this.mapResults
								.get(prex + "OBJTYPE" + key));
						item.ObjSize = StringUtil.StrToLong(this.mapResults
								.get(prex + "FILESIZE" + key));
						item.SubFilesCount = StringUtil
								.StrToInt(this.mapResults.get(prex
										+ "SUBFILESCOUNT" + key));
						item.SubFoldersCount = StringUtil
								.StrToInt(this.mapResults.get(prex
										+ "SUBFOLDERSCOUNT" + key));
						// The raw time string is kept alongside the parsed date.
						item.Modify = this.mapResults.get(prex + "MODIFYTIME"
								+ key);
						item.ModifyTime = StringUtil
								.StrToDate(this.mapResults.get(prex
										+ "MODIFYTIME" + key));
						item.ShareID = StringUtil.StrToLong(this.mapResults
								.get(prex + "SHAREID" + key));
						item.Permission = StringUtil.StrToInt(this.mapResults
								.get(prex + "PERMISSIONID" + key));
						item.Md5Code = this.mapResults.get(prex + "MD5CODE"
								+ key)
								+ "";
						item.CreatorID = StringUtil.StrToLong(this.mapResults
								.get(prex + "CREATEID" + key));
						item.CreateTime = StringUtil
								.StrToDate(this.mapResults.get(prex
										+ "CREATETIME" + key));
						Date d2 = new Date();
						Log.i("Parse from dictionary:", ObjCount + " / "
								+ (d2.getTime() - d1.getTime()) + "ms");
						listResult.add(item);

						Date d21 = new Date();
						Log.i("Insert into DB:", ObjCount + " / "
								+ (d21.getTime() - d1.getTime()) + "ms");
					}

					fr.ObjValue = listResult;

					fr.Result = true;
					
				} else {
					fr.Result = false;
					// Get error description
					if (this.mapResults.containsKey("RETURN_STATUSDESCR")) {
						String descr = this.mapResults
								.get("RETURN_STATUSDESCR");
						if (descr == null || descr.equals("")) {
							if (status.equals("1")) {
								descr = resManager.getString(LocalResource
										.getInstance().GetStringID(
												"API_Descr_SessionTimeout"));
							} else
								descr = "Couldn't find this folder on server!";
						}

						fr.Description = descr;
					}
				}
			}
		}
		catch(URISyntaxException e)
		{
			fr.Description = "Failed to connect DriveHQ";
			e.printStackTrace();
		}
		catch(Exception ex)
		{
			fr.Description = ex.getMessage();
		}
		return fr;
	}
}
