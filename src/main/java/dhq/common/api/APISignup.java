package dhq.common.api;

import dhq.common.data.FuncResult;
import dhq.common.util.LocalResource;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

/**
 * This class sends a sign-up request to the server to register a new user
 * 
 */
public class APISignup extends APIBase<Boolean> {

	/**
	 * user name
	 */
	String mUsername;
	/**
	 * password
	 */
	String mPassword;
	/**
	 * email address
	 */
	String mEmailAddress;

	/**
	 * string contains additional parameters in the URL
	 */
	String maddiPost;

	/**
	 * constructor
	 * 
	 * @param username
	 *            user name
	 * @param password
	 *            password
	 * @param emailAddress
	 *            email address
	 * @param addiPost
	 *            string contains additional parameters in the URL
	 */
	public APISignup(String username, String password, String emailAddress,
			String addiPost) {
		mUsername = username;
		mPassword = password;
		mEmailAddress = emailAddress;
		maddiPost = addiPost;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see dhq.common.api.APIBase#StartRequest()
	 */
	@Override
	public FuncResult<Boolean> StartRequest() {
		FuncResult<Boolean> fr = new FuncResult<Boolean>();

		// The sign-up URL is built from m_host alone with no session, unlike the other requests.
		String send_url = "https://" + m_host
				+ resManager.getString(LocalResource.getInstance().GetStringID(
						"API_Signup"));
		try {
			URI uri = new URI(send_url);
			String postData = "";
			try {
				// Each value is URL-encoded so '&', '=' or spaces in it cannot split the form
				// body.
				postData = "username=" + URLEncoder.encode(mUsername, "utf-8")
						+ "&password="
						+ URLEncoder.encode(mPassword, "utf-8") + "&email="
						+ URLEncoder.encode(mEmailAddress, "utf-8" );
				// addiPost must not be null. An empty string means no extra parameters, and
				// anything else is appended as is, so it must already be encoded "key=value"
				// pairs.
				if (!maddiPost.equals("")) {
					postData += "&" + maddiPost;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			FuncResult<String> fRet = SendRequestToServer(uri,
					null, postData, null, null);
			if (!fRet.Result) {
				fr.Result = fRet.Result;
				fr.Description = fRet.Description;
			} else {
				String status = super.mapResults.get("RETURN_STATUS");
				String sessionId = super.mapResults.get("RETURN_SESSIONID");
				String userType = super.mapResults.get("RETURN_USERTYPE");
				String descr = super.mapResults.get("RETURN_STATUSDESCR");
				String confirm = super.mapResults.get("RETURN_NEEDCONFIRM");

				if (status != null && !status.equals("")) {
					// Status "0" means the account was created. ObjValue is true when no
					// confirmation is needed and false when it must be confirmed first, while
					// Result is true in both cases.
					if (status.equalsIgnoreCase("0")) {
						if(confirm.equalsIgnoreCase("false"))
						{
							fr.Result = true;
							fr.ObjValue = true;
						}
						else{
							fr.Result = true;
							fr.ObjValue = false;
						}
					} else {
						// Server rejected the sign-up
						fr.Result = false;
						fr.Description = descr;
					}
				} else {
					// Error happened when processing the sign-up
					fr.Result = false;
					fr.Description = resManager
							.getString(LocalResource.getInstance()
									.GetStringID("API_Descr_ErrorOnServer"));
				}
			}
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
		return fr;
	}

}
