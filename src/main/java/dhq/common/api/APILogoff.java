/*
 * Logs the current session off on the server and, once the server confirms with status 0, resets
 * the application-wide customer and session ID. The request is the logon endpoint URL, built with
 * the session and a logoff flag, sent through SendRequestToServer, which fills the mapResults read
 * afterwards.
 */
package dhq.common.api;

import dhq.common.data.Customers;
import dhq.common.data.FuncResult;
import dhq.common.util.ApplicationBase;
import dhq.common.util.LocalResource;

import java.net.URI;
import java.net.URISyntaxException;

public class APILogoff extends APIBase<Boolean> {

	@Override
	public FuncResult<Boolean> StartRequest() {
		FuncResult<Boolean> fr = new FuncResult<Boolean>();	
		URI uri;
		try {
			m_sesID = "";
			String url = GetBaseUrlwithSession(resManager.getString(LocalResource.getInstance().GetStringID("API_Logon").intValue())) + "&logoff=true";
			uri = new URI(url);
			
			FuncResult<String> fRet = SendRequestToServer(uri, null, "", null, null);
			if (fRet.Result == false) { // Error on the server
				fr.Result = fRet.Result;
				fr.Description = fRet.Description;					
			}
			else {
				// A missing status counts as a failure, the same as any non-zero status.
				String status = mapResults.get("RETURN_STATUS");
				if (status != null && status.equalsIgnoreCase("0")) { // 0 : successfully logged off
					ApplicationBase.getInstance().Customer = new Customers();
					ApplicationBase.getInstance().sessionID = "";
					fr.Result = true;
				}
				else {
					fr.Result = false;
					fr.Description = "Unknown error";
				}
				
			}
		} catch(URISyntaxException e) {
			fr.Description = resManager.getString(LocalResource.getInstance().GetStringID("API_Descr_FailedToConnect").intValue());
			e.printStackTrace();
		} catch (Exception e) {
			fr.Description = "Unexpect error";
			e.printStackTrace();
		}
		return fr;
	}
}
