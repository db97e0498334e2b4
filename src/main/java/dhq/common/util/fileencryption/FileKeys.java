package dhq.common.util.fileencryption;

import dhq.common.data.SystemSettings;
import dhq.common.util.ApplicationBase;
import dhq.common.util.CRC32Util;

import java.io.File;
import java.io.FileInputStream;

/**
 * Encrypted local files: whether a file carries the encryption header, and whether the saved
 * decryption password ("DecryptPwd" of the logged-on customer) opens it.
 */
public class FileKeys {
	private static final long VERSION = 61568710;

	/** True when the file starts with an encryption header. */
	public static boolean containKey(File file) {
		HeaderInfo header = readHeader(file);
		return header != null && header.dwVersion == VERSION && header.iSize == 128;
	}

	/** True when the saved password matches the file header's password checksum. */
	public static boolean findkey(File file) {
		return getKey(file) != null;
	}

	/** The saved password when it opens the file, else null. */
	public static String getKey(File file) {
		HeaderInfo header = readHeader(file);
		if (header == null) {
			return null;
		}
		SystemSettings settings = new SystemSettings(ApplicationBase.getInstance());
		String pwd = settings.GetValue("DecryptPwd", ApplicationBase.getInstance().Customer.CustomerID);
		settings.Close();
		return pwd != null && !pwd.equals("") && CRC32Util.GetCheckSum(pwd) == header.dwCRCPSW ? pwd : null;
	}

	private static HeaderInfo readHeader(File file) {
		byte[] bytes = new byte[128];
		try (FileInputStream in = new FileInputStream(file)) {
			int read = 0;
			while (read < bytes.length) {
				int n = in.read(bytes, read, bytes.length - read);
				if (n < 0) {
					return null;
				}
				read += n;
			}
		} catch (Exception e) {
			return null;
		}
		HeaderInfo header = new HeaderInfo();
		return header.ParseHeader(bytes) ? header : null;
	}
}
