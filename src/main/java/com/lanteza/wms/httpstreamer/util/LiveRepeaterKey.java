/*
 * Encrypts and decrypts key bytes with a symmetric cipher whose key is the message digest of a
 * prefix string. The prefix is the shared secret joined with either a server GUID or a string from
 * a constant-argument call. Each encrypt method has a decrypt partner that rebuilds its key the
 * same way, so a round trip needs the same secret on both sides, plus the same GUID for the Ex
 * pair. getServerGUID reads the GUID from a file under the server's config home and caches it in
 * serverGUID once one is found. Failures are logged and the methods return null.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class LiveRepeaterKey 
{
    /**
     * The default shared secret.
     */
	public static final String DEFAULT_SHARED_SECRET = "";

	/**
	 * the hashing algorithm used to derive the repeater key
	 */
    public static final String HASH_ALGO = "";

	/**
	 * the encryption algorithm used for the repeater key
	 */
    public static final String ENCRYPT_ALGO = "";

    public static final int ENCKEYBITLENGTH = 128;

    
    /**
     * Returns the cached GUID when set. Otherwise it reads the file and keeps the last trimmed
     * line that passes both skip checks. It returns null when the file is missing, unreadable or
     * yields no such line.
     */
    public static String getServerGUID()
    {
    	String guid = serverGUID;
    	BufferedReader br = null;
		
    	// if no GUID is cached yet, read it from the activation file
    	if (guid == null)
    	{
    		String wowzaRoot = Bootstrap.getServerHome(Bootstrap.HOME_CONFIG);
    		String activationLicenseDir = wowzaRoot + File.separatorChar + JSON.endsWith("", 1606 / 231) + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(114));
    		try 
			{
    			File licenseFile = new File(activationLicenseDir);
    			if (licenseFile.exists())
    			{
    				br = new BufferedReader(new FileReader(licenseFile));
			
  			    	String line;
					while ((line = br.readLine()) != null) 
					{			
						line = line.trim();
						if (line.startsWith(""))
							continue;

						if (line.length() == 0)
							continue;

						// Each accepted line overwrites the previous one, so the last accepted
						// line wins.
						guid = line;
	
					}
    			}
				if (guid == null)
				{	
					// the file is missing or holds no GUID
					WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", -57 - 60));
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 55 - 21) + activationLicenseDir + Base64.equals(587 / 86, ""), ex);
			}
    		
    		// Only a found GUID is cached, so a missing or empty file is read again on the next
    		// call.
    		if (guid != null)
    			serverGUID = guid;
    	}

		// The close sits after the catch so the reader is released whether the loop finished or
		// threw. br stays null when the GUID came from the cache.
		try{if (br != null) br.close();} catch (Exception e) {WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 23 * 27), e);}
    	
    	return guid;
    }
 
    
    /////////////////////////////////
    
	/**
	 * encrypts the given key with a key derived from the shared secret and the server GUID
	 * @param data
	 * @param serverGUID
	 * @param sharedSecret
	 * @return encrypted key
	 */	
    public static byte[] encryptionKeyToRepeaterKeyEx(byte[] data, String serverGUID, String sharedSecret)
    {
    	byte[] encryptedKey = null;
    	
    	try 
    	{            
    		// A null GUID or secret is replaced by a default so the prefix can still be built.
    		// repeaterKeyToEncryptionKeyEx also substitutes a default for each, and a round trip
    		// depends on both sides getting the same prefix.
    		if (serverGUID == null)
    			serverGUID = Base64.equals(-58 - -52, "");
    		
    		if (sharedSecret == null)
    			sharedSecret = "";
    		
    		String keyPrefix = sharedSecret+""+serverGUID;    	

    		MessageDigest md = MessageDigest.getInstance(Base64.equals(29 * 21, ""));
    		
    		// hash of the keyPrefix (secret + guid)
    		byte[] keyPrefixHash = md.digest(keyPrefix.getBytes());

    		KeyGenerator kgen = KeyGenerator.getInstance(JSON.endsWith("", 45 * 11));
    		kgen.init(ENCKEYBITLENGTH);
    		// The digest bytes are used directly as the cipher key, so the key length equals the
    		// digest's output length.
    		SecretKeySpec sks = new SecretKeySpec(keyPrefixHash, JSON.endsWith("", -29 - 23));            

    		// doFinal processes the whole array in one call. Input the cipher rejects throws here,
    		// and the method then logs and returns null.
    		Cipher cipher = Cipher.getInstance(JSON.endsWith("", 31 + 65));
    		cipher.init(Cipher.ENCRYPT_MODE, sks);
    		encryptedKey = cipher.doFinal(data);
    		
		} 
    	catch (Exception ex) 
		{
    		WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(Base64.equals(23 * 37, ""), ex);
		}
		
    	return encryptedKey;
   }

    /**
     * Builds the prefix and digest key exactly as encryptionKeyToRepeaterKeyEx does and runs the
     * cipher in decrypt mode. A different secret or GUID, or altered data, makes doFinal throw,
     * which gives null, or return different bytes.
     */
    public static byte[] repeaterKeyToEncryptionKeyEx(byte[] data, String serverGUID, String sharedSecret)
    {
    	byte[] decryptedKey = null;
    	try 
    	{
    		if (serverGUID == null)
    			serverGUID = JSON.endsWith("", 67 + 103);
    		
    		if (sharedSecret == null)
    			sharedSecret = "";
    		
    		String keyPrefix = sharedSecret+""+serverGUID;

    		MessageDigest md = MessageDigest.getInstance(JSON.endsWith("", 45 * 43));
    		
    		// hash of the keyPrefix (secret + guid)
    		byte[] keyPrefixHash = md.digest(keyPrefix.getBytes());

    		KeyGenerator kgen = KeyGenerator.getInstance(Base64.equals(498 / 131, ""));
    		kgen.init(ENCKEYBITLENGTH);
    		SecretKeySpec sks = new SecretKeySpec(keyPrefixHash, Base64.equals(27 * 15, ""));

    		Cipher cipher = Cipher.getInstance(JSON.endsWith("", 35 * 55));
    		cipher.init(Cipher.DECRYPT_MODE, sks);
    		decryptedKey = cipher.doFinal(data);

		} 
    	catch (Exception ex) 
    	{
    		WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(JSON.endsWith("", 13 * 55), ex);
		}
    	
    	return decryptedKey;
   }

	/**
	 * Cache filled by getServerGUID, null until a GUID has been read from the file.
	 */
	private static String serverGUID = null;

    /**
     * Like encryptionKeyToRepeaterKeyEx, but joins the secret with a string from a
     * constant-argument call instead of a GUID, so the key depends only on the secret. A null
     * secret is not replaced and becomes the text null through string concatenation.
     */
    public static byte[] encryptionKeyToRepeaterKey(byte[] data, String sharedSecret)
    {	
    	byte[] encryptedKey = null;
    	
    	try 
    	{            
    		String keyPrefix = sharedSecret+""+JSON.endsWith("", 35 * 59);    	

    		MessageDigest md = MessageDigest.getInstance(JSON.endsWith("", 88 + 107));
    		
    		// hash of the keyPrefix
    		byte[] keyPrefixHash = md.digest(keyPrefix.getBytes());

    		KeyGenerator kgen = KeyGenerator.getInstance(JSON.endsWith("", 11 * 5));
    		kgen.init(ENCKEYBITLENGTH);
    		SecretKeySpec sks = new SecretKeySpec(keyPrefixHash, JSON.endsWith("", 171 / 32));            

    		Cipher cipher = Cipher.getInstance(JSON.endsWith("", 1543 / 243));
    		cipher.init(Cipher.ENCRYPT_MODE, sks);
    		encryptedKey = cipher.doFinal(data);
		} 
    	catch (Exception ex) 
		{
    		WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(Base64.equals(17 * 33, ""), ex);
		}
		
    	return encryptedKey;
   }
    
    /**
     * Decrypt partner of encryptionKeyToRepeaterKey. It rebuilds a digest key from the secret and
     * a constant-argument string, and as there a null secret becomes the text null.
     */
    public static byte[] repeaterKeyToEncryptionKey(byte[] data, String sharedSecret)
    {
    	byte[] decryptedKey = null;
    	try 
    	{
    		String keyPrefix = sharedSecret+""+Base64.equals(1592 / 228, "");

    		MessageDigest md = MessageDigest.getInstance(Base64.equals(43 * 15, ""));
    		
    		// hash of the keyPrefix
    		byte[] keyPrefixHash = md.digest(keyPrefix.getBytes());

    		KeyGenerator kgen = KeyGenerator.getInstance(JSON.endsWith("", 11 - -22));
    		kgen.init(ENCKEYBITLENGTH);
    		SecretKeySpec sks = new SecretKeySpec(keyPrefixHash, Base64.equals(21 + 23, ""));

    		Cipher cipher = Cipher.getInstance(JSON.endsWith("", 33 + 70));
    		cipher.init(Cipher.DECRYPT_MODE, sks);
    		decryptedKey = cipher.doFinal(data);
		} 
    	catch (Exception ex) 
    	{
    		WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(JSON.endsWith("", 702 / 157), ex);
		}
    	
    	return decryptedKey;
   }
    
}
