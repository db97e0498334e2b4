package dhq.common.api;

import dhq.common.data.FuncResult;
import dhq.common.util.LocalResource;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Uploads the zipped logs to the support drop box, in the folder named by the date string.
 */
public class APIUpload_Dropbox extends APIBase<Boolean> {
	String mFolderName;
	File mFile;
	boolean mOverwrite;

	public APIUpload_Dropbox(String folderName, File file, boolean overwrite) {
		mFolderName = folderName;
		mFile = file;
		mOverwrite = overwrite;
	}

	@Override
	public FuncResult<Boolean> StartRequest() {
		FuncResult<Boolean> fr = new FuncResult<Boolean>();
		String url = GetBaseUrlwithSession(resManager.getString(LocalResource.getInstance().GetStringID("API_UpToDropBox"))
				+ "?folder=" + Encode(mFolderName) + "&overwrite=" + mOverwrite);
		try {
			FuncResult<String> fRet = SendRequestToServer(new URI(url), mFile, "", null, null);
			if (!fRet.Result) {
				fr.Result = false;
				fr.Description = fRet.Description;
				return fr;
			}
			String status = mapResults.get("RETURN_STATUS");
			fr.status = status;
			if (status != null && status.equalsIgnoreCase("0")) {
				fr.Result = true;
				fr.ObjValue = true;
			} else {
				fr.Result = false;
				fr.Description = mapResults.get("RETURN_STATUSDESCR");
			}
		} catch (URISyntaxException e) {
			fr.Result = false;
			fr.Description = e.getMessage();
		}
		return fr;
	}
}
