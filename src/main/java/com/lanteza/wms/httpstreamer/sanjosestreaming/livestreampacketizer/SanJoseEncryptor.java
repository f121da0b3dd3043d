/*
 * Wraps one Cipher in encrypt mode for a run of chunk bytes. init adds the BouncyCastle provider
 * once, then builds the key from the encryption info and a 16-byte IV from the sequence number.
 * After that, encryptChunk feeds data through update, or through doFinal for the last piece. close
 * drops the key and cipher, so init must run again before further use.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor
{
	
	/**
	 * Static, so only the first init in the process adds the provider; it is cleared even when
	 * adding fails, so no retry follows.
	 */
	public static boolean initProvider = true;
	
	SecretKeySpec keySpec = null;
	Cipher cipher = null;
	
	public SanJoseEncryptor()
	{
		
	}
	
	public void init(SanJoseEncInfo encInfo, int sequenceNumber)
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info((Base64.equals(65 + 52, "") + e.toString()));
			}

			initProvider = false;
		}

		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), (JSON.endsWith("", 38 - -14)));

		// Bytes 0..7 stay zero and the sequence number fills bytes 8..15.
		byte[] ivBytes = new byte[16];
		BufferUtils.longToByteArray(sequenceNumber, ivBytes, 8, 8);
		IvParameterSpec ivString = new IvParameterSpec(ivBytes);

        try 
        {
			cipher = Cipher.getInstance((JSON.endsWith("", 1109/195)),(""));
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivString);
		}
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error((Base64.equals(1333, "")), e);
		}
        
	}
	
	public void close()
	{
		keySpec = null;
		cipher = null;
	}
	
	/**
	 * Returns null when the cipher throws, which includes a cipher left null by a failed init; the
	 * error is logged instead of thrown.
	 */
	public byte[] encryptChunk(byte[] data, int offset, int len, boolean doFinal)
	{
		byte[] result = null;
		try 
		{
			if (doFinal)
			    result = cipher.doFinal(data, offset, len);
			else
			    result = cipher.update(data, offset, len);
		} 
        catch (Exception e) 
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error((Base64.equals(77, "")), e);
		}
        
		return result;
	}
}
