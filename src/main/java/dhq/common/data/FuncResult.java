/*
 * Generic outcome holder; Result defaults to false, and ObjValue carries the typed payload.
 */
package dhq.common.data;

public class FuncResult<T> {
	public String Description;
	public boolean Result = false;
	public String status;
	public T ObjValue;
}
