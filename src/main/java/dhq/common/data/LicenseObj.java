package dhq.common.data;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * One camera licence of the account, as the licence server describes it: its type (mType "1" video,
 * else image), the camera it is bound to, the FTP account it uploads with and the plan it gives
 * (resolution, frame rate or image interval, motion, free/trial). The copy of the selected licence
 * is kept serialized per login (PathUtil.getObjSerializePath) for starting without the server.
 */
public class LicenseObj implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The key text of the licence last read from the server as the selected one. */
	public static String lastGetKeyStr = "";

	public String mType = "";
	public String bindCameraName = "";
	public String cameraID = "";
	public boolean enabled = true;
	public String licenseKeyID = "";
	public String licenseKey = "";
	public String orderID = "";
	public String createTime = "";
	public String modifyTime = "";
	public String hardwareID = "";
	public String mFTPName = "";
	public String mFTPPwd = "";
	public String mStoreType = "";
	/** Seconds of one video clip. */
	public int clipDuration = 0;
	/** Days that the recordings are kept. */
	public int retention = 0;
	/** Seconds between uploads. */
	public int uploadFrequency = 0;
	public String resolution_img = "";
	/** Interval between pictures, in ms. */
	public int frameRate_img = 0;
	public boolean isMotionOn_img = false;
	public boolean isFreePlan_img = false;
	public String resolution_video = "";
	/** Interval between video frames, in ms. */
	public int frameRate_video = 0;
	public boolean isMotionOn_video = false;
	public boolean isFreePlan_video = false;
	public boolean isTempPlan_all = false;
	public boolean isFreePlan_all = false;
	public boolean hasBound = false;

	/**
	 * The licence's text in the licence list: its plan, e.g. "video recording, 1280x720, every 66ms,
	 * 30 days" or "image recording, 640x480, every 5s", then the bound camera's name in brackets.
	 * Unbound licences of one plan share one text, so the list counts them under one entry.
	 */
	public String getKey() {
		StringBuilder sb = new StringBuilder();
		if (isTempPlan_all)
			sb.append("Trial ");
		else if (isFreePlan_all)
			sb.append("Free ");
		if ("1".equalsIgnoreCase(mType)) {
			sb.append("video recording, ").append(resolution_video).append(", every ").append(frameRate_video).append("ms");
		} else {
			sb.append("image recording, ").append(resolution_img).append(", every ");
			if (frameRate_img % 1000 == 0)
				sb.append(frameRate_img / 1000).append("s");
			else
				sb.append(frameRate_img).append("ms");
		}
		if (retention > 0)
			sb.append(", ").append(retention).append(" days");
		if (bindCameraName != null && !bindCameraName.isEmpty())
			sb.append(" [").append(bindCameraName).append("]");
		return sb.toString();
	}

	/** Writes this licence to the file at path, replacing an older copy. */
	public void serialize(String path) {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(this);
		} catch (Exception e) {
			Log.e("LicenseObj", "serialize failed: " + e.getMessage());
		}
	}

	/** The licence kept at path, or null when there is none or it can't be read. */
	public static LicenseObj deserialize(String path) {
		File file = new File(path);
		if (!file.exists())
			return null;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			Object obj = in.readObject();
			return obj instanceof LicenseObj ? (LicenseObj) obj : null;
		} catch (Exception e) {
			Log.e("LicenseObj", "deserialize failed: " + e.getMessage());
			return null;
		}
	}
}
