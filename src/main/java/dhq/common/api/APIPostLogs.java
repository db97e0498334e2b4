package dhq.common.api;

import dhq.common.data.FuncResult;

/**
 * Posts one line of the app's log to the server.
 */
public class APIPostLogs extends APIBase<Boolean> {
	String mContent;

	public APIPostLogs(String content) {
		mContent = content;
	}

	@Override
	public FuncResult<Boolean> StartRequest() {
		return RequestForStatus("API_logToServer", "", "content=" + Encode(mContent));
	}
}
