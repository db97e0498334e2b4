package dhq.common.ui.gallerywidget;

import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;

import dhq.common.util.PathUtil;
import dhq.common.util.StringUtil;
import dhq.common.util.fileencryption.EncryManager;
import dhq.common.util.fileencryption.FileKeys;

import java.io.IOException;
import java.io.InputStream;

public class MyImageDecoder extends BaseImageDecoder
{

	public MyImageDecoder(boolean loggingEnabled)
	{
		super(loggingEnabled);
	}

	@Override
	protected InputStream getImageStream(ImageDecodingInfo decodingInfo)
			throws IOException
	{
		try
		{
			// The image check is applied to the image URI from its first '/' onward.
			if (decodingInfo.getOriginalImageUri().startsWith("file://")
					&& StringUtil.IsImage(decodingInfo.getImageUri()
							.substring(decodingInfo.getImageUri().indexOf("/"))))
			{
				String wantedfile = decodingInfo.getOriginalImageUri();
				java.io.File file = new java.io.File(wantedfile
						.replace("file://", "").trim());
				if (file.exists() && FileKeys.containKey(file))
				{
					if (FileKeys.findkey(file))
					{ // 解密到这里。。。。。。
						// The temporary file goes in the "fm" temp folder and is named after the
						// source file plus ".encrypted"; any old copy is deleted first.
						String tempfile_encoded = PathUtil
								.GetTempFileFolder("fm")
								+ file.getName()
								+ ".encrypted";
						java.io.File file_encoded = new java.io.File(tempfile_encoded);
						if (file_encoded.exists())
							file_encoded.delete();
						java.io.File file_decoded = EncryManager.DecryptFile(
								file_encoded, file, null, null);
						if (file_decoded != null)
						{
							// The decrypted file replaces the original through a rename; if the
							// rename fails, the base stream is used.
							boolean re = file_decoded.renameTo(file);
							if (re)
								return new java.io.FileInputStream(file);
						}
					}
				}
			}

		} catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return super.getImageStream(decodingInfo);
	}
}
