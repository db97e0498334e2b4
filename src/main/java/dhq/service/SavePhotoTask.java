/*
 * Saves the Bitmap in params[0] as a full-quality JPEG named by params[1] in WorkImageFile's
 * latest folder, off the UI thread, and always returns null.
 */
package dhq.service;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;

public class SavePhotoTask extends AsyncTask<Object, String, String> {

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
	}
	@Override
	protected String doInBackground(Object... params) {
		String fileName = (String) params[1];
		File latestFolder = WorkImageFile.getLatestFolderFromDir();
		if (null == latestFolder) {
			return null;
		}
		File myFile = null;
		try {
			myFile = new File(latestFolder.getAbsolutePath() + "/" + fileName);
			if (!myFile.exists())
				myFile.createNewFile();
			if (myFile.exists()) {
				Bitmap b = (Bitmap) params[0];
				FileOutputStream fOut;

				fOut = new FileOutputStream(myFile);

				b.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				fOut.close();
				// The bitmap is unusable after recycling, so callers must not draw or reuse it.
				b.recycle();

			}
		} catch (Exception e) {
			// File and compression errors are only logged.
			e.printStackTrace();
		}
		return null;
	}

}
