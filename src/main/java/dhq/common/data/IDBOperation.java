/*
 * Contract for database handles that callers release through Close.
 */
package dhq.common.data;

public interface IDBOperation {
	public void Close();
}
