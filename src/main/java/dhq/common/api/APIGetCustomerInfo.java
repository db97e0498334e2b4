/*
 * Fetches the signed-in customer's profile from the server and, when the reply status is "0",
 * replaces the application-wide Customer and session ID with the values read from the reply's
 * key/value map. A failed request passes on the request's own description. A non-zero status
 * passes on the server's description. A missing status gets a localized server-error text. Only
 * the success path changes shared state.
 */
package dhq.common.api;

import dhq.common.data.Customers;
import dhq.common.data.FuncResult;
import dhq.common.util.ApplicationBase;
import dhq.common.util.LocalResource;
import dhq.common.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;

public class APIGetCustomerInfo extends APIBase<Boolean> {
	
	public APIGetCustomerInfo()
	{
		super();
	}
	
	@Override
	public FuncResult<Boolean> StartRequest() {
		FuncResult<Boolean> fr = new FuncResult<Boolean>();
		
		// The endpoint comes from a localized resource, and the session is added by
		// GetBaseUrlwithSession, so no post body is needed.
		String url = super.GetBaseUrlwithSession(resManager.getString(LocalResource.getInstance().GetStringID("API_CustomerInfo")));
		try
		{
			URI uri = new URI(url);
			
			FuncResult<String> fRet = SendRequestToServer(uri, null, "", null, null);
			if(fRet.Result == false)
			{
				//Failed
				fr.Result = fRet.Result;
				fr.Description = fRet.Description;
				
			}
			else
			{
				// An absent or empty status is treated as a server error rather than as success.
				String status = this.mapResults.get("RETURN_STATUS");
				if(status != null && !status.equals(""))
				{
					if(status.equalsIgnoreCase("0"))
					{
						fr.Result = true;
						Customers cust = new Customers();
						String sesID = this.mapResults.get("RETURN_SESID");
						// Only the ID and site fields are parsed to numbers; every other field is
						// copied as the raw string, which is null when its key is absent.
						cust.CustomerID = StringUtil.StrToLong(this.mapResults.get("RETURN_CUSTOMERID"));
						cust.EmailAddress = this.mapResults.get("RETURN_EMAIL");
						cust.ParentID = StringUtil.StrToLong(this.mapResults.get("RETURN_PARENTID"));
						cust.AddressLine1 = this.mapResults.get("RETURN_ADDRESSLINE1");
						cust.AddressLine2 = this.mapResults.get("RETURN_ADDRESSLINE2");
						cust.CellPhoneNumber = this.mapResults.get("RETURN_CELLPHONENUMBER");
						cust.City = this.mapResults.get("RETURN_CITY");
						cust.CountryID = this.mapResults.get("RETURN_COUNTRYID");
						cust.FirstName = this.mapResults.get("RETURN_FIRSTNAME");
						cust.LastName = this.mapResults.get("RETURN_LASTNAME");
						cust.HomePhoneNumber = this.mapResults.get("RETURN_HOMEPHONENUMBER");
						cust.Password = this.mapResults.get("RETURN_PASSWORD");
						cust.ReferalID = this.mapResults.get("RETURN_REFERALID");
						cust.Site = StringUtil.StrToLong(this.mapResults.get("RETURN_SITE"));
						cust.Username = this.mapResults.get("RETURN_USERNAME");
						cust.UserType = this.mapResults.get("RETURN_USERTYPE");
						cust.Stated = this.mapResults.get("RETURN_STATED");
						cust.Zip = this.mapResults.get("RETURN_ZIP");
						cust.headIcon = this.mapResults.get("RETURN_HEADICON");
						// No balance is read from the reply, so the balance already held is
						// carried over; this needs ApplicationBase's current Customer to be
						// non-null.
						cust.acctBalance = ApplicationBase.getInstance().Customer.acctBalance;
						// The global customer and session ID change only here, so every failure
						// path leaves the previous session untouched.
						ApplicationBase.getInstance().Customer = cust;
						ApplicationBase.getInstance().sessionID = sesID;
						
						fr.Result = true;
					}
					else
					{
						fr.Result = false;
						String descr = this.mapResults.get("RETURN_STATUSDESCR");
						fr.Description = descr;		
					}
				}
				else
				{
					fr.Result = false;
					fr.Description = this.resManager.getString(LocalResource.getInstance().GetStringID("API_Descr_ErrorOnServer"));
				}
			}
		}
		catch(URISyntaxException e)
		{
			fr.Result = false;
			fr.Description = e.getMessage();
		}
		return fr;
	}
}
