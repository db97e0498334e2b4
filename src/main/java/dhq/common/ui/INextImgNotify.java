/*
 * Callback interface with a single method that receives an integer shift.
 */
package dhq.common.ui;

public interface INextImgNotify {
	public void GotoNextImage(int shift);
}
