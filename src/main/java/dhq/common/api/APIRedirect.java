package dhq.common.api;

import dhq.common.data.FuncResult;
import dhq.common.util.ApplicationBase;
import dhq.common.util.LocalResource;

import java.net.URI;

/// <summary>
/// Asks the server for the web application URL and switches the host to it
/// </summary>
public class APIRedirect extends APIBase<Boolean> {

	/* (non-Javadoc)
	 * @see dhq.common.api.APIBase#StartRequest()
	 */
	@Override
	public FuncResult<Boolean> StartRequest() {
		FuncResult<Boolean> fr=new FuncResult<Boolean>();
		try{
			String send_url=super.GetBaseUrlwithSession(resManager.getString(LocalResource.getInstance().GetStringID("API_Redirect")));
			URI uri=new URI(send_url);
			//post data
			String postData="";							
			FuncResult<String> fRet=SendRequestToServer(uri,null,postData,null,null);
			if(!fRet.Result)
			{
				fr.Result = fRet.Result;
				fr.Description = fRet.Description;
			}
			else{
				//parse URL from result
				String host = super.mapResults.get("RETURN_WEBAPPURL");
				// An empty URL leaves the current host unchanged and Result is not set to true.
				if(!host.equals("")){
					int i= host.indexOf("//");
					host=host.substring(i+2);
					ApplicationBase.getInstance().SetHost(host);
					fr.Result=true;
				}
				
				
			}

		}
		catch(Exception e){}
		
		return fr;
	}
	
	

}
