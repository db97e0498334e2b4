/*
 * Plain record of one file under a synced local folder, with its size, modify time, compare state
 * and the pending upload or delete action.
 */
package dhq.common.data;

import java.util.Date;

public class FileInfoRecord {
	public Long DBID;
	public String syncLocalFolderPath;
	public String filePath;
	public String fileName;
	public Long   fileSize;
	public Date   fileModifyTime;
	public Long localCompared; //0: holder;1: un-compared;2: comparing. 
	public Date createTime;
	public Long customerID;
	public Long taskID;
	public String doState; //null:don't do nothing;add|update:upload;delete:delete file
	public int fileType;
}
