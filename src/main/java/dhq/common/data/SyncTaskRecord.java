package dhq.common.data;

import java.util.Date;

/**
 * DBID is a boxed Long, so it stays null until the record is loaded from the database.
 */
public class SyncTaskRecord {
	public Long          DBID;
	public long          customerID;
	public String        localFolderName;  
	public String        localFolderPath;
	public String        cloudFolderName;  
	public String        cloudFolderPath;
	public String        lastSyncTime;
	public String        SyncMode;
	public String        SyncingState;
	public Date          cloudFolderModifyTime;  // use to tag the cloud folder if it is modified.
	
}
