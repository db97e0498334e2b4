/*
 * Keeps a per-user SQLite cache of file and folder entries, one row per item, found either by full
 * backslash-separated path or by parentID, which is the Java hashCode of the parent path string.
 * All instances share one static helper and database handle, opened lazily and checked again at
 * the start of each operation. Inserts and deletes also walk up the ancestor rows by cutting the
 * path at its last backslash, adjusting their sizes and child counts. Listing reads return null
 * rather than an empty list, and GetCachedItems also returns null once the parent row is more than
 * five minutes old.
 */
package dhq.common.data;

import dhq.common.util.ApplicationBase;
import dhq.common.util.DatabaseHelper;
import dhq.common.util.StringUtil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ObjItemDBCache implements IDBOperation {
	/**
	 * Shared by every instance and created once, on the first checkDBIfOpened call.
	 */
	private static DatabaseHelper DBHelper;
	/**
	 * SetItem looks these columns up by name, so every query that builds an ObjItem must select
	 * them all; parentID and currentUserID are selected but not read back.
	 */
	private static final String QUERY_FIELD = "CreateTime, CreatorID, Md5Code, ModifyTime, ObjID, ObjName, ObjPath,"
			+ "ObjSize, ObjType, Permission, ShareID,"
			+ "SubFilesCount, SubFoldersCount, RefreshTime, parentID, currentUserID";
	/**
	 * Taken once in the constructor and added to every path and parent query, so a user change
	 * needs a new instance.
	 */
	private long CurrentUserID = 0;

	/**
	 * One handle for the whole process; Close leaves it open.
	 */
	private static SQLiteDatabase db;
	private static Object db_lock = new Object();

	private Context context = null;

	private static final String DATABASE_NAME = "DHQ_FileFolders";
	/**
	 * These three indexes cover the columns the WHERE clauses filter on: path, parent and user.
	 */
	private static final String DATABASE_INDEX1 = "CREATE INDEX If not exists PATH_INDEX ON DHQ_FileFolders(ObjPath);";
	private static final String DATABASE_INDEX2 = "CREATE INDEX If NOT EXISTS ParentID_INDEX ON DHQ_FileFolders(parentID);";
	private static final String DATABASE_INDEX3 = "CREATE INDEX IF NOT EXISTS CurrentUserID_INDEX ON DHQ_FileFolders (currentUserID)";
	/**
	 * Times are written as epoch-millisecond longs even though their columns are declared
	 * nvarchar, and SetItem reads them back with getLong.
	 */
	private static final String DATABASE_CREATE = "create table if not exists DHQ_FileFolders (CreateTime  nvarchar(20) null,"
			+ "CreatorID NUMERIC, " + "Md5Code nvarchar(50) null, "
			+ "ModifyTime  nvarchar(20) null, " + "ObjID NUMERIC, "
			+ "ObjName nvarchar(256) null, " + "ObjPath nvarchar(1024) null,"
			+ "ObjSize NUMERIC,"
			+ "ObjType integer,"
			+ "Permission integer,"
			+ "ShareID NUMERIC,"
			+ "SubFilesCount integer,"
			+ "SubFoldersCount integer,"
			+ "RefreshTime nvarchar(20), parentID NUMERIC, currentUserID numeric);";
	/**
	 * Marks that the column positions below have been read from a cursor; they are cached per
	 * instance.
	 */
	boolean initilized = false;
	private int iCreateTime = 0;
	private int iCreatorID = 0;
	private int iMd5Code = 0;
	private int iModifyTime = 0;
	private int iObjID = 0;
	private int iObjName = 0;
	private int iObjPath = 0;
	private int iObjSize = 0;
	private int iObjType = 0;
	private int iPermission = 0;
	private int iShareID = 0;
	private int iSubFilesCount = 0;
	private int iSubFoldersCount = 0;
	private int iRefreshTime = 0;

	/**
	 * Must be filled before checkDBIfOpened runs, because the helper is built with this array.
	 */
	private String[] indexes = new String[3];

	/**
	 * The context and index list are assigned first because checkDBIfOpened passes both to the
	 * helper. The open check is done again inside the lock so two threads can't both build it.
	 */
	public ObjItemDBCache(Context mContext) {
		indexes[0] = DATABASE_INDEX1;
		indexes[1] = DATABASE_INDEX2;
		indexes[2] = DATABASE_INDEX3;
		context = mContext;
		if (db == null || !db.isOpen()) {
			synchronized (db_lock) {
				if (db == null || !db.isOpen())
					checkDBIfOpened();
			}
		}
		CurrentUserID = ApplicationBase.getInstance().GetCustID();
	}

	private void checkDBIfOpened() {
		if (DBHelper == null)
			DBHelper = new DatabaseHelper(context, DATABASE_NAME,
					DATABASE_CREATE, indexes, 1);
		if (db == null || !db.isOpen())
			db = DBHelper.getReadableDatabase();
	}

	/**
	 * Uses the handle directly, relying on the constructor having opened it.
	 */
	public void BeginTransaction() {
		db.beginTransaction();
	}

	/**
	 * Always marks the transaction successful before ending it, so whatever ran since
	 * BeginTransaction is committed.
	 */
	public void EndTransaction() {
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Stamps RefreshTime with the current time and the row with the current user; returns true
	 * when insert gives a positive row id, since it returns -1 on failure.
	 */
	public boolean InsertItem(ObjItem item, long parentID) {
		checkDBIfOpened();
		ContentValues initialvalues = new ContentValues();
		initialvalues.put("CreateTime", item.CreateTime.getTime());
		initialvalues.put("CreatorID", item.CreatorID);
		initialvalues.put("Md5Code", DatabaseHelper.ToSecureString(item.Md5Code));
		initialvalues.put("ModifyTime", item.ModifyTime.getTime());
		initialvalues.put("ObjID", item.ObjID);
		initialvalues.put("ObjName", DatabaseHelper.ToSecureString(item.ObjName));
		initialvalues.put("ObjPath", DatabaseHelper.ToSecureString(item.ObjPath));
		initialvalues.put("ObjSize", item.ObjSize);
		initialvalues.put("ObjType", item.ObjType);
		initialvalues.put("Permission", item.Permission);
		initialvalues.put("ShareID", item.ShareID);
		initialvalues.put("SubFilesCount", item.SubFilesCount);
		initialvalues.put("SubFoldersCount", item.SubFoldersCount);
		initialvalues.put("parentID", parentID);
		initialvalues.put("RefreshTime", new Date().getTime());
		initialvalues.put("currentUserID", CurrentUserID);
		return db.insert(DATABASE_NAME, null, initialvalues) > 0;
	}

	/**
	 * Inserts only if the parent row exists, then adds the item's size to every ancestor's size
	 * and one file to every ancestor's file count.
	 */
	public boolean InsertItemLocally(ObjItem item, String parentpath) {
		checkDBIfOpened();
		ObjItem parentItem = GetSingleItemByPath(parentpath);
		if (parentItem != null) {
			// The parent is looked up with the path as given, but the hash uses a normalized form:
			// "" becomes "\", and a trailing backslash is dropped unless the path is "\" or "\\";
			// so "\A\B\" hashes as "\A\B".
			if ("".equals(parentpath))
				parentpath = "\\";
			else if (parentpath.endsWith("\\") && !parentpath.equals("\\\\")
					&& !parentpath.equals("\\"))
				parentpath = parentpath.substring(0, parentpath.length() - 1);

			long parentID = parentpath.hashCode();

			if (InsertItem(item, parentID)) {
				this.UpdateParentsFolderSize(parentItem, item.ObjSize);
				this.UpdateSubObjItemsCount(parentItem, 1, 0);
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes every descendant row under the path but keeps rows whose path is the folder itself;
	 * for "\A" the pattern is "\A\%" and "\A\" is excluded. Returns true without checking how many
	 * rows were removed.
	 */
	public boolean DeleteCachedItem(long objID, long shareID, String mParentpath) {
		checkDBIfOpened();
		String sql = "";
		if (mParentpath.endsWith("\\"))
			sql = "delete from " + DATABASE_NAME + " where (objPath like '"
					+ DatabaseHelper.ToSecureString(mParentpath) + "%'  and objPath != '" + DatabaseHelper.ToSecureString(mParentpath) + "') and CurrentUserID=" + CurrentUserID;
		else
			sql = "delete from " + DATABASE_NAME + " where (objPath like '"
					+ DatabaseHelper.ToSecureString(mParentpath) + "\\%'  and objPath != '" + DatabaseHelper.ToSecureString(mParentpath) + "\\') and CurrentUserID=" + CurrentUserID;
		db.execSQL(sql);
		return true;
	}

	/**
	 * Removes the row for the path and all rows below it, then takes the removed size and counts
	 * off the ancestors. Returns false only when no row matches the path.
	 */
	public boolean DeleteCachedByPath(String path) {
		checkDBIfOpened();
		ObjItem item = this.GetSingleItemByPath(path);
		if (item != null) {
			String sql = "delete from " + DATABASE_NAME
					+ " where (objPath like '"
					+ DatabaseHelper.ToSecureString(path) + "\\%' or objPath = '"
					+ DatabaseHelper.ToSecureString(path) + "') and CurrentUserID=" + CurrentUserID;
			db.execSQL(sql);
			// For "\A\B" the parent is "\A"; for a top-level "\A" the index is 0, so no ancestor
			// is adjusted.
			int i = path.lastIndexOf("\\");
			if (i > 0) {
				String parentPath = path.substring(0, i);
				if (!parentPath.equalsIgnoreCase("")) {
					ObjItem parentitem = this.GetSingleItemByPath(parentPath);
					if (parentitem != null) {
						UpdateParentsFolderSize(parentitem, -1 * item.ObjSize);
						int f = 0;
						int fo = 0;
						// A file removes one file; a folder removes its own file total and its
						// folder total plus itself. For example, 3 files and 2 subfolders take 3
						// files and 3 folders off the parent.
						if (item.ObjType == 1) {
							f = 1;
						} else {
							f = item.SubFilesCount;
							fo = item.SubFoldersCount + 1;

						}
						UpdateSubObjItemsCount(parentitem, f * -1, fo * -1);
					}
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Recurses from the given row up to the top-level ancestor. The walk stops at a null lookup or
	 * when the path has no backslash after position 0.
	 */
	private void UpdateParentsFolderSize(ObjItem parentitem, long size) {
		checkDBIfOpened();
		// A negative change is skipped for a row whose cached size is already 0, and the walk
		// stops there without touching higher ancestors.
		if (parentitem != null
				&& (parentitem.ObjSize != 0L || size >= 0)) {
			String sql = "Update " + DATABASE_NAME
					+ " set ObjSize = ObjSize + " + size + " where objPath = '"
					+ DatabaseHelper.ToSecureString(parentitem.ObjPath) + "' and CurrentUserID=" + CurrentUserID;
			db.execSQL(sql);
			int i = parentitem.ObjPath.lastIndexOf("\\");
			if (i > 0) {
				String path = parentitem.ObjPath.substring(0, i);
				ObjItem item = this.GetSingleItemByPath(path);
				this.UpdateParentsFolderSize(item, size);
			}
		}
	}
	/**
	 * Works like UpdateParentsFolderSize, but on the two child counts.
	 */
	private void UpdateSubObjItemsCount(ObjItem parentitem, int fileCount, int folderCount) {
		checkDBIfOpened();
		// A negative change is applied only if the matching count is still positive; if either
		// side fails, this row and everything above it are left as they are.
		if (parentitem != null
				&& (parentitem.SubFilesCount > 0 || fileCount >= 0) 
				&& (parentitem.SubFoldersCount > 0 || folderCount >= 0)) {
			String sql = "Update " + DATABASE_NAME
					+ " set SubFilesCount = SubFilesCount + " + fileCount 
					+ ", SubFoldersCount = SubFoldersCount + " + folderCount 
					+ " where objPath = '"
					+ DatabaseHelper.ToSecureString(parentitem.ObjPath) + "' and CurrentUserID=" + CurrentUserID;
			db.execSQL(sql);
			int i = parentitem.ObjPath.lastIndexOf("\\");
			if (i > 0) {
				String path = parentitem.ObjPath.substring(0, i);
				ObjItem item = this.GetSingleItemByPath(path);
				if (item != null)
				{
					this.UpdateSubObjItemsCount(item, fileCount, folderCount);
				}
			}
		}
	}
	/**
	 * Rows are matched on objID alone, with no user filter; returns true when at least one row
	 * changed.
	 */
	public boolean UpdateLastRefreshTime(long objID, long shareID,
			Date refreshDate) {
		checkDBIfOpened();
		ContentValues cv = new ContentValues();
		cv.put("RefreshTime", refreshDate.getTime());
		return db.update(DATABASE_NAME, cv, "objID=?",
				new String[] { objID + "" }) > 0;
	}

	/**
	 * The path match ignores case; only the first matching row is returned, or null.
	 */
	public ObjItem GetSingleItemByPath(String parentPath) {
		Cursor c = null;
		ObjItem item = null;
		checkDBIfOpened();

		c = db.rawQuery("SELECT " + QUERY_FIELD + " FROM " + DATABASE_NAME
				+ " WHERE objPath='" + DatabaseHelper.ToSecureString(parentPath)
				+ "' COLLATE NOCASE and currentUserID=" + CurrentUserID + "  ", null);
		// On a fresh cursor isAfterLast is true only when there are no rows, so this is the
		// emptiness test.
		if (c != null&&!c.isAfterLast()) {
			c.moveToFirst();
			item = SetItem(c);
			c.close();
			c = null;
		}else if (c != null){
			c.close();
		}

		return item;
	}
	
	/**
	 * Returns the file at zero-based position seq among the parent's files, or null when seq is
	 * past the end.
	 */
	public ObjItem GetCachedFile(String parentPath, int seq, boolean onlyImg) {
		Cursor result = null;
		ObjItem item = null;
		
		checkDBIfOpened();
		long parentID = parentPath.hashCode();
		String sql = "SELECT " + QUERY_FIELD + " FROM " + DATABASE_NAME
				+ " WHERE ObjType = 1 and parentID=" + parentID + " and CurrentUserID=" + CurrentUserID;
		// Compares the lowercased last four or five characters of the name against
		// StringUtil.strImgExts; for "photo.jpg" (length 9) substr starts at 6, giving ".jpg".
		if (onlyImg) {
			sql += " and (lower(substr(ObjName, length(ObjName)-3)) in (" + StringUtil.strImgExts + ")";
			sql += " or lower(substr(ObjName, length(ObjName)-4)) in (" + StringUtil.strImgExts + "))";
		}
		sql += " limit 1 offset " + seq;
		result = db.rawQuery(sql, null);
		
		if (result != null && !result.isAfterLast()) {
			result.moveToFirst();
			item = SetItem(result);
			result.close();
			result = null;
		} else {
			result.close();
		}

		return item;
	}

	/**
	 * Uses the same filter as GetCachedFile, so the result can be passed back as its seq.
	 */
	public int GetCachedFileIndex(String parentPath, String filePath, boolean onlyImg) {
		Cursor result = null;
		checkDBIfOpened();
		long parentID = parentPath.hashCode();
		
		String sql = "SELECT " + "ObjPath"
				+ " FROM " + DATABASE_NAME + " WHERE ObjType = 1 and parentID=" + parentID + " and CurrentUserID=" + CurrentUserID;
		if (onlyImg) {
			sql += " and (lower(substr(ObjName, length(ObjName)-3)) in (" + StringUtil.strImgExts + ")";
			sql += " or lower(substr(ObjName, length(ObjName)-4)) in (" + StringUtil.strImgExts + "))";
		}
		result = db.rawQuery(sql, null);

		int index = 0;
		if (result != null && !result.isAfterLast()) {
			result.moveToFirst();
			// The compare is exact and case-sensitive. If no row matches, the loop runs out and
			// the index equals the row count. A null or empty path resets it to 0.
			while (!result.isAfterLast()) {
				String path = result.getString(0);
				if (path == null || path.equals("")) {
					index = 0;
					break;
				} 
				if (path.equals(filePath)) { // hit, return index 
					break;
				} else {
					result.moveToNext();
					index++;
				}
			}
			result.close();
			result = null;
		}else {
			index = 0;
			result.close();
		}

		return index;
	}

	/**
	 * Only files (ObjType 1) are returned, and null when there are none.
	 */
	public List<ObjItem> GetCachedFiles(String parentPath) {
		List<ObjItem> listResult = null;
		Cursor result = null;
		checkDBIfOpened();
		long parentID = parentPath.hashCode();
		listResult = new ArrayList<ObjItem>();
		result = db.rawQuery("SELECT " + QUERY_FIELD + " FROM "
				+ DATABASE_NAME + " WHERE ObjType = 1 and parentID="
				+ parentID + " and currentUserID=" + CurrentUserID, null);
		if (result != null&&!result.isAfterLast()) {
			result.moveToFirst();
			int counted = 0;
			while (!result.isAfterLast()) {
				listResult.add(SetItem(result));
				result.moveToNext();
				counted++;
			}
			result.close();
			result = null;
			return listResult;
		}else {
			result.close();
		}

		return null;
	}
	
	public int GetCachedFilesCount(String parentPath) {
		Cursor result = null;
		int count = 0;
		checkDBIfOpened();
		long parentID = parentPath.hashCode();
		result = db.rawQuery("SELECT " + "count(ObjID)" + " FROM "
				+ DATABASE_NAME + " WHERE ObjType = 1 and parentID="
				+ parentID + " and CurrentUserID=" + CurrentUserID, null);
		if (result != null&&!result.isAfterLast()) {
			result.moveToFirst();
			count = result.getInt(0);
			result.close();
			result = null;
		} else {
			result.close();
		}
		return count;
	}
	
	/**
	 * Returns files and folders, but null when the parent row is missing, its RefreshTime is over
	 * 300000 ms old, or it has no children, so callers must then refetch.
	 */
	public List<ObjItem> GetCachedItems(String parentPath) {
		List<ObjItem> listResult = null;
		Cursor result = null;
		checkDBIfOpened();
		ObjItem parentItem = GetSingleItemByPath(parentPath);
		if (parentItem == null)
			return null;
		Date refreshDate = parentItem.RefreshTime;
		Date balDate = new Date(System.currentTimeMillis()- (long)(5 * 60 * 1000));//5 mins
		if (refreshDate.before(balDate))
		{
			return null;
		}
		// The parent path is hashed exactly as given, so it must match the form InsertItemLocally
		// used.
		long parentID = parentPath.hashCode();
		listResult = new ArrayList<ObjItem>();
		result = db.rawQuery("SELECT " + QUERY_FIELD + " FROM "
				+ DATABASE_NAME + " WHERE parentID="
				+ parentID + " and currentUserID=" + CurrentUserID, null);
		if (result != null&&!result.isAfterLast()) {
			result.moveToFirst();
			int counted = 0;
			while (!result.isAfterLast()) {
				listResult.add(SetItem(result));
				result.moveToNext();
				counted++;
			}
			result.close();
			result = null;
			return listResult;
		}else {
			result.close();
		}

		return null;
	}

	/**
	 * Column positions are read once per instance and then reused, which assumes every cursor
	 * passed in selects QUERY_FIELD.
	 */
	private ObjItem SetItem(Cursor c) {
		if (!initilized) {
			iCreateTime = c.getColumnIndex("CreateTime");
			iCreatorID = c.getColumnIndex("CreatorID");
			iMd5Code = c.getColumnIndex("Md5Code");
			iModifyTime = c.getColumnIndex("ModifyTime");
			iObjID = c.getColumnIndex("ObjID");
			iObjName = c.getColumnIndex("ObjName");
			iObjPath = c.getColumnIndex("ObjPath");
			iObjSize = c.getColumnIndex("ObjSize");
			iObjType = c.getColumnIndex("ObjType");
			iPermission = c.getColumnIndex("Permission");
			iShareID = c.getColumnIndex("ShareID");
			iSubFilesCount = c.getColumnIndex("SubFilesCount");
			iSubFoldersCount = c.getColumnIndex("SubFoldersCount");
			iRefreshTime = c.getColumnIndex("RefreshTime");
			initilized = true;
		}
		ObjItem item = new ObjItem();
		item.CreateTime = new Date(c.getLong(iCreateTime));
		item.CreatorID = c.getLong(iCreatorID);
		item.Md5Code = c.getString(iMd5Code);
		item.ModifyTime = new Date(c.getLong(iModifyTime));
		item.ObjID = c.getLong(iObjID);
		item.ObjName = c.getString(iObjName);
		item.ObjPath = c.getString(iObjPath);
		item.ObjSize = c.getLong(iObjSize);
		item.ObjType = c.getInt(iObjType);
		item.Permission = c.getInt(iPermission);
		item.ShareID = c.getLong(iShareID);
		item.SubFilesCount = c.getInt(iSubFilesCount);
		item.SubFoldersCount = c.getInt(iSubFoldersCount);
		item.RefreshTime = new Date(c.getLong(iRefreshTime));

		return item;
	}

	/**
	 * Does nothing; the shared database stays open for other instances.
	 */
	@Override
	public void Close() {

	}

}
