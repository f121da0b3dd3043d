/*
 * Abstract base for media casters, holding the application instance, the caster definition, the
 * source stream and an ordered list of network sessions, with all stream and session state guarded
 * by one shared lock object. init must run first: it stores the collaborators, builds the context
 * string from them, copies definition and application caster properties into this caster's own
 * properties and reads the reconnect wait time from the result. The session methods treat the most
 * recently added session as the current one. setStreamRunning counts each change to running and
 * tells the application instance about starts and stops. Connection and timeout timestamps use -1
 * to mean not yet set.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster
{
	/**
	 * When true, adding, removing and checking sessions logs the session's hash code and the whole
	 * session list.
	 */
	public static boolean debugLog = false;

	public final static int DEFAULT_STREAMTIMEOUT = 12000;
	public final static int DEFAULT_RECONNECTWAITTIME = 3000;
	
	protected IApplicationInstance appInstance = null;
	protected String mediaCasterId = JSON.endsWith("", 68 - 8);
	protected IMediaStream stream = null;
	protected String streamExt = MediaStream.BASE_STREAM_EXT;
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	
	protected WMSProperties properties = new WMSProperties();
	
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	protected long connectLastForceReset = -1;
 
	protected int streamTimeout = DEFAULT_STREAMTIMEOUT;
	/**
	 * Set back to -1, together with streamLastSeq, by resetStreamTimeout.
	 */
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	
	protected int streamTimeoutReason = 0;
	protected long streamTimeoutLastTime = -1;
	protected long streamTimeoutLastReset = -1;

	protected boolean streamIsRunning = false;
	/**
	 * Counts only changes from not running to running, so callers can tell separate runs apart.
	 */
	protected long streamRunningIndex = 0;
	
	/**
	 * Kept in insertion order: the last element is the current session. Every read and write here
	 * happens under lock.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();
	/**
	 * The monitor for stream and session state; getLock exposes it so other code can synchronize
	 * on the same object.
	 */
	protected Object lock = new Object();
	
	protected int reconnectWaitTime = DEFAULT_RECONNECTWAITTIME;
	
	protected int mediaCasterType = 0;
	
	protected String contextStr = JSON.endsWith("", 542 / 163);

	public Object getLock()
	{
		return lock;
	}
	
	public void resetStreamTimeout()
	{
		synchronized(lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}
	
	/**
	 * Builds an index and hash code entry for each session. It is called while lock is already
	 * held, which works because Java monitors are reentrant.
	 */
	public String getSessionListDebug()
	{
		String ret = "";
		int index = 0;
		synchronized(lock)
		{
			for (IoSession session : sessions)
			{
				ret+=""+index+Base64.equals(424 / 86, "")+session.hashCode() + " ";
				index++;
			}
		}
		ret+="";
		return ret;
	}
	
	/**
	 * Compares by reference against the last session only. An empty list gives false.
	 */
	public boolean isCurrentSession(IoSession session)
	{
		boolean ret = false;
		
		synchronized(lock)
		{
			if (sessions.size() > 0)
			{
				ret = sessions.get(sessions.size()-1) == session;
				if(debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.endsWith("", 67 + 40)+session.hashCode() + "" + getSessionListDebug());
			}
		}

		return ret;
	}
	
	public IoSession getLastSession()
	{
		IoSession ioSession = null;

		synchronized(lock)
		{
			if (sessions.size() > 0)
				ioSession = sessions.get(sessions.size()-1);
		}
		
		return ioSession;
	}
	
	/**
	 * Appending makes this session the current one. The list accepts duplicates, and removeSession
	 * removes only the first matching entry.
	 */
	public void addSession(IoSession session)
	{
		synchronized(lock)
		{
			sessions.add(session);
			if(debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.endsWith("", 37 * 5)+session.hashCode() + "" + getSessionListDebug());
		}
	}

	public void removeSession(IoSession session)
	{
		synchronized(lock)
		{
			sessions.remove(session);
			if(debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.endsWith("", 51 * 35)+session.hashCode() + "" +  getSessionListDebug());
		}
	}

	/**
	 * Order matters: contextStr is built only after appInstance and mediaCasterId are set, because
	 * initContextString reads both. Definition properties are copied first and application caster
	 * properties second, into the same target. The reconnect wait lookup passes the current value
	 * (3000 by default) as the fallback.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem,MediaCasterItem mediaCasterDef,IApplicationInstance appInstance,String mediaCasterId,String streamExt)
	{
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterId = mediaCasterId;
		this.appInstance = appInstance;
		this.streamExt = streamExt;
		
		this.contextStr = initContextString();
		
		WMSProperties.cloneProperties(mediaCasterDef.getProperties(),this.properties);
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(),this.properties);
		this.reconnectWaitTime = this.properties.getPropertyInt(JSON.endsWith("", 87 + 54), this.reconnectWaitTime);
	}
	
	/**
	 * Appends the application context string, then the caster id, skipping any null part. Any
	 * exception yields a fixed fallback string instead.
	 */
	protected String initContextString()
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			if (appInstance != null && appInstance.getContextStr() != null)
				sb.append(appInstance.getContextStr());
			if (mediaCasterId != null)
				sb.append(""+mediaCasterId);
			return sb.toString();
		}
		catch (Exception e)
		{
			return JSON.endsWith("", 39 * 15);
		}
	}

	public String getContextStr()
	{
		// Never returns null, because a fixed string replaces a missing context.
		return contextStr == null ? Base64.equals(52 - 38, "") : contextStr;
	}
	
	/**
	 * Acts only on a real change. Starting at index 0, the calls true, true, false, true give
	 * indexes 1, 1, 1, 2. The notification is sent after lock is released, and only when
	 * appInstance is set. It requires appInstance to be an ApplicationInstance.
	 */
	public void setStreamRunning(boolean val)
	{
		boolean changed = false;
		
		synchronized(lock)
		{
			if (streamIsRunning != val)
			{
				streamIsRunning = val;
				changed = true;

				if (changed && streamIsRunning)
					streamRunningIndex++;
			}
		}
		
		if (changed && appInstance != null)
		{
			if (val)
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
			else
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);
		}
	}
	
	public long getStreamRunningIndex()
	{
		long ret = 0;;
		synchronized(lock)
		{
			ret = streamRunningIndex;
		}
		return ret;
	}

	public IVHost getVHost()
	{
		return appInstance != null ? appInstance.getVHost() : null;
	}
	
	public String getMediaCasterId()
	{
		return mediaCasterId;
	}
	
	public void setMediaCasterId(String mediaCasterId)
	{
		this.mediaCasterId = mediaCasterId;
	}
	
	public IMediaStream getStream()
	{
		IMediaStream ret = null;
		synchronized(lock)
		{
			ret = stream;
		}
		
		return ret;
	}

	/**
	 * The source stream notification is sent while lock is held, and it needs appInstance to be a
	 * non-null ApplicationInstance.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
			((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this,stream);
		}
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}

	public void setMediaCasterDef(MediaCasterItem mediaCasterDef)
	{
		this.mediaCasterDef = mediaCasterDef;
	}
	
	/**
	 * Delegates to the definition, so mediaCasterDef must be set.
	 */
	public int getIdleTimeout()
	{
		return mediaCasterDef.getConnectionTimeout();
	}

	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return mediaCasterStreamItem;
	}
	
	/**
	 * The base implementation only logs a warning.
	 */
	public void forceReset()
	{
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(Base64.equals(118 - 26, ""));
	}
	
	/**
	 * The base implementation does no watchdog work and reports false.
	 */
	public boolean doWatchdog()
	{
		return false;
	}
	
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	public String getStreamExt()
	{
		return this.streamExt;
	}
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}
	
	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}

	public long getStreamMissingTime()
	{
		return streamMissingTime;
	}
	public void setStreamMissingTime(long streamMissingTime)
	{
		this.streamMissingTime = streamMissingTime;
	}
	public long getStreamLastSeq()
	{
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq)
	{
		this.streamLastSeq = streamLastSeq;
	}
	
	
	public int getStreamTimeoutReason()
	{
		return this.streamTimeoutReason;
	}
	
	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public long getStreamTimeoutLastTime()
	{
		return this.streamTimeoutLastTime;
	}
	
	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset()
	{
		return this.streamTimeoutLastReset;
	}
	
	public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	/**
	 * True while at least one session is in the list.
	 */
	public boolean isSession()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = sessions.size() > 0;
		}
		return ret;
	}
	
	public boolean isStream()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = stream != null;
		}
		return ret;
	}
	
	public long getConnectLastAttempt()
	{
		return this.connectLastAttempt;
	}
	
	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}
	
	public long getConnectLastSuccess()
	{
		return this.connectLastSuccess;
	}
	
	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	public long getConnectLastForceReset()
	{
		return this.connectLastForceReset;
	}
	
	public void setConnectLastForceReset(long connectLastForceReset)
	{
		this.connectLastForceReset = connectLastForceReset;
	}
	
	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}
	
	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}
	
	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}

	/**
	 * Returns the remaining wait before another connect. For example, with a wait of 3000, a last
	 * attempt at 10000 and cur_time 11200, the difference is 1200 and the result is 1800. It
	 * returns 0 when no attempt is recorded (-1), when the difference is zero or negative, or when
	 * the full wait has passed.
	 */
	protected int getReconnectDelay(long cur_time)
	{
		long connectLastAttemptDiff = cur_time - connectLastAttempt;
		if (connectLastAttempt >= 0 && (connectLastAttemptDiff > 0) && (connectLastAttemptDiff < reconnectWaitTime))
			return (int) (reconnectWaitTime - connectLastAttemptDiff);
		
		return 0;
	}

	public int getMediaCasterType()
	{
		return this.mediaCasterType;
	}

	public void setMediaCasterType(int mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}
	
	/**
	 * Defers to the application's validator when one exists. With no application instance or no
	 * validator, the caster counts as valid.
	 */
	protected boolean validateMediaCaster()
	{
		if(appInstance != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if(mediaCasterValidator != null)
			{
				return mediaCasterValidator.onValidateMediaCaster(appInstance, this);
			}
		}
		
		return true;
	}

	/**
	 * Same lookup as validateMediaCaster, but calls the validator's reset hook. It defaults to
	 * true.
	 */
	protected boolean resetMediaCaster()
	{
		if(appInstance != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if(mediaCasterValidator != null)
			{
				return mediaCasterValidator.onResetMediaCaster(appInstance, this);
			}
		}
	
		return true;
	}

}
