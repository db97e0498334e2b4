/*
 * Plain holder for one task's transfer sizes, progress and status.
 */
package dhq.common.data;

public class ProgressInfo {
	public long taskID;	
	public long doneSize;
	public long totalSize;
	public int progress;
	public String descr;
	public int status;
}
