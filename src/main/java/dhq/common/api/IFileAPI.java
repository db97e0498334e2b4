/*
 * Declares the file operations the app runs against its storage backend: upload, download, cached
 * download, delete, listing, folder and file edits, cache lookups by index, and clipboard copy and
 * paste. Every method except GetObjItemByPath returns a FuncResult whose Result flag reports
 * success and whose ObjValue holds the payload.
 */
package dhq.common.api;

import dhq.common.data.Clipboard;
import dhq.common.data.FuncResult;
import dhq.common.data.ObjItem;

import android.os.Handler;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

/**
 * the interface of API for handling file operations
 *
 */
public interface IFileAPI {
	
	public FuncResult<Long> UploadFile(String folderpath,File inputFile,long shareID,boolean overwrite,String progressID,Handler SendMessageToUI); 
	public FuncResult<Boolean> DownloadFile(long shareID,long fileID,String additQuery,OutputStream outputStream,String progressID,Handler SendMessageToUI); 
	/**
	 * Returns the local path of the cached copy in ObjValue, downloading it only when no valid
	 * copy exists.
	 */
	public FuncResult<String> DownloadFileWithCache(ObjItem objItem,String size,Handler SendMessageToUI);
	public FuncResult<Boolean> Delete(String[] folderpaths,String[] filepaths,Handler SendMessageToUI); 
	public FuncResult<List<ObjItem>> GetFileFolderList(long folderID, long shareID, String parentPath,boolean bforcerefresh); 
	public FuncResult<Long> NewFile(String filePath,String fileName,String fileContent); 
	public FuncResult<Long> NewEditFolder(String filePath,String folderName); 
	public FuncResult<Boolean> EditFile(String filePath,String fileName,String fileDescr,String fileCaption);	
	public FuncResult<Integer> GetSubFilesNum(String folderpath); 
	public FuncResult<Integer> GetIndexOfFiles(String filepath,String parentPath,boolean onlyImg);
	public FuncResult<ObjItem> GetFileByIndex(String parentpath,int index,boolean onlyImg);
	public FuncResult<Boolean> Copy(ObjItem[] srcObjItems,Clipboard clipboard);
	/**
	 * Clipboard items from cloud storage and items from elsewhere may be handled in different ways
	 * by an implementation.
	 */
	public FuncResult<Boolean> Paste(Clipboard clipboard,ObjItem destFolder,Handler SendMessageToUI);
	public ObjItem GetObjItemByPath(String path);
	
}
