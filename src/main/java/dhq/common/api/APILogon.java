/*
 * Signs a user in. An APIRedirect request runs first, and if it fails its result is returned
 * unchanged without calling the logon endpoint. The logon endpoint is then called with the
 * URL-encoded username and password. On status 0, the returned session ID, customer ID and parent
 * ID are stored on the application singleton along with the credentials.
 */
package dhq.common.api;

import dhq.common.data.Customers;
import dhq.common.data.FuncResult;
import dhq.common.util.ApplicationBase;
import dhq.common.util.LocalResource;
import dhq.common.util.StringUtil;

import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

public class APILogon extends APIBase<Boolean> {
	String mUsername;
	String mPassword;
	public APILogon(String username, String password) {  
		mUsername = username;
		mPassword = password;
	}
	
	@Override
	public FuncResult<Boolean> StartRequest() {
		FuncResult<Boolean> fr = new FuncResult<Boolean>();	
		URI uri;
        try {
	        APIBase<Boolean> apiRedirect = new APIRedirect(); 
	        fr = apiRedirect.StartRequest();
	        if (!fr.Result) {
	        	return fr;
	        }
	        
			m_sesID = "";
			String url = GetBaseUrlwithSession(resManager.getString(LocalResource.getInstance().GetStringID("API_Logon").intValue())) +
					"&username=" + URLEncoder.encode(mUsername,"utf-8") +
					"&password=" + URLEncoder.encode(mPassword,"utf-8");
					
			uri = new URI(url);				
			
			FuncResult<String> fRet = SendRequestToServer(uri, null, "", null, null);
			if (fRet.Result == false) { // Error on the server
				fr.Result = fRet.Result;
				fr.Description = fRet.Description;					
			}
			else {
				String status = mapResults.get("RETURN_STATUS");
				Log.d("2", status);
				if (status != null && status.equalsIgnoreCase("0")) { // 0 : successfully logged in
					// Parse SessionID, CustomerID and ParentID
					String sesID = mapResults.get("RETURN_SESSIONID");
					long CustomerID = StringUtil.StrToLong(mapResults.get("RETURN_CUSTOMERID"));
					long ParentID = StringUtil.StrToLong(mapResults.get("RETURN_PARENTID"));
					
					ApplicationBase.getInstance().sessionID = sesID;
					// Customer is replaced rather than updated, so values from any earlier account
					// are dropped.
					ApplicationBase.getInstance().Customer = new Customers();
					ApplicationBase.getInstance().Customer.CustomerID = CustomerID;
					ApplicationBase.getInstance().Customer.Username = mUsername;
					ApplicationBase.getInstance().Customer.Password = mPassword;
					ApplicationBase.getInstance().Customer.ParentID = ParentID;
					fr.Result = true;
					// The account asks for a second factor: the session is made, the verify page
					// (API_smsverify) completes it.
					if ("true".equalsIgnoreCase(mapResults.get("RETURN_NEEDTWOFACTOR"))) {
						// Result stays true here, and only the Description tells the caller that a
						// second factor is still required.
						fr.Description = LocalResource.getInstance().GetString("login_need_two_factor");
					}
				}
				else {
					// Invalid username/password
					fr.Result = false;
					fr.Description = resManager.getString(LocalResource.getInstance().GetStringID("login_invalidinfo").intValue());
				}
				
			}
		} catch(URISyntaxException e) {
			fr.Result = false;
			fr.Description = resManager.getString(LocalResource.getInstance().GetStringID("API_Descr_FailedToConnect").intValue());
			e.printStackTrace();
		} catch (Exception e) {
			fr.Result = false;
			fr.Description = "Unexpect error";
			e.printStackTrace();
		}
		return fr;
	}
}
