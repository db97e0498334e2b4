/*
 * Runs one sync task between a local folder and a cloud folder, driven by Synchronize in three
 * stages. The cloud tree and then the local tree are walked, and most items add or update a
 * per-task record in SyncDBOperate whose doState says what to do next. DoAction then reads the
 * records due for syncing and uploads, downloads or deletes according to doState and SyncMode.
 * Progress is folded into one 0 to 100 figure held in progressInfo and forwarded, throttled, to
 * UpdateProgressHandler, while transfers report back through this object's own Update. Stop or
 * SetCancelled sets a flag that the stages poll between items.
 */
package dhq.common.util;

import dhq.common.data.FileInfoRecord;
import dhq.common.data.FuncResult;
import dhq.common.data.IProgressHandler;
import dhq.common.data.ObjItem;
import dhq.common.data.ProgressInfo;
import dhq.common.data.SyncDBOperate;
import dhq.common.data.SyncTaskRecord;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * Implements IProgressHandler itself so that UploadFile and DownloadFile, which receive this
 * object, can feed transferred bytes into the action part of the progress range.
 */
public class SynchronizeThread implements dhq.common.data.IProgressHandler
{

	private static final String TAG = "SynchronizeThread";
	ApplicationBase appBase = null;
	private SyncDBOperate db = null;
	private ProgressInfo progressInfo = null;
	public IProgressHandler UpdateProgressHandler = null;

	public SyncTaskRecord syncTask = null;
	long doneSize = 0;
	long doneSizeALLFILEs = 0;
	long totalSize = 0;
	String query = "";

	private Object syncAgent = new Object();

	/**
	 * Starts at a fixed past instant, so the first report that is subject to the two-second
	 * throttle is not held back.
	 */
	private Date lastUpdateTime = new Date(110, 1, 1, 1, 1, 1);
	private boolean cancelled = false;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this object, so
	 * construction needs a thread with a Looper. A message with what == 100 adds its "Loaded" long
	 * to the action progress.
	 */
	Handler progressHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 100)
			{
				long l = msg.getData().getLong("Loaded");
				UpdateActionProgress(l);
			}
		}
	};
	/**
	 * Set from the root folder's direct file and folder counts. Nested items also add ticks, which
	 * is why comparing progress is capped at 25.
	 */
	private int totalObject = 0;
	private int totaldoneAmt = 0;
	/**
	 * Work stack for the depth-first walk of cloud subfolders in updateCloudTODB. It is shared
	 * across calls, and each call drains it before returning.
	 */
	private Stack<ObjItem> stackContainer = new Stack<ObjItem>();
	String LFolderPath;
	String CFolderPath;
	String SyncMode;
	private Context mContext;
	private Date cloudModifyTime;

	public Toast toastSynch;

	/**
	 * taskRecord must be non-null: with null, no field is set and every later call depends on db,
	 * syncTask and progressInfo.
	 */
	public SynchronizeThread(SyncTaskRecord taskRecord, Context context)
	{

		if (taskRecord != null)
		{
			LFolderPath = taskRecord.localFolderPath;
			CFolderPath = taskRecord.cloudFolderPath;
			SyncMode = taskRecord.SyncMode;
			syncTask = taskRecord;
			db = new SyncDBOperate(context);
			appBase = ApplicationBase.getInstance();
			progressInfo = new ProgressInfo();
			progressInfo.taskID = taskRecord.DBID;
			progressInfo.progress = 0;
			mContext = context;
		}
	}

	/**
	 * After a run that was not cancelled, writes the sync time, and the cloud modify time when the
	 * cloud tree was compared, to the stored task. It then reports 100 and wakes any thread
	 * waiting on syncAgent.
	 */
	public void Start()
	{			
		Synchronize(mContext);
		if (!cancelled)
		{
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String date = sDateFormat.format(new java.util.Date());

			// Reloads the task from the database so the update is applied to the stored row rather
			// than to the copy held since construction.
			SyncTaskRecord task = db.getTaskRecordByDBID(syncTask.DBID);
			if (task != null)
			{
				task.lastSyncTime = date;
				if (cloudModifyTime != null)
				{
					task.cloudFolderModifyTime = cloudModifyTime;
				}
				db.update(task, "sync_task");
			}
			db.close();

			progressInfo.progress = 100;
			UpdateProgress();
			synchronized (syncAgent)
			{
				syncAgent.notifyAll();
			}
		}
	}

	public void Stop()
	{
		cancelled = true;
	}

	/**
	 * Reports of 99 and 100 always pass. Any other value is forwarded at most once every 2000 ms,
	 * and only forwarded reports reset the timer.
	 */
	private void UpdateProgress()
	{
		if (UpdateProgressHandler != null)
		{
			Date now = new Date();
			if (progressInfo.progress == 100 || progressInfo.progress == 99)
			{
				UpdateProgressHandler.Update(progressInfo);
			}
			else if ((now.getTime() - lastUpdateTime.getTime()) >= 2000 || progressInfo.progress >= 100)
			{
				UpdateProgressHandler.Update(progressInfo);
				lastUpdateTime = now;
			}
		}
	}

	public void Update(ProgressInfo progress)
	{
		UpdateActionProgress(progress.doneSize);
	}

	public boolean IfCancelled()
	{
		return cancelled;
	}

	public void SetCancelled(boolean isCancelled)
	{
		cancelled = isCancelled;
	}

	/**
	 * Adds bytes to the running total and maps them into 30 to 90. For example, with totalSize
	 * 1,000,000 and 500,000 done, progress is 30 + 0.5 * 60 = 60. Until DoAction sets totalSize,
	 * the figure is left unchanged.
	 */
	private void UpdateActionProgress(long donesize)
	{
		doneSizeALLFILEs += donesize;
		if (totalSize > 0)
		{
			progressInfo.progress = (int) (30.0 + (double) doneSizeALLFILEs * 1.0 / totalSize * 60.0);
		}

		Log.d(TAG, "progressInfo_progress=" + progressInfo.progress);

		// Values of 99 and up are not forwarded from here, so the final 99 and 100 reports come
		// only from Synchronize and Start.
		if (progressInfo.progress < 99)
		{
			UpdateProgress();
		}

	}

	/**
	 * Maps compared items into 2 to 40, then caps the result at 25. For example, with totalObject
	 * 10, five items give 2 + 0.5 * 38 = 21, while seven items give 28, which is cut to 25.
	 */
	private void UpdateComparingProgress(int doneAmt)
	{
		if (totalObject > 0)
		{
			totaldoneAmt += doneAmt;
			if (totalObject > 0)
			{
				progressInfo.progress = (int) (2.0 + (double) totaldoneAmt * 1.0 / totalObject * 38.0);
				if (progressInfo.progress > 25)
				{
					progressInfo.progress = 25;
				}
				UpdateProgress();
			}
		}
	}

	/**
	 * Returns 0 when all stages finish, 1 when cancelled, and 2 when the local folder is missing
	 * or the cloud folder detail cannot be read. In each case progress is reported as 100 before
	 * returning.
	 */
	public int Synchronize(Context context)
	{
		progressInfo.progress = 0;
		UpdateProgress();
		Log.d(TAG, "synch thread is running..." + context);

		if (cancelled)
		{
			progressInfo.progress = 100;
			UpdateProgress();
			return 1;
		}
		File localFolder = new File(LFolderPath);
		if (localFolder.exists() == false)
		{
			progressInfo.descr = LFolderPath;
			progressInfo.progress = 100;
			progressInfo.status = 100;
			UpdateProgress();
			return 2;
		}

		boolean compareCloud = true;
		Date dtlastModify;
		int subFilesCount;
		FuncResult<ObjItem> fResult = appBase.ApiUtil.GetFolderDetail(CFolderPath);
		if (!fResult.Result)
		{
			progressInfo.descr = CFolderPath;
			progressInfo.progress = 100;
			progressInfo.status = 100;
			progressInfo.progress = 100;
			UpdateProgress();

			if (cancelled)
			{
				progressInfo.progress = 100;
				UpdateProgress();
				return 1;
			}

			totaldoneAmt = 0;
			return 2;
		}
		else
		{

			dtlastModify = fResult.ObjValue.ModifyTime;
			subFilesCount = fResult.ObjValue.SubFilesCount;
			totalObject = subFilesCount + fResult.ObjValue.SubFoldersCount;

			// An unchanged cloud folder modify time lets the cloud walk be skipped.
			if (syncTask.cloudFolderModifyTime != null && syncTask.cloudFolderModifyTime.compareTo(dtlastModify) == 0)
			{
				compareCloud = false;
			}
		}

		// Any record of this task whose state is not default forces the cloud walk, even when the
		// folder time is unchanged.
		if (db.GetNoDefaultItemByTaskID(syncTask.DBID) != null)
		{
			compareCloud = true;
		}

		totaldoneAmt = 0;
		progressInfo.progress = 2;
		UpdateProgress();

		if (compareCloud == true)
		{
			CompareServerFilesWithDBRecords(CFolderPath);
			cloudModifyTime = dtlastModify;
		}
		else
		{
			// Without a walk, the task's records under the cloud root are batch-tagged in one
			// database call instead.
			db.TagToKeepatServerBatch(syncTask.DBID, CFolderPath);
		}

		if (cancelled)
		{
			progressInfo.progress = 100;
			UpdateProgress();
			return 1;
		}

		progressInfo.progress = 25;
		UpdateProgress();

		CompareLocalFilesWithDBRecords(LFolderPath);

		if (cancelled)
		{
			progressInfo.progress = 100;
			UpdateProgress();
			return 1;
		}

		progressInfo.progress = 30;
		UpdateProgress();

		DoAction();

		progressInfo.progress = 99;
		UpdateProgress();

		try
		{
			// Holds the 99 report for one second before 100 is sent. An interrupt is only logged.
			Thread.sleep(1000);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		doneSize = 0;

		progressInfo.progress = 100;
		UpdateProgress();
		Log.d(TAG, "synch thread is done..." + context);

		return 0;
	}

	/**
	 * Lists the cloud root, then feeds each entry into updateCloudTODB, which descends into its
	 * subfolders. A failed or empty listing leaves the database as it is. The listing is always
	 * taken from CFolderPath.
	 */
	private void CompareServerFilesWithDBRecords(String svcPath)
	{
		if (cancelled)
		{
			return;
		}

		FuncResult<List<ObjItem>> myfiles = appBase.ApiUtil.GetFileFolderList(Long.valueOf(0), Long.valueOf(0), CFolderPath, true);

		if (cancelled || myfiles == null || !myfiles.Result)
		{
			return;
		}

		if (myfiles != null && myfiles.ObjValue != null && myfiles.ObjValue.size() > 0)
		{
			for (ObjItem obj : myfiles.ObjValue)
			{
				if (cancelled)
				{
					break;
				}

				updateCloudTODB(obj);
				Log.d(TAG, "Comparing server list with database");

			}
		}

		if (cancelled)
		{
			return;
		}

		// Runs only after a full, uncancelled walk, so a partial walk never reaches this task-wide
		// tagging.
		db.TagToDeleteLocalFiles(syncTask.DBID);

	}

	/**
	 * Walks every local entry under svcPath through updateLocalTODB. The task-wide
	 * TagToDeleteServerFiles call runs only when the walk was not cancelled.
	 */
	private void CompareLocalFilesWithDBRecords(String svcPath)
	{
		File localFolder = new File(svcPath);
		if (localFolder.exists() == false)
		{
			progressInfo.descr = svcPath;
			progressInfo.progress = 100;
			progressInfo.status = 100;
			UpdateProgress();
			return;
		}
		File[] files = localFolder.listFiles();
		if (files == null)
		{
			return;
		}
		for (File f : files)
		{
			if (cancelled)
			{
				break;
			}
			updateLocalTODB(f);
		}

		if (cancelled)
		{
			return;
		}

		db.TagToDeleteServerFiles(syncTask.DBID);
	}

	/**
	 * Returns at once when there is no internet connection. Otherwise it processes each record
	 * returned by GetItemstoSyncByTaskID once, in cursor order. Any exception stops the remaining
	 * records and is only logged.
	 */
	public void DoAction()
	{
		if (!NetworkManager.GetInternetState())
		{
			return;
		}

		Cursor cur;
		FileInfoRecord dbrecord;
		try
		{
			cur = db.GetItemstoSyncByTaskID(syncTask.DBID);

			if (cur == null || cur.isClosed())
			{
				return;
			}

			cur.moveToFirst();
			Log.d(TAG, "num of cur is " + cur.getCount() + "");
			totalSize = db.CalculateTotalSize(syncTask.DBID);
			// Every record counts 8 KB toward totalSize and is credited 8 KB after its action, so
			// progress moves even with no bytes to transfer. For example, three records and zero
			// file bytes give 50, 70 and then 90.
			totalSize += cur.getCount() * 8 * 1024;// add some fake size to
													// totalsize.
			int index = -1;
			while (!cur.isAfterLast())
			{
				System.gc();
				Log.d(TAG, "doing " + cur.getPosition() + "/" + cur.getCount());
				dbrecord = db.CursorToRecord(cur);
				if (index == -1)
				{
					index = cur.getColumnIndex("doState");
				}

				if (cancelled)
				{
					cur.close();
					return;
				}
				String action = cur.getString(index);
				// SyncMode can redirect an action. Under "ltoc", deletelocal and download become
				// upload. Under "ctol", deletecloud and upload become download.
				if (action.equals("deletelocal"))
				{
					// The path is checked with isInsideLocalFolder before deletion, so a record
					// can only delete under LFolderPath. The record is removed either way.
					File df = new File(replaceCloudPathWithLocalPath(dbrecord.filePath));
					if (!SyncMode.equals("ltoc"))
					{
						if (isInsideLocalFolder(df))
						{
							Log.d(TAG, "delete " + df.getAbsolutePath());
							DeleteRecursive(df);
						}
						db.delete(dbrecord.DBID);
					}
					else
					{
						upload(dbrecord);
					}

				}
				else if (action.equals("deletecloud"))
				{
					String[] emptyPaths = null;
					String[] paths = new String[]
					{ dbrecord.filePath };
					if (!SyncMode.equals("ctol"))
					{
						Log.d(TAG, "delete " + paths[0]);
						// Files are passed in the second path array and folders in the first.
						if (dbrecord.fileType == 1)
						{
							appBase.ApiUtil.Delete(emptyPaths, paths, null);
						}
						else
						{
							appBase.ApiUtil.Delete(paths, emptyPaths, null);
						}
						db.delete(dbrecord.DBID);
					}
					else
					{
						download(dbrecord);
					}

				}
				else if (action.equals("upload"))
				{
					if (!SyncMode.equals("ctol"))
					{
						upload(dbrecord);
					}
					else
					{
						download(dbrecord);
					}
				}
				else if (action.equals("download"))
				{
					if (!SyncMode.equals("ltoc"))
					{
						download(dbrecord);
					}
					else
					{
						upload(dbrecord);
					}
				}
				else
				{
					// Any other state is reset to default with its comparison mark cleared.
					dbrecord.doState = "default";
					dbrecord.localCompared = 0L;
					db.update(dbrecord);
				}

				UpdateActionProgress(8 * 1024);
				cur.moveToNext();
			}
			cur.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Deletes children before their parent, since a directory must be empty to delete. If
	 * cancelled mid-tree, the parent's delete fails and it stays.
	 */
	void DeleteRecursive(File fileOrDirectory)
	{
		if (fileOrDirectory.isDirectory())
		{
			for (File child : fileOrDirectory.listFiles())
			{
				DeleteRecursive(child);
				if (cancelled)
				{
					break;
				}
			}

		}

		fileOrDirectory.delete();
	}

	/**
	 * Records the entry before its children, depth-first. A directory that cannot be listed stops
	 * the descent there.
	 */
	public void updateLocalTODB(File file)
	{
		updateDbAccordingToLocalFile(file);

		if (file.isDirectory())
		{
			File[] files = file.listFiles();

			if (files == null)
			{
				return;
			}
			for (File f : files)
			{
				updateLocalTODB(f);
				if (cancelled)
				{
					break;
				}
			}
		}

	}

	/**
	 * Returns 2 when cancelled and 1 otherwise. A path with no record becomes a new upload record.
	 */
	public int updateDbAccordingToLocalFile(File f)
	{
		if (cancelled)
		{
			return 2;
		}

		String relativeCloudPath = replaceLocalPathWithCloudPath(f.getAbsolutePath());

		FileInfoRecord dbrecord = db.GetSyncedItemByPath(relativeCloudPath, syncTask.DBID);
		int type = typeOffile(f);
		Date fdate = new Date(f.lastModified());
		// The local time is converted to UTC so it is stored in the same form as times taken from
		// the cloud.
		fdate = StringUtil.LocalDateToUTC(fdate);

		if (dbrecord == null)
		{
			dbrecord = new FileInfoRecord();
			dbrecord.customerID = ApplicationBase.getInstance().GetCustID();
			dbrecord.doState = "upload";
			dbrecord.localCompared = 1L;
			dbrecord.fileModifyTime = fdate;
			dbrecord.createTime = fdate;
			dbrecord.fileSize = f.length();
			dbrecord.filePath = relativeCloudPath;
			dbrecord.fileType = type;
			dbrecord.taskID = syncTask.DBID;
			db.add(dbrecord);

		}
		else
		{
			// folders and unchanged files are only marked as compared
			if (type != 1 || f.length() == dbrecord.fileSize)
			{
				dbrecord.localCompared = 1L;
				db.update(dbrecord);
			}
			else
			{
				if (!dbrecord.doState.equals("download"))
				{
					dbrecord.doState = "upload";

				}
				dbrecord.localCompared = 1L;
				dbrecord.fileModifyTime = fdate;
				dbrecord.createTime = fdate;
				dbrecord.fileSize = f.length();
				dbrecord.taskID = syncTask.DBID;
				db.update(dbrecord);
			}
		}

		return 1;
	}

	/**
	 * Skips cloud folders whose path ends with "~". Other entries are recorded, and a folder's
	 * subtree is then walked iteratively through stackContainer. For each folder taken off the
	 * stack, children whose records are unchanged and in default state are tagged in a batch and
	 * not descended into. Other child folders are pushed for a later pass.
	 */
	public void updateCloudTODB(ObjItem obj)
	{
		if (cancelled)
		{
			return;
		}

		// skip folders whose path ends with "~"
		if (obj.ObjType == 0 && obj.ObjPath.endsWith("~"))
		{
			return;
		}

		updateDbAccordingToCloudFile(obj);

		UpdateComparingProgress(1);

		if (obj.ObjType == 0)
		{
			stackContainer.push(obj);
			while (!stackContainer.isEmpty())
			{
				ObjItem item = stackContainer.pop();
				FuncResult<List<ObjItem>> mysubFolderfiles = appBase.ApiUtil.GetFileFolderList(Long.valueOf(0), Long.valueOf(0), item.ObjPath, true);

				if (mysubFolderfiles == null || !mysubFolderfiles.Result)
				{
					// An unreadable folder keeps its records as they are at the server.
					db.TagToKeepatServerBatch(syncTask.DBID, item.ObjPath);
					continue;
				}

				if (mysubFolderfiles.ObjValue == null)
				{
					continue;
				}

				for (ObjItem subobj : mysubFolderfiles.ObjValue)
				{

					if (subobj.ObjType == 0 && subobj.ObjPath.endsWith("~"))
					{
						continue;
					}
					FileInfoRecord fileSyncedRecord = db.GetSyncedItemByPath(subobj.ObjPath, syncTask.DBID);
					// unchanged items are kept at the server in one batch
					if (fileSyncedRecord != null && subobj.ModifyTime.equals(fileSyncedRecord.fileModifyTime)
							&& fileSyncedRecord.doState.equals("default"))
					{
						// An unchanged subtree still credits its direct file and folder counts, so
						// progress advances without listing it.
						UpdateComparingProgress(subobj.SubFilesCount + subobj.SubFoldersCount);
						db.TagToKeepatServerBatch(fileSyncedRecord.taskID, fileSyncedRecord.filePath);
						continue;
					}
					updateDbAccordingToCloudFile(subobj);
					UpdateComparingProgress(1);

					System.gc();
					if (cancelled)
					{
						break;
					}

					if (subobj.ObjType == 0)
					{
						stackContainer.push(subobj);
					}
				}
			}
		}

		System.gc();
		return;
	}

	/**
	 * Returns 2 when cancelled or when the record has a pending non-default state, and 1
	 * otherwise. Unknown items become download records. Known items become download when the file
	 * is newer in the cloud, and keepatserver in every other case.
	 */
	public int updateDbAccordingToCloudFile(ObjItem obj)
	{
		if (cancelled)
		{
			return 2;
		}

		FileInfoRecord fileSyncedRecord = db.GetSyncedItemByPath(obj.ObjPath, syncTask.DBID);
		// records whose doState is not "default" are left unchanged
		if (fileSyncedRecord != null && !fileSyncedRecord.doState.equals("default"))
		{
			return 2;
		}

		if (fileSyncedRecord == null)
		{
			fileSyncedRecord = new FileInfoRecord();
			fileSyncedRecord.customerID = ApplicationBase.getInstance().GetCustID();
			fileSyncedRecord.doState = "download";
			fileSyncedRecord.fileModifyTime = obj.ModifyTime;
			fileSyncedRecord.createTime = obj.CreateTime;
			fileSyncedRecord.fileSize = obj.ObjSize;
			fileSyncedRecord.filePath = obj.ObjPath;
			fileSyncedRecord.fileType = obj.ObjType;
			fileSyncedRecord.taskID = syncTask.DBID;
			db.add(fileSyncedRecord);
		}
		else
		{
			// Only a strictly later cloud time counts as newer. For example, equal times fall
			// through to the final branch.
			if (obj.ObjType == 1 && obj.ModifyTime.after(fileSyncedRecord.fileModifyTime))
			{
				fileSyncedRecord.doState = "download";
				fileSyncedRecord.fileModifyTime = obj.ModifyTime;
				fileSyncedRecord.createTime = obj.CreateTime;
				fileSyncedRecord.fileSize = obj.ObjSize;
				fileSyncedRecord.taskID = syncTask.DBID;
				db.update(fileSyncedRecord);
			}
			else if (obj.ObjType == 0 && obj.ModifyTime.after(fileSyncedRecord.fileModifyTime))
			{
				fileSyncedRecord.doState = "keepatserver";
				fileSyncedRecord.fileModifyTime = obj.ModifyTime;
				fileSyncedRecord.createTime = obj.CreateTime;
				fileSyncedRecord.fileSize = obj.ObjSize;
				fileSyncedRecord.taskID = syncTask.DBID;
				db.update(fileSyncedRecord);
			}
			else
			{
				fileSyncedRecord.doState = "keepatserver";
				db.update(fileSyncedRecord);
			}
		}
		return 1;
	}

	public int typeOffile(File f)
	{
		return f.isFile() ? 1 : 0;
	}

	/**
	 * Swaps the cloud prefix for the local one and turns backslashes into slashes. For example,
	 * with CFolderPath "\A" and LFolderPath "/sd/A", "\A\b\c.txt" becomes "/sd/A/b/c.txt". The
	 * path must start with the cloud prefix.
	 */
	public String replaceCloudPathWithLocalPath(String path)
	{
		return path != null ? (LFolderPath + path.substring(CFolderPath.length())).replace("\\", "/") : null;
	}

	public String replaceLocalPathWithCloudPath(String path)
	{
		return path != null ? (CFolderPath + path.substring(LFolderPath.length())).replace("/", "\\") : null;
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved before the check. Any
	 * IOException counts as outside.
	 */
	private boolean isInsideLocalFolder(File f)
	{
		try
		{
			String base = new File(LFolderPath).getCanonicalPath();
			String target = f.getCanonicalPath();
			// The trailing separator keeps a sibling such as "/sd/AB" from matching the base
			// "/sd/A".
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Finds the parent by removing fName from fPath. It then lists the parent and reports true
	 * only when an entry has both that name and exactly that absolute path.
	 */
	public boolean isInLocalFolder(String fName, String fPath)
	{
		boolean found = false;
		if (fName == null || fPath == null)
			return found;

		String parentPath = fPath;
		parentPath = parentPath.replace(fName, "");
		File localFolder = new File(parentPath);

		File[] files = localFolder.listFiles();

		if (files == null)
			return found;

		for (File f : files)
		{
			if (f.getName().equals(fName))
			{
				if (f.getAbsolutePath().equals(fPath))
				{
					found = true;
					break;
				}
			}
		}

		return found;
	}

	/**
	 * Strips one trailing backslash, lists the parent folder in the cloud, and matches both name
	 * and full path. For example, "\A\b\c.txt" lists "\A\b".
	 */
	public boolean isInCloudFolder(String fName, String fPath)
	{
		if (fPath.endsWith("\\"))
			fPath = fPath.substring(0, fPath.length() - 1);

		int lastone = fPath.lastIndexOf("\\");
		String parentPath = fPath.substring(0, lastone);
		FuncResult<List<ObjItem>> myfiles = appBase.ApiUtil.GetFileFolderList(Long.valueOf(0), Long.valueOf(0), parentPath, true);

		if (myfiles.ObjValue != null)
		{
			for (ObjItem obj : myfiles.ObjValue)
			{
				if (obj.ObjName.equals(fName))
				{
					if (obj.ObjPath.equals(fPath))
					{
						return true;
					}
				}
			}
		}
		return false;

	}

	/**
	 * Sums file lengths recursively. When dir is itself a file, its own length is returned.
	 */
	public static long getFolderSize(File dir)
	{
		long size = 0;
		// check if file is directory
		if (!dir.isFile())
		{
			// get all files in the directory
			for (File file : dir.listFiles())
			{
				// check size of all files in the folder
				if (file.isFile())
				// if its a file get size
				{
					size += file.length();
				}
				else
				// otherwise recurse into the subdirectory
				{
					size += getFolderSize(file);
				}
			}
		}
		else
		// if main path is a file get files size.
		{
			size = dir.length();
		}
		return size;
	}

	/**
	 * Returns the text after the last slash, or null for a path ending in a slash. For example,
	 * "/sd/A/c.txt" gives "c.txt". getNameByCloudPath does the same with backslashes.
	 */
	public String getNameByLocalPath(String filepath)
	{
		if (filepath == null || filepath.endsWith("/"))
			return null;

		int lastSeparator = filepath.lastIndexOf('/');
		String name = filepath.substring(lastSeparator + 1);
		return name;

	}

	public String getNameByCloudPath(String filepath)
	{
		if (filepath == null || filepath.endsWith("\\"))
			return null;

		int lastSeparator = filepath.lastIndexOf('\\');
		String name = filepath.substring(lastSeparator + 1);
		return name;
	}

	/**
	 * Always returns 0. A record whose local path falls outside LFolderPath, whose local item is
	 * missing, or whose transfer fails is dropped. If the item still exists, a later local
	 * comparison then adds a new upload record for it.
	 */
	public int upload(FileInfoRecord dbrecord)
	{
		Log.d(TAG, "upload " + dbrecord.filePath);
		if (!isInsideLocalFolder(new File(replaceCloudPathWithLocalPath(dbrecord.filePath))))
		{
			db.delete(dbrecord.DBID);
			return 0;
		}
		if (dbrecord.fileType == 1)// files
		{
			File uploadfile = new File(replaceCloudPathWithLocalPath(dbrecord.filePath));
			{
				if (uploadfile.exists())
				{
					// launch the upload
					String parentPath = StringUtil.GetParentPath(dbrecord.filePath);
					// The parent cloud path is the upload target, and this object receives byte
					// progress through Update.
					FuncResult<Long> fUploadRet = appBase.ApiUtil.UploadFile(parentPath, uploadfile, 0, true, syncTask.DBID, this);
					if (fUploadRet.Result)
					{
						Date fdate = new Date(uploadfile.lastModified());

						fdate = StringUtil.LocalDateToUTC(fdate);
						dbrecord.fileModifyTime = fdate;
						dbrecord.fileSize = uploadfile.length();
						dbrecord.doState = "default";
						dbrecord.localCompared = 0L;
						db.update(dbrecord);
					}
					else
					{
						db.delete(dbrecord.DBID);
					}
				}
				else
				{
					db.delete(dbrecord.DBID);
				}
			}
		}
		else
		{
			File uploadfile = new File(replaceCloudPathWithLocalPath(dbrecord.filePath));
			if (uploadfile.exists())
			{
				Date folderDate = new Date(uploadfile.lastModified());

				// The cloud folder is given the local modification time, while the record stores
				// the UTC form of that time.
				FuncResult<Long> fNewFolderRet = appBase.ApiUtil.NewEditFolder(dbrecord.filePath, "", folderDate);

				if (fNewFolderRet.Result)
				{
					Date fdate = StringUtil.LocalDateToUTC(folderDate);
					dbrecord.fileModifyTime = fdate;
					dbrecord.fileSize = 0L;
					dbrecord.doState = "default";
					dbrecord.localCompared = 0L;
					db.update(dbrecord);
				}
				else
				{
					db.delete(dbrecord.DBID);
				}
			}
			else
			{
				db.delete(dbrecord.DBID);
			}
		}
		return 0;
	}

	FuncResult<Boolean> downloadFileResult;

	/**
	 * Always returns 0. Files are fetched only while they are still listed in their cloud folder.
	 * Folders are created locally if they are still listed, and otherwise their record is deleted.
	 */
	public int download(FileInfoRecord dbrecord)
	{
		Log.d(TAG, "download " + dbrecord.filePath);
		if (!isInsideLocalFolder(new File(replaceCloudPathWithLocalPath(dbrecord.filePath))))
		{
			db.delete(dbrecord.DBID);
			return 0;
		}
		if (dbrecord.fileType == 1 && isInCloudFolder(getNameByCloudPath(dbrecord.filePath), dbrecord.filePath))// files
		{
			File toLocalFile = new File(replaceCloudPathWithLocalPath(dbrecord.filePath));
			Date localDate = StringUtil.UTCToLocalDate(dbrecord.fileModifyTime);
			OutputStream tolocalFileStream;
			try
			{
				// Opening the stream creates or truncates the local file before any bytes arrive.
				tolocalFileStream = new FileOutputStream(toLocalFile);
				try
				{
					query = "filePath=" + URLEncoder.encode(dbrecord.filePath, "utf-8");
				}
				catch (UnsupportedEncodingException e1)
				{
					e1.printStackTrace();
				}

				downloadFileResult = appBase.ApiUtil.DownloadFile(0, 0, query, tolocalFileStream, syncTask.DBID, this);
				if (!downloadFileResult.Result)
				{
					tolocalFileStream.close();
					toLocalFile.delete();
					db.delete(dbrecord.DBID);
				}

				try
				{
					tolocalFileStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				// Drops the milliseconds from the time. For example, 1,234,567 ms becomes
				// 1,234,000.
				toLocalFile.setLastModified(localDate.getTime() / 1000 * 1000);
				tolocalFileStream.close();

			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				return 0;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return 0;
			}

			dbrecord.doState = "default";
			dbrecord.localCompared = 0L;
			db.update(dbrecord);
		}
		else if (dbrecord.fileType == 0)
		{

			if (isInCloudFolder(getNameByCloudPath(dbrecord.filePath), dbrecord.filePath))
			{
				File toLocalFile = new File(replaceCloudPathWithLocalPath(dbrecord.filePath));
				if (!toLocalFile.exists())
				{
					toLocalFile.mkdirs();
				}

				dbrecord.doState = "default";
				dbrecord.localCompared = 0L;
				db.update(dbrecord);
			}
			else
			// remove db record ,it is record of deleted folder.
			{
				// Deletes by record here, rather than by DBID as elsewhere.
				db.delete(dbrecord);

			}
		}
		return 0;
	}

	/**
	 * Deletes the item in the cloud and its record without consulting SyncMode. Its outcome is not
	 * checked before the record is removed.
	 */
	public int deletecloud(FileInfoRecord dbrecord)
	{
		String[] emptyPaths = null;
		String[] paths = new String[]
		{ dbrecord.filePath };
		Log.d(TAG, "delete " + paths[0]);
		if (dbrecord.fileType == 1)
		{
			appBase.ApiUtil.Delete(emptyPaths, paths, null); // delete the file on cloud,
		}
		else
		{
			appBase.ApiUtil.Delete(paths, emptyPaths, null);
		}
		db.delete(dbrecord.DBID);
		return 0;

	}

	/**
	 * Deletes the local item only when it resolves inside LFolderPath, and always removes the
	 * record.
	 */
	public int deletelocal(FileInfoRecord dbrecord)
	{
		File df = new File(replaceCloudPathWithLocalPath(dbrecord.filePath));

		if (isInsideLocalFolder(df))
		{
			Log.d(TAG, "delete " + df.getAbsolutePath());
			DeleteRecursive(df);
		}
		db.delete(dbrecord.DBID);
		return 0;
	}

}
