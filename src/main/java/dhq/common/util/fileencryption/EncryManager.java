/*
 * Encrypts and decrypts data with a password. The format is a header that DencryBuffer reads as
 * 128 bytes and that holds the password's CRC32, then whole 16-byte blocks through Rijndael with a
 * key made from the password bytes, then fewer than 16 trailing bytes stored as 255 minus each
 * byte. DencryBuffer checks the header CRC before it decodes anything. DecryptFile wraps
 * DencryBuffer for files: it gets the password from FileKeys when none is given and deletes the
 * output on failure. EncryptBuffer applies the same body scheme in place to a byte array.
 */
package dhq.common.util.fileencryption;

import dhq.common.data.IProgressHandler;
import dhq.common.util.CRC32Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;

public class EncryManager 
{
	/**
	 * Returns 0 when done and -1 when the body can't be read or written. The amount encrypted is
	 * fixed by inS.available() at the start, so it depends on available() reporting the whole
	 * remaining length.
	 */
	public static int EncryBuffer(InputStream inS, OutputStream outS, String strPWD)
	{				
		Rijndael rijndael_algorithm = new Rijndael();
		Object key = null;
		try
		{
			key = rijndael_algorithm.makeKey(strPWD.getBytes(), 16, 16);
		}
		catch (InvalidKeyException e1)
		{
			e1.printStackTrace();
		}
		
		HeaderInfo oHeaderInfo = new HeaderInfo();
		// Only the password's CRC32 goes in the header, which lets decryption reject a wrong
		// password with code 2 before touching the body.
		oHeaderInfo.dwCRCPSW = (int) CRC32Util.GetCheckSum(strPWD);
		byte[] byteHeaders = oHeaderInfo.ConstructHeader();
		try
		{
			outS.write(byteHeaders, 0, byteHeaders.length);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		int iLen = 0;
		try
		{
			iLen = inS.available();
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
		}		
		// For example, 37 available bytes give iSize 32: two blocks are encrypted and the last 5
		// bytes are inverted.
		int iSize = (iLen / 16) * 16;
		
		int iOffset;
		{
			byte[] plainText = new byte[16];
			byte[] cipherText = new byte[16];
			for (iOffset = 0; iOffset < iSize; iOffset = iOffset + 16)
			{
				try
				{
					inS.read(plainText, 0, plainText.length);
					cipherText = Rijndael.blockEncrypt(plainText, 0, key);
					outS.write(cipherText);				
				}
				catch (IOException e)
				{
					e.printStackTrace();
					return -1;
				}
			}

			iOffset = iLen - iSize;
			if (iOffset > 0)
			{
				cipherText = new byte[iOffset];
				try
				{
					inS.read(cipherText, 0, cipherText.length);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					return -1;
				}
				int i;
				for (i = iSize; i < iLen; i++)
				{
					// 255 minus a byte flips all its bits, so applying it twice gives the
					// original; DencryBuffer undoes it the same way.
					cipherText[i - iSize] = (byte) (255 - cipherText[i - iSize]);					
				}
				
				try
				{
					outS.write(cipherText);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					return -1;
				}
			}			
		}	
		return 0;
	}
	
	/**
	 * iLen is the whole input length including the header. Returns 0 when done, 2 when the header
	 * CRC doesn't match strPWD, and -1 on an I/O error.
	 */
	public static int DencryBuffer(InputStream inS, OutputStream outS, String strPWD, int iLen)
	{
		HeaderInfo oHeaderInfo = new HeaderInfo();
		byte[] byteHeaders = new byte[128];		
		try
		{
			inS.read(byteHeaders, 0, byteHeaders.length);
			
			oHeaderInfo.ParseHeader(byteHeaders);
			long crc32 = CRC32Util.GetCheckSum(strPWD);
			if (oHeaderInfo.dwCRCPSW != crc32)
			{
				return 2;
			}				
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return -1;
		}		
		
		// For example, a 165-byte input with a 128-byte header leaves 37 payload bytes: 32 go in
		// blocks and 5 are inverted.
		int iSize = iLen - (int)oHeaderInfo.iSize;
		
		Rijndael rijndael_algorithm = new Rijndael();
		Object key = null;
		try
		{
			key = rijndael_algorithm.makeKey(strPWD.getBytes(), 16, 16);
		}
		catch (InvalidKeyException e1)
		{
			e1.printStackTrace();
		}	
		int iOffset;
		byte[] block;
		{
			iOffset = (iSize / 16) * 16;
			// Small payloads are read in one buffer, larger ones block by block
			int iBufLen = 16;
			// For example, 32 block bytes are read as one 32-byte buffer, while 1616 bytes exceed
			// 1600 and are read 16 bytes at a time in 101 passes. With 0 block bytes the buffer is
			// empty and the loop is skipped.
			if (iOffset <= iBufLen * 100) iBufLen = iOffset;
			
			block = new byte[iBufLen];
			int iStart;
			for (iStart = 0; iStart < iOffset; iStart = iStart + block.length)
			{
				try
				{
					int iRead = 0;
					int iTotalRead = 0;
					// This loops because one read may return fewer bytes than asked for; it stops
					// early at the end of the stream.
					while (iTotalRead < block.length)
					{
						iRead = inS.read(block, iTotalRead, block.length - iTotalRead);
						if (iRead < 0) break;
						iTotalRead += iRead;
					}
					
					// The buffer length is always a multiple of 16, so the buffer splits into
					// whole blocks that are decrypted in order.
					for (int i = 0; i < block.length; i = i + 16)
					{
						byte[] bReturn = Rijndael.blockDecrypt(block, i, key);
						outS.write(bReturn);
					}					
				}
				catch (IOException e)
				{
					e.printStackTrace();
					return -1;
				}				
			}
		}
		
		int iLeft = iSize - iOffset;	
		if (iLeft > 0)
		{
			block = new byte[iLeft];
			int iStart;
			try
			{
				inS.read(block, 0, block.length);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return -1;
			}	
			
			for (iStart = iOffset; iStart < iSize; iStart++)
			{
				block[iStart - iOffset] = (byte) (255 - block[iStart - iOffset]);				
			}
			
			try
			{
				outS.write(block);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return -1;
			}
		}
		
		return 0;
	}	

	/**
	 * Encrypts the first len bytes of buffer in place with strPWD, as the file body is encrypted:
	 * whole 16-byte blocks with Rijndael, the bytes after them inverted. False when there is no
	 * password or the key can't be made (the buffer is then unchanged).
	 */
	public static boolean EncryptBuffer(byte[] buffer, int len, String strPWD)
	{
		if (buffer == null || strPWD == null || strPWD.isEmpty() || len > buffer.length)
			return false;
		Object key;
		try
		{
			key = new Rijndael().makeKey(strPWD.getBytes(), 16, 16);
		}
		catch (InvalidKeyException e)
		{
			e.printStackTrace();
			return false;
		}
		// For example, len 20 encrypts bytes 0 to 15 as one block and inverts bytes 16 to 19;
		// bytes from len onward are left unchanged.
		int iSize = (len / 16) * 16;
		for (int iOffset = 0; iOffset < iSize; iOffset += 16)
		{
			byte[] cipherText = Rijndael.blockEncrypt(buffer, iOffset, key);
			// blockEncrypt returns a separate 16-byte array, which is copied back over the same
			// offset; this is what makes the encryption in place.
			System.arraycopy(cipherText, 0, buffer, iOffset, 16);
		}
		for (int i = iSize; i < len; i++)
		{
			buffer[i] = (byte) (255 - buffer[i]);
		}
		return true;
	}

	/**
	 * Decrypts the encrypted file inFile into outFile with strPWD, or with the key FileKeys found
	 * for inFile when strPWD is null. Returns outFile, or null when there is no key, the key is
	 * wrong, the work is cancelled through handler or the files can't be read or written.
	 */
	public static File DecryptFile(File outFile, File inFile, String strPWD, IProgressHandler handler)
	{
		// An explicit password is used before any FileKeys lookup.
		String pwd = strPWD != null ? strPWD : FileKeys.getKey(inFile);
		if (pwd == null || inFile == null || !inFile.isFile())
			return null;
		// Cancellation is checked only before and after the whole decryption, and a null handler
		// is never treated as cancelled.
		if (handler != null && handler.IfCancelled())
			return null;
		int result;
		try (InputStream in = new BufferedInputStream(new FileInputStream(inFile));
			 OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile)))
		{
			// The full file length is passed, header included, as DencryBuffer expects.
			result = DencryBuffer(in, out, pwd, (int) inFile.length());
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result = -1;
		}
		// Output has been written by this point, so a nonzero code (2 for a wrong password, -1 for
		// an I/O error) or a late cancel deletes outFile instead of leaving partial output behind.
		if (result != 0 || (handler != null && handler.IfCancelled()))
		{
			outFile.delete();
			return null;
		}
		return outFile;
	}
}
