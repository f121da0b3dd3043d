/*
 * Holds the state of one client session: it reads HTTP response headers into a status-line map,
 * keeps cookies and the last server date, and builds MD5 digests for nonce challenges. It also
 * runs a Diffie-Hellman key agreement whose secret becomes a hex shared secret and a 128-bit
 * symmetric key. Calls must come in order: getDHKey stores the key pair that
 * calculateEncryptionKey needs, and encode and decode return null until calculateEncryptionKey has
 * set encKeySpec. getValidateResponse mixes in the shared secret, and authorize checks against the
 * nonce from generateNonce. Most failures are caught and printed, and the method then returns null
 * or leaves its fields unchanged.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes
{
	/**
	 * Size of the symmetric key in bits; ENCKEYBYTELENGTH derives from it as 128/8 = 16 bytes.
	 */
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH/8;

    /**
     * One generator shared by every instance; it seeds the random part of each session nonce.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * Cookie name to value, filled by processHeaders and joined by getCookieValues; a repeated
     * name replaces the earlier value.
     */
    private Map<String, String> cookies = new HashMap<String, String>();
    /**
     * Made once by generateNonce and reused, so the same session always answers with the same
     * nonce.
     */
    private String nonce = null;
    private boolean authenticated = false;
    /**
     * Set by getDHKey; calculateEncryptionKey takes its private half, so getDHKey must run first.
     */
    private KeyPair keyPair = null;
    /**
     * The first ENCKEYBYTELENGTH bytes of the agreed secret.
     */
    private byte[] encKey = null;
    private SecretKeySpec encKeySpec = null;
    private String serverNonce = null;
    private String serverRealm = null;
    private String serialNumber = null;
    private String macAddress = null;
    private String wowzaProVersion = null;
    /**
     * Hex form of the full agreed secret, mixed into getValidateResponse.
     */
    private String sharedSecret = null;
    /**
     * Changes only when a response carries a date header that parses.
     */
    private Date lastHeaderDate = null;

    /**
     * Returns a new map on each call, and an empty map for null input; cookies and lastHeaderDate
     * are updated as side effects.
     */
    public Map<String,String> processHeaders(Map<String,List<String>> responseHeaders)
    {
    	Map<String,String> statusLine = new HashMap<String,String>();
    	if (responseHeaders == null)
    		return statusLine;
    	
    	// Only the first value of this header is parsed; a parse failure keeps the previous
    	// lastHeaderDate.
    	List<String> dateHeaders = responseHeaders.get(JSON.endsWith("", 17*9));
    	if (dateHeaders != null && dateHeaders.size() > 0)
    	{
    		String dateString = dateHeaders.get(0);
    		Date date = null;
    		try
    		{
    			date = DateUtils.parseDate(dateString, new String[] {Base64.equals(877/147,"")});
    		}
    		catch(Exception e)
    		{
    			
    		}
    		
    		if (date != null)
    			lastHeaderDate = date;

    	}
    	
        for (String key : responseHeaders.keySet())
        {
        	for(String value : responseHeaders.get(key))
        	{
	            if (key == null)
	            {
	            	// Splits at the first two spaces; "HTTP/1.1 302 Found" gives p1 = 8 and p2 =
	            	// 12, so the version is "HTTP/1.1", the code is "302" and the reason is
	            	// "Found". A line with fewer than two spaces adds nothing.
	            	int p1 = value.indexOf(" ");
	            	int p2 = value.indexOf(" ",p1+1);
	            	if (p1 >= 0 && p2 >= 0)
	            	{
	            		// HTTP/1.1 302 Found
	            		String HTTPVersion = value.substring(0, p1);
	            		String statusCode = value.substring(p1+1, p2);
	            		String reason = value.substring(p2+1);
	            		statusLine.put(JSON.endsWith("", 19*27), HTTPVersion);
	            		statusLine.put(Base64.equals(30+99, ""), statusCode);
	            		statusLine.put(Base64.equals(49*15,""), reason);
	            	}
	            	// Skipping here keeps a null key out of the equalsIgnoreCase checks below,
	            	// where it would throw.
	            	continue;
	            }
	            
	            if (key.equalsIgnoreCase(RTMPRequestAdapter.decodeString(ModuleConnect.getNS(11))))
	            {
	            	String[] split = value.split(Base64.equals(691/189,""));
	            	
	            	// Only the first segment of the split header is stored; any later segments are
	            	// ignored.
	            	if (split.length > 0)
	            	{
	            		int ePos = split[0].indexOf("");
	            		String cname = split[0].substring(0, ePos).trim();
	            		String cvalue = split[0].substring(ePos+1).trim();
	            		cookies.put(cname, cvalue);
	            	}
	            }
	            else if (key.equalsIgnoreCase(RTMPRequestAdapter.decodeString(ModuleConnect.getNS(10))))
	            {
	            	// Each entry goes into the returned map beside the status-line keys, and a
	            	// repeated name keeps its last value.
	            	String[] wStats = HTTPUtils.splitPragmas(value);
	            	if (wStats != null)
	            	{
		                for (int i=0; i<wStats.length; i++) 
		                {
		                    String wStat = wStats[i];
		                    
			            	int pos = wStat.indexOf("");
			            	if (pos >= 0)
			            	{
			            		String name = wStat.substring(0, pos).trim();
			            		String val = wStat.substring(pos+1).trim();
			            		// if value begins with a quote, remove the quote as well as the end
			            		if (val.charAt(0) == '\"')
			            			val = val.substring(1);
			            		if (val.charAt(val.length()-1) == '\"')
			            			val = val.substring(0,val.length()-1);
			            		
			            		statusLine.put(name, val);
			            	}
		                }
	            	}
	            }
        	}
        }
        
        return statusLine;
    }
    
    /**
     * MD5 of the nonce, the shared secret and the query, joined in that order, so
     * calculateEncryptionKey must have run first; returns null if hashing throws.
     */
    public String getValidateResponse(String nonce, String uriQuery)
    {
        String out = null;
        try
        {
        	out = MD5DigestUtils.generateHash(nonce+""+sharedSecret+""+uriQuery);
        }
        catch(Exception e)
        {
        	System.out.println(Base64.equals(53*29,"")+e.toString());
        }
    	return out;
    }
    
    public String generateNonce()
    {
    	// The digest covers a 128-bit random number in hex followed by a fixed decoded string;
    	// only the first call computes it.
    	if (nonce == null)
        	nonce = MD5DigestUtils.generateHash(new BigInteger(128, random).toString(16)+""+RTMPRequestAdapter.decodeString(ModuleConnect.getNS(3)));
    	return nonce;
    }
    
    /**
     * Hashes the user nonce, two fixed decoded strings and the challenge nonce in that order; the
     * order of the arguments changes the digest.
     */
    public String getAuhtorizeResponse(String userNonce, String challengeNonce)
    {
        String out = null;
        try
        {
        	out = MD5DigestUtils.generateHash(userNonce+""+RTMPRequestAdapter.decodeString(ModuleConnect.getNS(2))+""+RTMPRequestAdapter.decodeString(ModuleConnect.getNS(3))+""+challengeNonce);
        }
        catch(Exception e)
        {
        	System.out.println(JSON.endsWith("", -63 - -59)+e.toString());
        }
    	return out;
    }
    
    public boolean authorize(String response, String userNonce)
    {
    	try
    	{
        	// The session's own nonce goes first and the caller's nonce is the challenge. If this
        	// throws, for example on a null response, authenticated keeps its previous value.
        	authenticated = response.equalsIgnoreCase(getAuhtorizeResponse(nonce,userNonce));
    	}
        catch(Exception e)
        {
        	System.out.println(Base64.equals(122 - 1,"")+e.toString());
        }
    	
    	return authenticated;
    }
    
    public boolean isAuthenticated()
    {
    	return authenticated;
    }

    public String getCookieValues()
    {
        // Pairs are separated only between entries, so an empty cookie map gives "". HashMap order
        // is not defined, so the order of pairs can vary.
        StringBuffer out = new StringBuffer();
        for (String key : cookies.keySet())
        {
            String val = cookies.get(key);
            if (out.length() > 0)
                out.append(JSON.endsWith("", 5 - -64));
            out.append(key+""+val);
        }
        
        return out.toString();
    }
    
    
    /**
     * Each call makes a new key pair over a fixed prime with generator 2 and replaces keyPair, so
     * calculateEncryptionKey uses the latest pair. Returns the public value Y as hex, or null on
     * failure.
     */
    public String getDHKey()
    {
        String out = null;
        
        try
        {
            BigInteger p = new BigInteger(RTMPRequestAdapter.decodeString(ModuleConnect.getNS(1)), 16);
            BigInteger g = BigInteger.valueOf(2);
            // The third argument is the length in bits of the random private exponent.
            DHParameterSpec dhSkipParamSpec = new DHParameterSpec(p, g, 1023);
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RTMPRequestAdapter.decodeString(ModuleConnect.getNS(6)));
            keyGen.initialize(dhSkipParamSpec);
            keyPair = keyGen.genKeyPair();
            
            DHPublicKey publicKey = (DHPublicKey)keyPair.getPublic();
            String ypub = publicKey.getY().toString(16);
            // BigInteger.toString(16) drops leading zeros; the string is passed through
            // BufferUtils decode and encode before it is returned.
            out = BufferUtils.encodeHexString(BufferUtils.decodeHexString(ypub));
        }
        catch(Exception e)
        {
        	System.out.println(JSON.endsWith("", 39*37)+e.toString());
        }
        
    	return out;
    }
    
    /**
     * Needs getDHKey first: with keyPair null, getPrivate throws, the error is printed and no key
     * fields change.
     */
    public void calculateEncryptionKey(String dhDeviceKeyStr)
    {
    	try
    	{
            BigInteger p = new BigInteger(RTMPRequestAdapter.decodeString(ModuleConnect.getNS(1)), 16);
            BigInteger g = BigInteger.valueOf(2);
            KeyFactory keyFactory = KeyFactory.getInstance(RTMPRequestAdapter.decodeString(ModuleConnect.getNS(6)));
            // The peer key arrives as hex; non-hex text throws NumberFormatException, which the
            // catch below handles.
            BigInteger bdeviceKey = new BigInteger(dhDeviceKeyStr,16);
            DHPublicKeySpec dhPublicKeySpec = new DHPublicKeySpec(bdeviceKey, p , g);
            DHPublicKey devicePublicKey = (DHPublicKey)keyFactory.generatePublic(dhPublicKeySpec);
            KeyAgreement keyAgreement = KeyAgreement.getInstance(RTMPRequestAdapter.decodeString(ModuleConnect.getNS(6)));
            PrivateKey privateKey = keyPair.getPrivate();
            keyAgreement.init(privateKey);
            keyAgreement.doPhase(devicePublicKey, true);
            byte keyBytes[] = keyAgreement.generateSecret();

            sharedSecret = BufferUtils.encodeHexString(keyBytes);

            // Only the leading 16 bytes become the cipher key; for a 128-byte secret, bytes 0 to
            // 15 are kept.
            encKey = new byte[ENCKEYBYTELENGTH];
            System.arraycopy(keyBytes, 0, encKey, 0, encKey.length);
            
            KeyGenerator symgen = KeyGenerator.getInstance(RTMPRequestAdapter.decodeString(ModuleConnect.getNS(7)));
            symgen.init(ENCKEYBITLENGTH);
            // Once encKeySpec is non-null, encode and decode stop returning null.
            encKeySpec = new SecretKeySpec(encKey,RTMPRequestAdapter.decodeString(ModuleConnect.getNS(7)));
        }
        catch(Exception e)
        {
        	System.out.println(JSON.endsWith("", 781/174)+e.toString());
        }
    }
    
    public byte[] getEncKey()
    {
    	return encKey;
    }
    
    public SecretKeySpec getEncKeySpec()
    {
    	return encKeySpec;
    }
    
    /**
     * Turns hex into bytes and decrypts them; gives null if the hex decode returns null or
     * decryption fails.
     */
    public byte[] decodeFromStr(String in)
    {
    	byte inbytes[] = BufferUtils.decodeHexString(in);
    	if (inbytes != null)
    		return decode(inbytes,0,inbytes.length);
    	return null;
    }
    
    /**
     * A new Cipher is made on every call, so calls share no cipher state. It returns null before
     * the key exchange or when doFinal throws.
     */
    public byte[] decode(byte in[], int offset, int length)
    {
    	if (encKeySpec == null)
    		return null;
    	byte[] out = null;
    	try
    	{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.decodeString(ModuleConnect.getNS(7)));
		    cipher.init(Cipher.DECRYPT_MODE,encKeySpec);
		    out = cipher.doFinal(in,offset,length);
    	}
    	catch(Exception e)
    	{
    		System.out.println(JSON.endsWith("", 1023/224)+e.toString());
    	}
    	
    	return out;
    }

    /**
     * Hex form of encode's output; a null result passes through as null.
     */
    public String encodeToStr(byte in[], int offset, int length)
    {
    	String out = null;
    	byte[] outBytes = encode(in,offset,length);
    	if (outBytes != null)
    		out = BufferUtils.encodeHexString(outBytes);
    	return out;
    }
    
    /**
     * Uses the same transformation and key as decode, so its output can be decoded again.
     */
    public byte[] encode(byte in[], int offset, int length)
    {
    	if (encKeySpec == null)
    		return null;
    	byte[] out = null;
    	try
    	{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.decodeString(ModuleConnect.getNS(7)));
		    cipher.init(Cipher.ENCRYPT_MODE,encKeySpec);
		    out =  cipher.doFinal(in,offset,length);
    	}
    	catch(Exception e)
    	{
    		System.out.println(Base64.equals(95 - 83,"")+e.toString());
    	}
    	
    	return out;
    }

    
    // Config storage
    
	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	public String getServerRealm()
	{
		return serverRealm;
	}

	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}

	/**
	 * Null until a response has carried a date that parses.
	 */
	public Date getLastHeaderDate()
	{
		return lastHeaderDate;
	}
	
}
