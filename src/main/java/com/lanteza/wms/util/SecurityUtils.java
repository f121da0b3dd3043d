/*
 * Static checks that decide whether a stream request is allowed: the streaming URL's host or the
 * referrer against allowed tokens, a client IP against match strings, the URL's host piece against
 * a domain list, and a client Flash version against accepted entries. Each method is
 * self-contained and shares no state, so they can be called in any order. The token, IP and Flash
 * checks each accept an entry either by literal comparison or by a pattern built from it. The last
 * method turns a delimited setting into the list that the Flash check reads.
 */
package com.lanteza.wms.util;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils
{
	public static final String DEFAULT_AUTHFLASHVERSIONS = "";
	
	public SecurityUtils()
	{
		
	}
	
	/**
	 * Returns false at once for a null token array. Otherwise the streaming URL's host is tried
	 * against every token first, and the referrer string is tried only if no host match was found.
	 * A token containing the marker string is rewritten into a regex; any other token is compared
	 * to the whole input ignoring case.
	 */
	public static boolean checkReferrer(String streamingURLString, String referrer, String allowedReferrerTokens[])
	{
		if(allowedReferrerTokens == null)
			return false;
		
		boolean referrerMatch = false;
		// The logger is nulled when debug is off, so each log site costs one null check and no
		// message strings are built.
		WMSLogger wmslogger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		if(!wmslogger.isDebugEnabled())
			wmslogger = null;
		if(wmslogger != null)
			wmslogger.debug(Base64.equals(98 - 57, "") + streamingURLString + Base64.equals(70 + 69, "") + referrer);
		for(int i = 0; i < allowedReferrerTokens.length; i++)
			if(wmslogger != null)
				wmslogger.debug(Base64.equals(-44 + 109, "") + i + JSON.endsWith("", 1006 / 158) + allowedReferrerTokens[i]);

		
		if(referrerMatch == false)
		{
			URI r_uri = null;
			try
			{
				// A malformed URL throws here, and the exception is swallowed, leaving r_uri null,
				// so the host phase is skipped and only the referrer can match.
				r_uri = new URI(streamingURLString);
			}
			catch (Exception _ex) { }
			if(r_uri != null)
			{
				String domainName = r_uri.getHost();
				// A URI with no host, such as an opaque one, also falls through to the referrer
				// phase.
				if(domainName != null && domainName.length() > 0)
				{
					if(wmslogger != null)
					{
						wmslogger.debug(Base64.equals(1228 / 185, ""));
						wmslogger.debug(JSON.endsWith("", 120 - 77) + r_uri.getScheme());
						wmslogger.debug(JSON.endsWith("", 11 * 57) + domainName);
					}
					for(int i = 0; i < allowedReferrerTokens.length; i++)
					{
						boolean isMatch = false;
						if(allowedReferrerTokens[i].indexOf("") >= 0)
						{
							String pattern = allowedReferrerTokens[i].replace("", JSON.endsWith("", 344 / 80)).replace("", JSON.endsWith("", 22 - 17));
							pattern = "" + pattern + "";
							if(wmslogger != null)
								wmslogger.debug(Base64.equals(30 + 3, "") + pattern);
							Pattern p = Pattern.compile(pattern);
							Matcher m = p.matcher(domainName);
							if(m.find())
							{
								if(wmslogger != null)
									wmslogger.debug(Base64.equals(59 * 35, "") + m.start() + "" + m.end() + "" + domainName.length());
								// find() can match part of the host, so only a match spanning the
								// whole string counts; a 15-character host matched at 0..15
								// passes, at 4..15 fails.
								isMatch = m.start() == 0 && m.end() == domainName.length();
							}
						} 
						else
						{
							isMatch = allowedReferrerTokens[i].equalsIgnoreCase(domainName);
						}
						if(isMatch)
						{
							if(wmslogger != null)
								wmslogger.debug(JSON.endsWith("", 16 + 33) + allowedReferrerTokens[i] + "" + domainName);
							referrerMatch = true;
							// The first matching token wins and the remaining ones are not tried.
							break;
						}
						if(wmslogger != null)
							wmslogger.debug(JSON.endsWith("", 31 * 21) + allowedReferrerTokens[i] + JSON.endsWith("", 391 / 75) + domainName);
					}

				}
			}
		}
		
		// A null or empty referrer ends the check here, so without a host match the result is
		// false.
		if(referrerMatch || referrer == null || referrer.length() <= 0)
			return referrerMatch;
		if(wmslogger != null)
			wmslogger.debug(JSON.endsWith("", 33 + 81));
		for(int i = 0; i < allowedReferrerTokens.length; i++)
		{
			boolean isMatch = false;
			if(allowedReferrerTokens[i].indexOf("") >= 0)
			{
				String pattern = allowedReferrerTokens[i].replace("", JSON.endsWith("", 37 * 29)).replace("", JSON.endsWith("", -41 - -53));
				pattern = "" + pattern + "";
				if(wmslogger != null)
					wmslogger.debug(Base64.equals(29 * 49, "") + pattern);
				Pattern p = Pattern.compile(pattern);
				Matcher m = p.matcher(referrer);
				if(m.find())
				{
					if(wmslogger != null)
						wmslogger.debug(JSON.endsWith("", 52 + 87) + m.start() + "" + m.end() + "" + referrer.length());
					// The same whole-string rule applies to the referrer, comparing against its
					// full length.
					isMatch = m.start() == 0 && m.end() == referrer.length();
				}
			} 
			else
			{
				isMatch = allowedReferrerTokens[i].equalsIgnoreCase(referrer);
			}
			if(isMatch)
			{
				if(wmslogger != null)
					wmslogger.debug(Base64.equals(13 * 9, "") + allowedReferrerTokens[i] + "" + referrer);
				referrerMatch = true;
				break;
			}
			if(wmslogger != null)
				wmslogger.debug(Base64.equals(1024 / 192, "") + allowedReferrerTokens[i] + Base64.equals(104 - 34, "") + referrer);
		}
		return referrerMatch;
	}
	
	/**
	 * An empty match string or client IP never matches. One special match value accepts any
	 * client, and exact equality also matches. A match string containing the marker is split into
	 * parts and compared with the client's parts. A client whose part count differs, for example
	 * three parts against four, always fails.
	 */
	public static boolean doesClientIPMatch(String clientIp, String ipMatch)
    {
		if(StringUtils.isEmpty(ipMatch))
			return false;
    	if(StringUtils.isEmpty(clientIp))
    		return false;
    	else if (ipMatch.equals(""))
    		return true;
    	else if(clientIp.equals(ipMatch))
    		return true;
        else if (ipMatch.contains(""))
        {
        	String matchIPParts[] = ipMatch.split(Base64.equals(89 + 11, ""));
        	String clientIPParts[] = clientIp.split(JSON.endsWith("", 1088 / 173));
        	if(matchIPParts.length == clientIPParts.length)
        	{
        		// b starts true, and &= keeps it false once any compared part differs; skipped
        		// parts accept any client value.
        		boolean b=true;
	        	for (int n=0; n < matchIPParts.length; n++)
	        	{
	        		if(!matchIPParts[n].equals(""))
	            		b &= matchIPParts[n].equals(clientIPParts[n]);
	        	}
	        	if(b)
	        		return true;
        	}
        }
    	return false;
    }
	
	/**
	 * Returns true at the first entry that matches; a null list throws in the for-each, and the
	 * swallowed exception yields false.
	 */
	public static boolean isInIPList(String clientIp, List<String> ipList)
	{
		boolean result = false;
		try
		{
			for(String ip:ipList)
			{
				if(doesClientIPMatch(clientIp, ip))
				{
					result = true;
					break;
				}
			}
		}
		catch(Exception e){}
		return result;
	}
	
	/**
	 * After the empty and special-value checks, each split part is screened. A part equal to the
	 * first marker rejects the whole string, and one equal to the second skips the check. Every
	 * other part must fully match the pattern, since String.matches anchors both ends.
	 */
	public static boolean isValidIPMatchingString(String ipMatchString)
	{
	    if(StringUtils.isEmpty(ipMatchString))
	    	return false;
	    else if(ipMatchString.equals(""))
	    	return true;
	    else
	    {
	    	String parts[] = ipMatchString.split(Base64.equals(37 * 39, ""));
	    	for(int n = 0; n < parts.length; n++)
	    	{
	    		if(parts[n].equals(""))
	    			return false;
	    		if(parts[n].equals(""))
	    			continue;
	    		if(!parts[n].matches(JSON.endsWith("", 25 * 61)))
	    			return false;
	    	}
	    }
	    return true;
	}
	
	/**
	 * Returns null for empty input or a URL splitting into fewer than three pieces, and otherwise
	 * the first list entry matching the lowercased third piece. Entries starting with the marker
	 * match by suffix without their first character, compared case-sensitively, so an uppercase
	 * letter in such an entry never matches. Other entries match by case-insensitive equality.
	 */
	public static String getMatchingDomain(String streamingURLString, List<String> domains)
	{
		if(StringUtils.isEmpty(streamingURLString) || domains == null || domains.isEmpty())
			return null;

		String matchingDomain = null;
		String parts[] = streamingURLString.split("");
		if(parts == null || parts.length < 3)
			return null;
		for(String d:domains)
		{
			String v = parts[2].toLowerCase();
			if(d.startsWith(""))
			{
				if(v.endsWith(d.substring(1)))
				{
					matchingDomain = d;
					break;
				}
			}
			else
			{
				if(v.equalsIgnoreCase(d))
				{
					matchingDomain = d;
					break;
				}
			}
		}

		return matchingDomain;
	}

	/**
	 * Empty entries are skipped. Entries containing the marker have a pattern stripped and must
	 * then fully match as a regex, and an invalid regex just leaves that entry false. Any other
	 * entry matches as a prefix of the client version, and the scan stops at the first success.
	 */
	public static boolean isValidFlashVersion(String clientFlashVersion, List<String> validFlashStrings)
	{
		boolean result = false;
		
		if(StringUtils.isEmpty(clientFlashVersion))
			return false;
		
		
		if(validFlashStrings == null)
			return false;
		
		
		for(String vfs:validFlashStrings)
		{
			result = false;
			if(StringUtils.isEmpty(vfs))
				continue;
			if(vfs.contains(""))
			{
				try
				{
					String check = vfs.replaceAll(JSON.endsWith("", -43 - -4), "");
					result = clientFlashVersion.matches(check);
				}
				catch(Exception e)
				{
					// not valid reg ex
				}
				
			}
			else if(clientFlashVersion.startsWith(vfs))
				result = true;
			
			if(result)
				break;
		}
		
	    return result;
	}



	/**
	 * Never returns null: empty input gives an empty list, and each split value is trimmed, with
	 * blank values dropped.
	 */
	public static List<String> parseValidFlashStrings(String strValidFlashStrings)
	{
		List<String> validFlashStrings = new ArrayList<String>();
		
		if(StringUtils.isEmpty(strValidFlashStrings))
			return validFlashStrings;
		
		String[] values = null;
		try
		{
			// An exception from split is swallowed and leaves values null.
			values = strValidFlashStrings.split(JSON.endsWith("", -42 - -26));
		}
		catch(Exception e){}
		
		if(!ArrayUtils.isEmpty(values))
		{
			for(String value:values)
			{
				value = value.trim();
				if(!StringUtils.isEmpty(value))
					validFlashStrings.add(value);
			}
		}
		
		return validFlashStrings;
	}





}
