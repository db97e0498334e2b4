package dhq.common.api;

import dhq.common.data.Customers;
import dhq.common.data.FuncResult;
import dhq.common.util.ApplicationBase;
import dhq.common.util.LocalResource;
import dhq.common.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

/**
 * Signs in with an id token issued by a third party (Google, Apple). Status "3" means the server
 * knows no account for this token yet and asks the user to confirm its creation; the call is then
 * repeated with confirmCreate true.
 */
public class APISSOSignIn extends APIBase<Boolean> {

	public enum SupplyType {
		Google,
		Apple
	}

	public enum ClientName {
		msc
	}

	SupplyType mSupplyType;
	String mIdToken;
	ClientName mClientName;
	boolean mConfirmCreate;

	public APISSOSignIn(SupplyType supplyType, String idToken, ClientName clientName, boolean confirmCreate) {
		mSupplyType = supplyType;
		mIdToken = idToken;
		mClientName = clientName;
		mConfirmCreate = confirmCreate;
	}

	@Override
	public FuncResult<Boolean> StartRequest() {
		FuncResult<Boolean> fr = new FuncResult<Boolean>();
		try {
			m_sesID = "";
			String url = GetBaseUrlwithSession(resManager.getString(LocalResource.getInstance().GetStringID("API_logViaThirdApp")));
			URI uri = new URI(url);
			String postData = "";
			try {
				postData = "supplyType=" + URLEncoder.encode(mSupplyType.name(), "utf-8")
						+ "&idToken=" + URLEncoder.encode(mIdToken == null ? "" : mIdToken, "utf-8")
						+ "&clientName=" + URLEncoder.encode(mClientName.name(), "utf-8")
						+ "&confirmCreate=" + mConfirmCreate;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			FuncResult<String> fRet = SendRequestToServer(uri, null, postData, null, null);
			if (!fRet.Result) {
				fr.Result = fRet.Result;
				fr.Description = fRet.Description;
			} else {
				String status = mapResults.get("RETURN_STATUS");
				fr.status = status;
				if (status == null || status.equals("")) {
					fr.Result = false;
					fr.Description = resManager.getString(LocalResource.getInstance().GetStringID("API_Descr_ErrorOnServer"));
				} else if (status.equalsIgnoreCase("0")) {
					Customers cust = new Customers();
					cust.CustomerID = StringUtil.StrToLong(mapResults.get("RETURN_CUSTOMERID"));
					cust.ParentID = StringUtil.StrToLong(mapResults.get("RETURN_PARENTID"));
					cust.Username = mapResults.get("RETURN_USERNAME");
					cust.Password = mapResults.get("RETURN_PASSWORD");
					ApplicationBase.getInstance().sessionID = mapResults.get("RETURN_SESSIONID");
					ApplicationBase.getInstance().Customer = cust;
					fr.Result = true;
				} else {
					fr.Result = false;
					fr.Description = mapResults.get("RETURN_STATUSDESCR");
				}
			}
		} catch (URISyntaxException e) {
			fr.Description = resManager.getString(LocalResource.getInstance().GetStringID("API_Descr_FailedToConnect"));
			e.printStackTrace();
		}
		return fr;
	}
}
