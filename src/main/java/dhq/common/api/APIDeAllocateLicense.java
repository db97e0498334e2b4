package dhq.common.api;

import dhq.common.data.FuncResult;

/**
 * Frees a camera licence from the camera it is bound to.
 */
public class APIDeAllocateLicense extends APIBase<Boolean> {
	String mLicenseKey;
	String mCameraName;

	public APIDeAllocateLicense(String licenseKey, String cameraName) {
		mLicenseKey = licenseKey;
		mCameraName = cameraName;
	}

	@Override
	public FuncResult<Boolean> StartRequest() {
		return RequestForStatus("API_DeAllocateLicense", "", "licenseKey=" + Encode(mLicenseKey) + "&cameraName=" + Encode(mCameraName));
	}
}
