/*
 * Receives progress updates and carries a cancel flag that work can set and poll.
 */
package dhq.common.data;

public interface IProgressHandler {
	public void Update(ProgressInfo progressInfo);
	public boolean IfCancelled();
	public void SetCancelled(boolean  isCaneclled);
}
