package dhq.common.api;

import dhq.common.data.FuncResult;

/**
 * Posts the user's rating (stars, name, web site, whether it may be published, text).
 */
public class APIPostRating extends APIBase<Boolean> {
	float mRate;
	String mAlias;
	String mWebSite;
	String mPublished;
	String mContent;

	public APIPostRating(float rate, String alias, String webSite, String published, String content) {
		mRate = rate;
		mAlias = alias;
		mWebSite = webSite;
		mPublished = published;
		mContent = content;
	}

	@Override
	public FuncResult<Boolean> StartRequest() {
		return RequestForStatus("API_postcomments", "", "rate=" + mRate + "&alias=" + Encode(mAlias) + "&website=" + Encode(mWebSite)
				+ "&published=" + Encode(mPublished) + "&content=" + Encode(mContent));
	}
}
