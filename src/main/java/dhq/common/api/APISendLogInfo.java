package dhq.common.api;

import dhq.common.data.FuncResult;

/**
 * Asks the server to send a mail (the log report) to the given address.
 */
public class APISendLogInfo extends APIBase<Boolean> {
	String mTo;
	String mSubject;
	String mBody;

	public APISendLogInfo(String to, String subject, String body) {
		mTo = to;
		mSubject = subject;
		mBody = body;
	}

	@Override
	public FuncResult<Boolean> StartRequest() {
		return RequestForStatus("API_sendEmail", "", "to=" + Encode(mTo) + "&subject=" + Encode(mSubject) + "&body=" + Encode(mBody));
	}
}
