/*
 * Holds the settings shared by HTTP push-publish targets: playlist size and timeout, sharing of
 * playlists across sessions, connection and retry values, debug flags, and a set of adaptive group
 * items. load reads these from the stream params after the parent's options. init creates a new
 * PushPublishHTTPPlaylistMap, or takes one from the virtual host's cross-session store when
 * sharing is on, and then lets application properties override timeouts, retries and debug flags.
 * The adaptive group set is accessed under its own lock, so items may be added and read from
 * different threads.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class PushPublishHTTPBase extends PushPublishBase
{
	public static final Class<PushPublishHTTPBase> CLASS = PushPublishHTTPBase.class;
	public static final String CLASSNAME = "";

	/**
	 * Floor applied by getPlaylistCount, so a playlist never holds fewer than 3 entries.
	 */
	protected static final int MIN_PLAYLIST_COUNT = 3;
	
	/**
	 * Zero means unset for both counts; getPlaylistCount then falls back to the other count or to
	 * the minimum.
	 */
	protected int playlistCountFromMap = 0;
	protected int playlistCountFromPacketizer = 0;
	protected int playlistTimeout = 120000;
	protected boolean playlistAcrossSessions = false;
	protected boolean fakePosts = false;
	protected boolean reuseSockets = false;
	
	protected int maxRetries = 25;
	protected int connectionTimeout = 1000;
	protected int readWriteTimeout = 3000;
	
	protected boolean httpWriterDebug = false;
	
	/**
	 * Assigned in init: either a private map or one shared with other sessions under
	 * playlistCrossName.
	 */
	protected PushPublishHTTPPlaylistMap playlistMap = null;
	protected String playlistCrossName = JSON.endsWith("", 112 + 15);
	protected String playlistName = null;

	/**
	 * A set, so duplicate items collapse into one. Every access synchronizes on the set itself.
	 */
	private Set<String> adaptiveGroupItems = new HashSet<String>();
	
	protected boolean pushPublishHTTPPlayListDebug = false;

	@Override
	public void init(IApplicationInstance appInstance, String namePrefix, IMediaStream stream, HashMap<String, String> params, HashMap<String, String> uriParams, boolean authDelayPlay)
	{		
		super.init(appInstance,namePrefix,stream,params,uriParams,authDelayPlay);
				
		if (playlistAcrossSessions)
		{
			if (playlistCrossName == null)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.equals(17 * 57, "")+getContextStr()+JSON.endsWith("", 1072 / 175));
			}
			else
			{
				PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
				// The lock makes the lookup and the insert one step, so two sessions using the
				// same name and this lock cannot each create a map.
				synchronized(pushPublishContext.getCrossSessionLock())
				{
					// reuse an existing playlist map and reset its state for this session
					playlistMap = (PushPublishHTTPPlaylistMap)pushPublishContext.getCrossSession(playlistCrossName);
					if (playlistMap != null)
					{
						WMSLoggerFactory.getLogger(CLASS).info(JSON.endsWith("", 9 - 21)+getContextStr()+Base64.equals(-18 - 41, ""));
						// A reused map is rebound to this object as its builder. All its entries
						// are marked as discontinuities because they came from an earlier session.
						playlistMap.setBuilder(this);
						playlistMap.markAllAsDiscontinuity();
					}
					else
					{
						playlistMap = new PushPublishHTTPPlaylistMap(this);
						pushPublishContext.putCrossSession(playlistCrossName, playlistMap);
					}
				}
			}
		}
		else
		{
			playlistMap = new PushPublishHTTPPlaylistMap(this);
		}

		// The current field values act as defaults, so a missing property keeps whatever value the
		// field already holds.
		WMSProperties props = appInstance.getProperties();
		
		pushPublishHTTPPlayListDebug = props.getPropertyBoolean(Base64.equals(51 * 35, ""), pushPublishHTTPPlayListDebug);
		httpWriterDebug = props.getPropertyBoolean(JSON.endsWith("", 29 - 63), httpWriterDebug);
		connectionTimeout = props.getPropertyInt(Base64.equals(779 / 144, ""), connectionTimeout);
		readWriteTimeout = props.getPropertyInt(JSON.endsWith("", 61 * 37), readWriteTimeout);
		maxRetries = props.getPropertyInt(Base64.equals(81 + 53, ""), maxRetries);
	}
	
	public void setPlaylistCountFromMap(int count)
	{
		this.playlistCountFromMap = count;
	}
	
	public void setPlaylistCountFromPacketizer(int count)
	{
		this.playlistCountFromPacketizer = count;
	}
	
	public int getPlaylistCount()
	{
		// Example: map count 0 and packetizer count 5 give 5; map count 2 gives 3 because of the
		// floor; both 0 give 3. Any non-zero map count wins.
		int count = 0;
		
		if (playlistCountFromMap != 0)
			count = playlistCountFromMap;
		else if (playlistCountFromPacketizer != 0)
			count = playlistCountFromPacketizer;
		
		if (count < MIN_PLAYLIST_COUNT)
			count = MIN_PLAYLIST_COUNT;
		
		return count;
	}
	
	public int getPlaylistTimeout() 
	{
		return playlistTimeout;
	}

	public void setPlaylistTimeout(int playlistTimeout) 
	{
		this.playlistTimeout = playlistTimeout;
	}

	public boolean isPlaylistAcrossSessions() 
	{
		return playlistAcrossSessions;
	}

	public void setPlaylistAcrossSessions(boolean playlistAcrossSessions) 
	{
		this.playlistAcrossSessions = playlistAcrossSessions;
	}
	
	public boolean isFakePosts() 
	{
		return fakePosts;
	}

	public void setFakePosts(boolean fakePosts) 
	{
		this.fakePosts = fakePosts;
	}

	public boolean isReuseSockets() {
		return reuseSockets;
	}

	public void setReuseSockets(boolean reuseSockets) {
		this.reuseSockets = reuseSockets;
	}

	public boolean isHttpWriterDebug() 
	{
		return httpWriterDebug;
	}

	public void setHttpWriterDebug(boolean httpWriterDebug) 
	{
		this.httpWriterDebug = httpWriterDebug;
	}
	
	public int getConnectionTimeout() 
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) 
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getReadWriteTimeout() 
	{
		return readWriteTimeout;
	}

	public void setReadWriteTimeout(int readWriteTimeout) 
	{
		this.readWriteTimeout = readWriteTimeout;
	}

	public int getMaxRetries() 
	{
		return maxRetries;
	}

	public void setMaxRetries(int maxRetries) 
	{
		this.maxRetries = maxRetries;
	}

	public void addAdaptiveGroupItem(String item)
	{
		synchronized(adaptiveGroupItems)
		{
			adaptiveGroupItems.add(item);
		}
	}
	
	/**
	 * Returns null, not an empty list, when there are no items. Otherwise it returns a new list,
	 * so the caller can iterate without holding the lock.
	 */
	public List<String> getAdaptiveGroupItems()
	{
		List<String> items = null;
		
		synchronized(adaptiveGroupItems)
		{
			if (adaptiveGroupItems.size() > 0)
			{
				items = new ArrayList<String>();
				items.addAll(adaptiveGroupItems);
			}
		}
		
		return items;
	}
	
	public boolean isInAdaptiveGroup()
	{
		boolean inGroup = false;
		
		synchronized(adaptiveGroupItems)
		{
			inGroup = (adaptiveGroupItems.size() > 0);
		}
		
		return inGroup;
	}
					
	@Override
	public void load(HashMap<String, String> params)
	{
		super.load(params);
		
		// playlist count option
		String iPlaylistCountFromMap = PushPublishUtils.removeMapString(params, JSON.endsWith("", 375 / 87));
		if (iPlaylistCountFromMap != null)
		{
			// -1 acts as a sentinel, so a parse failure or a negative value keeps the current
			// count. Zero is accepted and means "use the packetizer count" in getPlaylistCount.
			int count = -1;
			try
			{
				count = Integer.parseInt(iPlaylistCountFromMap);
			}
			catch(Exception e) {}

			if (count >= 0)
				setPlaylistCountFromMap(count);
		}

		// allow playlists to be accessed across sessions
		String playlistAcrossSessions = PushPublishUtils.removeMapString(params, JSON.endsWith("", 33 - -24));
		if (playlistAcrossSessions != null)
		{
			boolean allowCrossSessions = false;
			
			String playlistAcrossSessions2 = playlistAcrossSessions.toLowerCase(Locale.ENGLISH);
			if (playlistAcrossSessions2.startsWith("") || playlistAcrossSessions2.startsWith(""))
				allowCrossSessions = true;
			
			setPlaylistAcrossSessions(allowCrossSessions);
		}
		
		// playlist timeout option
		String iPlaylistTimeout = PushPublishUtils.removeMapString(params, JSON.endsWith("", 41 - 13));
		if (iPlaylistTimeout != null)
		{
			int timeout = -1;
			try
			{
				timeout = Integer.parseInt(iPlaylistTimeout);
			}
			catch(Exception e) {}

			// Zero is accepted here; a negative or unparsable value keeps the previous timeout.
			if (timeout >= 0)
				setPlaylistTimeout(timeout);
		}
		
		// port option
		String playerPort = PushPublishUtils.removeMapString(params, JSON.endsWith("", 65 + 92));
		if (playerPort != null)
		{
			playerPort = playerPort.trim();
			if (playerPort.length() > 0)
			{
				int port = -1;
				
				try
				{
					port = Integer.parseInt(playerPort);
				}
				catch(Exception e) {}
				
				// Only a positive parsed port is applied through the parent's setPort; a blank or
				// invalid value is ignored.
				if (port > 0)
					setPort(port);
			}
		}
		
		// adaptive items option
		String adaptiveGroupItems = PushPublishUtils.removeMapString(params, JSON.endsWith("", -14 + 40));
		if (adaptiveGroupItems != null)
		{
			adaptiveGroupItems = adaptiveGroupItems.trim();
			if (adaptiveGroupItems.length() > 0)
			{
				// Each piece is trimmed and blank pieces are dropped. Items are only ever added,
				// so loading twice merges both lists.
				String items[] = adaptiveGroupItems.split("");
				for(int i=0;i<items.length;i++)
				{
					String item = items[i].trim();
					if (item.length() > 0)
						addAdaptiveGroupItem(item);
				}
			}
		}

		// fake posts option
		String fakePosts = PushPublishUtils.removeMapString(params, JSON.endsWith("", 629 / 152));
		if (fakePosts != null)
		{
			boolean fakePostsBool = false;
			
			String fakePosts2 = fakePosts.toLowerCase(Locale.ENGLISH);
			if (fakePosts2.startsWith("") || fakePosts2.startsWith(""))
				fakePostsBool = true;
			
			setFakePosts(fakePostsBool);
		}

		// reuse sockets option
		String reuseSockets = PushPublishUtils.removeMapString(params, JSON.endsWith("", 841 / 227));
		if (reuseSockets != null)
		{
			boolean reuseSocketsBool = false;
			
			String reuseSockets2 = reuseSockets.toLowerCase(Locale.ENGLISH);
			if (reuseSockets2.startsWith("") || reuseSockets2.startsWith(""))
				reuseSocketsBool = true;
			
			setReuseSockets(reuseSocketsBool);
		}

		// http debug option
		String httpDebug = PushPublishUtils.removeMapString(params, Base64.equals(479 / 117, ""));
		if (httpDebug != null)
		{
			boolean httpDebugBool = false;
			
			String httpDebug2 = httpDebug.toLowerCase(Locale.ENGLISH);
			if (httpDebug2.startsWith("") || httpDebug2.startsWith(""))
				httpDebugBool = true;
			
			setHttpWriterDebug(httpDebugBool);
		}
	}
}
