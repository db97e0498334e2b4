/*
 * Implements the IFileAPI calls directly on the device file system, so local folders are handled
 * through the same interface as cloud storage. Each entry point first turns backslashes into
 * forward slashes and then works through java.io.File. Listings become ObjLocalItem records via
 * SetObjItem, which the index and lookup methods share. Copy only fills the clipboard with items
 * and their total sizes, and Paste must follow it: local items are copied at once through
 * copyDirectory, and cloud transfers are queued on the shared transfer task manager. Results come
 * back in FuncResult, with Result as the success flag.
 */
package dhq.common.api;

import dhq.common.data.Clipboard;
import dhq.common.data.DataSourceType;
import dhq.common.data.FuncResult;
import dhq.common.data.ObjItem;
import dhq.common.data.ObjLocalItem;
import dhq.common.data.TransferData;
import dhq.common.util.ApplicationBase;
import dhq.common.util.FileSystemUtil;
import dhq.common.util.LocalResource;
import dhq.common.util.StringUtil;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public class APILocalFileUtil implements IFileAPI {
	@Override
	public FuncResult<String> DownloadFileWithCache(ObjItem objItem, String size, Handler SendMessageToUI)
	{
		// Nothing is fetched, because the cached path of a local file is the item's own path, so
		// that path is returned with success.
		FuncResult<String> fRet = new FuncResult<String>();		
		fRet.ObjValue = objItem.ObjPath;
		fRet.Result = true;
		return fRet;
	}
	@Override
	public FuncResult<Boolean> Delete(String[] folderPaths,
			String[] filePaths, Handler SendMessageToUI) {
		
		// Each path is deleted on its own, and an exception for one path is swallowed so the
		// remaining paths are still processed.
		if (folderPaths != null) {
			for (int i = 0; i < folderPaths.length; i++) {
				try {
					String folderPath = folderPaths[i].replace("\\", "/");
					File file = new File(folderPath);
					DeleteRecursive(file);
				} catch (Exception e) {}
			}
		}
		if (filePaths != null) {
			for (int i = 0; i < filePaths.length; i++) {
				try {
					String filePath = filePaths[i].replace("\\", "/");
					File file = new File(filePath);
					DeleteRecursive(file);
				} catch (Exception e) {}
			}
		}
		// Result is always true here; a failed delete shows up only in the log lines written by
		// DeleteRecursive.
		FuncResult<Boolean> fRet = new FuncResult<Boolean>();		
		fRet.Result = true;
		return fRet;	
	}
	/**
	 * Deletes a file, or a folder with its contents depth first. Files in each folder are deleted
	 * one by one and sub-folders are recursed into. The folder itself is deleted last, because
	 * File.delete removes only an empty directory. Failed file deletes are only logged, and the
	 * result of the folder delete is not checked.
	 */
	void DeleteRecursive(File dir)
    {
        Log.d("DeleteRecursive", "DELETEPREVIOUS TOP" + dir.getPath());
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                File temp = new File(dir, children[i]);
                
                if(temp.isDirectory())
                {
                    Log.d("DeleteRecursive", "Recursive Call" + temp.getPath());
                    DeleteRecursive(temp);
                }
                else
                {
                    Log.d("DeleteRecursive", "Delete File" + temp.getPath());
                    boolean b = temp.delete();
                    if(b == false)
                    {
                        Log.d("DeleteRecursive", "DELETE FAIL");
                    }
                }

            }
            dir.delete();
        }
        else
        {
            dir.delete();
        }
    }
	/**
	 * An empty folderName means creating filePath itself with mkdirs. Otherwise filePath is
	 * renamed to folderName, placed under the parent folder returned by
	 * FileSystemUtil.GetParentsFolder. ObjValue is 201 only when the target already exists, and 0
	 * in every other case.
	 */
	@Override
	public FuncResult<Long> NewEditFolder(String filePath, String folderName) {
		FuncResult<Long> fRet = new FuncResult<Long>();		
		boolean ret = false;
		fRet.Result = ret;
		fRet.ObjValue = (long) 0;
		String s = filePath.replace("\\", "/");
		boolean isNewObj = false;
		String newFolder;
		if (folderName.equals("")) {
			newFolder = s;
			isNewObj = true;
		}
		else {
	    	newFolder = FileSystemUtil.GetParentsFolder(s) + "/" + folderName;
		}
	    File newFile = new File(newFolder);
	    // An existing target fails in both modes, with code 201 and the localized same-name
	    // message, and nothing is created or renamed.
	    if (newFile.exists()) {
	    	fRet.ObjValue = (long) 201;
			fRet.Description = ApplicationBase.getInstance().getResources().getString(LocalResource.getInstance().GetStringID("fflist_rename_existsame").intValue());
			fRet.Result = false;
	    }
	    else {
	    	if (isNewObj) {
	    		ret = newFile.mkdirs();
	    		fRet.Result = ret;
	    	}
	    	else {
	    		File file = new File(s);
		    	ret = file.renameTo(newFile);
		    	fRet.Result = ret;
	    	}
		    if (!ret) {
		    	// Rename failed or mkdirs failed
		    	// We can't know exactly why it failed. It might also be an existing folder name issue, so we give "exist folder name" as reason.
		    	fRet.Description = ApplicationBase.getInstance().getResources().getString(LocalResource.getInstance().GetStringID("fflist_rename_existsame").intValue());
		    }
	    }									
	    
		return fRet;	
	}
	/**
	 * Creates the folder chain if it is missing, then writes fileContent as a new file; an
	 * existing file with that name is never overwritten.
	 */
	@Override
	public FuncResult<Long> NewFile(String filePath, String fileName,
			String fileContent) {
		String s = filePath.replace("\\", "/");
		FuncResult<Long> fRet = new FuncResult<Long>();

		File targetLocation = new File(s);
		if (!targetLocation.exists()) {
			targetLocation.mkdirs();
		}
		fRet.Result = true;
		 
		String path = s + "/" + fileName;
		File file = new File(path);
		if (file.exists()) {
			fRet.Result = false;
			fRet.Description = "Same file exists in same folder";
			return fRet;
		}
 
		try {
			OutputStream os = new FileOutputStream(file);
			// String.getBytes without an argument encodes with the platform default charset.
			byte[] data = fileContent.getBytes();
			os.write(data, 0, data.length);
			os.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			fRet.Result = false;
		} catch (IOException e) {
			e.printStackTrace();
			fRet.Result = false;
		}
		return fRet;	
	}

	@Override
	public FuncResult<Boolean> EditFile(String filePath, String fileName,
			String fileDescr, String fileCaption) {
		// This call only renames: filePath is taken as the item and fileName as its new name.
		// NewEditFolder works for files too, since it uses File.renameTo. An empty fileName would
		// instead run mkdirs on filePath.
		FuncResult<Long> fRet = NewEditFolder(filePath, fileName);
		// We don't have to modify file content and caption and description in local file system. 
		FuncResult<Boolean> fRet0 = new FuncResult<Boolean>();					
		fRet0.Result = fRet.Result;
		return fRet0;	
	}

	@Override
	public FuncResult<List<ObjItem>> GetFileFolderList(long parentID,
			long shareID, String parentpath, boolean isRefresh) {
	    // Lists the direct children of parentpath; parentID, shareID and isRefresh are ignored. A
	    // missing or unreadable folder makes listFiles return null, which gives an empty list with
	    // success. The order is whatever listFiles returns.
	    String s = parentpath.replace("\\", "/");
	    File parent = new File(s);
	    List<ObjItem> list = new ArrayList<ObjItem>();
	    File[] files = parent.listFiles();
	    if (files != null) {
	        for (File f : files) {
	        	ObjItem objItem = SetObjItem(f);
	            list.add(objItem);
	        }
	    }
		FuncResult<List<ObjItem>> fRet = new FuncResult<List<ObjItem>>();					
		fRet.Result = true;
		fRet.ObjValue = list;
		return fRet;
	}
	/**
	 * ObjID is the File hash code, which java.io.File derives from the path. Both timestamps come
	 * from lastModified. Permission is 7 when the item is writable and 3 otherwise, and ObjType 0
	 * marks a folder while 1 marks a file. For a folder, ObjSize is File.length rather than the
	 * size of its contents; Copy computes that size separately.
	 */
	private ObjItem SetObjItem(File f) {
		ObjItem objItem = new ObjLocalItem();
    	objItem.ObjName = f.getName();
    	objItem.ObjID = f.hashCode();       			
    	objItem.CreateTime = new java.sql.Date(f.lastModified());
    	objItem.ModifyTime = new java.sql.Date(f.lastModified());
    	objItem.ObjPath = f.getPath();
    	objItem.ObjSize = f.length();
    	objItem.Permission = f.canWrite() ? 7 : 3;
    	if (f.isDirectory()) {
        	// This is a folder  
        	objItem.ObjType = 0;  
    	}
    	else {
    		// This is a file
    		objItem.ObjType = 1;  
    	}
    	return objItem;
	}
	
	@Override
	public FuncResult<Integer> GetSubFilesNum(String folderPath) {
	    
		// Counts only plain files directly inside folderPath, not sub-folders or nested files. Any
		// failure, including a missing folder, leaves the count at 0 with success.
		FuncResult<Integer> fRet = new FuncResult<Integer>();					
		fRet.Result = true;
		fRet.ObjValue = 0;
				
	    try {
	        String s = folderPath.replace("\\", "/");
	        File file = new File(s);
	        File[] files = file.listFiles(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    if(f.isFile())
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
                
                
            });
	        fRet.ObjValue = files.length;
	    } catch (Exception e) {}
	   return fRet; 
	}
	
	@Override
	public FuncResult<Integer> GetIndexOfFiles(final String objPath, String parentPath, final boolean onlyImg)
	{
		// Finds the position of objPath in the filtered file listing of parentPath, using the same
		// filter GetFileByIndex applies. This lets the two methods step through a folder's files
		// or images. The first path ending with objPath wins, so objPath may be a full path or
		// only its tail. Not found and any error both give 0.
		FuncResult<Integer> fRet = new FuncResult<Integer>();					
		fRet.Result = true;
		fRet.ObjValue = 0;
			
	    try {
	        String s = parentPath.replace("\\", "/");
	        File fileRoot = new File(s);
	        File[] files = fileRoot.listFiles(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    // With onlyImg false every plain file passes; with onlyImg true only names
                    // accepted by StringUtil.IsImage pass.
                    if(f.isFile() && (!onlyImg || (onlyImg && StringUtil.IsImage(f.getName()))))
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
                
                
            });
	        
	        for (int i=0; i < files.length; i++) 
	        {  
	        	if (files[i].getPath().endsWith(objPath))
	        	{
	        		fRet.ObjValue = i;
	        		break;
	        	}
	        }
	    } catch (Exception e) {}
	   return fRet; 
	}
	
	@Override
	public FuncResult<ObjItem> GetFileByIndex(String parentpath, int index, final boolean onlyImg) 
	{
        // Lists the folder again with the same filter as GetIndexOfFiles and returns the item at
        // index. An index out of range, or a folder that cannot be listed, gives a null ObjValue
        // with success. An index from GetIndexOfFiles matches only while the folder contents and
        // listing order stay the same.
        String s = parentpath.replace("\\", "/");
	    File parent = new File(s);
        ObjItem objItem = null;
        File[] files = parent.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                if(f.isFile() && (!onlyImg || (onlyImg && StringUtil.IsImage(f.getName()))))
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            
            
        });
        if (index >= 0 && files != null && index < files.length)
        {
        	File f = files[index];
        	objItem = SetObjItem(f);
        }
        FuncResult<ObjItem> fRet = new FuncResult<ObjItem>();					
		fRet.Result = true;
		fRet.ObjValue = objItem;
		return fRet;
	}
	
	@Override
	public FuncResult<Boolean> Copy(ObjItem[] srcObjItems,
			Clipboard clipboard) {
		// Clears the clipboard, then stores each item with ObjSize replaced by
		// FileSystemUtil.getTotalSize of its path, so folders carry the size of their contents. No
		// file is touched until Paste runs.
		clipboard.Reset();
		for (int i = 0; i < srcObjItems.length; i++) {
			srcObjItems[i].ObjSize = FileSystemUtil.getTotalSize(new File(srcObjItems[i].ObjPath));
			clipboard.AddItem(srcObjItems[i]);
		}

		FuncResult<Boolean> fRet = new FuncResult<Boolean>();					
		fRet.Result = true;
		return fRet;
	}
	@Override
	public FuncResult<Boolean> Paste(Clipboard clipboard, ObjItem destFolder, Handler SendMessageToUI) {
		// Each clipboard item is handled according to where it and destFolder live. Local to local
		// is copied, or moved for Cut, right away. Cloud to local and local to cloud become
		// download and upload tasks. ObjValue ends as the value set by the last handled item: true
		// for a direct copy, false when the item was queued. Result is false only if a local copy
		// threw.
		FuncResult<Boolean> fRet = new FuncResult<Boolean>();					

		List<ObjItem> copiedData = clipboard.GetItems();
		boolean copyOk = true;
		if (copiedData != null && copiedData.size() > 0) {
			ObjItem objItem = copiedData.get(0);
			String s = objItem.ObjPath;
			if (objItem.ObjType == 1) {
				s = FileSystemUtil.GetParentsFolder(objItem.ObjPath);
			}
			if(destFolder.DataSource == DataSourceType.LocalStorage) {
				// Only a local destination has its separators normalised; a cloud destination path
				// is left unchanged.
				destFolder.ObjPath = destFolder.ObjPath.replace("\\", "/");				
			}
			for (int i = 0; i < copiedData.size(); i++) {
				if (copiedData.get(i).DataSource == DataSourceType.LocalStorage 
						&& destFolder.DataSource == DataSourceType.LocalStorage) { // local to local
					try {
						// keepOrigFile is true only for Copy, so a Cut deletes each source after
						// it has been copied.
						copyDirectory(new File(copiedData.get(i).ObjPath), new File(destFolder.ObjPath),
								clipboard.Action == Clipboard.OperationAction.Copy);
					} catch (RuntimeException e) {
						copyOk = false;
					}
					fRet.ObjValue = true;
				} else if (copiedData.get(i).DataSource == DataSourceType.CloudStorage 
						&& destFolder.DataSource == DataSourceType.LocalStorage) { // download
					TransferData transData = new TransferData();
					transData.CallbackHandler = SendMessageToUI;
					transData.DestObjItem = destFolder;
					transData.SourceObjItem = copiedData.get(i);
					transData.Direction = TransferData.TransferDirection.Download;
					ApplicationBase.getInstance().TransTskManager.AddTask(transData);
					fRet.ObjValue = false;
				} else if (copiedData.get(i).DataSource == DataSourceType.LocalStorage 
						&& destFolder.DataSource == DataSourceType.CloudStorage) { // upload
					TransferData transData = new TransferData();
					transData.CallbackHandler = SendMessageToUI;
					transData.DestObjItem = destFolder;
					transData.SourceObjItem = copiedData.get(i);
					transData.Direction = TransferData.TransferDirection.Upload;
					ApplicationBase.getInstance().TransTskManager.AddTask(transData);
					
					fRet.ObjValue = false;
				}
				
			}
		}

		// The task manager is started even when no task was queued.
		ApplicationBase.getInstance().TransTskManager.Start();
		
		// After a Cut the clipboard is cleared, so moved items cannot be pasted a second time; a
		// Copy stays available for further pastes.
		if (clipboard.Action == Clipboard.OperationAction.Cut) {
			clipboard.Reset();
		}
		fRet.Result = copyOk;
		return fRet;
	}
	// If targetLocation does not exist, it will be created.
	private void copyDirectory(File sourceLocation, File targetLocation, boolean keepOrigFile) {
		// A source folder whose name differs, ignoring case, from the target's name is copied into
		// a new sub-folder named after the source. When the names match, the target is taken as
		// the copy itself. For example, /a/pics into /b gives /b/pics, while /a/pics into /b/pics
		// writes directly into /b/pics.
		try {
			if (sourceLocation.isDirectory()) {
				if (sourceLocation.getName().compareToIgnoreCase(targetLocation.getName()) != 0) {
					targetLocation = new File(targetLocation, sourceLocation.getName());
				}
				if (!targetLocation.exists()) {
					targetLocation.mkdir();
				}
		 
				String[] children = sourceLocation.list();
				for (int i = 0; i < children.length; i++) {
					// Each child gets target/child as its target, so a child folder's name equals
					// its target's name and no extra folder level is added.
					copyDirectory(new File(sourceLocation, children[i]),
							new File(targetLocation, children[i]), keepOrigFile);
				}
			} else {
		 
				// A file copied into an existing folder keeps its own name inside that folder;
				// otherwise targetLocation is the path of the new file.
				String destPath = targetLocation.getPath();
				if (targetLocation.isDirectory()) {  // Dest is a folder
					destPath = targetLocation.getPath() + "/" + sourceLocation.getName();
				}
				File targetLocation1 = new File(destPath);
		 
				// Copying a file onto itself is skipped, because opening the output stream first
				// would truncate the source. The early return also skips the delete below, so a
				// Cut onto itself keeps the file.
				if (sourceLocation.getAbsolutePath().equalsIgnoreCase(targetLocation1.getAbsolutePath())) {
					return;
				}
 
				InputStream in = new FileInputStream(sourceLocation);
				OutputStream out = new FileOutputStream(targetLocation1);
		 
				// Copy the bits from in stream to the out stream
				byte[] buf = new byte[10240];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}

				in.close();
				out.close();
			}
			// When moving, the source is deleted after its copy. For a folder this runs after all
			// its children have been copied and deleted, so the now empty folder can be removed.
			if (!keepOrigFile) {
				sourceLocation.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Every failure is rethrown unchecked, with checked exceptions wrapped, so callers
			// only need to catch RuntimeException.
			throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
		}
	}

	@Override
	public FuncResult<Long> UploadFile(String folderPath, File inputFile,
			long shareID, boolean overwrite, String progressID, Handler SendMessageToUI) {
		// For local storage an upload is a move: inputFile is moved under its own name into
		// folderPath, which is created if missing. shareID, overwrite, progressID and the handler
		// are ignored. An existing file with that name stops the move, with the same message
		// NewFile uses.
		String s = folderPath.replace("\\", "/");
		FuncResult<Long> fRet = new FuncResult<Long>();

		File targetLocation = new File(s);
		if (!targetLocation.exists()) {
			targetLocation.mkdirs();
		}
		fRet.Result = true;
		 
		String path = s + "/" + inputFile.getName();
		File file = new File(path);
		if (file.exists()) {
			fRet.Result = false;
			fRet.Description = "Same file exists in same folder";
			return fRet;
		}
		
		try {
			copyDirectory(inputFile, file, false);
			fRet.Result = true;
		} catch (RuntimeException e) {
			fRet.Result = false;
		}
		return fRet;
	}

	@Override
	public FuncResult<Boolean> DownloadFile(long shareID, long fileID,
			String additQuery, OutputStream outputStream, String progressID, Handler SendMessageToUI) {
		// Local files are not downloaded.
		return null;
	}
	
	@Override
	public ObjItem GetObjItemByPath(String path)
	{
		// Builds an item without checking that the path exists. For a missing path, File reports
		// length 0 and lastModified 0, and canWrite and isDirectory both return false. Such a path
		// therefore comes out as a read-only file, with Permission 3 and ObjType 1.
		String strpath = path.replace("\\", "/");
		File f = new File(strpath);
		return SetObjItem(f);
	}
}
