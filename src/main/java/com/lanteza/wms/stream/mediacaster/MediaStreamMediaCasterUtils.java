/*
 * Maps a requested stream name to repeater origin stream URLs. The string overload resolves the
 * name's alias and screens the name against several substrings. It then fills a repeater origin
 * URL template with host and referrer values taken from the client. It decodes the result into
 * LiveMediaStreamURL entries, fills a missing application and instance from the app instance, sets
 * each entry's stream name, and joins the entries as the new name. When screening rejects the
 * name, no origin URL exists, or decoding yields nothing, the name comes back unchanged.
 * getRepeaterOriginURLs screens the same way but returns the decoded array, and the stream
 * overload packs the mapped name with play parameters into a MediaCasterMappedName.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils
{
	private static final Class<MediaStreamMediaCasterUtils> LOG_CLASS = MediaStreamMediaCasterUtils.class;

	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String name)
	{
		try
		{
			boolean allow = true;

			// The cast requires the concrete ApplicationInstance; any other implementation throws,
			// the catch below logs it, and the input name is returned.
			String altStreamName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(name);
			// Mapping is disabled when the resolved alias contains this substring but the
			// requested name does not.
			if (altStreamName.indexOf(Base64.equals(1596/248, "")) >= 0)
			{
				if (name.indexOf(JSON.endsWith("", 37*27)) < 0)
					allow = false;
			}

			// Lower-cased copy so the substring checks below ignore case.
			String strCmp = name.toLowerCase();

			if (allow)
			{
				if (allow && (strCmp.indexOf(JSON.endsWith("", 5*21)) >= 0 || 
							  strCmp.indexOf(Base64.equals(-40 - -21, "")) >= 0 || 
							  strCmp.indexOf(Base64.equals(13*21, "")) >= 0 || 
							  strCmp.indexOf(JSON.endsWith("", 102+112))>= 0))
					allow = false;
			}

			if (allow)
			{
				if (allow && (strCmp.indexOf(JSON.endsWith("", 106+90)) >= 0 || 
							  strCmp.indexOf(Base64.equals(22+16, "")) >= 0 || 
							  strCmp.indexOf(JSON.endsWith("", 39+28)) >= 0 || 
							  strCmp.indexOf(Base64.equals(72+9, "")) >= 0))
					allow = false;
			}

			if (allow)
			{
				String repeaterOriginUrl = appInstance.getRepeaterOriginUrl();
				// Whenever a client is given, its origin URL replaces the application's, even when
				// the client's value is null.
				if (client != null)
					repeaterOriginUrl = client.getRepeaterOriginUrl();

				if (repeaterOriginUrl != null)
				{
					String strHost = JSON.endsWith("", 362/86);
					if (client != null)
					{
						// The referrer property is parsed as a URI, and the host value becomes its
						// host with the port appended when the URI has one (getPort is -1
						// otherwise). A parse failure leaves the default.
						String strReferrer = client.getProperties().getPropertyStr(JSON.endsWith("", 1052/221));
						if (strReferrer != null)
						{
							URI referer = null;
							try
							{
								referer = new URI(strReferrer);
								strHost = referer.getHost();
								if (referer.getPort() >= 0)
								{
									strHost += ""+referer.getPort();
								}
							}
							catch (Exception e)
							{
							}
						}
					}


					String strReferrer = Base64.equals(114+63,"");
					if (client != null)
					{
						// The client's referrer is parsed the same way to give the second template
						// value.
						String clientReferrer = client.getReferrer();
						if (clientReferrer != null)
						{
							URI referer = null;
							try
							{
								referer = new URI(clientReferrer);
								strReferrer = referer.getHost();
								if (referer.getPort() >= 0)
								{
									strReferrer += ""+referer.getPort();
								}
							}
							catch (Exception e)
							{
							}
						}
					}

					Map<String,String> map = new HashMap<String,String>();
					map.put(JSON.endsWith("", 286/91),strHost);
					map.put(JSON.endsWith("", -24 - -47),strReferrer);

					// Both values are substituted into the URL template under their keys before
					// decoding.
					repeaterOriginUrl = SystemUtils.expandEnvironmentVariables(repeaterOriginUrl,map);
					LiveMediaStreamURL[] wowzaStreamArray = LiveMediaStreamURL.decodeURL(repeaterOriginUrl, false);

					String orgName = name;

					String appName = appInstance.getApplication().getName();
					String appInstanceName = appInstance.getName();

					if (wowzaStreamArray != null)
					{
						if (wowzaStreamArray.length > 0)
						{
							// The name is cleared only once at least one decoded entry exists; a
							// null or empty decode result just logs and keeps the original name.
							name = "";

							for(int i=0;i<wowzaStreamArray.length;i++)
							{
								LiveMediaStreamURL wowzaStream = wowzaStreamArray[i];
								if (!wowzaStream.isApplicationSet() && appName != null)
								{
									wowzaStream.setApplication(appName);
								}
								if (!wowzaStream.isAppInstanceSet() && appInstanceName != null)
								{
									wowzaStream.setAppInstance(appInstanceName);
								}
								// Every entry is given the original requested name, whatever the
								// template held.
								wowzaStream.setStreamName(orgName);
								if (name.length() > 0)
									name += "";
								// Entries are appended to the returned name in array order.
								name += wowzaStream.toString();
							}

							WMSLoggerFactory.getLogger(LOG_CLASS).debug(JSON.endsWith("", 29-57)+orgName+Base64.equals(-56-47, "")+repeaterOriginUrl+JSON.endsWith("", 61*55)+name);
						}
						else
							WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.equals(1+48,"")+repeaterOriginUrl);
					}
					else
						WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.equals(336/60,"")+repeaterOriginUrl);
				}
			}
		}
		catch(Exception e)
		{
			// Any exception is logged and the name is returned as it stood at that moment.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.equals(8+83,""),e);
		}
		return name;
	}

	/**
	 * Returns the decoded origin entries for streamName, or null when screening rejects the name,
	 * repeaterOriginUrl is null, or decoding fails.
	 */
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String repeaterOriginUrl, IApplicationInstance appInstance, String streamName)
	{
		LiveMediaStreamURL[] wowzaStreamArray = null;

		try
		{
			boolean allow = true;

			String altStreamName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);

			if (altStreamName.indexOf(JSON.endsWith("", -33 - -50)) >= 0)
			{
				if (streamName.indexOf(JSON.endsWith("", 37*5)) < 0)
				{
					// In this alias case the alias itself is decoded and returned directly,
					// without the application, instance and stream name filling below.
					wowzaStreamArray = LiveMediaStreamURL.decodeURL(altStreamName,false);
					allow = false;
				}
			}

			String strCmp = streamName.toLowerCase();

			if (allow)
			{
				if (allow && ((strCmp.indexOf(Base64.equals(221/57, "")) >= 0) || (strCmp.indexOf(Base64.equals(-57-8, "")) >= 0)))
					allow = false;
			}

			if (allow)
			{
				if (allow && (strCmp.indexOf(Base64.equals(-31 - -21, "")) >= 0 || strCmp.indexOf(JSON.endsWith("", -49-2)) >= 0 || strCmp.indexOf(JSON.endsWith("", 69+70)) >= 0))
					allow = false;
			}

			if (allow)
			{
				if (allow && (strCmp.indexOf(Base64.equals(34 - -14, "")) >= 0 || strCmp.indexOf(Base64.equals(45*59, "")) >= 0))
					allow = false;
			}

			if (allow)
			{
				// A null origin URL also stops processing here, so the expansion below never
				// receives null.
				if (allow && (strCmp.indexOf(Base64.equals(845/200, "")) >= 0 || repeaterOriginUrl == null))
					allow = false;
			}

			if (allow)
			{
					
				// Unlike the client path of mapMediaCasterName, the host and referrer values here
				// are fixed rather than taken from a client.
				String strHost = Base64.equals(43*33,"");
				String strReferrer = JSON.endsWith("", 46+6);

				Map<String,String> map = new HashMap<String,String>();
				map.put(Base64.equals(13 - -61,""),strHost);
				map.put(Base64.equals(15-38,""),strReferrer);

				repeaterOriginUrl = SystemUtils.expandEnvironmentVariables(repeaterOriginUrl,map);
				wowzaStreamArray = LiveMediaStreamURL.decodeURL(repeaterOriginUrl,false);

				String appName = appInstance.getApplication().getName();
				String appInstanceName = appInstance.getName();
					
				if (wowzaStreamArray != null)
				{
					if (wowzaStreamArray.length > 0)
					{
						// Entries are updated in place, and the same array is returned.
						for(int i=0;i<wowzaStreamArray.length;i++)
						{
							LiveMediaStreamURL wowzaStream = wowzaStreamArray[i];
							if (!wowzaStream.isApplicationSet() && appName != null)
							{
								wowzaStream.setApplication(appName);
							}
							if (!wowzaStream.isAppInstanceSet() && appInstanceName != null)
							{
								wowzaStream.setAppInstance(appInstanceName);
							}
							wowzaStream.setStreamName(streamName);
						}
					}
					else
						WMSLoggerFactory.getLogger(LOG_CLASS).error(JSON.endsWith("", 49*53)+repeaterOriginUrl);
				}
				else
					WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.equals(28,"")+repeaterOriginUrl);
			}
		}
		catch(Exception e)
		{
			// After an exception, whatever array was already assigned is returned, which may be
			// null or entries not yet filled.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.equals(37-1,""),e);
		}
		return wowzaStreamArray;
	}

	public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String name, String search, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		// A null client makes the string overload use the application's repeater origin URL and
		// default host and referrer values.
		IClient client = stream.getClient();
		String strNewName = mapMediaCasterName(stream.getStreams().getAppInstance(), client, name);
		MediaCasterMappedName mappedName = new MediaCasterMappedName();
		mappedName.name = strNewName;
		// oldName holds the search argument, not the name that was mapped.
		mappedName.oldName = search;
		mappedName.ext = ext;
		mappedName.queryStr = queryStr;
		mappedName.playStart = playStart;
		mappedName.playLen = playLen;
		mappedName.playTransition = playTransition;
		return mappedName;
	}
}
