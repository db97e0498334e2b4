package dhq.common.api;

import dhq.common.data.FuncResult;

/**
 * Binds a camera licence of the account to the camera with the given name.
 */
public class APIAllocateLicense extends APIBase<Boolean> {
	String mLicenseKey;
	String mCameraName;

	public APIAllocateLicense(String licenseKey, String cameraName) {
		mLicenseKey = licenseKey;
		mCameraName = cameraName;
	}

	@Override
	public FuncResult<Boolean> StartRequest() {
		return RequestForStatus("API_AllocateLicense", "", "licenseKey=" + Encode(mLicenseKey) + "&cameraName=" + Encode(mCameraName));
	}
}
