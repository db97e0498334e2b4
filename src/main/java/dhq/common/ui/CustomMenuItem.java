package dhq.common.ui;

/**
 * One entry of the custom option menu: caption, icon and id.
 */
public class CustomMenuItem {
	private int mId;
	private String mCaption = "";
	private int mImageResourceId;
	private boolean mEnable = true;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public String getCaption() {
		return mCaption;
	}

	public void setCaption(String caption) {
		mCaption = caption;
	}

	public int getImageResourceId() {
		return mImageResourceId;
	}

	public void setImageResourceId(int imageResourceId) {
		mImageResourceId = imageResourceId;
	}

	public boolean isEnable() {
		return mEnable;
	}

	public void setEnable(boolean enable) {
		mEnable = enable;
	}
}
