package DHQ.Common.Data;

/**
 * Close is the only cleanup call this interface requires of implementers.
 */
public interface IDBOperation {
	public void Close();
}
