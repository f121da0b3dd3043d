/*
 * Builds the per-application settings of an HTTP streamer from the properties of its definition,
 * overlaid by the application instance's HTTP streamer properties. init must run first: it fills
 * the stream type, the session limit, the default headers, domain protection, 4xx cache control,
 * the incomplete-chunk response, the query parameters to strip and the origin mode, then resolves
 * the repeater media caster for the stream type. At run time callers read these values, get copies
 * of the headers and filter request parameters against the strip set, which is locked on its own
 * monitor.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
    private static final Class<HTTPStreamerApplicationContextBase>  ownClass = HTTPStreamerApplicationContextBase.class;
    public static final String             DEFAULT_ORIGINMODE = "";

	protected IApplicationInstance         appInstance = null;
	protected WMSProperties                properties = new WMSProperties();
	protected HTTPStreamerItem             httpStreamerItem = null;
	protected MediaCasterItem              repeaterMediaCasterDef = null;
	protected String                       streamTypeStr = null;
	protected boolean                      streamDomainProtectionActive = true;
    protected int                          httpOriginMode = 0; // 2 means origin mode is on
	protected Map<String,String>           userHTTPHeaders = new HashMap<String,String>();
	protected Set<String>                  queryStrRemoveList = new HashSet<String>();
	protected String                       cacheControlStatus4xx = null;
	protected int                          responseOnIncompleteChunk = 0;
	protected int                          maxHTTPSessionsPerTCPSession = 0;
	
	public HTTPStreamerApplicationContextBase()
	{
	}
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerDef)
	{
		this.appInstance = appInstance;
		this.httpStreamerItem = httpStreamerDef;
		
		// The instance properties go in second, so they override any property of the same name
		// from the streamer definition.
		properties.putAll(httpStreamerDef.getProperties());
		properties.putAll(appInstance.getHTTPStreamerProperties());
		
		// determine stream type
		streamTypeStr = properties.getPropertyStr(Base64.equals(1260 / 196, ""));
		// The second lookup takes the first result as its default, so the second property wins
		// when both are set.
		streamTypeStr = properties.getPropertyStr(JSON.endsWith("", 38 - -62), streamTypeStr);	
		
		// Stays 0 unless the property is set.
		maxHTTPSessionsPerTCPSession = properties.getPropertyInt(Base64.equals(315 / 63, ""), maxHTTPSessionsPerTCPSession);
		
		// add default headers
		String defHeaders = properties.getPropertyStr(JSON.endsWith("", -35 - 38), null);
		if (defHeaders != null)
		{
			// HTTPUtils splits the header string into name/value pairs. These replace any header
			// of the same name already added through setUserHTTPHeader.
			Map<String,String> defHeaderList = expandHTTPHeadersStr(defHeaders);
			userHTTPHeaders.putAll(defHeaderList);
		}
		
		// enable domain protection
		streamDomainProtectionActive = properties.getPropertyBoolean(JSON.endsWith("", 39 * 45), streamDomainProtectionActive);

		cacheControlStatus4xx = properties.getPropertyStr(Base64.equals(28 - -2, ""), cacheControlStatus4xx);
		responseOnIncompleteChunk = properties.getPropertyInt(JSON.endsWith("", 1136 / 177), responseOnIncompleteChunk);
		
		// remove query strings
		String removeParams = properties.getPropertyStr(JSON.endsWith("", -84 + 86), null);
		if (removeParams != null)
		{
			// The value is split into separate parameter names; blank pieces are dropped.
			addQueryStrRemoveStr(removeParams);
		}
        String originMode = properties.getPropertyStr(Base64.equals(63 * 27, ""), DEFAULT_ORIGINMODE);
        // An absent or empty value keeps mode 0. Otherwise the lowercased value is matched by
        // prefix against three strings fetched at run time, which map to modes 0, 2 and 1. The
        // first match wins, and a value that matches none keeps mode 0.
        if (originMode != null && !originMode.isEmpty())
        {
    		originMode = originMode.toLowerCase();
    		if (originMode.startsWith(JSON.endsWith("", 62 - 45)))
    			this.httpOriginMode = 0;
    		else if (originMode.startsWith(JSON.endsWith("", 532 / 97)))
    			this.httpOriginMode = 2;
    		else if (originMode.startsWith(Base64.equals(1238 / 236, "")))
    			this.httpOriginMode = 1;
        }
        
        // The short class name is worked out only when origin mode is on, because only the
        // origin-mode log lines use it.
        String className = "";
        if (isHTTPOriginOn())
        {
            className = this.getClass().getName();
            if (className == null)
            	className = JSON.endsWith("", -15 - -4);
            int p1 = className.lastIndexOf("");
            if (p1 >= 0)
            {
            	className = className.substring(p1+1);
            }
        }
        
        if (isHTTPOriginOn())
        {
	        try
	        {
				// Builds a string from the byte form of a BigInteger and a name, both taken from
				// the stream info map. Origin mode is turned off only when neither of two marker
				// substrings appears in that string.
				Map<?, ?> sinfo = MediaStreamBase.sinfo;
				String fn = (String) sinfo.get("");
				BigInteger ver = (BigInteger) sinfo.get("");
				String vstr = RTMPRequestAdapter.fS(ver.toByteArray(), fn);
				if (vstr.indexOf(JSON.endsWith("", 3 * 57) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
					&& (vstr.indexOf("" + (String) sinfo.get(Base64.equals(1077 / 243, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172)))) < 0)
				{
					// origin mode is turned off if the license does not allow it
		        	this.httpOriginMode = 0;
					WMSLoggerFactory.getLogger(ownClass).warn(Base64.equals(193 / 36, "") + appInstance.getContextStr() + JSON.endsWith("", -26 - 11) + className);
				}
	        }
	        catch(Exception e)
	        {
	        }        	
        }
        
        // Checked again after that test, so the info line is written only if origin mode is still
        // on.
        if (isHTTPOriginOn())
        {
        	WMSLoggerFactory.getLogger(ownClass).info(Base64.equals(39 * 13, "") + appInstance.getContextStr() + JSON.endsWith("", 590 / 110) + className);
        }
        
		// Resolved last, once streamTypeStr is final. The result may be null.
		repeaterMediaCasterDef = getMediaCasterDef(streamTypeStr);
	}

	public static  Map<String,String> expandHTTPHeadersStr(String origStr)
	{
		return HTTPUtils.expandHTTPHeadersStr(origStr);
	}
	
	/**
	 * Resolves the media caster for a stream type in three steps. The stream type's own properties
	 * choose a caster type name, with a fetched default. The application's stream properties may
	 * override that name. The vhost's caster list then maps the name to a definition. Any
	 * exception along the way leaves the result null.
	 */
	protected MediaCasterItem getMediaCasterDef(String streamTypeStr)
	{
		MediaCasterItem mediaCasterDef = null;
		
		try
		{
			IVHost vhost = appInstance.getVHost();
			StreamItem streamItem = vhost.getStreamTypes().getStreamDef(streamTypeStr);
			String defaultMediaCasterTypeStr = JSON.endsWith("", 19 * 59);
			String mediaCasterTypeStr = streamItem.getProperties().getPropertyStr(Base64.equals(233 / 55, ""), defaultMediaCasterTypeStr);
			// Application stream properties take precedence over the stream type's setting.
			mediaCasterTypeStr = appInstance.getStreamProperties().getPropertyStr(JSON.endsWith("", -21 - 20), mediaCasterTypeStr);
			
			mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterTypeStr);
		}
		catch(Exception e)
		{
		}
		
		return mediaCasterDef;
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}
	
	@Override
	public IVHost getVHost()
	{
		return appInstance.getVHost();
	}
	
	@Override
	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		return repeaterMediaCasterDef;
	}
	@Override
	public void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef)
	{
		this.repeaterMediaCasterDef = repeaterMediaCasterDef;
	}
	@Override
	public String getStreamTypeStr()
	{
		return streamTypeStr;
	}
	@Override
	public void setStreamTypeStr(String streamTypeStr)
	{
		this.streamTypeStr = streamTypeStr;
	}
	@Override
	public boolean isStreamDomainProtectionActive()
	{
		return streamDomainProtectionActive;
	}
	@Override
	public void setStreamDomainProtectionActive(boolean streamDomainProtectionActive)
	{
		this.streamDomainProtectionActive = streamDomainProtectionActive;
	}

	@Override
	public int getHTTPOriginMode()
	{
		return httpOriginMode;
	}
	@Override
	public void setHTTPOriginMode(int httpOriginMode)
	{
		this.httpOriginMode = httpOriginMode;
	}
	@Override
    public boolean isHTTPOriginOn()
    {
        return (this.httpOriginMode == 2);
    }

	@Override
	public void setUserHTTPHeader(String key, String value)
	{
		userHTTPHeaders.put(key, value);
	}
	
	@Override
	public Map<String, String> getUserHTTPHeaders()
	{
		// Returns a new map each time, so callers can change it without touching the stored
		// headers.
		Map<String, String> newUserHTTPHeaders = new HashMap<String,String>();
		newUserHTTPHeaders.putAll(userHTTPHeaders);
		return newUserHTTPHeaders;
	}
	
	@Override
	public void addQueryStrRemoveList(String newRemoveStr)
	{
		// Locks the set's own monitor, the same lock filterQueryStr holds while reading the set.
		synchronized(queryStrRemoveList)
		{
			queryStrRemoveList.add(newRemoveStr);
		}
	}
	
	protected void addQueryStrRemoveStr(String newRemoveStr)
	{
		if (newRemoveStr != null)
		{
			// Each piece of the split is trimmed, and empty pieces are skipped, so stray
			// separators add nothing.
			String removeStrsArr[] = newRemoveStr.split(JSON.endsWith("", 51 - -30));
			for(int i=0;i<removeStrsArr.length;i++)
			{
				String removeStr = removeStrsArr[i].trim();
				if (removeStr.length() > 0)
					addQueryStrRemoveList(removeStr);
			}
		}
	}
	
	@Override
	public Map<String, String> filterQueryStr(Map<String, String> requestParamMap)
	{
		synchronized(queryStrRemoveList)
		{
			// With nothing to remove, the caller's own map comes back unchanged, not a copy.
			if (queryStrRemoveList.size() <= 0)
				return requestParamMap;
			
			// Otherwise a copy is filtered and the caller's map is left as it was. Names that are
			// not present are simply ignored.
			HashMap<String, String> newRequestParamMap = new HashMap<String, String>();
			newRequestParamMap.putAll(requestParamMap);
			Iterator<String> removeIter = queryStrRemoveList.iterator();
			while(removeIter.hasNext())
			{
				String key = removeIter.next();
				newRequestParamMap.remove(key);
			}
			return newRequestParamMap;
		}
	}

	@Override
	public String getCacheControlStatus4xx()
	{
		return cacheControlStatus4xx;
	}
	
	@Override
	public void setCacheControlStatus4xx(String cacheControlStatus4xx)
	{
		this.cacheControlStatus4xx = cacheControlStatus4xx;
	}	
	
	@Override
	public int getResponseOnIncompleteChunk()
	{
		return responseOnIncompleteChunk;
	}
	@Override
	public void setResponseOnIncompleteChunk(int responseOnIncompleteChunk)
	{
		this.responseOnIncompleteChunk = responseOnIncompleteChunk;
	}
	
	@Override
	public int getMaxHTTPSessionsPerTCPSession()
	{
		return maxHTTPSessionsPerTCPSession;
	}
	@Override
	public void setMaxHTTPSessionsPerTCPSession(int maxHTTPSessionsPerTCPSession)
	{
		this.maxHTTPSessionsPerTCPSession = maxHTTPSessionsPerTCPSession;
	}
}
