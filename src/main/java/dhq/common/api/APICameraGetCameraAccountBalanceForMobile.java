/*
 * Fetches the camera plan balance for the signed-in customer and writes it into the shared
 * ApplicationBase customer's account balance. StartRequest builds a session URL, optionally
 * narrowed by a cameraType query, and sends it. It then reads RETURN_-prefixed values from the
 * inherited mapResults. A status of "0" updates the balance object in place, and the image or
 * video flags depend on the constructor's type. Any other status, or a missing one, is reported
 * through the returned FuncResult instead.
 */
package dhq.common.api;

import dhq.common.data.AcctBalance_CFTP;
import dhq.common.data.Customers;
import dhq.common.data.FuncResult;
import dhq.common.data.SystemSettings;
import dhq.common.util.ApplicationBase;
import dhq.common.util.LocalResource;
import dhq.common.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;

public class APICameraGetCameraAccountBalanceForMobile extends APIBase<Boolean>
{
	/**
	 * Null means the request carries no cameraType query and neither the image nor the video flag
	 * fields are written.
	 */
	APIUtil.cameraType mCameraType = null;
		
	/**
	 * Leaves mCameraType null, so only the shared balance fields are refreshed.
	 */
	public APICameraGetCameraAccountBalanceForMobile()
	{	
		
	}

	/** Balance of the image or the video plan of the account. */
	public APICameraGetCameraAccountBalanceForMobile(APIUtil.cameraType type)
	{
		mCameraType = type;
	}

	@Override
	public FuncResult<Boolean> StartRequest() 
	{
		FuncResult<Boolean> fr = new FuncResult<Boolean>();
		// The query is appended to the resource path before the session is added. For example,
		// cameraType.video yields the resource path plus "?cameraType=video", and a null type adds
		// nothing.
		String url = super.GetBaseUrlwithSession(resManager.getString(LocalResource.getInstance().GetStringID("API_CameraBalanceInfo"))
				+ (mCameraType == null ? "" : "?cameraType=" + mCameraType.name()));
		try 
		{
			URI uri = new URI(url);
			
			FuncResult<String> fRet = super.SendRequestToServer(uri, null, "", null,null);
			if (fRet.Result == false)
			{
				fr.Result = fRet.Result;
				fr.Description = fRet.Description;
			}
			else
			{
				// Reaching this branch means the transport succeeded, so the outcome now depends
				// on the server's own RETURN_STATUS entry.
				String status = mapResults.get("RETURN_STATUS");
				if (status == null || status.equals(""))
				{
					fr.Result = false;
					fr.Description = resManager.getString(LocalResource.getInstance().GetStringID("API_Descr_ErrorOnServer"));
				}
				else
				{
					if (status.equalsIgnoreCase("0"))
					{
						String prex = "RETURN_";
						fr.Result = true;
						
						Customers cust = ApplicationBase.getInstance().Customer;
						// Replaces any balance of another type, so the cast on the next line
						// cannot throw ClassCastException. Replacing it discards the values the
						// old object held.
						if (!(cust.acctBalance instanceof AcctBalance_CFTP))
							cust.acctBalance = new AcctBalance_CFTP();
						AcctBalance_CFTP balance = (AcctBalance_CFTP) cust.acctBalance;
						// These writes go through cust.acctBalance, which is the same object as
						// balance, so the plan fields and the per-type flags end up on one
						// instance.
						cust.acctBalance.CashBalance = StringUtil.StrToDouble(mapResults.get(prex+"CASHBALANCE"));
						cust.acctBalance.MaximumCameraLicenses = mapResults.get(prex+"MAXINUMCAMERALICENCES");
						cust.acctBalance.UsedCameraLicenses = mapResults.get(prex+"USEDCAMERALICENSES");
						cust.acctBalance.Frequency = StringUtil.StrToInt(mapResults.get(prex+"FREQUENCY"));
						cust.acctBalance.Resolution = mapResults.get(prex+"RESOLUTION");
						cust.acctBalance.FrequencyII = StringUtil.StrToInt(mapResults.get(prex+"FREQUENCYII"));
						cust.acctBalance.videoUploadFrequency = StringUtil.StrToInt(mapResults.get(prex+"VIDEOUPLOADFREQUENCY"));
						cust.acctBalance.userTypeWithTrial = mapResults.get(prex+"USERTYPEWITHTRIAL");
						cust.acctBalance.ExpirationDate = mapResults.get(prex+"EXPIRATIONDATE");
						// Comparing from the literal side makes a missing key read as false rather
						// than throwing.
						cust.acctBalance.accountIssues = "true".equalsIgnoreCase(mapResults.get(prex+"ISACCOUNTISSUES"));
						// The setting keeps its previous value when the server omits the trial
						// user type.
						if (cust.acctBalance.userTypeWithTrial != null)
							SystemSettings.SetValueByKey("userTypeFromBalance", cust.acctBalance.userTypeWithTrial);
						// Both camera types read the same ISMOTIONDETECTED and ISFREEPLAN keys, so
						// the constructor's type decides which pair of fields they land in.
						if (mCameraType == APIUtil.cameraType.video)
						{
							balance.isMotionDetected_video = mapResults.get(prex+"ISMOTIONDETECTED");
							balance.isFreePlan_video = mapResults.get(prex+"ISFREEPLAN");
						}
						else if (mCameraType == APIUtil.cameraType.image)
						{
							balance.isMotionDetected_image = mapResults.get(prex+"ISMOTIONDETECTED");
							balance.isFreePlan_image = mapResults.get(prex+"ISFREEPLAN");
						}
										
					}
					else
					{
						// A non-zero status keeps the server's own description, which may be null
						// if RETURN_STATUSDESCR is absent.
						fr.Result = false;						
						String descr = mapResults.get("RETURN_STATUSDESCR");
						fr.Description = descr;

					}
				}
				
			}
			
		}
		catch (URISyntaxException e) {
			fr.Result = false;
			fr.Description = e.getMessage();
		}
		
		
		
		return fr;
	}
}
