package dhq.common.api;

import dhq.common.data.FuncResult;
import dhq.common.data.LicenseObj;
import dhq.common.util.LicenseBindManager;
import dhq.common.util.StringUtil;

/**
 * Reads the camera licences of the account into LicenseBindManager: the licence bound to this
 * camera becomes selectedLicense, licences bound to other cameras go to boundLicense (keyed by
 * camera name), unbound ones to the free set. Without a licence bound to this camera, the free or
 * trial plan licence of the type asked for (tempFreeType "image"/"video") is selected.
 */
public class APICameraGetCameraLicense extends APIBase<Boolean> {
	String mLicenseType;
	String mUserPlanType;
	String mTempFreeType;
	String mCameraName;
	String mFTPPwd;
	String mFTPLogin;

	public APICameraGetCameraLicense(String licenseType, String userPlanType, String tempFreeType, String cameraName, String ftpPwd, String ftpLogin) {
		mLicenseType = licenseType;
		mUserPlanType = userPlanType;
		mTempFreeType = tempFreeType;
		mCameraName = cameraName;
		mFTPPwd = ftpPwd;
		mFTPLogin = ftpLogin;
	}

	@Override
	public FuncResult<Boolean> StartRequest() {
		FuncResult<Boolean> fr = RequestForStatus("API_getCameraLicenses", "", "licenseType=" + Encode(mLicenseType)
				+ "&userPlanType=" + Encode(mUserPlanType) + "&tempFreeType=" + Encode(mTempFreeType)
				+ "&cameraName=" + Encode(mCameraName) + "&ftpLogin=" + Encode(mFTPLogin) + "&ftpPwd=" + Encode(mFTPPwd));
		if (!fr.Result)
			return fr;

		if (LicenseBindManager.selectedLicense != null)
			LicenseBindManager.lastSelectedLicenseKey = LicenseBindManager.selectedLicense.getKey();
		LicenseBindManager.selectedLicense = null;
		LicenseBindManager.boundLicense.clear();
		LicenseBindManager.freeLicense.clear();

		int count = -1;
		if (mapResults.containsKey("RETURN_LICENSEKEY"))
			count = mapResults.containsKey("RETURN_LICENSEKEY_NUM") ? StringUtil.StrToInt(mapResults.get("RETURN_LICENSEKEY_NUM")) : 0;
		LicenseObj planLicense = null;
		for (int i = 0; i <= count; i++) {
			String key = (i == 0) ? "" : "_" + i;
			LicenseObj lo = new LicenseObj();
			lo.licenseKey = Value("LICENSEKEY", key);
			lo.mType = Value("LICENSETYPE", key);
			lo.bindCameraName = Value("CAMERANAME", key);
			lo.mFTPName = Value("FTPNAME", key);
			lo.mFTPPwd = Value("FTPPWD", key);
			lo.resolution_img = Value("RESOLUTIONIMG", key);
			lo.frameRate_img = StringUtil.StrToInt(Value("FRAMERATEIMG", key));
			lo.isMotionOn_img = "true".equalsIgnoreCase(Value("MOTIONIMG", key));
			lo.isFreePlan_img = "true".equalsIgnoreCase(Value("FREEPLANIMG", key));
			lo.resolution_video = Value("RESOLUTIONVIDEO", key);
			lo.frameRate_video = StringUtil.StrToInt(Value("FRAMERATEVIDEO", key));
			lo.isMotionOn_video = "true".equalsIgnoreCase(Value("MOTIONVIDEO", key));
			lo.isFreePlan_video = "true".equalsIgnoreCase(Value("FREEPLANVIDEO", key));
			lo.isTempPlan_all = "true".equalsIgnoreCase(Value("TEMPPLAN", key));
			lo.isFreePlan_all = "true".equalsIgnoreCase(Value("FREEPLAN", key));
			lo.retention = StringUtil.StrToInt(Value("RETENTION", key));
			lo.clipDuration = StringUtil.StrToInt(Value("CLIPDURATION", key));
			lo.hasBound = !lo.bindCameraName.equals("");

			if (lo.hasBound && lo.bindCameraName.equalsIgnoreCase(mCameraName)) {
				LicenseBindManager.selectedLicense = lo;
			} else if (lo.hasBound) {
				LicenseBindManager.boundLicense.put(lo.bindCameraName, lo);
			} else {
				if ((lo.isFreePlan_all || lo.isTempPlan_all)
						&& (planLicense == null || lo.mType.equalsIgnoreCase("1") == "video".equalsIgnoreCase(mTempFreeType)))
					planLicense = lo;
				LicenseBindManager.putBackToFreeSet(lo);
			}
		}
		if (LicenseBindManager.selectedLicense == null && planLicense != null) {
			LicenseBindManager.removeFromFreeSet(planLicense.getKey());
			LicenseBindManager.selectedLicense = planLicense;
		}
		if (LicenseBindManager.selectedLicense != null)
			LicenseObj.lastGetKeyStr = LicenseBindManager.selectedLicense.getKey();
		return fr;
	}

	private String Value(String name, String suffix) {
		String v = mapResults.get("RETURN_" + name + suffix);
		return v == null ? "" : v;
	}
}
