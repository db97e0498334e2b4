package dhq.common.api;

import dhq.common.data.FuncResult;

/**
 * Asks whether this app version should ask the user for a rating. ObjValue is true when the
 * server answers RETURN_SHOULDCOMMENT=true.
 */
public class APICheckComment extends APIBase<Boolean> {
	String mVersion;

	public APICheckComment(String version) {
		mVersion = version;
	}

	@Override
	public FuncResult<Boolean> StartRequest() {
		FuncResult<Boolean> fr = RequestForStatus("API_CheckStoreComments", "?version=" + Encode(mVersion), "");
		if (fr.Result) {
			fr.ObjValue = "true".equalsIgnoreCase(mapResults.get("RETURN_SHOULDCOMMENT"));
		}
		return fr;
	}
}
