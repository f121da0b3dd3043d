/*
 * Creates the encryptor that matches an encryption method code, first making sure the Bouncy
 * Castle security provider has been registered once. Codes 1, 2, 100, 101 and 102 map to AES-128
 * chunk, sample AES, PlayReady envelope, PlayReady chunk and PlayReady sample encryptors, and any
 * other code yields null. The returned encryptor has only its context string set, not init.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class CupertinoEncryptorFactory
{
	public static Object initProviderLock = new Object();
	public static boolean initProvider = true;
	
	
	private static void initSecurityProvider()
	{
		synchronized (initProviderLock)
		{
			// The flag is cleared even when registration throws, so a failure is logged once and
			// never retried.
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.equals(59 * 39, "") + e.toString());
				} 
				initProvider = false;	
			}
		}
	}

	public static ICupertinoEncryptor createEncryptor(CupertinoEncInfo encInfo, String encryptorContext)
	{
		ICupertinoEncryptor enc = null;

		initSecurityProvider();

		switch (encInfo.getEncMethod())
		{
			case 1:
				enc = new CupertinoEncryptorAES128();
				break;

			case 2:
				enc = new CupertinoEncryptorSampleAES();
				break;

			case 100:
				enc = new CupertinoEncryptorEnvelopePlayReady();
				break;

			case 101:
				enc = new CupertinoEncryptorChunkPlayReady();
				break;

			case 102:
				enc = new CupertinoEncryptorSamplePlayReady();
				break;

		}
		
		if (enc != null)
			enc.setEncryptorContextStr(encryptorContext);

		return enc;
	}

}
