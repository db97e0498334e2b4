package dhq.common.api;

import dhq.common.data.FuncResult;
import dhq.common.data.ObjItem;
import dhq.common.util.StringUtil;

/**
 * Reads the details of one file by its id. The server answers it on the folder-detail path when
 * asked with fileID instead of folderPath.
 */
public class APIFileDetail extends APIBase<ObjItem> {
	String mFileID;

	public APIFileDetail(String fileID) {
		mFileID = fileID;
	}

	@Override
	public FuncResult<ObjItem> StartRequest() {
		FuncResult<ObjItem> fr = new FuncResult<ObjItem>();
		FuncResult<Boolean> fRet = RequestForStatus("API_FolderDetail", "", "fileID=" + Encode(mFileID));
		fr.Result = fRet.Result;
		fr.status = fRet.status;
		fr.Description = fRet.Description;
		if (fRet.Result) {
			String prex = "RETURN_";
			ObjItem item = new ObjItem();
			item.ObjID = StringUtil.StrToLong(mapResults.get(prex + "FILEID"));
			item.ObjName = mapResults.get(prex + "FILENAME");
			item.ObjPath = mapResults.get(prex + "FILEPATH");
			item.ObjType = 1;
			item.ObjSize = StringUtil.StrToLong(mapResults.get(prex + "FILESIZE"));
			item.ModifyTime = StringUtil.StrToDate(mapResults.get(prex + "MODIFYTIME"));
			item.CreateTime = StringUtil.StrToDate(mapResults.get(prex + "CREATETIME"));
			item.ShareID = StringUtil.StrToLong(mapResults.get(prex + "SHAREID"));
			item.Md5Code = mapResults.get(prex + "MD5CODE") + "";
			fr.ObjValue = item;
		}
		return fr;
	}
}
