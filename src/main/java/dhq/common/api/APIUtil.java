package dhq.common.api;

import dhq.common.data.CameraftpSettings;
import dhq.common.data.Clipboard;
import dhq.common.data.Customers;
import dhq.common.data.DataSourceType;
import dhq.common.data.FuncResult;
import dhq.common.data.IProgressHandler;
import dhq.common.data.ObjItem;
import dhq.common.data.ObjItemDBCache;
import dhq.common.data.SystemSettings;
import dhq.common.data.TransferData;
import dhq.common.util.ApplicationBase;
import dhq.common.util.FileSystemUtil;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class sends file requests to the server and returns the results,
 * using the local cache where possible.
 */
public class APIUtil implements IFileAPI {

	/**
	 * context
	 */
	private Context mContext = null;

	/**
	 * Lock, not used by this class
	 */
	private ReentrantLock lock = new ReentrantLock();

	/**
	 * constructor
	 * 
	 * @param context
	 *            specified from active Activity
	 */
	public APIUtil(Context context) {
		mContext = context;
	}

	/**
	 * Start log on to server
	 * 
	 * @param username
	 *            user name
	 * @param password
	 *            password
	 * @return FuncResult object indicating whether log on is a success
	 */
	public FuncResult<Boolean> Login(String username, String password) {
		APIBase<Boolean> api = new APILogon(username, password);
		Log.d("FuncResult", "into login");
		FuncResult<Boolean> fr = api.StartRequest();
		if (fr.Result)
			LogonDone();
		return fr;
	}

	/**
	 * Log on again with the stored account, for a session that expired or was lost
	 * 
	 * @param relogon
	 *            true keeps the current customer's details (balance, profile) and
	 *            only renews the session
	 */
	public FuncResult<Boolean> Login(boolean relogon, String username, String password) {
		return LoginRelogon(username, password, relogon);
	}

	/**
	 * Log on again; see {@link #Login(boolean, String, String)}
	 */
	public FuncResult<Boolean> LoginRelogon(String username, String password, boolean relogon) {
		Customers old = ApplicationBase.getInstance().Customer;
		FuncResult<Boolean> fr = Login(username, password);
		Customers cust = ApplicationBase.getInstance().Customer;
		if (fr.Result && relogon && old != null && cust != null && cust != old
				&& username != null && username.equalsIgnoreCase(old.Username)) {
			old.CustomerID = cust.CustomerID;
			old.ParentID = cust.ParentID;
			old.Password = cust.Password;
			ApplicationBase.getInstance().Customer = old;
		}
		return fr;
	}

	/**
	 * Sign in with an id token of a third party (Google, Apple)
	 * 
	 * @param confirmCreate
	 *            the user agreed to create an account for this token; without it
	 *            the server answers status "3" when no account exists yet
	 * @return FuncResult; on success Customer and sessionID are set
	 */
	public FuncResult<Boolean> signInWithThirdPart(APISSOSignIn.SupplyType supplyType, String idToken,
			APISSOSignIn.ClientName clientName, boolean confirmCreate) {
		FuncResult<Boolean> fr = new APISSOSignIn(supplyType, idToken, clientName, confirmCreate).StartRequest();
		if (fr.Result)
			LogonDone();
		return fr;
	}

	/**
	 * Notes the time of the last logon that reached the server.
	 */
	private void LogonDone() {
		long now = System.currentTimeMillis();
		ApplicationBase.lastLogonTime = now;
		mContext.getSharedPreferences("webcamsettings", Context.MODE_PRIVATE).edit().putLong("lastlogontime", now).commit();
	}

	/**
	 * Reads the camera settings that the server keeps for the account into
	 * CameraftpSettings
	 */
	public void getCftpSetingsFromServer() {
		Request api = new Request("API_GetCameraSettings", "", "");
		if (api.StartRequest().Result) {
			CameraftpSettings.setReturnRenewextenddays(api.Get("RETURN_RENEWEXTENDDAYS"));
		}
	}

	/**
	 * Get the camera account balance of the image or the video plan
	 * 
	 * @return FuncResult object indicating whether the balance was read; the
	 *         balance is in Customer.acctBalance
	 */
	public FuncResult<Boolean> CameraGetCameraAccountBalanceForMobile(cameraType type) {
		APIBase<Boolean> api = new APICameraGetCameraAccountBalanceForMobile(type);
		return api.StartRequest();
	}

	/**
	 * Tells the server that an in-app purchase finished, so that it checks the
	 * purchase token and credits the plan
	 * 
	 * @return FuncResult with status "0" when the server accepted it
	 */
	public FuncResult<Boolean> PurchaseFinishedNotifyServer(String packageName, String productId, String purchaseToken) {
		return new Request("API_PurchaseFinishedNotifyServer", "", "packageName=" + APIBase.Encode(packageName)
				+ "&productId=" + APIBase.Encode(productId) + "&purchaseToken=" + APIBase.Encode(purchaseToken)).StartRequest();
	}

	/**
	 * Stores the camera's network details (local address, MAC, live URL) on the
	 * server
	 */
	public FuncResult<Boolean> EditCameraInfo(String cameraName, String ip, String mac, String liveUrl) {
		return new Request("API_EditCam", "", "cameraName=" + APIBase.Encode(cameraName) + "&ip=" + APIBase.Encode(ip)
				+ "&mac=" + APIBase.Encode(mac) + "&liveUrl=" + APIBase.Encode(liveUrl)).StartRequest();
	}

	/**
	 * Kind of camera plan the balance is read for
	 */
	public enum cameraType {
		image,
		video
	}

	/**
	 * A call whose answer is its status and a few plain keys
	 */
	private static class Request extends APIBase<Boolean> {
		String mPathName;
		String mQuery;
		String mPostData;

		Request(String pathName, String query, String postData) {
			mPathName = pathName;
			mQuery = query;
			mPostData = postData;
		}

		@Override
		public FuncResult<Boolean> StartRequest() {
			return RequestForStatus(mPathName, mQuery, mPostData);
		}

		String Get(String key) {
			return mapResults == null ? null : mapResults.get(key);
		}
	}

	/**
	 * Log off the server
	 * 
	 * @return FuncResult object indicating whether log off is a success
	 */
	public FuncResult<Boolean> LogOff() {
		APIBase<Boolean> api = new APILogoff();
		return api.StartRequest();
	}

	/**
	 * sign up to server which creates a new user
	 * 
	 * @param username
	 *            user name
	 * @param emailAddress
	 *            email address
	 * @param password
	 *            password
	 * @param addiPost
	 *            string contains additional parameters in the URL
	 * @return FuncResult object indicating whether signup is a success
	 */
	public FuncResult<Boolean> Signup(String username, String emailAddress,
			String password, String addiPost) {
		APIBase<Boolean> api = new APISignup(username, password, emailAddress,
				addiPost);
		return api.StartRequest();
	}

	/**
	 * used for uploads from system device to the server
	 * 
	 * @param folderPath
	 *            folder path
	 * @param inputFile
	 *            input file
	 * @param shareID
	 *            used for share folder
	 * @param overwrite
	 *            check if the file uploads overwrite an existing one
	 * @param progressID
	 *            progress ID
	 * @param SendMessageToUI
	 *            message to UI
	 * @return FuncResult object indicating whether upload is a success
	 */
	@Override
	public FuncResult<Long> UploadFile(String folderPath, File inputFile,
			long shareID, boolean overwrite, String progressID,
			Handler SendMessageToUI) {
		APIBase<Long> api = new APIUpload(shareID, folderPath, inputFile,
				overwrite, progressID, SendMessageToUI);

		return api.StartRequest();
	}

	/**
	 * used for uploads from system device to the server
	 * 
	 * @param folderPath
	 *            folder path
	 * @param inputFile
	 *            input file
	 * @param shareID
	 *            used for share folder
	 * @param overwrite
	 *            check if the file upload overwrite an existing one
	 * @param taskID
	 *            task ID
	 * @param updateProgressHandler
	 *            update function for showing the upload percentage
	 */
	public FuncResult<Long> UploadFile(String folderPath, File inputFile,
			long shareID, boolean overwrite, long taskID,
			IProgressHandler updateProgressHandler) {
		// taskID becomes the progress ID and no Handler is passed. Progress goes to
		// updateProgressHandler instead, which is set before StartRequest runs.
		APIBase<Long> api = new APIUpload(shareID, folderPath, inputFile,
				overwrite, taskID + "", null);
		api.ProgressHandler = updateProgressHandler;
		return api.StartRequest();
	}

	/**
	 * Download a file from server to local system device
	 * 
	 * @param shareID
	 *            share ID
	 * @param fileID
	 *            file ID
	 * @param additQuery
	 *            string contains additional parameters in the URL
	 * @param outputStream
	 *            the destination file
	 * @param progressID
	 *            progress ID
	 * @param SendMessageToUI
	 *            message to UI
	 * @return FuncResult object indicating whether download is a success
	 */
	@Override
	public FuncResult<Boolean> DownloadFile(long shareID, long fileID,
			String additQuery, OutputStream outputStream, String progressID,
			Handler SendMessageToUI) {
		APIBase<Boolean> api = new APIDownload(shareID, fileID, additQuery,
				outputStream, progressID, SendMessageToUI);
		return api.StartRequest();
	}

	/**
	 * Download a file from server to local system device
	 * 
	 * @param shareID
	 *            share ID
	 * @param fileID
	 *            file ID
	 * @param additQuery
	 *            string contains additional parameters in the URL
	 * @param outputStream
	 *            the destination file
	 * @param taskID
	 *            task ID
	 * @param updateProgressHandler
	 *            update function for showing the download percentage
	 */
	public FuncResult<Boolean> DownloadFile(long shareID, long fileID,
			String additQuery, OutputStream outputStream, long taskID,
			IProgressHandler updateProgressHandler) {
		APIBase<Boolean> api = new APIDownload(shareID, fileID, additQuery,
				outputStream, taskID + "", null);
		// As with the upload overload, progress is reported only through updateProgressHandler.
		api.ProgressHandler = updateProgressHandler;
		return api.StartRequest();
	}

	/**
	 * Request the details of a folder
	 * 
	 * @param folderPath
	 *            folder path
	 * @return FuncResult object holding the folder object
	 */
	public FuncResult<ObjItem> GetFolderDetail(String folderPath) {
		APIBase<ObjItem> api = new APIFolderDetail(folderPath);
		return api.StartRequest();
	}

	/**
	 * Download Cached File
	 * 
	 * @param objItem
	 *            file object
	 * @param size
	 *            certain size in the URL
	 * @param SendMessageToUI
	 *            message to UI
	 */

	@Override
	public FuncResult<String> DownloadFileWithCache(ObjItem objItem,
			String size, Handler SendMessageToUI) {
		FuncResult<String> fRet = new FuncResult<String>();
		String cacheFile = FileSystemUtil.GetCachedFilePath(objItem.ObjPath,
				size);
		// An empty path means no cache location exists for this item, so it fails with no
		// Description.
		if (cacheFile.equalsIgnoreCase("")) {
			fRet.Result = false;
			return fRet;
		}
		File file = new File(cacheFile);
		if (file.exists() && file.isFile()) {
			// Cache hit rules. For the full-size file (size ""), the length must equal ObjSize;
			// for other sizes the length cannot be compared with the original's. Times are
			// compared in whole seconds, so 1700000000999 ms and 1700000000000 ms both give
			// 1700000000 and match. A zero-byte file is never a hit.
			if ((size.equalsIgnoreCase("") ? (file.length() == objItem.ObjSize)
					: true)
					&& (file.lastModified() / 1000 == objItem.ModifyTime
							.getTime() / 1000)
					&& file.length() > 0) // make sure the file aren't empty(
											// zero byte)
			{
				fRet.Result = true;
				fRet.ObjValue = cacheFile;
				return fRet;
			} else {
				// A stale copy is removed so createNewFile below can create the file again. It
				// returns false if the file still exists.
				file.delete();
			}
		}

		try {
			if (!file.createNewFile()) {
				Log.e("download file", "Create temporary file fail"+cacheFile);
				fRet.Result = false;
				fRet.Description = "Create temporary file fail"+cacheFile;
				return fRet;
			}
		} catch (IOException e) {
			e.printStackTrace();
			fRet.Result = false;
			fRet.Description = e.getMessage();
			return fRet;
		}

		OutputStream outputStream;
		try {
			outputStream = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			fRet.Result = false;
			fRet.Description = e.getMessage();
			return fRet;
		}
		String pathQuery = "";
		try {
			// utf-8 is always supported, so the catch is not expected to run.
			pathQuery = "filepath="
					+ URLEncoder.encode(objItem.ObjPath, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The query looks like "size=<size>&filepath=<encoded path>", with size possibly empty.
		FuncResult<Boolean> fRetDownload = DownloadFile(objItem.ShareID,
				objItem.ObjID, "size=" + size + "&" + pathQuery, outputStream,
				"", SendMessageToUI);
		if (fRetDownload.Result) {
			// Stamping the server's modify time lets the next call's time check match and return
			// the cached copy.
			file.setLastModified(objItem.ModifyTime.getTime());
			fRet.Result = true;
			fRet.ObjValue = cacheFile;
			fRet.status = fRetDownload.status;
		} else {
			fRet.Result = false;
			// Remove the partial file so it cannot be taken for a cached copy later.
			file.delete();
			fRet.ObjValue = "";
			fRet.status = fRetDownload.status;
		}
		fRet.Description = fRetDownload.Description;
		return fRet;
	}

	/**
	 * Delete file
	 * 
	 * @param folderPaths
	 *            array of folder paths
	 * @param filePaths
	 *            array of file paths
	 * @param SendMessageToUI
	 *            message to UI
	 */
	@Override
	public FuncResult<Boolean> Delete(String[] folderPaths, String[] filePaths,
			Handler SendMessageToUI) {
		// Every delete uses the same fixed progress ID.
		String progressID = "123456";
		APIBase<Boolean> api = new APIDelete(folderPaths, filePaths, progressID);
		return api.StartRequest();
	}

	/**
	 * Create or edit folder
	 * 
	 * @param filePath
	 *            folder path
	 * @param folderName
	 *            folder name
	 * @return FuncResult object indicating whether the request is a success
	 */
	@Override
	public FuncResult<Long> NewEditFolder(String filePath, String folderName) {
		APIBase<Long> api = new APINewEditFolder(filePath, folderName);
		FuncResult<Long> fr = api.StartRequest();
		// the camera's own folder, named by ftp_dir or else by the model: the live sessions read
		// its id. Other folders leave it.
		String cameraFolder = mContext.getSharedPreferences("webcamsettings", Context.MODE_PRIVATE).getString("ftp_dir", "");
		if (fr.Result && fr.ObjValue != null && folderName.equals(cameraFolder.isEmpty() ? Build.MODEL : cameraFolder))
			SystemSettings.SetValueByKey("folderID", fr.ObjValue + "");
		return fr;
	}

	/**
	 * Create or edit folder
	 * 
	 * @param filePath
	 *            folder path
	 * @param folderName
	 *            folder name
	 * @param modifytime
	 *            set modifytime
	 * @return FuncResult object indicating whether the request is a success
	 */
	public FuncResult<Long> NewEditFolder(String filePath, String folderName,
			Date modifytime) {
		APIBase<Long> api = new APINewEditFolder(filePath, folderName,
				modifytime);
		return api.StartRequest();
	}

	/**
	 * edit file
	 * 
	 * @param filePath
	 *            file path
	 * @param fileName
	 *            file name
	 * @param fileDescr
	 *            file description
	 * @param fileCaption
	 *            file caption
	 * @return FuncResult object indicating whether edit file is a success
	 */
	@Override
	public FuncResult<Boolean> EditFile(String filePath, String fileName,
			String fileDescr, String fileCaption) {
		APIBase<Boolean> api = new APIEditFile(filePath, fileName, fileDescr,
				fileCaption);
		return api.StartRequest();
	}

	/**
	 * Get information about the customer
	 * 
	 * @return FuncResult object indicating whether get customer information is
	 *         a success
	 */
	public FuncResult<Boolean> GetCustomerInfo() {
		APIBase<Boolean> api = new APIGetCustomerInfo();
		return api.StartRequest();
	}

	/**
	 * Get the current Account balance
	 * 
	 * @return FuncResult object indicating whether Get the current Account
	 *         balance is a success
	 */
	public FuncResult<Boolean> GetAcctbalance() {
		APIBase<Boolean> api = new APIGetAccountBalance("");
		return api.StartRequest();
	}

	/**
	 * Get the current camera Account balance
	 * 
	 * @return FuncResult object indicating whether get the current camera
	 *         Account balance is a success
	 */
	public FuncResult<Boolean> CameraGetCameraAccountBalanceForMobile() {
		APIBase<Boolean> api = new APICameraGetCameraAccountBalanceForMobile();
		return api.StartRequest();
	}

	/**
	 * Get the file objects of a folder by time
	 * 
	 * @return FuncResult object holding the list of file objects
	 */
	public FuncResult<List<ObjItem>> GetObjItemByTime(long folderID,
			String time, String ExistFileID, boolean search) {
		FuncResult<List<ObjItem>> fRet = new FuncResult<List<ObjItem>>();
		try {
			APIBase<List<ObjItem>> api = new APIGetObjItemByTime(folderID,
					time, ExistFileID, search);
			// Any exception is swallowed and the fresh, unfilled FuncResult is returned instead.
			fRet = api.StartRequest();
		} catch (Exception e) {
		}
		return fRet;
	}

	/**
	 * Get file and folder list
	 * 
	 * @return FuncResult object holding the list of file and folder objects
	 */
	@Override
	public FuncResult<List<ObjItem>> GetFileFolderList(long parentID,
			long shareID, String parentpath, boolean isRefresh) {
		FuncResult<List<ObjItem>> result = null;

		try {
			APIBase<List<ObjItem>> api = new APIGetFileFolderList(mContext,
					parentID, shareID, parentpath, isRefresh);
			// Returns null if the request throws, so callers must check for null as well as
			// Result.
			result = api.StartRequest();
		} catch (Exception e) {
			Log.e("API_Get_FileFoderList", String.valueOf(e.getMessage()));
		}
		return result;
	}

	/**
	 * Create file in specified path with specified content
	 * 
	 * @param filePath
	 *            file path
	 * @param fileName
	 *            file name
	 * @param fileContent
	 *            file content
	 * @return always null
	 */
	@Override
	public FuncResult<Long> NewFile(String filePath, String fileName,
			String fileContent) {
		return null;
	}

	/**
	 * Get cached file numbers in folder
	 * 
	 * @param folderPath
	 *            folder path
	 * @return FuncResult object indicating result and file numbers
	 */

	@Override
	public FuncResult<Integer> GetSubFilesNum(String folderPath) {
		// Reads only the local cache with no server call, and Result is always true.
		ObjItemDBCache odbCache = new ObjItemDBCache(mContext);
		int Count = odbCache.GetCachedFilesCount(folderPath);
		odbCache.Close();
		FuncResult<Integer> fRet = new FuncResult<Integer>();
		fRet.Result = true;
		fRet.ObjValue = Count;
		return fRet;
	}

	/**
	 * Get file index in folder
	 * 
	 * @param filePath
	 *            select file path
	 * @param parentPath
	 *            parent path
	 * @param onlyImg
	 *            only images or all files
	 * @return FuncResult object indicating result and index
	 */

	@Override
	public FuncResult<Integer> GetIndexOfFiles(String filePath,
			String parentPath, boolean onlyImg) {
		ObjItemDBCache odbCache = new ObjItemDBCache(mContext);
		int index = odbCache.GetCachedFileIndex(parentPath, filePath, onlyImg);
		odbCache.Close();
		FuncResult<Integer> fRet = new FuncResult<Integer>();
		fRet.Result = true;
		fRet.ObjValue = index;
		return fRet;
	}

	/**
	 * Get file object by index in folder
	 * 
	 * @param parentpath
	 *            parent path
	 * @param index
	 *            file index
	 * @param onlyImg
	 *            only images or all files
	 * @return FuncResult object indicating result and file object
	 */

	@Override
	public FuncResult<ObjItem> GetFileByIndex(String parentpath, int index,
			boolean onlyImg) {
		ObjItemDBCache odbCache = new ObjItemDBCache(mContext);
		ObjItem item = odbCache.GetCachedFile(parentpath, index, onlyImg);
		odbCache.Close();

		FuncResult<ObjItem> fRet = new FuncResult<ObjItem>();
		fRet.Result = true;
		fRet.ObjValue = item;
		return fRet;
	}

	/**
	 * Put the source object items on the clipboard
	 * 
	 * @param srcObjItems
	 *            source object items
	 * @param clipboard
	 *            the copied data list
	 * @return FuncResult object indicating result
	 */

	@Override
	public FuncResult<Boolean> Copy(ObjItem[] srcObjItems, Clipboard clipboard) {
		// Reset first so the clipboard holds only this selection. srcObjItems must not be null.
		clipboard.Reset();
		for (int i = 0; i < srcObjItems.length; i++) {
			clipboard.AddItem(srcObjItems[i]);
		}
		FuncResult<Boolean> fRet = new FuncResult<Boolean>();
		fRet.Result = true;
		return fRet;
	}

	/**
	 * Paste the clipboard items into the destination folder; cloud items are
	 * copied or moved on the server, other items are queued for upload
	 * 
	 * @param clipboard
	 *            the copied data list
	 * @param destFolder
	 *            destination folder
	 * @param SendMessageToUI
	 *            message to UI
	 * @return FuncResult object indicating result
	 */
	@Override
	public FuncResult<Boolean> Paste(Clipboard clipboard, ObjItem destFolder,
			Handler SendMessageToUI) {
		FuncResult<Boolean> fRet = new FuncResult<Boolean>();
		fRet.Result = true;
		List<ObjItem> copiedData = clipboard.GetItems();
		// With an empty clipboard, Result is true and ObjValue is left unset.
		if (copiedData != null && copiedData.size() > 0) {
			List<String> files = new ArrayList<String>();
			List<String> folders = new ArrayList<String>();
			boolean startTskManager = false;
			for (int i = 0; i < copiedData.size(); i++) {
				// Cloud items are sent to the server in one batched copy or move request. Items
				// from any other source become upload tasks. Only ObjType 1 (file) and 0 (folder)
				// are collected, so other types are skipped.
				if (copiedData.get(i).DataSource == DataSourceType.CloudStorage) {
					if (copiedData.get(i).ObjType == 1)// file
					{
						files.add(copiedData.get(i).ObjPath);
					} else if (copiedData.get(i).ObjType == 0) {
						folders.add(copiedData.get(i).ObjPath);
					}
				} else {
					TransferData transData = new TransferData();
					transData.CallbackHandler = SendMessageToUI;
					transData.DestObjItem = destFolder;
					transData.SourceObjItem = copiedData.get(i);
					transData.Direction = TransferData.TransferDirection.Upload;
					ApplicationBase.getInstance()
							.TransTskManager
							.AddTask(transData);
					// false marks that at least one item was queued and is not finished yet. It is
					// replaced if cloud items are also sent below.
					fRet.ObjValue = false;
					startTskManager = true;
				}
			}
			// The task manager is started once, after all tasks are queued.
			if (startTskManager) {
				ApplicationBase.getInstance().TransTskManager.Start();
			}
			if (files.size() > 0 || folders.size() > 0) {
				// true copies on the server; any other Action moves the items.
				APICopy api = new APICopy(
						clipboard.Action == Clipboard.OperationAction.Copy,
						destFolder.ObjPath,
						(String[]) files.toArray(new String[files.size()]),
						(String[]) folders.toArray(new String[folders.size()]),
						"");

				// fRet is replaced, so Result reflects only the server request and not the queued
				// uploads.
				fRet = api.StartRequest();
				if (!fRet.Result) {
					fRet.ObjValue = false;
				} else {
					fRet.ObjValue = true;
				}
			}
		}
		// A cut is cleared after one paste, even if the server request failed. A copy stays on the
		// clipboard for further pastes.
		if (clipboard.Action == Clipboard.OperationAction.Cut) {
			clipboard.Reset();
		}

		return fRet;
	}

	/**
	 * get the file object information by its path 
	 * @param path
	 *            : file or folder path
	 * @return ObjItem: the result file object
	 */
	@Override
	public ObjItem GetObjItemByPath(String path) {
		ObjItemDBCache odbCache = new ObjItemDBCache(mContext);
		ObjItem currentObjItem = odbCache.GetSingleItemByPath(path);
		// Never returns null. A path missing from the cache yields a blank item holding only that
		// path.
		if (currentObjItem == null) {
			currentObjItem = new ObjItem();
			currentObjItem.ObjPath = path;
		}
		odbCache.Close();
		return currentObjItem;
	}

}
