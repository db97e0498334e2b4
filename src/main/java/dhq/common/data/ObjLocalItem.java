/*
 * Marks an item as local storage, for which the path is both the original and the full URL, and
 * thumbnails come from the local file.
 */
package dhq.common.data;

import dhq.common.util.UIUtil;

import android.graphics.Bitmap;

public class ObjLocalItem extends ObjItem {
	private static final long serialVersionUID = 1L;
	public ObjLocalItem() {
		DataSource = DataSourceType.LocalStorage;
	}

	@Override
	public String GetOriginal() {
		return ObjPath;
	}

	@Override
	public Bitmap GetThumbnail(String URL, int height, int width) {
		Bitmap bitmap = null;
		// Any failure yields a null thumbnail; the URL argument is ignored.
		try {
			bitmap = UIUtil.GetImageThumbnail(this.ObjPath, width,
					height);
		} catch (Exception e) {
		}

		return bitmap;
	}

	@Override
	public Bitmap GetThumbnail(String URL, int height, int width, boolean bool) {
		return GetThumbnail(URL, height, width);
	}

	@Override
	public String GetFullURL() {
		return ObjPath;
	}

}
