/*
 * Holds the encrypted-data header: the header size, a version word and the password CRC32, each
 * read as a little-endian unsigned 32-bit field from the first 12 bytes.
 */
package dhq.common.util.fileencryption;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class HeaderInfo 
{

	/**
	 * The defaults describe a 128-byte header with a zero CRC, which EncryBuffer sets before
	 * writing.
	 */
	HeaderInfo()
	{
		iSize = 128;
		dwVersion = 61568710;
		dwCRCPSW = 0;
		btReserve = new byte[116];
	}
	
	long iSize;
	long dwVersion;
	long dwCRCPSW;
	byte[] btReserve;
	
	public boolean ParseHeader(byte[] byteHeaders)
	{
		boolean rc = false;
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(byteHeaders));
		try
		{
			iSize = GetInt(byteHeaders, 0);
			dwVersion = GetInt(byteHeaders, 4);
			dwCRCPSW = GetInt(byteHeaders, 8);
			rc = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return rc;
	}
	
	// Reads a little-endian unsigned 32-bit value
	public long GetInt(byte[] bts, int offset)
	{
		int i1 = (int) (bts[offset + 3] & 0xFF);  
		int i2 = (int) (bts[offset + 2] & 0xFF);  
		int i3 = (int) (bts[offset + 1] & 0xFF);  
		int i4 = (int) (bts[offset] & 0xFF);    
		// For example, bytes 80 00 00 00 give 128. The mask with 0xffffffffL keeps values with the
		// top bit set positive, so FF FF FF FF gives 4294967295.
		long anUnsignedInt = (long) ((i1 << 24) | (i2 << 16) | (i3 << 8) | i4) & 0xffffffffL 	;
		return anUnsignedInt;
	}
	
	public byte[] ConstructHeader()
	{		
		ByteArrayOutputStream bao = new ByteArrayOutputStream(128);
		DataOutputStream dos = new DataOutputStream(bao);
		return null;
	}
}
