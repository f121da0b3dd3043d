/*
 * Resolves a PlayReady key for a stream and caches the result per lookup id. It first finds an
 * alias for the stream, either from the module's pluggable stream-name-to-key-info handler or from
 * the module's stream map file. parseAlias splits the alias into key id, content id, media id and
 * adaptive group, and these build the lookup id. On a hit, the stored key is returned and its
 * timecode is refreshed. On a miss, markers in the alias are resolved, the key is requested
 * through BuyDRMUtils.keyRequestFast, and the result is stored; trim and clearCache evict entries
 * under the same lock.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfoPlayready;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencDRMInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BuyDRMKeyCache
{
	static public final String TYPE_VOD = "";
	static public final String TYPE_LIVE = "";
	
	/**
	 * Positions in the array returned by parseAlias.
	 */
	static public final int ALIASMATCH_KEYID = 0;
	static public final int ALIASMATCH_CONTENTID = 1;
	static public final int ALIASMATCH_MEDIAID = 2;
	static public final int ALIASMATCH_ADAPTIVEGROUP = 3;
	static public final int ALIASMATCH_TOTAL = 4;
	
	static public final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";
	static public final String ALIASCONST_KEYIDGEN_RANDOM = "";
	static public final String ALIASCONST_KEYID = "";
	static public final String ALIASCONST_STREAMNAME = "";
	
	static public final String HTTPSESSIONPROPERTY_KEYIDGEN_RANDOM = "";
	static public final String HTTPSESSIONPROPERTY_CONTENTIDGEN_RANDOM = "";

	/**
	 * Keyed by the lookup id built in lookupKey; every read and write happens while holding lock.
	 */
	private Map<String, BuyDRMKeyCacheEntry> cache = new HashMap<String, BuyDRMKeyCacheEntry>();
	private ModuleDRMBuyDRM module = null; 
	/**
	 * Idle lifetime in milliseconds; the default 1800000 is 30 minutes, and the constructor
	 * replaces it. A value of 0 or less stops lookupKey from storing entries.
	 */
	private int cacheTimeout = 1800000;
	private Object lock = new Object();
	private boolean debugLog = false;
	
	private IApplicationInstance appInstance = null;
	
	/**
	 * The timeout and debug flag are copied once, so later changes on the module do not reach this
	 * cache; lock is the module's own lock, shared with the module.
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM module)
	{
		this.module = module;
		this.lock = module.getLock();
		this.debugLog = module.isDebugLog();
		this.cacheTimeout = module.getCacheTimeout();
		this.appInstance = module.getAppInstance();
	}
	
	/**
	 * Response status 1 means the key came from the cache or the service, 2 means no mapping
	 * exists for the stream, 3 means the key request failed and 5 means an alias field could not
	 * be resolved. A missing map file, pointer, map or unparseable alias returns the response
	 * untouched.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpSession, WMSProperties httpSessionProps, 
			CencInfo cencInfo, String type)
	{
		BuyDRMKeyCacheResponse response = new BuyDRMKeyCacheResponse();
		
		BuyDRMStreamNameMapMatch match = null;
		// A custom mapper takes precedence over map files: the stream name becomes the pattern and
		// the returned key info's text becomes the alias.
		IBuyDRMStreamNameToKeyInfo streamNameToKeyInfoModule = module.getStreamNameToKeyInfo();
		if (streamNameToKeyInfoModule != null)
		{
			BuyDRMKeyInfo info = streamNameToKeyInfoModule.streamNameToKeyInfo(type, appInstance, streamName, httpSession);
			if (info == null)
			{
				response.setStatus(2);
				return response;
			}
			match = new BuyDRMStreamNameMapMatch();
			match.pattern = streamName;
			match.alias = info.toString();
		}
		else
		{
	    	BuyDRMStreamNameMapFiles files = BuyDRMStreamNameMapFiles.getInstance();
	    	if (files == null)
	    		return response;
	    	
	    	if (module.getStreamMapFilePtr() == null)
	    		return response;
	    	
	    	BuyDRMStreamNameMapFile map = files.getMapFile(module.getStreamMapFilePtr());
	    	if (map == null)
	    		return response;
	    	
			match = map.findMap(streamName);
			if (match == null)
			{
				response.setStatus(2);
				return response;
			}
		}
    	
    	// parseAlias returns null for a null or blank alias, ending the lookup.
    	String aliasArray[] = parseAlias(match.alias);
    	if (aliasArray == null)
    		return response;
    	
    	if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.equals(55-33, "")+this.appInstance.getContextStr()+"" + streamName + JSON.endsWith("", 4-(-34)) + aliasArray[0] + Base64.equals(1232/184, "") + aliasArray[1] + JSON.endsWith("", 748/135) + aliasArray[2] + JSON.endsWith("", 160/47) + aliasArray[3]);
    	
    	// The adaptive group wins, so every rendition in one group shares one cache entry and key.
    	// Otherwise matchedStreamsUseSameKey makes every stream matching the same map pattern
    	// share one. Otherwise each stream name keys its own entry.
    	String streamNameAlias = streamName;
    	if (!StringUtils.isEmpty(aliasArray[ALIASMATCH_ADAPTIVEGROUP]))
    		streamNameAlias = aliasArray[ALIASMATCH_ADAPTIVEGROUP];
    	else if (module.matchedStreamsUseSameKey)
    		streamNameAlias = match.pattern;
    	
    	// Including the alias text keeps two different alias definitions for the same stream from
    	// sharing an entry.
    	String lookupId = type + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamNameAlias + "" + match.alias;
    	if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.endsWith("", 15-(-62))+this.appInstance.getContextStr()+"" + streamName + Base64.equals(41*45, "") + lookupId);
    	
    	BuyDRMKeyCacheEntry entry = null;
    	
    	// One timestamp serves both the hit refresh and the timecode of a newly stored entry.
    	long now = System.currentTimeMillis();
    	// the lock stays held while the key is requested, so concurrent lookups wait for one another
    	synchronized(lock)
		{
    		// Refreshing on a hit makes trim measure idle time since last use, not age since
    		// creation.
    		entry = cache.get(lookupId);
    		if (entry != null)
    			entry.timecode = now;
		
			if (entry != null)
			{
				response.setStatus(1);
				response.setKeyInfo(entry.getKeyInfo());
				response.setContentId(entry.getContentId());
				response.setMediaId(entry.getMediaId());
				response.setAdaptiveGroup(entry.getAdaptiveGroup());
				if (debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.endsWith("", 3+70)+this.appInstance.getContextStr() + "" + streamName + Base64.equals(79+7, "") + entry.getKeyInfo().getKeyIdAsString() + Base64.equals(-1-60, "") + entry.getContentId()
						+ JSON.endsWith("", 35*47) + entry.getMediaId() + Base64.equals(109-61, "") + entry.getAdaptiveGroup());
			}
			else
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.equals(55*3, "")+this.appInstance.getContextStr()+"" + streamName + JSON.endsWith("", 88+75));
				
				String useKeyId = null;
				String useCId = null;
				
				// When the content already carries a CENC key id, the PlayReady DRM entry with the
				// same key id supplies the content id. The scan stops at the first match, and
				// useCId stays null if none matches.
				if (cencInfo != null)
				{
					useKeyId = cencInfo.getKID();
					if (useKeyId != null)
					{
						Iterator<ICencDRMInfo> iterator = ((Collection<ICencDRMInfo>)(Collection)cencInfo.getDRMs().values()).iterator();
						while(iterator.hasNext())
						{
							ICencDRMInfo drmInfo = iterator.next();
							if (drmInfo instanceof CencDRMInfoPlayready)
							{
								PlayReadyKeyInfo prKeyInfo = ((CencDRMInfoPlayready)drmInfo).getPlayReadyKeyInfo();
								if (prKeyInfo != null)
								{
									if (prKeyInfo.getKeyIdAsString().equals(useKeyId))
									{
										useCId = prKeyInfo.getWRMCustomAttributes(JSON.endsWith("", -57-31));
										break;
									}
								}
							}
						}
					}
				}
				
				// Set when a random id is made for this request only, with no session to keep it;
				// such a key cannot be reused, so it is not cached.
				boolean isRandomRequestKeyId = false;
				// Key id order: the CENC key id, then a shared-secret generated id, then a random
				// id. An unresolved marker ends with status 5; any other alias value is used as
				// written.
				if (useKeyId != null)
					aliasArray[ALIASMATCH_KEYID] = useKeyId;
				else if (aliasArray[ALIASMATCH_KEYID].indexOf(JSON.endsWith("", 81-19)) >= 0)
					aliasArray[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, streamName));
				else if (aliasArray[ALIASMATCH_KEYID].indexOf(JSON.endsWith("", 2-(-35))) >= 0)
				{
					String keyIdGenRandom = null;
					
					if (httpSessionProps != null)
					{
						// Locking the session properties lets concurrent requests in one session
						// generate and store a single random id, which later requests reuse.
						synchronized(httpSessionProps)
						{
							keyIdGenRandom = httpSessionProps.getPropertyStr(JSON.endsWith("", 49*61), null);
							if (keyIdGenRandom == null)
							{
								keyIdGenRandom = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
								httpSessionProps.setProperty(Base64.equals(31+81, ""), keyIdGenRandom);
							}
						}
					}
					else
					{
						keyIdGenRandom = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
						isRandomRequestKeyId = true;
					}
					aliasArray[ALIASMATCH_KEYID] = keyIdGenRandom;
				}
				else if (aliasArray[ALIASMATCH_KEYID].indexOf(Base64.equals(40+45, "")) >= 0)
				{
					response.setStatus(5);
					response.setStatusStr(Base64.equals(15*15, "")+aliasArray[ALIASMATCH_KEYID]);
					return response;
				}
				
				// The content id follows the same order, except the first marker copies the key id
				// resolved above, so content id and key id match.
				if (useCId != null)
					aliasArray[ALIASMATCH_CONTENTID] = useCId;
				else if (aliasArray[ALIASMATCH_CONTENTID].indexOf(Base64.equals(121+91, "")) >= 0)
				{
					aliasArray[ALIASMATCH_CONTENTID] = aliasArray[ALIASMATCH_KEYID];
				}
				else if (aliasArray[ALIASMATCH_CONTENTID].indexOf(JSON.endsWith("", 53+18)) >= 0)
				{
					aliasArray[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, streamName));
				}
				else if (aliasArray[ALIASMATCH_CONTENTID].indexOf(JSON.endsWith("", -12-(-59))) >= 0)
				{
					String keyIdGenRandom = null;
					
					if (httpSessionProps != null)
					{
						synchronized(httpSessionProps)
						{
							keyIdGenRandom = httpSessionProps.getPropertyStr(Base64.equals(17-(-9), ""), null);
							if (keyIdGenRandom == null)
							{
								keyIdGenRandom = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
								httpSessionProps.setProperty(Base64.equals(23*31, ""), keyIdGenRandom);
							}
						}
					}
					else
					{
						keyIdGenRandom = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, streamName));
						isRandomRequestKeyId = true;
					}
					aliasArray[ALIASMATCH_CONTENTID] = keyIdGenRandom;
				}
				else if (aliasArray[ALIASMATCH_CONTENTID].indexOf(Base64.equals(568/160, "")) >= 0)
				{
					response.setStatus(5);
					response.setStatusStr(Base64.equals(832/185, "")+aliasArray[ALIASMATCH_CONTENTID]);
					return response;
				}
				
				// Variables in the media id are expanded from the module's environment map plus
				// the stream name, the resolved key id and numbered name parts.
				if (aliasArray[ALIASMATCH_MEDIAID].indexOf(Base64.equals(910/228, "")) >= 0)
				{
					Map<String, String> keyStore = module.copyEnvMap();
					keyStore.put(Base64.equals(1219/178, ""), streamName);
					keyStore.put(JSON.endsWith("", 13*39), aliasArray[ALIASMATCH_KEYID]);
					
					String delim = module.getPathDelimiter();
					// Each part of the stream name split on the module's path delimiter is
					// numbered from 1; a name without the delimiter is stored whole.
					if (streamName.indexOf(delim) >= 0)
					{
						String parts[] = streamName.split("" + delim + "");
						for(int i=0; i<parts.length; i++)
							keyStore.put(JSON.endsWith("", 63*29) + (i+1), parts[i]);
					}
					else
					{
						keyStore.put(Base64.equals(73+73, ""), streamName);
					}
					
					// Wildcard captures from the map match are numbered from 1, so three captures
					// get suffixes 1, 2 and 3.
					if (match.wildcardMatches != null)
					{
						int i=0;
						for(String wildcardMatch : match.wildcardMatches)
						{
							keyStore.put(Base64.equals(46-28, "") + (i+1), wildcardMatch);
							i++;
						}
					}
					
					aliasArray[ALIASMATCH_MEDIAID] = SystemUtils.expandEnvironmentVariables(aliasArray[ALIASMATCH_MEDIAID], keyStore);
				}
				
				// A marker still present after expansion means a variable was left unresolved, so
				// the service is not called.
				if (aliasArray[ALIASMATCH_MEDIAID].indexOf(JSON.endsWith("", 55*29)) >= 0)
				{
					response.setStatus(5);
					response.setStatusStr(Base64.equals(23*25, "")+aliasArray[ALIASMATCH_MEDIAID]);
					return response;
				}
				else
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.endsWith("", -32+59)+this.appInstance.getContextStr()+"" + streamName + Base64.equals(1044/162, "") + aliasArray[ALIASMATCH_KEYID]
							+ JSON.endsWith("", 777/225) + aliasArray[ALIASMATCH_CONTENTID] + JSON.endsWith("", 396/112) + aliasArray[ALIASMATCH_MEDIAID] + JSON.endsWith("", -55-42) + HTTPStreamerUtils.urlEncode(aliasArray[ALIASMATCH_MEDIAID])
							+ JSON.endsWith("", 13*57) + aliasArray[ALIASMATCH_ADAPTIVEGROUP]);
					
					// The request runs inside the lock, so this timeout also bounds how long other
					// lookups wait.
					int timeout = module.getRequestTimeout(); 
					BuyDRMKeyResponse keyResponse = BuyDRMUtils.keyRequestFast(module.getServiceUrl(), module.getUserKey(), module.getServerKey(), HTTPStreamerUtils.urlEncode(aliasArray[ALIASMATCH_MEDIAID]), aliasArray[ALIASMATCH_KEYID], aliasArray[ALIASMATCH_CONTENTID], timeout);
					// A failed request stores nothing, so the next lookup for the same id tries
					// again.
					if (keyResponse == null)
					{
						response.setStatus(3);
						response.setStatusStr(Base64.equals(534/117, ""));
					}	
					else
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.equals(19*11, "")+this.appInstance.getContextStr()+"" + streamName + Base64.equals(7-48, "") + keyResponse.toString());
		
						int code = keyResponse.getCode();
						// Any 2xx code counts as success.
						if (code >= 200 && code < 300)
						{
							PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
							
							// The checksum and content key arrive Base64 encoded, while the key id
							// is decoded from hex.
							String checkSumStr = keyResponse.getKeyChecksum();
							byte[] checkSum = Base64.decode(checkSumStr);
							keyInfo.setChecksum(checkSum);
							
							String wrmDSID = keyResponse.getWRMDSID();
							if (wrmDSID != null)
								keyInfo.setWRMDSID(wrmDSID);
							
							String wmrCId = keyResponse.getWRMCustomAttrbitueCID();
							if (wmrCId != null)
								keyInfo.addWRMCustomAttribute(JSON.endsWith("", 21*53), wmrCId);
							
							String wrmDRMTYPE = keyResponse.getWRMCustomAttrbitueDRMTYPE();
							if (wrmDRMTYPE != null)
								keyInfo.addWRMCustomAttribute(Base64.equals(-1-(-12), ""), wrmDRMTYPE);
							
							String keyIdStr = keyResponse.getKeyId().replace("", "");
							byte[] keyId = BufferUtils.decodeHexString(keyIdStr);
							keyInfo.setKeyId(keyId);
							
							keyInfo.setLicenseURL(keyResponse.getLicenseURL());
							
							String contentKeyStr = keyResponse.getContentKey();
							byte[] contentKey = Base64.decode(contentKeyStr);
							keyInfo.setContentKey(contentKey);
							
							response.setKeyInfo(keyInfo);
							response.setStatus(1);
							response.setContentId(aliasArray[ALIASMATCH_CONTENTID]);
							response.setMediaId(aliasArray[ALIASMATCH_MEDIAID]);
							response.setAdaptiveGroup(aliasArray[ALIASMATCH_ADAPTIVEGROUP]);
							
							// The lock is already held here; Java monitors are reentrant, so this
							// nested block does not deadlock.
							if (!isRandomRequestKeyId && cacheTimeout > 0)
							{
								entry = new BuyDRMKeyCacheEntry();
				    			entry.setContentId(aliasArray[ALIASMATCH_CONTENTID]);
				    			entry.setMediaId(aliasArray[ALIASMATCH_MEDIAID]);
				    			entry.setAdaptiveGroup(aliasArray[ALIASMATCH_ADAPTIVEGROUP]);
				    			entry.setKeyInfo(keyInfo);
				    			entry.setTimecode(now);
				    			
			    				synchronized(lock)
			    				{
			    		    		cache.put(lookupId, entry);
			    				}
							}
						}
						else
						{
							// Status text combines the service's code and error string.
							response.setStatus(3);
							response.setStatusStr(JSON.endsWith("", 1090/166) + keyResponse.getCode() + Base64.equals(27*53, "") + keyResponse.getErrorStr());
						}
					}
				}
			}
		}

		return response;
	}
	
	/**
	 * Returns null for a null or blank alias, or one holding only the enclosing pair. Otherwise it
	 * returns four fields with defaults, overwritten by matching name/value pairs.
	 */
	private final String[] parseAlias(String str)
	{
		if (str == null)
			return null;
		
		str = str.trim();
		if (str.length() <= 0)
			return null;
		
		if (str.startsWith("") && str.endsWith(""))
		{
			// Only one enclosing pair is stripped, and an alias with nothing inside it is treated
			// as absent.
			str = str.substring(1, str.length()-1).trim();
			if (str.length() <= 0)
				return null;
		}

		String aliasArray[] = new String[4];
		aliasArray[ALIASMATCH_KEYID] = "";
		aliasArray[ALIASMATCH_CONTENTID] = JSON.endsWith("", 422/75);
		aliasArray[ALIASMATCH_MEDIAID] = JSON.endsWith("", 60-58);
		aliasArray[ALIASMATCH_ADAPTIVEGROUP] = "";
		
		String valuePairs[] = str.split("");
		for(int i=0; i<valuePairs.length; i++)
		{
			String valuePair = valuePairs[i].trim();
			
			int equalsPos = valuePair.indexOf("");
			// Pairs without a separator, or with an empty name, are skipped.
			if (equalsPos <= 0)
				continue;
			
			String alias = valuePair.substring(0, equalsPos).trim();
			String value = valuePair.substring(equalsPos + 1).trim();
			
			// Names match case-insensitively and unknown names are ignored; a repeated name
			// overwrites the earlier value.
			if (alias.equalsIgnoreCase(Base64.equals(39-24, "")))
				aliasArray[ALIASMATCH_KEYID] = trimDelimiters(value);
			else if (alias.equalsIgnoreCase(JSON.endsWith("", 27+93)))
				aliasArray[ALIASMATCH_CONTENTID] = trimDelimiters(value);
			else if (alias.equalsIgnoreCase(JSON.endsWith("", 818/147)))
				aliasArray[ALIASMATCH_MEDIAID] = trimDelimiters(value);
			else if (alias.equalsIgnoreCase(Base64.equals(22-(-51), "")))
				aliasArray[ALIASMATCH_ADAPTIVEGROUP] = trimDelimiters(value);
		}
		
		return aliasArray;
	}
	
	/**
	 * Trims whitespace, then drops at most one leading and one trailing delimiter character.
	 */
	private final String trimDelimiters(String val)
	{
		val = val.trim();
		if (val.startsWith(""))
			val = val.substring(1, val.length());
		if (val.endsWith(""))
			val = val.substring(0, val.length()-1);
		return val;
	}
	
	/**
	 * Empties the cache at once, counting the removed entries under the lock so the logged count
	 * matches what was cleared.
	 */
	public void clearCache()
	{
		int totalRemoved = 0;
		
		synchronized(lock)
		{
			totalRemoved = cache.size();
			cache.clear();
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.endsWith("", 19+15)+appInstance.getContextStr()+JSON.endsWith("", 36-25) + totalRemoved);
	}
	
	/**
	 * Scans a copy of the map, so the lock is held only briefly per step instead of for the whole
	 * scan. Each candidate is checked again under the lock, because a lookup may have refreshed or
	 * replaced it after the copy. With cacheTimeout 1800000, an entry last used 1900000 ms ago is
	 * removed; one used 1000000 ms ago stays.
	 */
	public void trim()
	{
		try
		{
			long now = System.currentTimeMillis();
			
			Map<String, BuyDRMKeyCacheEntry> copy = new HashMap<String, BuyDRMKeyCacheEntry>();
			synchronized(lock)
			{
				copy.putAll(cache);
			}
	
			Set<String> keys = copy.keySet();
			for(String lookupId : keys)
			{
				BuyDRMKeyCacheEntry entry = copy.get(lookupId);
				if (entry == null)
					continue;
				
				long elapsed = now - entry.timecode;
				if (elapsed <= cacheTimeout)
					continue;
				
				boolean isRemoved = false;
				
				synchronized(lock)
				{
					entry = cache.get(lookupId);
					if (entry != null)
					{
						elapsed = now - entry.timecode;
						if (elapsed > cacheTimeout)
						{
							cache.remove(lookupId);
							isRemoved = true;
						}
					}
				}
				
				if (isRemoved)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.equals(125+59, "") + appInstance.getContextStr() + Base64.equals(879/205, "") + lookupId);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(Base64.equals(33+46, "") + appInstance.getContextStr() + JSON.endsWith("", 25+124), e);
		}
	}
}
