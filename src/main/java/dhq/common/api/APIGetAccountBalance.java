/*
 * Refreshes the customer's account balance: cash, storage space and download quota. StartRequest
 * sends a session request with action=refresh. On status "0" it builds a fresh AcctBalance_CFTP
 * from the RETURN_ values and installs it as ApplicationBase's Customer.acctBalance. Any other
 * status, or a transport failure, leaves the existing balance untouched and reports the reason.
 */
package dhq.common.api;

import dhq.common.data.AcctBalance;
import dhq.common.data.AcctBalance_CFTP;
import dhq.common.data.FuncResult;
import dhq.common.util.ApplicationBase;
import dhq.common.util.LocalResource;
import dhq.common.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;

public class APIGetAccountBalance extends APIBase<Boolean> {


	/**
	 * The action argument is not stored, and the request below always sends action=refresh.
	 */
	public APIGetAccountBalance(String action) {

	}

	@Override
	public FuncResult<Boolean> StartRequest() {
		FuncResult<Boolean> fr = new FuncResult<Boolean>();
		String url = super
				.GetBaseUrlwithSession(resManager
						.getString(LocalResource
								.getInstance()
								.GetStringID("API_AccountBalance"))
						+ "?action=refresh");
		try {
			URI uri = new URI(url);
			FuncResult<String> fRet = super.SendRequestToServer(uri, null,
					"", null, null);

			if (fRet.Result == false) {
				fr.Result = fRet.Result;
				fr.Description = fRet.Description;
			} else {
				String status = mapResults.get("RETURN_STATUS");
				if (status == null || status.equals("")) {
					fr.Result = false;
					fr.Description = resManager
							.getString(LocalResource.getInstance().GetStringID(
									"API_Descr_ErrorOnServer"));
				} else {
					// Writes happen only when the status is exactly "0" (case-insensitive), so a
					// failed refresh never overwrites the current balance.
					if (status.equalsIgnoreCase("0")) {
						fr.Result = true;
						// A new object replaces the stored balance, so any camera fields set by
						// the camera balance request are lost. Only the five values read below are
						// filled.
						AcctBalance acctBalance = new AcctBalance_CFTP();
						acctBalance.CashBalance = StringUtil.StrToDouble(mapResults.get("RETURN_CASHBALANCE"));
						acctBalance.Maxspace = StringUtil.StrToLong(mapResults.get("RETURN_MAXSPACE"));
						acctBalance.Usedspace = StringUtil.StrToLong(mapResults.get("RETURN_FILESPACEUSED"));
						acctBalance.MaxdownloadBytes = StringUtil.StrToLong(mapResults.get("RETURN_MAXDOWNLOADBYTES"));
						acctBalance.UsedMaxdownloadBytes = StringUtil.StrToLong(mapResults.get("RETURN_USEDDOWNLOADBYTES"));
						// Assignment happens after all fields are filled, so other readers of
						// Customer never see a half-populated balance object.
						ApplicationBase.getInstance().Customer.acctBalance = acctBalance;
					} else {
						fr.Result = false;
						String descr = mapResults.get("RETURN_STATUSDESCR");
						fr.Description = descr;
					}
				}

			}

		} catch (URISyntaxException e) {

			fr.Result = false;
			fr.Description = e.getMessage();
		}

		return fr;
	}
}
