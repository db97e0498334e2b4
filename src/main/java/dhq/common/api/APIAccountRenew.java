package dhq.common.api;

import dhq.common.data.FuncResult;

/**
 * Renews an expired free or trial account. The verify code is the text of the captcha image the
 * server gave for this session (API_GetVerifyCode).
 */
public class APIAccountRenew extends APIBase<Boolean> {
	String mVerifyCode;

	public APIAccountRenew(String verifyCode) {
		mVerifyCode = verifyCode;
	}

	@Override
	public FuncResult<Boolean> StartRequest() {
		return RequestForStatus("API_AccountRenew", "", "verifyCode=" + Encode(mVerifyCode));
	}
}
