package dhq.common.data;

/**
 * Work that must stop when the user logs off (ActivityBase.ilogoff).
 */
public interface ILogOff {
	/** Cancels the pending tasks that need the logged-on account. */
	void cancelAllTask();
}
