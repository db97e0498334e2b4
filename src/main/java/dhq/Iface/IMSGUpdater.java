/*
 * Callback contract for pushing status back to a screen: toast messages, text refreshes, preview
 * bitmaps, job completion and online or offline state.
 */
package dhq.Iface;

import android.graphics.Bitmap;

public interface IMSGUpdater
{
	void Toast(String nanmeexists, int toast_long);
	void Toast2(String nanmeexists,int toast_long,int resID);
	void Toast3(String nanmeexists,int toast_long,int resID);
	void UpdateText();

	void ToastError(String s);
	
	void SetPreview(Bitmap bitmap);
	
	void JobFinished();

	void online();

	void offline(boolean b);
}
