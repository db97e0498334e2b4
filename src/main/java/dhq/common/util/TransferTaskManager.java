/*
 * Runs uploads and downloads between local storage and a server API on one background worker, with
 * a progress notification for each transfer. AddTask first shows a notification keyed by the
 * transfer's TransID and records its ProgressInfo in notifyMap, then queues the transfer. Start
 * launches the worker, which empties the queue and walks folders recursively; the TransID travels
 * as a string ProgressID so UIHandler messages can find the entry again. The decryptError and
 * isDownloadError flags, set during downloads, decide whether a finished task is reported, and
 * they are reset after each task.
 */
package dhq.common.util;

import dhq.common.api.IFileAPI;
import dhq.common.data.FuncResult;
import dhq.common.data.ObjItem;
import dhq.common.data.TransferData;
import dhq.common.data.TransferData.TransferDirection;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class TransferTaskManager {
	public static Handler handlerOf10002 = null;
	private IFileAPI _serverAPI = null;
	private Queue<TransferData> conContainer = null;
	private Thread taskThread = null;
	int notification_id = 19172439;
	private Context _context = null;
	private UIHandler handler = null;
	public Boolean decryptError =false;
	public Boolean isDownloadError =false;
	/**
	 * Progress state for one transfer: totalSize comes from the source item's ObjSize, and
	 * totalLoaded sums the positive steps between successive reported Loaded values.
	 */
	private class ProgressInfo {
		public Notification notification;
		public long totalLoaded;
		public long loaded;
		public long prevLoaded;
		public long totalSize;
		public long times;
		public int percent;
	}
	private HashMap<Integer,ProgressInfo> notifyMap = new HashMap<Integer,ProgressInfo>();
	NotificationManager nm;
	private class UIHandler extends Handler {
		private Context m_context = null;
		private NotificationManager m_nm = null;
		
		public UIHandler(Context context, NotificationManager nm, Looper looper) {
			super(looper);
			m_context = context;
			m_nm = nm;
		}
		
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			// Messages whose ID has no entry, such as IDs already removed, are ignored.
			int notifyID = StringUtil.StrToInt(data.getString("ProgressID"));
			ProgressInfo progressInfo = notifyMap.get(notifyID);
			if(progressInfo == null) 
				return;
			
			switch (msg.what) {
				case 100: //更新进度
					long totalSize = progressInfo.totalSize;
					long loaded = data.getLong("Loaded");
					progressInfo.prevLoaded = progressInfo.loaded;
					progressInfo.loaded = loaded;
					// Loaded is treated as a running count that restarts with each file of a
					// folder, so a drop counts as zero. For example, reports of 300, 800 and then
					// 200 give steps of 300, 500 and 0, so totalLoaded is 800.
					long currLoaded = progressInfo.loaded - progressInfo.prevLoaded;
					if(currLoaded <= 0) currLoaded = 0;
					progressInfo.totalLoaded += currLoaded;

					// Reaching the expected total removes the entry and notification at once, so
					// any later progress for this ID is dropped.
					if(progressInfo.totalLoaded >= progressInfo.totalSize){
						notifyMap.remove(notifyID);  
						m_nm.cancel(notifyID);
						return;
					}
					
					progressInfo.times++;
					// The bar is redrawn only on every tenth message with new bytes, and only when
					// the percentage has risen. For example, 250 of 1000 bytes feeds 25.0 into
					// StrToInt.
					if(currLoaded > 0 && progressInfo.times % 10 == 0) {
						int percent = 0;
						if(totalSize > 0)
							percent = StringUtil.StrToInt((progressInfo.totalLoaded * 1.0 / totalSize) * 1.0 * 100.0);
						if(percent > progressInfo.percent){
							progressInfo.percent = percent;
							progressInfo.notification.contentView.setProgressBar(LocalResource.getInstance().GetIDID("sys_notify_pg"), 100, percent, false);  
							// nm and m_nm both hold the NotificationManager taken in the
							// constructor.
							nm.notify(notifyID, progressInfo.notification);
						}
					}
					break;
				case 101://上传下载成功结束
					// This cancels only the notification and leaves the map entry, whereas 110
					// removes both.
					m_nm.cancel(notifyID); 
					break;
				case 110://上传下载结束
					notifyMap.remove(notifyID);  
					m_nm.cancel(notifyID);
					break;
			}
		}
	}
	
	/**
	 * A Handler needs a Looper on the constructing thread, so one is prepared if missing, and
	 * UIHandler messages are handled on that thread's looper.
	 */
	TransferTaskManager(IFileAPI serverAPI, Context context)
	{
		this._serverAPI = serverAPI;
		this.conContainer = new LinkedList<TransferData>();
		this.nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		_context = context;
		if(Looper.myLooper() == null)
			Looper.prepare();
		Looper looper = Looper.myLooper();
		this.handler = new UIHandler(_context, nm, looper);
	}
	
	/**
	 * The notification ID is the TransID, the same number later sent as ProgressID. The text
	 * reflects the direction, the icon shows folder for type 0 and file otherwise, and tapping
	 * opens this package's FileFolderList activity.
	 */
	private void newNotification(TransferData transData){
		int notification_id = transData.TransID();
		long totalSize = transData.SourceObjItem.ObjSize;
		String tip = "";
		if(transData.Direction == TransferDirection.Download) //下载
			tip = _context.getString(LocalResource.getInstance().GetStringID("notify_start_downloading"));
		else
			tip = _context.getString(LocalResource.getInstance().GetStringID("notify_start_uploading"));
		
		Notification notification = new Notification(LocalResource.getInstance().GetDrawableID("notify_newtask"), tip, System.currentTimeMillis());
		notification.contentView = new RemoteViews(_context.getPackageName(),  LocalResource.getInstance().GetLayoutID("notification"));  
		notification.contentView.setProgressBar(LocalResource.getInstance().GetIDID("sys_notify_pg"), 100, 0, false);  
		notification.contentView.setTextViewText(LocalResource.getInstance().GetIDID("sys_notify_text"),(transData.SourceObjItem.ObjName));
		String notify_obj = "notify_file";
		if(transData.SourceObjItem.ObjType == 0)
			notify_obj  = "notify_folder";
		notification.contentView.setImageViewResource(LocalResource.getInstance().GetIDID("sys_notify_icon"),  LocalResource.getInstance().GetDrawableID(notify_obj));
		String notify_action = "notify_up";
		if(transData.Direction == TransferDirection.Download)
			notify_action = "notify_down";
		notification.contentView.setImageViewResource(LocalResource.getInstance().GetIDID("sys_notify_acticon"),  LocalResource.getInstance().GetDrawableID(notify_action));
		
		Intent notificationIntent = new Intent();
		notificationIntent.setClassName(ApplicationBase.getInstance().getApplicationContext(), PackageUtil.GetThisPackageName() + ".FileFolderList");
		PendingIntent contentIntent = PendingIntent.getActivity(_context, 0,  
				notificationIntent, 0); 
		notification.contentIntent = contentIntent;
		nm.notify(notification_id, notification);   
		
		ProgressInfo pInfo = new ProgressInfo();
		pInfo.notification = notification;
		pInfo.totalSize = totalSize;
		
		notifyMap.put(notification_id, pInfo);
	}
	
	public synchronized void AddTask(TransferData transData){
		// The entry is registered before the task is queued, so the worker's first progress
		// message can already find it.
		newNotification(transData);
		conContainer.add(transData);
	}
	
	public synchronized void Start(){
		
		// Same restart rule as the thumbnail worker: a fresh Thread is built once the previous one
		// has ended.
		if(taskThread == null || taskThread.isAlive() == false)
			taskThread = new Thread(new Runnable() {
				public void run() {
					StartTask();
				}
			});
		
		if(taskThread.isAlive() == false) {
			taskThread.start();
		}
	}
	
	private void StartTask(){
		List<TransferData> container;
		synchronized (this) {
			container = new ArrayList<TransferData>();
			TransferData data = null;
			while((data = conContainer.poll()) != null)
				container.add(data);
			if(container.size() == 0)
				taskThread = null;
		}
		if(container == null || container.size() == 0){
			return;
		}

		for(TransferData data : container){
			if(data != null) {
				if(data.Direction == TransferDirection.Download) //从设备下载到本地
				{
					if(!isPlainName(data.SourceObjItem.ObjName)){
						// 名称不是单个路径分量，跳过
					}else if(data.SourceObjItem.ObjType == 1){
						// Local destinations are joined with a forward slash, while server paths
						// on upload use backslashes.
						String destFile = data.DestObjItem.ObjPath  + "/" + data.SourceObjItem.ObjName;
						DownloadOneFile(data.SourceObjItem.ObjPath, destFile, String.valueOf(data.TransID()), handler);
					}else{
						String destFolder = data.DestObjItem.ObjPath  + "/" + data.SourceObjItem.ObjName;
						File file = new File(destFolder);
						if(!file.exists()) {
							file.mkdirs();
						}
						
						RecursivelyDownloadFolder(data.SourceObjItem.ObjPath, destFolder, String.valueOf(data.TransID()), handler);
					}
				}else{ //从本地上传到设备
					if(data.SourceObjItem.ObjType == 1){//上传文件
						File inputFile = new File(data.SourceObjItem.ObjPath);
						UploadOneFile(data.DestObjItem.ObjPath, inputFile, String.valueOf(data.TransID()), handler);
					}else{ //上传文件夹
						// The backslash is added only when missing, so a destination of \Docs or
						// \Docs\ with source Photos both give \Docs\Photos.
						String destFolder = data.DestObjItem.ObjPath + (data.DestObjItem.ObjPath.endsWith("\\") ? "" : "\\") + data.SourceObjItem.ObjName;
						RecursivelyUploadFolder(data.SourceObjItem.ObjPath, destFolder, String.valueOf(data.TransID()), handler);
					}
				}
			}
			//数据解密失败，则不把此任务消除
			if(!isDownloadError){
				// Message 110 clears this task's notification and map entry, and message 101 gives
				// the caller's handler the parent path, the object name and the direction. When a
				// download error was flagged, neither is sent and the notification stays.
				Message msg = handler.obtainMessage();
				msg.what = 110;
				Bundle bd = new Bundle();
				bd.putString("ProgressID", String.valueOf(data.TransID()));
				msg.setData(bd);
				handler.sendMessage(msg);
				msg = data.CallbackHandler.obtainMessage();
				msg.what = 101;
				Bundle bd1 = new Bundle();
				bd1.putString("ParentPath", data.DestObjItem.ObjPath);
				bd1.putString("objName", data.SourceObjItem.ObjName);
				bd1.putString("action", data.Direction == TransferDirection.Download ? "download" : "upload");
				msg.setData(bd1);
				data.CallbackHandler.sendMessage(msg);
			}
			// Resetting per task keeps one failed download from suppressing the report of the next
			// task.
			isDownloadError=false;
			decryptError=false;
		}

		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		StartTask();
	}

	private void RecursivelyUploadFolder(String sourceFolder, String destFolder, String progressID, Handler callbackHandler) {
		File fs = new File(sourceFolder);
		// If the server does not create the folder, its whole subtree is skipped without notice.
		FuncResult<Long> fRet = _serverAPI.NewEditFolder(destFolder, fs.getName());
		if (fRet.Result) 
		{
			File[] subfiles = fs.listFiles();
			// An empty or unlistable local folder still leaves the created server folder behind.
			if (subfiles == null || subfiles.length == 0)
				return;

			for (int i = 0; i < subfiles.length; i++) {
				File f = subfiles[i];
				if (f.isFile()) { // 判断是否为文件
					UploadOneFile(destFolder, f, progressID, callbackHandler);
				} else { // 否则按目录处理
					RecursivelyUploadFolder(f.getPath(), destFolder + "\\" + f.getName(), progressID, callbackHandler);// 递归调用继续遍历
				}
			}
		}
	}
	
	private void UploadOneFile(String destPath, File inputFile, String progressID, Handler callbackHandler) {
		try {
			// Exceptions are only printed, so the remaining files of a folder still upload.
			_serverAPI.UploadFile(destPath, inputFile, 0, true, progressID, callbackHandler);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void RecursivelyDownloadFolder(String sourceFolder, String destFolder, String progressID, Handler callbackHandler){
		File file = new File(destFolder);
		if(!file.exists()) {
			file.mkdirs();
		}
		
		// The local folder is created before listing, so a failed or empty listing still leaves an
		// empty local directory.
		FuncResult<List<ObjItem>> fRet = _serverAPI.GetFileFolderList(0, 0, sourceFolder, false);
		if(!fRet.Result || fRet.ObjValue.size() == 0)
			return;
		
		for(int i = 0;i < fRet.ObjValue.size();i++) {
			ObjItem item = fRet.ObjValue.get(i);
			if(!isPlainName(item.ObjName))
				continue;
			if(item.ObjType == 1){
				String destFile = destFolder + "/" + item.ObjName;
				DownloadOneFile(item.ObjPath, destFile, progressID, callbackHandler);
				//解密失败 退出
				if(decryptError){
					break;
				}
			}else{
				// Subfolders reuse the same ProgressID, so one notification tracks the whole tree.
				RecursivelyDownloadFolder(item.ObjPath, destFolder + "/" + item.ObjName, progressID, callbackHandler);
			}
		}
		// A nested call clears decryptError before returning, so a decryption failure stops only
		// the folder level where it happened, while isDownloadError stays set for the task.
		decryptError=false;
	}

	/**
	 * Accepts only a single non-empty name component other than . or .., since getName keeps just
	 * the last part: a/b yields b, which does not match, and is rejected.
	 */
	private static boolean isPlainName(String name) {
		return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
				&& new File(name).getName().equals(name);
	}

	private void DownloadOneFile(String srcFilePath, String destFile, String progressID, Handler callbackHandler){
		String additQuery = "";
		try {
			// A source path that begins with two backslashes is sent with share=true.
			additQuery = "FilePath=" + URLEncoder.encode(srcFilePath, "UTF-8");
			if (srcFilePath.startsWith("\\\\"))
				additQuery += ("&share=" + "true");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		OutputStream outputStream = null;
		try {
			// If the file cannot be opened, outputStream stays null and is still handed to
			// DownloadFile.
			outputStream = new FileOutputStream(destFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		FuncResult<Boolean> fr = _serverAPI.DownloadFile(0, 0, additQuery,
				outputStream, progressID, callbackHandler);

		if (fr.status != null) {
			// Status 10002 marks a decryption failure, so handlerOf10002 must be assigned before
			// any download can return it. The partial local file is then deleted.
			if (fr.status.equalsIgnoreCase("10002")) {
				decryptError = true;
				//定义的更新界面消息
				Message msg = handlerOf10002.obtainMessage();
				msg.what = 10002;
				handlerOf10002.sendMessage(msg);
				//删除文件
				File destF = new File(destFile);
				if(destF.exists()){
					destF.delete();
				}
				isDownloadError = true;
			}
		}else{
			boolean done = fr.Result;
		}
		// Any failed download, not only a failed decryption, keeps the task from being reported
		// as finished.
		if (!fr.Result) {
			isDownloadError = true;
		}
	}

}
