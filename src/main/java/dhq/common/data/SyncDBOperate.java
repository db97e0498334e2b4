/*
 * Stores sync tasks and the per-file records of each task in two SQLite tables, each opened once
 * through a DatabaseHelper and kept in static handles shared by every instance. Every query,
 * update and delete is limited to the customer ID read from ApplicationBase when the instance is
 * built. File records carry a doState tag that the Initilize and Tag methods rewrite in bulk,
 * moving records between "default", "deletelocal", "keepatserver" and "deletecloud". The Get
 * methods then read back the records in a given state as cursors, and the cursor helpers turn rows
 * back into FileInfoRecord and SyncTaskRecord objects.
 */
package dhq.common.data;

import dhq.common.util.ApplicationBase;
import dhq.common.util.DatabaseHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SyncDBOperate {
    /**
     * One row per sync task, holding its local and cloud folder, mode, state and times;
     * cloudFolderModifyTime holds a DatabaseHelper.TimeToLong value.
     */
    private static final String DATABASE_SYNCTASK       = "create table if not exists DHQ_SyncTasks (id INTEGER PRIMARY KEY AUTOINCREMENT, customerID NUMERIC, localFolderName nvarchar(128), localFolderPath TEXT, cloudFolderName nvarchar(128), cloudFolderPath TEXT, lastSyncTime nvarchar(128), SyncMode nvarchar(50), SyncingState nvarchar(50), cloudFolderModifyTime NUMERIC)";
    /**
     * One row per file record of a task, linked by taskID; modifyTime and createTime hold
     * TimeToLong values, and doState carries the tag that the bulk methods below rewrite.
     */
    private static final String DATABASE_SYNCTASK_FILES = "create table if not exists DHQ_SyncedFiles (id INTEGER PRIMARY KEY AUTOINCREMENT, customerID NUMERIC, taskID NUMERIC, path TEXT, type INTEGER, size NUMERIC, modifyTime NUMERIC, createTime NUMERIC, doState nvarchar(50),localCompared NUMERIC)";
    private static final String SYNCTASK_TABLE = "DHQ_SyncTasks";
    private static final String SYNCTASK_FILES_TABLE = "DHQ_SyncedFiles";
    /**
     * Index on path, used by the exact-path lookup in GetSyncedItemByPath.
     */
    private static final String SYNCTASK_FILES_INDEX1 = "CREATE INDEX If not exists PATH_INDEX ON DHQ_SyncedFiles(path);";
    /**
     * Static, so the first constructor opens these handles and every later instance reuses them.
     */
    static SQLiteDatabase dbSyncTaskHandler  = null;
    static SQLiteDatabase dbSyncFilesHandler  = null;
    static DatabaseHelper dbSyncTaskhelper = null;
    static DatabaseHelper dbSyncFileshelper = null;
    Context context = null;
    /**
     * Captured once in the constructor; if another customer logs in later, this instance keeps
     * filtering by the earlier ID.
     */
    long CurrentUserID;
    
    public SyncDBOperate(Context _context)
    {
    	context = _context;
    	// Each handle is created only on the first construction; the helper is given the table
    	// name, its create statement and its index statements.
    	if(dbSyncFilesHandler == null){
            String[] Indexs = {SYNCTASK_FILES_INDEX1};
    		dbSyncFileshelper = new DatabaseHelper(_context,SYNCTASK_FILES_TABLE, DATABASE_SYNCTASK_FILES, Indexs,1);
    		dbSyncFilesHandler = dbSyncFileshelper.getReadableDatabase();
    	}
    	if(dbSyncTaskHandler == null){
            String[] Indexs = {};
            dbSyncTaskhelper = new DatabaseHelper(_context,SYNCTASK_TABLE, DATABASE_SYNCTASK, Indexs,1);
            dbSyncTaskHandler = dbSyncTaskhelper.getReadableDatabase();
    	}
        CurrentUserID = ApplicationBase.getInstance().GetCustID();
    }

    private void checkDBIfOpened()
    {
    }

//TaskRecord Operation begin----------------------------------------------------------------------------
    public  Cursor  loadAllSyncTaskRecord(){ 
    	checkDBIfOpened();
     	// The column order here must match the positional reads in CursorToSyncTaskRecord, with id
     	// at 0 and cloudFolderModifyTime at 9. The cursor is returned open and unpositioned, so
     	// the caller must move and close it.
     	Cursor cur = dbSyncTaskHandler.query( SYNCTASK_TABLE, new String[] { "id","customerID","localFolderName","localFolderPath","cloudFolderName","cloudFolderPath","lastSyncTime","SyncMode","SyncingState","cloudFolderModifyTime"}, "CustomerID="+ CurrentUserID, null, null, null, null);
    	return cur;
     }
                        
    /**
     * Inserts a task and returns the new row id, or -1 if SQLiteDatabase.insert fails. mode is not
     * read, and cloudFolderModifyTime is not written here, so it stays empty until
     * update(SyncTaskRecord, String) sets it.
     */
    public long add( SyncTaskRecord dbrecord,String mode){ 
    	checkDBIfOpened();
    	ContentValues args = new  ContentValues();
    	args.put("customerID", dbrecord.customerID);
    	args.put("localFolderName",dbrecord.localFolderName );
    	args.put("localFolderPath",dbrecord.localFolderPath);
    	args.put("cloudFolderName",dbrecord.cloudFolderName);
    	args.put("cloudFolderPath",dbrecord.cloudFolderPath);
    	args.put("lastSyncTime",dbrecord.lastSyncTime);
    	args.put("SyncMode",dbrecord.SyncMode);
    	args.put("SyncingState", dbrecord.SyncingState);
    	return dbSyncTaskHandler.insert(SYNCTASK_TABLE, null, args);
    }
//FilesRecord Operation begin----------------------------------------------------------------------------    
    public FileInfoRecord GetSyncedItemByPath(String path, long taskID)
    {
    	checkDBIfOpened();
        FileInfoRecord record = null;        
        // The path goes through DatabaseHelper.ToSecureString before being quoted into the filter.
        // Only the first matching row becomes a record, and null is returned when nothing matches.
        Cursor cur = dbSyncFilesHandler.query(SYNCTASK_FILES_TABLE,
                new String[] { "id", "taskID", "path", "type", "size" ,"modifyTime", "doState","customerID","createTime","localCompared"},
                " path='" + DatabaseHelper.ToSecureString(path) + "' and CustomerID="+ CurrentUserID + " and TaskID="+taskID, null, null, null, null);
        if (cur.getCount() >= 1) {
            cur.moveToFirst();
            record = CursorToRecord(cur);            
        }
        cur.close();
        return record;    	
    }

    /**
     * Resets every file record of the task for this customer to "default", the state the Tag
     * methods then select from; returns false when the task has no records.
     */
    public boolean  InitilizeSyncTask( long taskID){ 
    	checkDBIfOpened();    // Update the Tag of re-sync file records.
    	ContentValues args = new  ContentValues();
    	args.put("doState", "default");
    	return dbSyncFilesHandler.update(SYNCTASK_FILES_TABLE, args, " TaskID = "+taskID+" and CustomerID="+ CurrentUserID , null) > 0;
     }    
    
    public boolean  TagToDeleteLocalFiles( long taskID){ 
    	checkDBIfOpened();   // Update the Tag of re-sync file records.
    	ContentValues args = new  ContentValues();
    	args.put("doState", "deletelocal");
    	// Marks as "deletelocal" only records still at "default", so records already claimed by
    	// TagToKeepatServerBatch are left alone; whichever of the two runs first takes the shared
    	// default records.
    	return dbSyncFilesHandler.update(SYNCTASK_FILES_TABLE, args, " TaskID = "+taskID+" and CustomerID="+ CurrentUserID +" and doState = 'default' " , null) > 0;
     }

    public boolean  TagToDeleteServerFiles( long taskID){ 
    	checkDBIfOpened();  
    	long zero = 0; 
    	ContentValues args = new  ContentValues();
    	args.put("doState", "deletecloud");
    	// Turns "keepatserver" records whose localCompared is 0 into "deletecloud"; records with
    	// any other localCompared value keep their tag.
    	return dbSyncFilesHandler.update(SYNCTASK_FILES_TABLE, args, " TaskID = "+taskID+" and CustomerID="+ CurrentUserID +" and doState = 'keepatserver' "+
    			" and localCompared = "+ zero, null) > 0;
     }

    public boolean  TagToKeepatServerBatch( long taskID,String parentPath){ 
    	checkDBIfOpened();   /// Update the Tag of re-sync file records.
    	ContentValues args = new  ContentValues();
    	args.put("doState", "keepatserver");
    	// Tags "default" records at parentPath or below it. The Java "\\%" becomes the SQL pattern
    	// parentPath\%, and with no ESCAPE clause the backslash is literal. For a parentPath such
    	// as C:\A that ToSecureString leaves unchanged, this matches C:\A itself and C:\A\b.txt,
    	// but not C:\AB.
    	return dbSyncFilesHandler.update(SYNCTASK_FILES_TABLE, args, " TaskID = "+taskID+" and CustomerID="+ CurrentUserID +" and doState = 'default' " +
    			" and ( path like '"+DatabaseHelper.ToSecureString(parentPath) + "\\%' or path = '"+DatabaseHelper.ToSecureString(parentPath)+"' )", null) > 0;
     }
    
    public Cursor GetItemstoSyncByTaskID( long taskID){
    	checkDBIfOpened(); 
        // Returns every record of the task except the "keepatlocal" ones, sorted by type
        // ascending, with the cursor already on the first row. When nothing matches it closes the
        // cursor and returns null, so callers must check for null and close a non-null result.
        // Rows whose doState is NULL fail the <> test and are left out.
        Cursor cur = dbSyncFilesHandler.query(SYNCTASK_FILES_TABLE, 
        		new String[] { "id", "taskID", "path","type","size" ,"modifyTime", "doState","customerID","createTime","localCompared"}, 
        		" CustomerID="+ CurrentUserID + " and TaskID="+taskID+" and doState<>'keepatlocal'", 
        		null,null, null, " type asc");
        if (cur.getCount() >= 1) {
            cur.moveToFirst();
        }else{
        	cur.close();
        	cur = null;
        }
        return cur;
    }   
    /**
	 * get the real upload/download bytes.
	 */
    public long CalculateTotalSize( long taskID){
    	checkDBIfOpened(); 
    	// SUM over rows of type 1 in state upload or download. The aggregate always yields one
    	// row; with no matching rows its value is NULL, which getLong reads as 0. Example: upload
    	// rows of 100 and 250 plus a keepatserver row of 50 give 350.
    	Cursor cur = dbSyncFilesHandler.query(SYNCTASK_FILES_TABLE, new String[] { "sum(size)"}, 
    			" TaskID = "+taskID+" and CustomerID="+ CurrentUserID +" and Type = 1 and (doState = 'upload' or  doState = 'download')", 
    			null,null, null, null);
    	long totalFileSize = 0;
    	if (cur.getCount() >= 1) {
    		cur.moveToFirst();
    		totalFileSize = cur.getLong(0);    		
    	}
        cur.close();
        return totalFileSize;
    }
    
    public Cursor GetNoDefaultItemByTaskID( long taskID){
    	checkDBIfOpened(); 
        // Same null-on-empty contract as GetItemstoSyncByTaskID, but returns every record whose
        // tag has moved away from "default".
        Cursor cur = dbSyncFilesHandler.query(SYNCTASK_FILES_TABLE, 
        		new String[] { "id", "taskID", "path","type","size" ,"modifyTime", "doState","customerID","createTime","localCompared"}, 
        		" CustomerID="+ CurrentUserID + " and TaskID="+taskID+" and doState<>'default'", 
        		null,null, null, " type asc");
        if (cur.getCount() >= 1) {
            cur.moveToFirst();
        }else{
        	cur.close();
        	cur = null;
        }
        return cur;
    }  
    
  public Cursor GetItemstoSyncByTaskIDWhenKeepatserver( long taskID){
    	checkDBIfOpened(); 
        // Reads back the records that TagToKeepatServerBatch tagged, in no set order, with the
        // same null-on-empty contract.
        Cursor cur = dbSyncFilesHandler.query(SYNCTASK_FILES_TABLE, 
        		new String[] { "id", "taskID", "path","type","size" ,"modifyTime", "doState","customerID","createTime","localCompared"}, 
        		" CustomerID="+ CurrentUserID + " and TaskID="+taskID+" and doState='keepatserver'", 
        		null,null, null, null);
        if (cur.getCount() >= 1) {
            cur.moveToFirst();
        }else{
        	cur.close();
        	cur = null;
        }
        return cur;
    }       
    public boolean delete(long rowId) //delete the selected file record.
    {
    	checkDBIfOpened(); 
        // Removes one file record by row id, and only if it belongs to the current customer.
        return dbSyncFilesHandler.delete(SYNCTASK_FILES_TABLE, "id=" + rowId +" and CustomerID="+ CurrentUserID, null) > 0;
    }
    
    public boolean  delete(SyncTaskRecord dbrecord,String mode){
    	checkDBIfOpened(); 
        // Removes only the task row; its file records stay until deleteFilesByTaskID is called.
        // mode is not read.
        return dbSyncTaskHandler.delete(SYNCTASK_TABLE, "id=" + dbrecord.DBID +" and CustomerID="+ CurrentUserID, null) > 0;
    }
    
    public boolean  deleteFilesByTaskID(long taskID){ //delete the file records of a sync task.
    	checkDBIfOpened(); 
        return dbSyncFilesHandler.delete(SYNCTASK_FILES_TABLE, " taskID=" + taskID +" and CustomerID="+ CurrentUserID, null) > 0;
    }
    
    /**
     * Inserts a file record and returns the new row id or -1. The two Date fields go through
     * TimeToLong, which CursorToRecord reverses with LongTotime.
     */
    public long add( FileInfoRecord dbrecord){ 
    	checkDBIfOpened();
    	ContentValues args = new  ContentValues();
    	args.put("taskID", dbrecord.taskID);
    	args.put("path", dbrecord.filePath);
    	args.put("type", dbrecord.fileType);
    	args.put("size", dbrecord.fileSize);
    	args.put("modifyTime", DatabaseHelper.TimeToLong(dbrecord.fileModifyTime));
    	args.put("createTime", DatabaseHelper.TimeToLong(dbrecord.createTime));
    	args.put("doState", dbrecord.doState);
    	args.put("localCompared", dbrecord.localCompared);
    	args.put("customerID", dbrecord.customerID);
    	return dbSyncFilesHandler.insert(SYNCTASK_FILES_TABLE, null, args);
    }
    
    public boolean  delete(FileInfoRecord dbrecord){
    	checkDBIfOpened(); 
        return dbSyncFilesHandler.delete(SYNCTASK_FILES_TABLE, "id=" + dbrecord.DBID +" and CustomerID="+ CurrentUserID, null) > 0;
    }

    public boolean  update(FileInfoRecord dbrecord){ 
    	checkDBIfOpened();
    	ContentValues args = new  ContentValues();
    	args.put("path", dbrecord.filePath);
    	args.put("type", dbrecord.fileType);
    	args.put("size", dbrecord.fileSize);
    	args.put("modifyTime", DatabaseHelper.TimeToLong(dbrecord.fileModifyTime));
    	args.put("createTime", DatabaseHelper.TimeToLong(dbrecord.createTime));
    	args.put("doState", dbrecord.doState);
    	args.put("localCompared", dbrecord.localCompared);
    	// taskID and customerID are not rewritten. The filter also requires the stored TaskID to
    	// equal dbrecord.taskID, so a record whose taskID differs updates nothing and returns
    	// false.
    	return dbSyncFilesHandler.update(SYNCTASK_FILES_TABLE, args, "id=" + dbrecord.DBID+ " and TaskID= "+dbrecord.taskID+" and CustomerID="+ CurrentUserID, null) > 0;
     }
    
    public boolean  update(SyncTaskRecord dbrecord, String mode){ //Update the sync tasks's status.
    	checkDBIfOpened();    
    	ContentValues args = new  ContentValues();
    	args.put("customerID",dbrecord.customerID);
    	args.put("localFolderName",dbrecord.localFolderName );
    	args.put("localFolderPath",dbrecord.localFolderPath);
    	args.put("cloudFolderName",dbrecord.cloudFolderName);
    	args.put("cloudFolderPath",dbrecord.cloudFolderPath);
    	args.put("lastSyncTime",dbrecord.lastSyncTime);
    	args.put("SyncMode",dbrecord.SyncMode);
    	args.put("SyncingState", dbrecord.SyncingState);
    	args.put("cloudFolderModifyTime", DatabaseHelper.TimeToLong(dbrecord.cloudFolderModifyTime));
        // Every task column is rewritten, customerID included, but the filter only matches rows of
        // the current customer, so another customer's task is not touched.
        return dbSyncTaskHandler.update(SYNCTASK_TABLE, args, "id=" + dbrecord.DBID +" and CustomerID="+ CurrentUserID, null) > 0;
     }
        
    public void  close(){
    	return;
    }
    
    /**
     * Reads the cursor's current row by column name, so it works with any of the file queries
     * above, which all select these ten columns. The caller must already have moved the cursor
     * onto a row. Returns null for a null or closed cursor.
     */
    public FileInfoRecord CursorToRecord(Cursor cur)
    {
        FileInfoRecord record = null;
        if (cur != null && !cur.isClosed())
        {
            record = new FileInfoRecord();
            record.DBID = cur.getLong(cur.getColumnIndex("id"));
            record.taskID = cur.getLong(cur.getColumnIndex("taskID"));
            record.filePath = cur.getString(cur.getColumnIndex("path"));
            record.fileType = cur.getInt(cur.getColumnIndex("type"));
            record.fileSize = cur.getLong(cur.getColumnIndex("size"));
            record.fileModifyTime =DatabaseHelper.LongTotime( cur.getLong(cur.getColumnIndex("modifyTime")));
            record.createTime = DatabaseHelper.LongTotime(cur.getLong(cur.getColumnIndex("createTime")));
            record.doState = cur.getString(cur.getColumnIndex("doState"));
            record.localCompared = cur.getLong(cur.getColumnIndex("localCompared"));
            record.customerID = cur.getLong(cur.getColumnIndex("customerID"));
        }
        return record;
    }
    
    /**
     * Reads by position, so it is correct only for cursors whose projection lists the task columns
     * in the order used by loadAllSyncTaskRecord and getTaskRecordByDBID.
     */
    public SyncTaskRecord CursorToSyncTaskRecord(Cursor cur)
    {
    	SyncTaskRecord  record = null;
        if (cur != null && !cur.isClosed())
        {
        	record = new SyncTaskRecord();
        	record.DBID = cur.getLong(0);
        	record.customerID = cur.getLong(1);
    		record.localFolderName = cur.getString(2);
    		record.localFolderPath = cur.getString(3);
    		record.cloudFolderName = cur.getString(4);
    		record.cloudFolderPath = cur.getString(5);
    		record.lastSyncTime = cur.getString(6);
    		record.SyncMode = cur.getString(7);
    		record.SyncingState = cur.getString(8);
    		record.cloudFolderModifyTime =DatabaseHelper.LongTotime( cur.getLong(9));
        }
        return record;
    } 

    public long getCount()
    { 
    	checkDBIfOpened();
     	// Loads the full task rows of the current customer only to count them; an empty result
     	// leaves the count at 0.
     	Cursor cur = dbSyncTaskHandler.query( SYNCTASK_TABLE, new String[] { "id","customerID","localFolderName","localFolderPath","cloudFolderName","cloudFolderPath","lastSyncTime","SyncMode","SyncingState","cloudFolderModifyTime"}, "CustomerID="+ CurrentUserID, null, null, null, null);
    	long DBrecordCount = 0;
    	if (cur != null && cur.getCount() >= 1)
    	{
    		DBrecordCount =  cur.getCount();
    	}
    	cur.close();
        return DBrecordCount;
    }
    
    public SyncTaskRecord getTaskRecordByDBID(long aDBID)
    {
    	checkDBIfOpened();
    	SyncTaskRecord  record = null;
        Cursor cur = dbSyncTaskHandler.query(SYNCTASK_TABLE,
                new String[] { "id","customerID","localFolderName","localFolderPath","cloudFolderName","cloudFolderPath","lastSyncTime","SyncMode","SyncingState","cloudFolderModifyTime"}, 
                "id="+aDBID+" and CustomerID="+ CurrentUserID, null, null, null, null);
        // Returns null when no task with that id belongs to the current customer.
        if (cur != null && cur.getCount() >= 1) {
            cur.moveToFirst();
            record = CursorToSyncTaskRecord(cur);            
        }
        cur.close();
        return record;
    }    
 
}
