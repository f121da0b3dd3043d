/*
 * Keeps the registry of media streams for one application instance, storing each stream under a
 * 64-bit index that holds the owning client or net connection id in the upper 32 bits and the
 * stream id below, and also mapping published names to streams. An index can be reserved with
 * getNextStreamIndex before getStream fetches or creates the stream, and removeStream ends its
 * life through destroyStream, which notifies modules and listeners, shuts the stream down and
 * releases its licenses. Beside streams it holds live stream packetizers and DVR recorders keyed
 * by name and source, named stream groups with optional delayed removal swept by doWatchdog, and
 * license holders per stream or packetizer registered with the server's license counters.
 * streamLock guards the stream and license maps, streamNamesLock guards names and groups, and the
 * packetizer, recorder and listener collections are guarded by synchronizing on the collections
 * themselves.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One instance serves the application instance passed to the constructor; the constructor reads
 * DVR properties from it, so it must not be null there, even though later methods test the field
 * for null.
 */
public class MediaStreamMap
{
	/**
	 * Class used as the logger key in getDvrRecorders.
	 */
	private static final Class<MediaStreamMap> ownerClass = MediaStreamMap.class;
	
	/**
	 * A pending delayed removal of a name group: when it was scheduled, in milliseconds from
	 * System.currentTimeMillis(), and the group itself; doWatchdog compares addedTime plus
	 * nameGroupRemoveDelayTime against the clock.
	 */
	class NameGroupHolder
	{
		/**
		 * Stays -1 until unregisterNameGroup stamps the holder with the current time.
		 */
		long addedTime = -1;
		MediaStreamMapGroup group = null;
	}
	
	public static final int MAXSTREAMINDEX = 65536;

	// Data structures
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
	/**
	 * Maps a published name to its stream; each name maps to one stream, so setStreamName for a
	 * name already in use replaces the earlier binding. Guarded by streamNamesLock.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
	/**
	 * License holders per stream index and license type, filled by addLicense(IMediaStream, int)
	 * and removed in destroyStream; the index is the same key the streams map uses, and both maps
	 * are guarded by streamLock.
	 */
	protected Map<Long, Map<Integer,LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer,LicenseHolder>>();
	/**
	 * License holders per packetizer object and license type, filled by
	 * addLicense(ILiveStreamPacketizer, int) and cleared in removeLiveStreamPacketizer; guarded by
	 * streamLock even though it holds no streams.
	 */
	protected Map<ILiveStreamPacketizer, Map<Integer,LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer,LicenseHolder>>();
	/**
	 * Reverse index from a stream name to every group that lists it; null until initNameGroups
	 * runs, and a name's entry is dropped when its last group goes. Guarded by streamNamesLock.
	 */
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	/**
	 * All registered name groups in insertion order; null until the first add or remove call, so
	 * every reader tests it for null.
	 */
	protected List<MediaStreamMapGroup> nameGroups = null;
	/**
	 * Next group id, handed out by addNameGroup for groups whose id is negative and by
	 * getNextNameGroupId; starts at 1 and only grows.
	 */
	protected long nameGroupId = 1;
	/**
	 * Delay in milliseconds applied by removeNameGroup: 0 removes at once, a positive value
	 * schedules removal for doWatchdog, and a negative value leaves the group registered with
	 * nothing scheduled.
	 */
	protected int nameGroupRemoveDelayTime = 0;
	/**
	 * Groups awaiting delayed removal, keyed by group name; addNameGroup drops the entry for a
	 * group name it registers. Guarded by streamNamesLock.
	 */
	protected Map<String, NameGroupHolder> nameGroupDelayRemoveMap = new HashMap<String, NameGroupHolder>();

	// Locks for multi-threaded safety
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	/**
	 * Guards streamNames and all name-group state, separate from streamLock, so name lookups do
	 * not wait on stream registration.
	 */
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();
	
	/**
	 * Owning application instance, used for module callbacks, license counters and context strings
	 * in log messages.
	 */
	protected IApplicationInstance appInstance = null;
	/**
	 * Listeners told of stream creation and destruction; changes synchronize on the list itself
	 * and notifications iterate over a copy.
	 */
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();
	/**
	 * Counter behind getNextStreamIndex(); only its low 16 bits become ids, so ids wrap after
	 * 65535.
	 */
	protected AtomicLong nextStreamId = new AtomicLong();
	/**
	 * Packetizers keyed by packetizer name followed by source name; guarded by synchronizing on
	 * the map, which getLiveStreamPacketizerLock also hands out.
	 */
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	/**
	 * DVR recorders keyed by recorder name followed by context string; guarded by synchronizing on
	 * the map.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();
	
	/**
	 * Turns on extra log lines in removeDvrRecorder; its initial false value is passed as the
	 * default when the constructor reads the DVR property.
	 */
	public boolean debugDVRShutdown = false;
	
	public MediaStreamMap(IApplicationInstance appInstance)
	{
		super();
		this.appInstance = appInstance;
		// Reads the flag from the application's DVR properties, with the current value as the
		// default.
		this.debugDVRShutdown = appInstance.getDvrProperties().getPropertyBoolean(Base64.equals(61 - -37, ""), this.debugDVRShutdown);
	}
	
	/**
	 * Exposes the lock that guards the stream and license maps, for callers that must see them
	 * unchanged across several calls.
	 */
	public WMSReadWriteLock getStreamListLock()
	{
		return streamLock;
	}

	/**
	 * Exposes the lock that guards stream names and name groups.
	 */
	public WMSReadWriteLock getStreamNameLock()
	{
		return streamNamesLock;
	}

	/**
	 * Returns a list of stream names (encoders or play streams) that are currently active on the server
	 *
	 * @return the list of streams
	 */
	public List<String> getPublishStreamNames()
	{
		List<String> ret = null;
		streamNamesLock.readLock().lock();
		try
		{
			// Copied while the read lock is held, so the caller gets a snapshot that later
			// setStreamName or clearStreamName calls do not change; ret stays null only if the
			// copy throws, because the exception is logged and swallowed.
			ret = new ArrayList<String>(streamNames.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 44 - 21) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Returns a list of streams that are currently active on the server (encoder or play). Note this does not return a list of stream names as the stream can have multiple names.
	 *
	 * @return list of active streams
	 */
	public List<IMediaStream> getStreams()
	{
		List<IMediaStream> ret = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try
		{
			// The copy can hold null values for indexes reserved by getNextStreamIndex but not yet
			// filled, which the loop below strips out.
			ret.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 425 / 61) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		// remove any null streams
		for (int i = ret.size() - 1; i >= 0; i--)
			if (ret.get(i) == null)
				ret.remove(i);

		return ret;
	}

	/**
	 * This method is called to obtain a IMediaStream reference using a unique streamid. If the stream has an associated client with it, the client is passed in. If the client is null, rather than going to the client to
	 * get the stream, a general map within this class is used.
	 *
	 * @param client   the client associated with this connected stream
	 * @param streamId the unique identifier of the stream
	 * @return the stream or null of no stream identified by key
	 */
	public IMediaStream getStream(IClient client, int streamId)
	{
		// Lookup only: with create false nothing is made, and the result comes from the client's
		// stream cache.
		return this.getStream(client, streamId, false);
	}

	/**
	 * This method is used to create an empty media stream container without a client or netconnection reference. It is used by various modules to get access to media stream functionality.
	 *
	 * @param streamId   the stream id for this container (should be unique)
	 * @param streamType the stream type - null for default
	 * @return the stream
	 */
	public IMediaStream getStreamClientless(int streamId, String streamType)
	{
		IMediaStream stream = null;
		streamLock.readLock().lock();
		try
		{
			// Clientless streams are keyed by the bare id, so id 7 is stored under key 7, with no
			// connection id above it.
			stream = streams.get(new Long(streamId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 22 - -21) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// When no stream is stored, or the slot holds the null placeholder left by
		// getNextStreamIndex, a stream of the requested type is built and stored.
		if (stream == null)
		{
			stream = MediaStreamFactory.createStream(streamType, this, streamId);
			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamId), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 9 * 29) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

		}
		
		// The module hook and listeners are called on every call here, for an existing stream as
		// well as a new one.
		if(appInstance != null)
		{
			appInstance.getModFunctions().onStreamCreate(stream);
			notifyMediaStreamCreate(stream);
		}

		return stream;
	}

	/**
	 * This method is called to obtain a IMediaStream reference using a unique streamid. If the stream has an associated client with it, the client is passed in. If create is set to true, a new stream is created
	 * and returned if one does not exist.
	 *
	 * @param client   the client associated with this connected stream
	 * @param streamId the unique identifier of the stream
	 * @param create   creates a new stream if one does not exist and sets the streamType parameter to the type specified in the configuration
	 * @return the stream or null of no stream identified by key
	 */
	public IMediaStream getStream(IClient client, int streamId, boolean create)
	{
		IMediaStream stream = null;
		// Key layout: client id in the upper 32 bits and stream id added below; client 5 with
		// stream 3 gives 5 << 32 + 3 = 21474836483. Without a client the key is the stream id
		// alone.
		Long key = (long)streamId;
		if (client != null)
			key = ((long) client.getClientId() << 32) + streamId;

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(key));
			// When not creating, the client's own cache decides the result, replacing the value
			// just read from the shared map.
			if(!create)
			{
				Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
				synchronized(streamCache)
				{
					stream = streamCache.get(new Long(key));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 52 - 51) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		// Same as stream == null && create: only a missing stream with create set is built.
		if (!(stream != null || !create))
		{
			// Default stream type, replaced below by the client's own stream type when it has one.
			String streamType = JSON.endsWith("", 59 - -18);
			if (client != null)
			{
				String clientStreamType = client.getStreamType();
				if (clientStreamType != null)
					streamType = clientStreamType;
			}
			stream = MediaStreamFactory.createStream(streamType, this, streamId);

			streamLock.writeLock().lock();
			try
			{
				// Stored under the combined key computed above, replacing any null placeholder
				// reserved for it.
				streams.put(new Long(key), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.equals(57 - 27, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// A client-owned stream inherits the client's buffer time and its packetizer and
			// transcoder lists, is registered with the client, and goes into the client's stream
			// cache under the same key, which removeStream(IClient, int) later clears.
			if (client != null)
			{
				// pass along the buffer time to the new stream
				stream.setBufferTime(client.getBufferTime());
				// pass along the live stream packetizers and transcoders for the client to the stream
				stream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
				stream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());

				((Client)client).registerStream(stream);

				stream.setClient(client);
				Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
				synchronized(streamCache)
				{
					streamCache.put(new Long(key), stream);
				}
			}

			// Notifications run after the stream is stored and wired to its client, so modules and
			// listeners receive a stream that is already fully set up.
			if(appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}
		}
		return stream;
	}

	/**
	 * This method is called to obtain a IMediaStream reference using a unique streamid. If the stream has an associated net connection protocol instance with it, the instance is passed in.
	 *
	 * @param netConnection a reference to the netconnection protocol instance
	 * @param streamId      the unique identifier of the stream
	 * @return the stream if it exists or null if no such stream exists
	 */
	public IMediaStream getStream(INetConnection netConnection, int streamId)
	{
		return getStream(netConnection, streamId, false);
	}

	/**
	 * This method is called to obtain a IMediaStream reference using a unique streamid. If the stream has an associated net connection protocol instance with it, the instance is passed in.
	 *
	 * @param netConnection a reference to the netconnection protocol instance
	 * @param streamId      the unique identifier of the stream
	 * @param create        whether to create a new stream if one does not exist
	 * @return the stream if it exists or null if no such stream exists
	 */
	public IMediaStream getStream(INetConnection netConnection, int streamId, boolean create)
	{
		IMediaStream stream = null;
		// Same layout as the client form, with the net connection id in the upper 32 bits.
		Long key = (long)streamId;
		if (netConnection != null)
			key = ((long) netConnection.getNetConnectionId() << 32) + streamId;

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(key));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.equals(19 * 53, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// Creates only when asked; getStream(INetConnection, int) passes false and gets null for a
		// missing stream.
		if (stream == null && create)
		{
			if (netConnection != null)
			{
				// Default type, replaced by the connection's stream type when it has one.
				String streamType = Base64.equals(-41 - 8, "");
				String ncStreamType = netConnection.getStreamType();
				if (ncStreamType != null)
					streamType = ncStreamType;

				stream = MediaStreamFactory.createStream(streamType, this, streamId);
			}
			else
			{
				// Without a connection the stream class is loaded by name and created through its
				// no-argument constructor, and its source is set to the bare stream id.
				try
				{
					Class<?> cls = Class.forName(JSON.endsWith("", 84 + 111));
					if (cls != null)
						stream = (IMediaStream) cls.newInstance();
				}
				catch (Exception e)
				{
				}
				
				stream.setSrc(streamId);
			}

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(key), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 3 * 19) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// On this path only the module hook runs; the media stream listeners are not called.
			if (netConnection != null)
				netConnection.registerStream(stream);

			if(appInstance != null)
				appInstance.getModFunctions().onStreamCreate(stream);
		}
		return stream;
	}

	/**
	 * This method is called find a IMediaStream reference using the specified, non-null name (the video file name or path)
	 *
	 * @param name the name (or path) of the video stream
	 * @return the stream if it exists or null if no such stream exists
	 */
	public IMediaStream getStream(String name)
	{
		IMediaStream stream = null;
		streamNamesLock.readLock().lock();
		try
		{
			// Exact-match lookup; a name set by setStreamName stays bound until one of the
			// clearStreamName methods removes it.
			stream = streamNames.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.equals(51 + 102, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return stream;
	}

	/**
	 * This method is used to set the name of a stream
	 *
	 * @param stream a reference to the stream
	 * @param name   the name to be set for that stream
	 */
	public void setStreamName(IMediaStream stream, String name)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			// Overwrites whatever stream was bound to this name before.
			streamNames.put(name, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", -47 + 59) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * This method is used to clear the name of a stream
	 *
	 * @param name the name of a stream to be cleared
	 */
	public void clearStreamName(String name)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			// Removes the binding whichever stream holds it; clearStreamName(name, stream) removes
			// it only when it belongs to that stream.
			streamNames.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", -19 - 51) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Rebuilds the map key of a stream from its source id and, when it has a client, the client id
	 * in the upper 32 bits, the same layout getStream(IClient, int, boolean) uses.
	 */
	public long streamToIndex(IMediaStream stream)
	{
		long ret = stream.getSrc();

		IClient client = stream.getClient();
		if (client != null)
			ret = ((long) client.getClientId() << 32) + ret;
		return ret;
	}

	/**
	 * This method is used to clear the name of a stream, as well as check that this stream is the same stream associated with that name
	 * if name is get before actual cleaning name's can be wrong cleared.
	 *
	 * @param name the name of a stream to be cleared
	 * @param stream a reference to the stream
	 */
	public void clearStreamName(String name, IMediaStream stream)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			IMediaStream streamByName = streamNames.get(name);
			// Removes the name only while it still belongs to this stream: if stream A published a
			// name and stream B has since taken it, A's call compares two different indexes and
			// leaves B's binding alone.
			if (streamByName != null && streamToIndex(stream) == streamToIndex(streamByName))
				streamNames.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", -15 - 9) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Finds the lowest free stream id for a connection by trying 1, 2, 3 and so on, and reserves
	 * it by storing a null value under the combined key; the loop runs until a free slot is
	 * claimed.
	 */
	public int getNextStreamIndex(INetConnection netConnection)
	{
		Long key;
		int id = 0;
		while (true)
		{
			// For connection 2, the first try is 2 << 32 + 1 = 8589934593.
			key = new Long(((long) netConnection.getNetConnectionId() << 32) + ++id);

			streamLock.readLock().lock();
			try
			{
				// no blocking object checked, so key may be already re-used if client
				// disconnected brutally just after successfully allocating a key
				if (streams.containsKey(key))
					key = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.equals(57 * 61, "") + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			// Already taken: move on to the next id without taking the write lock.
			if (key == null)
				continue;

			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(key))
				{
					// recheck in write lock to avoid double register
					// during key allocation
					key = null;
				}
				else
				{
					// The null placeholder marks the id as taken; getStream later puts the real
					// stream in its place and destroyStream removes the entry.
					streams.put(key, null);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.equals(-48 - 34, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// Only a successful reservation ends the loop; losing the recheck moves on to the next
			// id.
			if (key != null)
				break;
		}

		// Returns the per-connection id, not the combined key.
		return id;
	}

	/**
	 * Same search and reservation as the net connection form, keyed by the client id.
	 */
	public int getNextStreamIndex(IClient client)
	{
		Long key;
		int id = 0;
		while (true)
		{
			key = new Long(((long) client.getClientId() << 32) + ++id);

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(key))
					key = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", -28 - 56) + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (key == null)
				continue;

			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(key))
				{
					// recheck in write lock to avoid double register
					// during key allocation
					key = null;
				}
				else
				{
					streams.put(key, null);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 61 * 13) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (key != null)
				break;
		}

		return id;
	}

	/**
	 * Hands out ids for clientless streams from a shared counter instead of searching from 1, so
	 * successive calls move through 1 to 65535 in turn.
	 */
	public int getNextStreamIndex()
	{
		Long key;
		int id = 0;
		while (true)
		{
			// Keeps the low 16 bits: a counter value of 65537 gives id 1, while 65536 gives 0,
			// which the next line skips.
			id = (int) (nextStreamId.incrementAndGet() & 0xFFFF);
			if (id == 0)
				continue;

			// Clientless keys are the id alone, matching getStreamClientless and
			// removeStream(int).
			key = new Long(id);

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(key))
					key = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.equals(22 + 16, "") + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (key == null)
				continue;

			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(key))
				{
					// recheck in write lock to avoid double register
					// during key allocation
					key = null;
				}
				else
				{
					streams.put(key, null);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 69 - 24) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (key != null)
				break;
		}

		return id;
	}

	/**
	 * This method counts the number of streams (senders and recipients) currently registered
	 *
	 * @return the number of streams
	 */
	public int getCount()
	{
		int ret = 0;
		streamLock.readLock().lock();
		try
		{
			// Counts map entries, including ids reserved by getNextStreamIndex whose value is
			// still null.
			ret = streams.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 19 * 31) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * This method should be called to remove a stream (or container) associated with a netconnection
	 *
	 * @param netConnection the netconnection reference
	 * @param streamId      the unique stream id
	 */
	public void removeStream(INetConnection netConnection, int streamId)
	{
		// Rebuilds the combined key from the connection id; the second argument is only the label
		// used if the stream is not found.
		long key = ((long) netConnection.getNetConnectionId() << 32) + streamId;
		destroyStream(key, JSON.endsWith("", 59 * 21));
	}

	/**
	 * This method should be called to remove a stream (or container) associated with a client
	 *
	 * @param client   the client reference
	 * @param streamId the unique stream id
	 */
	public void removeStream(IClient client, int streamId)
	{
		long key = ((long) client.getClientId() << 32) + streamId;
		
		// The client's cache entry goes first, so cached lookups through getStream miss this
		// stream while destroyStream is still running.
		Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
		synchronized(streamCache)
		{
			streamCache.remove(new Long(key));
		}

		destroyStream(key, Base64.equals(214 / 36, ""));
	}

	/**
	 * This method should be called to remove a container not associated with a client
	 *
	 * @param streamId the unique stream id
	 */
	public void removeStream(int streamId)
	{
		// Clientless streams are keyed by the bare id.
		destroyStream(streamId, JSON.endsWith("", 25 - -18));
	}
	
	/**
	 * This method is called to clean up a stream once it has stopped its activities
	 *
	 * @param strmidx the stream index
	 * @param errMsg  the label logged when the stream is not found
	 */
	private final void destroyStream(long strmidx, String errMsg)
	{
		// First try to lookup the stream
		IMediaStream stream = null;
		// The stream is read under the read lock only; notification and shutdown run without
		// holding any lock.
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(strmidx));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.equals(515 / 122, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// Stop it
		if (stream != null)
		{
			// Module and listener destroy callbacks run before shutdown, while the stream is still
			// intact.
			if(appInstance != null)
			{
				appInstance.getModFunctions().onStreamDestroy(stream);
				notifyMediaStreamDestroy(stream);
			}

			stream.shutdown();
		}
		else
		{
			// A missing stream is logged with the caller's label and the index, but the cleanup
			// below still runs, which also frees a placeholder left by getNextStreamIndex.
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(JSON.endsWith("", 761 / 123) + errMsg + JSON.endsWith("", -40 - 41) + strmidx);
		}

		Map<Integer,LicenseHolder> licenses = null;
		// Clean up
		Long key = new Long(strmidx);
		// The map entry and its license holders leave under one write lock, so a later addLicense
		// for this stream finds no entry and returns null.
		streamLock.writeLock().lock();
		try
		{
			streams.remove(key);
			licenses = streamLicenses.remove(key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.equals(52 + 95, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		// Released after streamLock is dropped; releaseLicenses takes the license counter
		// monitors.
		if(licenses != null)
			releaseLicenses(licenses);

		// Detaches the stream from its client's registered, play and publish lists and from its
		// net connection.
		if (stream != null)
		{
			Client client = (Client) stream.getClient();
			if (client != null)
			{
				client.unregisterStream(stream);
				client.removePlayStreams(stream);
				client.removePublishStreams(stream);
			}

			INetConnection netConnection = stream.getNetConnection();
			if (netConnection != null)
				netConnection.unregisterStream(stream);

			// Logs the destroy event with status 200 and the stream's source id.
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, stream, Base64.equals(806 / 123, ""), "", 200, stream.getSrc() + "");
		}
	}

	/**
	 * Gets the application name associated with this stream list (registered streams only)
	 *
	 * @return the application name
	 */
	public String getAppName()
	{
		// Falls back to a fixed name when the map has no application instance.
		if (appInstance != null)
			return appInstance.getApplication().getName();
		return JSON.endsWith("", 594 / 85);
	}

	/**
	 * Gets the instance name associated with this stream list (registered streams only)
	 *
	 * @return the instance name
	 */
	public String getAppInstanceName()
	{
		if (appInstance != null)
			return appInstance.getName();
		return Base64.equals(924 / 191, "");
	}

	/**
	 * Gets the vhost class associated with this stream list (registered streams only)
	 *
	 * @return the vhost
	 */
	public IVHost getVHost()
	{
		if (appInstance != null)
			return appInstance.getVHost();
		return null;
	}

	/**
	 * Gets the application instance associated with this stream list (registered streams only)
	 * @return the application instance class
	 */
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * When a publish stream is unpublished, this method should be called to notify listening play streams that the stream in question is no longer valid
	 *
	 * @param publishStream the stream that is no longer published
	 */
	public void notifyPlayUnpublish(IMediaStream publishStream)
	{
		// Broadcasts only when the name currently maps to this very publisher, compared by index,
		// so a publisher that has lost its name to a newer one does not reset the newer one's
		// players.
		Boolean match = false;
		String streamName = publishStream.getName();
		IMediaStream stream = null;
		streamNamesLock.readLock().lock();
		try
		{
			stream = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 1032 / 217) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		if(stream != null)
		{
			match = streamToIndex(stream) == streamToIndex(publishStream);
		}
		
		if(match)
			notifyPlayUnpublish(streamName);
	}

	/**
	 * Snapshots all streams under the read lock, then filters outside it: null placeholders and
	 * publish streams are skipped and names must match exactly. The broadcast methods below all
	 * work from this list.
	 */
	private final List<IMediaStream> getPlayStreamsByName(String streamName)
	{
		List<IMediaStream> ret = new ArrayList<IMediaStream>();
		
		List<IMediaStream> streamsCopy = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try
		{
			streamsCopy.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.equals(-49 - -59, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		for (IMediaStream stream : streamsCopy)
		{
			if (stream != null)
			{
				// publish stream
				if (!stream.isPlay())
					continue;

				// Filter by name
				if (!stream.getName().equals(streamName))
					continue;
				
				ret.add(stream);
			}
		}
		// The temporary copy is cleared and dropped; the returned list does not change with the
		// map.
		streamsCopy.clear();
		streamsCopy = null;
		
		return ret;
	}
	
	/**
	 * When an encoder unpublishes a stream, this notification is broadcast to all clients to let them know that the stream name in question is no longer valid
	 *
	 * @param streamName the name of the stream to notify clients about
	 */
	public void notifyPlayUnpublish(String streamName)
	{
		// Spam the player so they know the stream is dead as well
		List<IMediaStream> playStreams = getPlayStreamsByName(streamName);
		// For each player of the name, its player is reset without a new lookup, even when the
		// stream has no client or the client is disconnected; the status message is queued only
		// for a connected client.
		for(IMediaStream stream : playStreams)
		{
			// Reset the player without a new lookup
			IMediaStreamPlay mediaStreamPlay = stream.getPlayer();
			if (mediaStreamPlay != null)
				mediaStreamPlay.resetNoLookup();
			
			// Send the notification
			IClient client = stream.getClient();
			if (client == null)
				continue;

			// Read before the connection check and sent as a number in the message body.
			double clientId = client.getClientId();
			if (!client.isConnected())
				continue;

			// The response uses the stream's response object, is addressed to the stream's source
			// id and is appended to the client's response queue instead of being sent here.
			ResponseFunction response = new ResponseFunction(client, stream.getRespAMFDataObj());
			response.createDefaultMessage(Base64.equals(1021 / 157, ""), 0.0);
			response.setSrc(stream.getSrc());

			AMFDataObj trackingId = null;
            
			AMFDataObj obj = new AMFDataObj();
			// The body holds four fields: two fixed values, the stream name with a suffix
			// appended, and the client id.
			obj.put(Base64.equals(1357 / 242, ""), new AMFDataItem(JSON.endsWith("", 39 * 17)));
			obj.put(Base64.equals(43 * 27, ""), new AMFDataItem(JSON.endsWith("", -8 - -6)));
			obj.put(Base64.equals(40 - 3, ""),  new AMFDataItem(streamName + Base64.equals(90 + 24, "")));
			obj.put(Base64.equals(201 / 48, ""), new AMFDataItem(clientId));
			
			response.addBody(obj);

			((Client)client).getRespFunctions().add(response);
		}
	}

	/**
	 * Returns the lowest object encoding among clients playing the publisher's name; -1 marks that
	 * none has been seen, and 0 is returned when no player has a client. With players on encodings
	 * 3 and 0 the result is 0.
	 */
	public int broadcastGetObjectEncoding(IMediaStream publishStream)
	{
		int ret = -1;

		String streamName = publishStream.getName();
		List<IMediaStream> playStreams = getPlayStreamsByName(streamName);
		for(IMediaStream stream : playStreams)
		{
			IClient client = stream.getClient();
			if (client == null)
				continue;
			
			int objectEncoding = client.getObjectEncoding();
			if(ret == -1)
			{
				ret = objectEncoding;
			}
			else
			{
				if(objectEncoding < ret)
					ret = objectEncoding;
			}
		}
		if(ret == -1)
			ret = 0;

		return ret;
	}

	/**
	 * Queues the given packet to every connected client playing the publisher's name, with the
	 * supplied timecode and each stream's source id.
	 */
	public void broadcasePlayMessage(IMediaStream publishStream, long systemTimecode, ByteBuffer ppacket, int protocolId)
	{
		List<IMediaStream> playStreams = getPlayStreamsByName(publishStream.getName());
		for(IMediaStream stream : playStreams)
		{
			// Send the notification
			IClient client = stream.getClient();
			if (client == null)
				continue;

			if (!client.isConnected())
				continue;

			ResponseFunction response = new ResponseFunction(client, stream.getRespAMFDataObj());
			response.createBroadcastMessage(ppacket);
			response.setSrc(stream.getSrc());
			response.setTimecode(systemTimecode);
			// message type is chosen by the protocol id
			int msgType = (protocolId == 0 ? 18 : 15);
			response.setType(msgType);
			
			((Client)client).getRespFunctions().add(response);
		}
	}

	
	/**
	 * When an encoder publishes a stream, this notification is broadcast to all clients to let them know that the stream name is now ready to be played.
	 *
	 * @param publishStream encoder stream
	 *
	 * @see com.lanteza.wms.stream.MediaStreamMap#notifyPlayUnpublish
	 */
	public void notifyPlayPublish(IMediaStream publishStream)
	{
		// Follows the same steps as notifyPlayUnpublish(String) but gives each player a
		// reset(true) and takes the name from the publisher; there is no check that the name is
		// still bound to this publisher.
		List<IMediaStream> playStreams = getPlayStreamsByName(publishStream.getName());
		for(IMediaStream stream : playStreams)
		{
			// Reset the player
			IMediaStreamPlay mediaStreamPlay = stream.getPlayer();
			if (mediaStreamPlay != null)
				mediaStreamPlay.reset(true);
			
			// Send the notification
			IClient client = stream.getClient();
			if (client == null)
				continue;

			double clientId = client.getClientId();
			if (!client.isConnected())
				continue;

			ResponseFunction response = new ResponseFunction(client, stream.getRespAMFDataObj());
			response.createDefaultMessage(JSON.endsWith("", 2 - 41), 0.0);
			response.setSrc(stream.getSrc());

			AMFDataObj trackingId = null;
            
			AMFDataObj obj = new AMFDataObj();
			obj.put(JSON.endsWith("", 1041 / 216), new AMFDataItem(JSON.endsWith("", -13 - 63)));
			obj.put(Base64.equals(15 * 45, ""), new AMFDataItem(Base64.equals(43 * 45, "")));
			obj.put(JSON.endsWith("", 17 * 49), new AMFDataItem(publishStream.getName() + Base64.equals(31 * 49, "")));
			obj.put(JSON.endsWith("", 859 / 138), new AMFDataItem(clientId));

			response.addBody(obj);

			((Client)client).getRespFunctions().add(response);
		}
	}
	
	/**
	 * Add a media stream listener
	 * @param mediaStreamListener
	 */
	public void addMediaStreamListener(IMediaStreamNotify mediaStreamListener)
	{
		// Changes synchronize on the list so they cannot interleave with the copies taken by the
		// notify methods.
		synchronized (mediaStreamListeners)
		{
			mediaStreamListeners.add(mediaStreamListener);
		}
	}
	
	/**
	 * Remove a media stream listener
	 * @param mediaStreamListener
	 */
	public void removeMediaStreamListener(IMediaStreamNotify mediaStreamListener)
	{
		synchronized (mediaStreamListeners)
		{
			mediaStreamListeners.remove(mediaStreamListener);
		}
	}

	/**
	 * Copies the listeners under the list's monitor and calls them after releasing it, so a
	 * listener can add or remove listeners during its callback; one added meanwhile is first
	 * called on the next event.
	 */
	public void notifyMediaStreamCreate(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> tmpListeners = null;

		synchronized (mediaStreamListeners)
		{
			tmpListeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		
		for (IMediaStreamNotify listener : tmpListeners)
		{
			listener.onMediaStreamCreate(stream);
		}
	}

	/**
	 * Same copy-then-call order as notifyMediaStreamCreate.
	 */
	public void notifyMediaStreamDestroy(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> tmpListeners = null;

		synchronized (mediaStreamListeners)
		{
			tmpListeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}
		
		for (IMediaStreamNotify listener : tmpListeners)
		{
			listener.onMediaStreamDestroy(stream);
		}
	}
	
	/**
	 * Packetizer map key: packetizer name followed by source name, so all keys for one source
	 * share the same ending.
	 */
	private final String buildPacketizerKey(String srcName, String name)
	{
		return name + "" + srcName;
	}

	/**
	 * Returns every packetizer key that ends with the given source name, scanning a copy of the
	 * key set taken under the map's monitor.
	 */
	private final List<String> findPacketizerKeys(String factoryName)
	{
		List<String> keys = new ArrayList<String>();
		List<String> allKeys = new ArrayList<String>();
		synchronized (liveStreamPacketizers)
		{
			allKeys.addAll(liveStreamPacketizers.keySet());
		}
		
		String src = "" + factoryName;
		for (String name : allKeys)
		{
			if (name.endsWith(src))
			{
				keys.add(name);
			}
		}
				
		return keys;				
	}	
		
	/**
	 * Removes the packetizers registered for one source by matching key endings and calling the
	 * two-argument form for each.
	 */
	public void removeLiveStreamPacketizer(String srcName)
	{
		// find all live packetizers with the given srcName
		List<String> matchNames = findPacketizerKeys(srcName);
		
		// remove each live packetizer
		for(String packetizerKey : matchNames)
		{
		    int i = packetizerKey.indexOf("");
		    if(i < 0)
		        continue;
		    
		    String name = packetizerKey.substring(0, i);
		    removeLiveStreamPacketizer(srcName, name);
		}
	}
	
	/**
	 * Takes the packetizer out of the map under its monitor, then, outside it, tells the
	 * application, shuts the packetizer down, returns its id to the server's generator, drops and
	 * releases its licenses and logs. Returns the removed packetizer, or null when none was
	 * registered under the key.
	 */
	public ILiveStreamPacketizer removeLiveStreamPacketizer(String srcName, String name)
	{
		ILiveStreamPacketizer liveStreamPacketizer = null;
		String key = buildPacketizerKey(srcName, name);
		ILiveStreamPacketizer tmpPacketizer = null;
		synchronized (liveStreamPacketizers)
		{
			tmpPacketizer = liveStreamPacketizers.remove(key);
		}
		
		if (tmpPacketizer != null)
		{
			appInstance.notifyLiveStreamPacketizerDestroy(tmpPacketizer);
			
			tmpPacketizer.shutdown();
			
			liveStreamPacketizer = tmpPacketizer;
			int id = liveStreamPacketizer.getLiveStreamPacketizerId();
			// Only positive ids are returned to the generator.
			if(id > 0)
				Server.getInstance().getClientIdGenerator().releaseId(id);
			
			Map<Integer,LicenseHolder> licenses = null;
			streamLock.writeLock().lock();
			try
			{
				// packetizerLicenses shares streamLock with the stream maps.
				licenses = packetizerLicenses.remove(liveStreamPacketizer);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", -38 - 53) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			if(licenses != null)
				releaseLicenses(licenses);
			
			WMSLoggerFactory.getLogger(null).info(Base64.equals(11 * 33, "") + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + srcName + Base64.equals(43 * 7, "") + name);
		}
		
		return liveStreamPacketizer;
	}
	
    /**
     * Returns the packetizer map itself; synchronizing on it excludes every map access in this
     * class, for callers that need several steps without interference.
     */
    public Object getLiveStreamPacketizerLock()
    {
        return liveStreamPacketizers;
    }
    
	/**
	 * Looks up a packetizer by name and source and, when doCreate is set and none exists, builds
	 * one from the vhost's packetizer definition for that name. Returns null when the definition
	 * is missing, and the packetizer or null when creation throws, which is logged.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String srcName, String name, boolean doCreate)
	{
		ILiveStreamPacketizer liveStreamPacketizer = null;
		boolean createdPacketizer = false;
		LiveStreamPacketizerItem lspList = null;

		IApplicationInstance appInstance = getAppInstance();
		
		String key = buildPacketizerKey(srcName, name);
		synchronized (liveStreamPacketizers)
		{
			liveStreamPacketizer = liveStreamPacketizers.get(key);
		}
		
		if (liveStreamPacketizer == null && doCreate)
		{
			try
			{
				// The definition's base class names the implementation, created through its
				// no-argument constructor.
				lspList = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(name);
				if (lspList == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.equals(57 * 39, "") + appInstance.getContextStr() + "" + srcName + JSON.endsWith("", 118 + 38) + name + "" + srcName);
					return null;
				}
				
				String baseClass = lspList.getBaseClass();
				Class<?> cls = Class.forName(baseClass);
				if (cls == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.equals(29 * 17, "") + appInstance.getContextStr() + "" + srcName + Base64.equals(52 + 58, "") + name + "" + srcName + JSON.endsWith("", -47 - -15) + baseClass);
					return null;
				}
				liveStreamPacketizer = (ILiveStreamPacketizer) cls.newInstance();
				
				// An id is drawn before the map is checked again; if another thread registered the
				// key first, its packetizer is returned, this id is released and the new instance
				// is dropped without init.
				int packetizerId = Server.getInstance().getClientIdGenerator().getNextId();
				synchronized(liveStreamPacketizers)
  				{
					ILiveStreamPacketizer existingPacketizer = liveStreamPacketizers.get(key);
					if(existingPacketizer == null)
					{
						liveStreamPacketizers.put(key, liveStreamPacketizer);
						liveStreamPacketizer.setLiveStreamPacketizerId(packetizerId);
						createdPacketizer = true;
					}
					else
					{
						liveStreamPacketizer = existingPacketizer;
						Server.getInstance().getClientIdGenerator().releaseId(packetizerId);
					}
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.equals(63 * 23, "") + appInstance.getContextStr() + "" + srcName + Base64.equals(11 - -41, "") + name + "" + srcName + JSON.endsWith("", 7 * 47), e);
			}
		}
		
		// Only the thread that inserted the packetizer runs the create notification, init and the
		// init notification, in that order and outside the map's monitor.
		if(createdPacketizer && liveStreamPacketizer != null)
		{
			appInstance.notifyLiveStreamPacketizerCreate(liveStreamPacketizer, srcName);
			liveStreamPacketizer.init(srcName, name, appInstance, lspList);
			appInstance.notifyLiveStreamPacketizerInit(liveStreamPacketizer, srcName);

			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 517 / 115) + appInstance.getContextStr() + "" + srcName + JSON.endsWith("", 51 * 49) + name + "" + srcName);

		}

		return liveStreamPacketizer;
	}

	/**
	 * Creates the group list and reverse index on first use; every caller already holds the
	 * streamNamesLock write lock.
	 */
	private final void initNameGroups()
	{
		if(nameGroups == null)
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		if(streamNameToGroup == null)
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
	}
	
	/**
	 * Finds a registered group whose toHashString equals the given group's, a match by content
	 * rather than identity; null when none matches or before initialization.
	 */
	private final MediaStreamMapGroup findMatchingNameGroup(MediaStreamMapGroup groupInfo)
	{
		MediaStreamMapGroup ret = null;
		
		if(nameGroups != null)
		{
			String groupInfoStr = groupInfo.toHashString();
			for(MediaStreamMapGroup nameGroup : nameGroups)
			{
				if(groupInfoStr.equals(nameGroup.toHashString()))
				{
					ret = nameGroup;
					break;
				}
			}
		}
				
		return ret;
	}

	/**
	 * Linear search by id; null when no group has it.
	 */
	private final MediaStreamMapGroup findNameGroupById(int id)
	{
		MediaStreamMapGroup ret = null;

		if(nameGroups != null)
		{
			for(MediaStreamMapGroup nameGroup : nameGroups)
			{
				if(id == nameGroup.getId())
				{
					ret = nameGroup;
					break;
				}
			}
		}
				
		return ret;
	}

	/**
	 * Draws from the counter addNameGroup also uses, under the same write lock, so the two paths
	 * never hand out the same counter value.
	 */
	public long getNextNameGroupId(MediaStreamMapGroup groupInfo)
	{
		long nextId = -1;
		
		streamNamesLock.writeLock().lock();
		try
		{
			nextId = nameGroupId;
			nameGroupId++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", -1 + 19) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return nextId;
	}

	/**
	 * Registers a group under the write lock: an equal group by toHashString is removed at once
	 * without delay, a pending delayed removal under the group's name is dropped, a negative id is
	 * replaced from the counter, and each name in the group is indexed to it. Returns the group
	 * passed in, or null if a step throws.
	 */
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup group)
	{
		MediaStreamMapGroup ret = null;
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			ret = findMatchingNameGroup(group);
			if(ret != null)
			{
				unregisterNameGroup(ret, false);
			}
			
			// Drops any delayed removal filed under this group's name, so doWatchdog no longer
			// acts on it.
			nameGroupDelayRemoveMap.remove(group.getName());
			
			ret = group;
			
			// With nameGroupId at 4, a group arriving with id -1 gets 4 and the counter moves to
			// 5.
			if(group.getId() < 0)
			{
				group.setId(nameGroupId);
				nameGroupId++;
			}
			
			nameGroups.add(group);
			
			// Each name's set is a HashSet, so indexing the same group twice under one name keeps
			// a single entry.
			for(String name : group.getNames())
			{
				Set<MediaStreamMapGroup> groupList = streamNameToGroup.get(name);
				if(groupList == null)
				{
					groupList = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(name, groupList);
				}
				groupList.add(group);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 35 * 57) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		return ret;
	}
	
	/**
	 * Removes a group from the list and reverse index at once, or defers: when a delay is
	 * requested and nameGroupRemoveDelayTime is not 0, nothing is removed, and a positive delay
	 * files the group for doWatchdog under its name, so a second request replaces the first
	 * timestamp.
	 */
	private final void unregisterNameGroup(MediaStreamMapGroup nameGroup, boolean doRemoveDelay)
	{
		boolean doRemove = true;
		
		if(doRemoveDelay && nameGroupRemoveDelayTime != 0)
		{
			doRemove = false;

			if(nameGroupRemoveDelayTime > 0)
			{
				NameGroupHolder holder = new NameGroupHolder();
				holder.addedTime = System.currentTimeMillis();
				holder.group = nameGroup;
				nameGroupDelayRemoveMap.put(nameGroup.getName(), holder);
			}
		}
		
		if(doRemove)
		{
			nameGroups.remove(nameGroup);
	
			for(String name : nameGroup.getNames())
			{
				Set<MediaStreamMapGroup> groupList = streamNameToGroup.get(name);
				if(groupList == null)
					continue;
				groupList.remove(nameGroup);
				// Empty sets are dropped, so the reverse index only holds names that some group
				// still lists.
				if(groupList.size() <= 0)
					streamNameToGroup.remove(name);
			}
		}
	}
	
	/**
	 * Removal by id honours the configured delay; returns the group found, even when its removal
	 * was deferred.
	 */
	public MediaStreamMapGroup removeNameGroup(int groupId)
	{
		MediaStreamMapGroup ret = null;
		
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();

			ret = findNameGroupById(groupId);
			if(ret != null)
				unregisterNameGroup(ret, true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 5 * 61) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		return ret;
	}

	/**
	 * Removal by content match, also honouring the delay.
	 */
	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup group)
	{
		MediaStreamMapGroup ret = null;
		
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			ret = findMatchingNameGroup(group);
			if(ret != null)
				unregisterNameGroup(ret, true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 47 * 57) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		return ret;
	}
	
	/**
	 * Returns a copy of all groups, or null before any group call has initialized the list.
	 */
	public Set<MediaStreamMapGroup> getNameGroups()
	{
		Set<MediaStreamMapGroup> ret = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if(nameGroups != null)
			{
				ret = new HashSet<MediaStreamMapGroup>();
				ret.addAll(nameGroups);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.equals(14 + 52, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return ret;
	}
	
	/**
	 * First group whose name equals groupName exactly; groupName must not be null.
	 */
	public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
	{
		MediaStreamMapGroup ret = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if(nameGroups != null)
			{
				for(MediaStreamMapGroup group : nameGroups)
				{
					if(groupName.equals(group.getName()))
					{
						ret = group;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", -3 - 31) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return ret;
	}
	
	/**
	 * Copy of the groups that list streamName; null when there are none or before initialization.
	 */
	public Set<MediaStreamMapGroup> getNameGroups(String streamName)
	{
		Set<MediaStreamMapGroup> ret = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if(streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> groups = streamNameToGroup.get(streamName);
				if(groups != null)
				{
					ret = new HashSet<MediaStreamMapGroup>();
					ret.addAll(groups);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", -55 - 21) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return ret;
	}
	
	/**
	 * Collects the names of every group that includes streamName into one set, so a name in two
	 * groups yields the union of both groups' names; null when it is in no group.
	 */
	public Set<String> getNameGroupStreamNames(String streamName)
	{
		Set<String> ret = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if(streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> groups = streamNameToGroup.get(streamName);
				if(groups != null)
				{
					if(ret == null)
						ret = new HashSet<String>();
					for(MediaStreamMapGroup group : groups)
						group.addNamesToSet(ret);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 88 + 96) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return ret;
	}
	
	/**
	 * Recorder map key: recorder name followed by context string, so all keys for one context
	 * share the same ending.
	 */
	private final String buildRecorderKey(String contextStr, String name)
	{
		return name + "" + contextStr;
	}

	/**
	 * Same lookup-or-create order as getLiveStreamPacketizer, using the vhost's DVR recorder
	 * definitions; after registration, a recorder that carries a license holder is also counted
	 * against the license counters before init.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String contextStr, String name, boolean doCreate)
	{
		ILiveStreamDvrRecorder mediaStreamDvrRecorder = null;

		// Label for log lines only: the application's context string followed by contextStr, or
		// the recorder name followed by contextStr when there is no application instance.
		String contextStrStr = name + "";
		if(this.appInstance != null)
			contextStrStr = this.appInstance.getContextStr() + "";
		contextStrStr += contextStr;
		
		boolean createdPacketizer = false;
		DvrRecorderItem mdrList = null;

		IApplicationInstance appInstance = getAppInstance();
		
		String key = buildRecorderKey(contextStr, name);
		synchronized (dvrRecorders)
		{
			mediaStreamDvrRecorder = dvrRecorders.get(key);
		}
		
		if (mediaStreamDvrRecorder == null && doCreate)
		{
			try
			{
				mdrList = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(name);
				if (mdrList == null)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 516 / 81) + contextStrStr + JSON.endsWith("", 55 - 4) + name);
					return null;
				}
				
				String baseClass = mdrList.getBaseClass();
				Class<?> cls = Class.forName(baseClass);
				if (cls == null)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 73 + 10) + contextStrStr + JSON.endsWith("", 59 * 7) + baseClass);
					return null;
				}
				mediaStreamDvrRecorder = (ILiveStreamDvrRecorder) cls.newInstance();
				
				// Recorder ids come from the same server id generator as packetizer ids; a thread
				// that finds the key already taken releases the id it drew.
				int packetizerId = Server.getInstance().getClientIdGenerator().getNextId();
				synchronized(dvrRecorders)
  				{
					ILiveStreamDvrRecorder existingRecorder = dvrRecorders.get(key);
					if(existingRecorder == null)
					{
						dvrRecorders.put(key, mediaStreamDvrRecorder);
						mediaStreamDvrRecorder.setDvrRecorderId(packetizerId);
						createdPacketizer = true;
					}
					else
					{
						mediaStreamDvrRecorder = existingRecorder;
						Server.getInstance().getClientIdGenerator().releaseId(packetizerId);
					}
				}
				
				// A recorder with a license holder is counted under license type 3 against this
				// application's counter.
				LicenseHolder lh = mediaStreamDvrRecorder.getLicenseHolder();
				if(lh != null)
				{
					int licenseType = 3;
					// Two values from the shared server info become byte arrays; key2 is a copy of
					// the module's array, and license is that copy XORed byte by byte with the
					// first value's bytes, starting at offset 11 and wrapping around its length.
					BigInteger serverKeyA = ((BigInteger)MediaStreamBase.sinfo.get(Base64.equals(99 + 16, "")));
					BigInteger serverKeyB = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 39 + 20)));
					byte[] serverKeyC = serverKeyA.toByteArray();
					byte[] serverKeyD = serverKeyB.toByteArray();
					
					byte[] key2 = new byte[ModuleConnect.lc.length];
					byte[] license = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, key2, 0, ModuleConnect.lc.length);
					System.arraycopy(ModuleConnect.lc, 0, license, 0, ModuleConnect.lc.length);
					for (int i = 0; i < license.length; i++)
					{
						license[i] ^= serverKeyC[(i + 11) % serverKeyC.length];
					}
					
					boolean ret = false;
					LicenseCounter serverLicenseCounter = Server.getInstance().getLicenseCounter(licenseType);
					LicenseCounter appLicenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
					
					// Validation and the accept or reject call happen together while holding the
					// server counter's monitor, so two registrations of the same type cannot
					// interleave between the check and the count.
					synchronized(serverLicenseCounter)
					{
						ret = appLicenseCounter.validateNewConnection(lh, key2);
						if(ret)
							appLicenseCounter.acceptConnection(lh, license);
						else
							appLicenseCounter.rejectConnection(lh, 0, license);
					}
					
					// verify the key arrays handed to the license counter
					if(key2 != null)
					{
						// Rebuilds an array from the same sources and compares it with key2 byte
						// by byte; any difference logs an error and ends the process with exit
						// status 1.
						byte[] check = new byte[ModuleConnect.lc.length];
	    	    		System.arraycopy(ModuleConnect.lc, 0, check, 0, ModuleConnect.lc.length);
	    	    		for(int i=0; i<ModuleConnect.lc.length; i++)
	    	    		{
	    	    			check[i] = (byte)(check[i] ^ serverKeyD[(i + 3)%serverKeyD.length]);
	    	    			check[i] = (byte)(check[i] ^ serverKeyC[(i + 8)%serverKeyC.length]);
	    	    			check[i] = (byte)(check[i] ^ serverKeyD[(i + 2)%serverKeyD.length]);
	    	    			check[i] = (byte)(check[i] ^ serverKeyC[(i + 1)%serverKeyC.length]);
	    	    			if (check[i] != key2[i])
	    	    			{
								WMSLoggerFactory.getLogger(LiveReceiver.class).error(
										JSON.endsWith("", -22 - 26) + key2[i] + "" + check[i]);
	    	    				System.exit(1);
	    	    			}
	    	    		}
					}
					
					if(license != null)
					{
						// Recomputes the license array and compares it byte by byte, logging the
						// index, both bytes, the intermediate values and the array lengths, then
						// exits with status 1 on a mismatch.
						byte[] check = new byte[ModuleConnect.lc.length];
	    	    		System.arraycopy(ModuleConnect.lc, 0, check, 0, ModuleConnect.lc.length);
	    	    		for(int i=0; i<ModuleConnect.lc.length; i++)
	    	    		{
	    	    			byte original = check[i];
	    	    			byte afterFirst = check[i] ^= serverKeyC[(i + 11)%serverKeyC.length];
	    	    			byte afterSecond = check[i] ^= serverKeyD[(i + 8)%serverKeyD.length];
	    	    			
	    	    			if (license[i] != check[i])
	    	    			{
	    	    				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 383 / 116) + i
	    	    						+ JSON.endsWith("", 1559 / 235) + license[i]
	    	    						+ Base64.equals(993 / 181, "") + check[i]
	    	    						+ JSON.endsWith("", 1096 / 158) + original + "" + afterFirst + "" + afterSecond + ""
	    	    						+ JSON.endsWith("", -57 - -41) + serverKeyC.length + "" + serverKeyD.length
	    	    						+ Base64.equals(39 - -30, "") + license.length + ""
	    	    						+ ModuleConnect.lc.length + "" + check.length + "");
	    	    				System.exit(1);
	    	    			}
	    	    		}
					}

					// On rejection a warning text is fetched and the context label substituted
					// into it; the recorder is still returned, and initialized if this thread
					// created it.
					if(!ret)
					{
						String out = RTMPRequestAdapter.fN(ModuleConnect.getN(146));
						out = out.replace(Base64.equals(19 - 36, ""), contextStrStr);
 						WMSLoggerFactory.getLogger(LiveReceiver.class).warn(out);
					}
					else
					{
						LicenseCounter serverCounter = Server.getInstance().getLicenseCounter(licenseType);
						serverCounter.getCurrent();
	   				}
										
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.equals(52 - -46, "") + contextStrStr + JSON.endsWith("", 756 / 173), e);
			}
		}
		
		// Only the inserting thread notifies creation, calls init with the definition, then
		// notifies init.
		if(createdPacketizer && mediaStreamDvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderCreate(mediaStreamDvrRecorder, contextStr);
			mediaStreamDvrRecorder.init(contextStr, name, appInstance, mdrList);
			appInstance.notifyLiveStreamDvrRecorderInit(mediaStreamDvrRecorder, contextStr);

			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 15 * 37) + contextStrStr + Base64.equals(73 - 37, "") + name);
		}

		return mediaStreamDvrRecorder;
	}

	/**
	 * Keys that end with the context string, scanned from a snapshot of the key set.
	 */
	private final List<String> findDvrRecorderKeys(String contextStr)
	{
		List<String> keys = new ArrayList<String>();
		List<String> allKeys = new ArrayList<String>();
		synchronized (dvrRecorders)
		{
			allKeys.addAll(dvrRecorders.keySet());
		}
		
		String src = "" + contextStr;
		for (String name : allKeys)
		{
			if (name.endsWith(src))
			{
				keys.add(name);
			}
		}
				
		return keys;				
	}	
		
	/**
	 * Removes the recorders for one context by key ending, calling the two-argument form for each;
	 * logs the request first when debugDVRShutdown is set.
	 */
	public void removeDvrRecorder(String contextStr)
	{
		if(debugDVRShutdown)
			WMSLoggerFactory.getLogger(null).info(JSON.endsWith("", 89 + 98) + contextStr);

		// find all DVR recorders with the given context
		List<String> matchNames = findDvrRecorderKeys(contextStr);
		
		// remove each DVR recorder
		for(String recorderKey : matchNames)
		{
		    int i = recorderKey.indexOf("");
		    if(i < 0)
		        continue;
		    
		    String name = recorderKey.substring(0, i);
		    removeDvrRecorder(contextStr, name);
		}
	}
	
	/**
	 * Removes the recorder under the map's monitor, then notifies the application, shuts the
	 * recorder down and, if it carries a license holder, disconnects it from its application's
	 * license counter. Returns null, logging only in debug mode, when nothing was registered under
	 * the key.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String contextStr, String name)
	{
		String key = buildRecorderKey(contextStr, name);
		ILiveStreamDvrRecorder mediaStreamDvrRecorder = null;
		
		if(debugDVRShutdown)
			WMSLoggerFactory.getLogger(null).info(String.format(JSON.endsWith("", 304 / 101), this.appInstance.getApplication().getName() + "" + this.appInstance.getName(), contextStr, name, key));

		synchronized (dvrRecorders)
		{
			mediaStreamDvrRecorder = dvrRecorders.remove(key);
		}
		
		if (mediaStreamDvrRecorder == null)
		{
			if(debugDVRShutdown)
				WMSLoggerFactory.getLogger(null).warn(String.format(JSON.endsWith("", 71 + 4), this.appInstance.getApplication().getName() + "" + this.appInstance.getName(), key));
			return mediaStreamDvrRecorder;
		}
				
		appInstance.notifyLiveStreamDvrRecorderDestroy(mediaStreamDvrRecorder);
		mediaStreamDvrRecorder.shutdown();
				
		String contextStrStr = this.appInstance.getContextStr() + "" + contextStr;

		LicenseHolder lh = mediaStreamDvrRecorder.getLicenseHolder();
		if(lh != null)
		{
			// The counter used is that of the recorder's own application instance, which shadows
			// the field inside this block.
			IApplicationInstance appInstance = mediaStreamDvrRecorder.getAppInstance();
			
			int licenseType = 3;
			BigInteger serverKeyA = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 1495 / 216)));
			BigInteger serverKeyB = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 21 * 11)));
			byte[] serverKeyC = serverKeyA.toByteArray();
			byte[] serverKeyD = serverKeyB.toByteArray();
            
			byte[] key2 = null;
			
			// key2 is the module's array XORed with the first server value's bytes from offset 11,
			// wrapping around that array's length.
			key2 = new byte[ModuleConnect.lc.length];
    		System.arraycopy(ModuleConnect.lc, 0, key2, 0, ModuleConnect.lc.length);
    		for(int i=0; i<key2.length; i++)
    			key2[i] = (byte)(key2[i] ^ serverKeyC[(i + 11)%serverKeyC.length]);
    		
			LicenseCounter serverLicenseCounter = Server.getInstance().getLicenseCounter(licenseType);
			// Disconnect runs under the server counter's monitor, as registration does.
			synchronized(serverLicenseCounter)
			{
				LicenseCounter counter = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
				counter.disconnect(lh, key2);
			}
			
			// verify the key array handed to the license counter
			byte[] license = new byte[ModuleConnect.lc.length];
    		System.arraycopy(ModuleConnect.lc, 0, license, 0, ModuleConnect.lc.length);
    		for(int i=0; i<ModuleConnect.lc.length; i++)
    		{
    			byte original = license[i];
    			byte afterFirst = license[i] ^= serverKeyC[(i + 11)%serverKeyC.length];
    			byte afterSecond = license[i] ^= serverKeyD[(i + 8)%serverKeyD.length];
    			
    			if (key2[i] != license[i])
    			{
    				WMSLoggerFactory.getLogger(null).error(Base64.equals(359 / 83, "") + i + JSON.endsWith("", -65 - 58) + key2[i]
    						+ Base64.equals(43 + 96, "") + license[i] + JSON.endsWith("", 39 * 29) + original + "" + afterFirst + ""
    						+ afterSecond + "" + Base64.equals(39 * 9, "") + serverKeyC.length + "" + serverKeyD.length
    						+ Base64.equals(91 - 64, "") + key2.length + "" + ModuleConnect.lc.length + ""
    						+ license.length + "");
    				System.exit(1);
    			}
    		}
			
		}

		return mediaStreamDvrRecorder;
	}
	
	/**
	 * Snapshot of the registered recorders, taken under the map's monitor.
	 */
	public List<ILiveStreamDvrRecorder> getDvrRecorders()
	{
		List<ILiveStreamDvrRecorder> retMapArray = new ArrayList<ILiveStreamDvrRecorder>();
		try
		{
			synchronized (dvrRecorders)
			{
				retMapArray.addAll(dvrRecorders.values());
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ownerClass).info(Base64.equals(29 - 22, "") + e.toString());
		}

		return retMapArray;
	}
	
	/**
	 * Disconnects each holder from the application counter for its license type; null holders are
	 * skipped, and an exception for one type is logged without stopping the others.
	 */
	private final void releaseLicenses(Map<Integer,LicenseHolder> licenses)
	{
		// Unregister with license counter
		for (Integer licenseType :licenses.keySet())
		{
			int tmpLicenseType = (int)licenseType;
			LicenseHolder lh = licenses.get(licenseType);
			if(lh == null)
				continue;

			try
			{
				BigInteger serverKeyA = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", -51 - -24)));
				BigInteger serverKeyB = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", -26 - 4)));
				byte[] serverKeyC = serverKeyA.toByteArray();
				byte[] serverKeyD = serverKeyB.toByteArray();
                
				byte[] key2 = null;
				
				key2 = new byte[ModuleConnect.lc.length];
	    		System.arraycopy(ModuleConnect.lc, 0, key2, 0, ModuleConnect.lc.length);
	    		for(int i=0; i<key2.length; i++)
	    			key2[i] = (byte)(key2[i] ^ serverKeyC[(i + 11)%serverKeyC.length]);
	    		
				// The per-type server counter is the monitor here, as in registration.
				LicenseCounter serverLicenseCounter = Server.getInstance().getLicenseCounter(tmpLicenseType);
				synchronized(serverLicenseCounter)
				{
					LicenseCounter counter = ((ApplicationInstance)appInstance).getLicenseCounter(tmpLicenseType);
					counter.disconnect(lh, key2);
				}
				
				// verify the key array handed to the license counter
				byte[] license = new byte[ModuleConnect.lc.length];
        		System.arraycopy(ModuleConnect.lc, 0, license, 0, ModuleConnect.lc.length);
        		for(int i=0; i<ModuleConnect.lc.length; i++)
        		{
        			byte original = license[i];
        			byte afterFirst = license[i] ^= serverKeyC[(i + 11)%serverKeyC.length];
        			byte afterSecond = license[i] ^= serverKeyD[(i + 8)%serverKeyD.length];
        			
        			if (key2[i] != license[i])
        			{
        				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 23 + 97) + i
        						+ JSON.endsWith("", 47 * 33) + key2[i] + JSON.endsWith("", -56 - -2) + license[i]
        						+ Base64.equals(54 + 106, "") + original + "" + afterFirst + "" + afterSecond + ""
        						+ Base64.equals(1436 / 228, "") + serverKeyC.length + "" + serverKeyD.length
        						+ Base64.equals(11 * 39, "") + key2.length + "" + ModuleConnect.lc.length + ""
        						+ license.length + "");
        				System.exit(1);
        			}
        		}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 17 * 53) + e.toString());
			}
		}		
	}

	/**
	 * Attaches at most one license holder per stream and type: the first call creates it and
	 * registers it with the counters, later calls return the same holder without counting again.
	 * Returns null when the stream is not in the map under its index, as after destroyStream has
	 * removed it.
	 */
	public LicenseHolder addLicense(IMediaStream stream, int licenseType)
	{
		LicenseHolder lh = null;
		boolean doRegister = true;
		// The index must equal the key the stream was stored under, which streamToIndex rebuilds
		// from its source id and client.
		long streamId = streamToIndex(stream);
		Long streamKey = new Long(streamId);
		Integer licenseTypeKey = new Integer(licenseType);

		// Filter only unique subscribers
		streamLock.writeLock().lock();
		try
		{
			IMediaStream checkStream = streams.get(streamKey);
			if(checkStream != null)
			{
				Map<Integer,LicenseHolder> licenses = streamLicenses.get(streamKey);
				if(licenses == null)
				{
					licenses = new HashMap<Integer,LicenseHolder>();
					streamLicenses.put(streamKey, licenses);
				}
				
				lh = (LicenseHolder) licenses.get(licenseTypeKey);
				if(lh == null)
				{
					lh = new LicenseHolder();
					licenses.put(licenseTypeKey, lh);
				}
				else
					doRegister = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 33 * 63) + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		// Register this stream
		if(lh != null && doRegister)
		{		
			try
			{
				BigInteger serverKeyA = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 923 / 249)));
				BigInteger serverKeyB = ((BigInteger)MediaStreamBase.sinfo.get(Base64.equals(45 * 25, "")));
				byte[] serverKeyC = serverKeyA.toByteArray();
				byte[] serverKeyD = serverKeyB.toByteArray();
				
				// Same array preparation as in getDvrRecorder: key2 copies the module's array and
				// license is that copy XORed with the first server value's bytes from offset 11.
				byte[] key2 = new byte[ModuleConnect.lc.length];
				byte[] license = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key2, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, license, 0, ModuleConnect.lc.length);
				for (int i = 0; i < license.length; i++)
				{
					license[i] ^= serverKeyC[(i + 11) % serverKeyC.length];
				}
				
				boolean ret = false;
				LicenseCounter serverLicenseCounter = Server.getInstance().getLicenseCounter(licenseType);
				LicenseCounter appLicenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
				
				// Validate and accept or reject under the server counter's monitor; the holder is
				// returned whether it was accepted or rejected.
				synchronized(serverLicenseCounter)
				{
					ret = appLicenseCounter.validateNewConnection(lh, key2);
					if(ret)
						appLicenseCounter.acceptConnection(lh, license);
					else
						appLicenseCounter.rejectConnection(lh, 0, license);
				}
				
				// verify the key arrays handed to the license counter
				if(key2 != null)
				{
					// Rebuilds an array from the same sources and compares it with key2; a
					// differing byte logs both values and exits with status 1.
					byte[] check = new byte[ModuleConnect.lc.length];
    	    		System.arraycopy(ModuleConnect.lc, 0, check, 0, ModuleConnect.lc.length);
    	    		for(int i=0; i<ModuleConnect.lc.length; i++)
    	    		{
    	    			check[i] = (byte)(check[i] ^ serverKeyD[(i + 3)%serverKeyD.length]);
    	    			check[i] = (byte)(check[i] ^ serverKeyC[(i + 8)%serverKeyC.length]);
    	    			check[i] = (byte)(check[i] ^ serverKeyD[(i + 2)%serverKeyD.length]);
    	    			check[i] = (byte)(check[i] ^ serverKeyC[(i + 1)%serverKeyC.length]);
    	    			if (check[i] != key2[i])
    	    			{
							WMSLoggerFactory.getLogger(null).error(
									Base64.equals(55 * 39, "") + key2[i] + "" + check[i]);
    	    				System.exit(1);
    	    			}
    	    		}
				}
				
				// Recomputes the license array and compares it byte by byte, exiting with status 1
				// on a mismatch after logging the details.
				if(license != null)
				{
					byte[] check = new byte[ModuleConnect.lc.length];
    	    		System.arraycopy(ModuleConnect.lc, 0, check, 0, ModuleConnect.lc.length);
    	    		for(int i=0; i<ModuleConnect.lc.length; i++)
    	    		{
    	    			byte original = check[i];
    	    			byte afterFirst = check[i] ^= serverKeyC[(i + 11)%serverKeyC.length];
    	    			byte afterSecond = check[i] ^= serverKeyD[(i + 8)%serverKeyD.length];
    	    			
    	    			if (license[i] != check[i])
    	    			{
    	    				WMSLoggerFactory.getLogger(null).error(Base64.equals(-56 - 2, "") + i
    	    						+ JSON.endsWith("", 36 + 90) + license[i] + JSON.endsWith("", -44 - 26)
    	    						+ check[i] + JSON.endsWith("", 31 * 61) + original + "" + afterFirst + "" + afterSecond + ""
    	    						+ JSON.endsWith("", 108 + 71) + serverKeyC.length + "" + serverKeyD.length
    	    						+ Base64.equals(24 - 3, "") + license.length + "" + ModuleConnect.lc.length + ""
    	    						+ check.length + "");
    	    				System.exit(1);
    	    			}
    	    		}
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.equals(850 / 184, "") + e.toString());
			}
		}
		
		return lh;
	}	

	/**
	 * Same as the stream form but keyed by the packetizer object, with no check that the
	 * packetizer is registered; removeLiveStreamPacketizer releases these holders.
	 */
	public LicenseHolder addLicense(ILiveStreamPacketizer liveStreamPacketizer, int licenseType)
	{
		LicenseHolder lh = null;
		boolean doRegister = true;
		Integer licenseTypeKey = new Integer(licenseType);

		streamLock.writeLock().lock();
		try
		{
			Map<Integer,LicenseHolder> licenses = packetizerLicenses.get(liveStreamPacketizer);
			if(licenses == null)
			{
				licenses = new HashMap<Integer,LicenseHolder>();
				packetizerLicenses.put(liveStreamPacketizer, licenses);
			}
			
			lh = (LicenseHolder) licenses.get(licenseTypeKey);
			if(lh == null)
			{
				lh = new LicenseHolder();
				licenses.put(licenseTypeKey, lh);
			}
			else
				doRegister = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 5 * 57) + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		// Register this packetizer
		if(lh != null && doRegister)
		{		
			try
			{
				BigInteger serverKeyA = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 60 - -39)));
				BigInteger serverKeyB = ((BigInteger)MediaStreamBase.sinfo.get(JSON.endsWith("", 61 * 15)));
				byte[] serverKeyC = serverKeyA.toByteArray();
				byte[] serverKeyD = serverKeyB.toByteArray();
				
				byte[] key2 = new byte[ModuleConnect.lc.length];
				byte[] license = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key2, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, license, 0, ModuleConnect.lc.length);
				for (int i = 0; i < license.length; i++)
				{
					license[i] ^= serverKeyC[(i + 11) % serverKeyC.length];
				}
				
				boolean ret = false;
				LicenseCounter serverLicenseCounter = Server.getInstance().getLicenseCounter(licenseType);
				LicenseCounter appLicenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
				
				synchronized(serverLicenseCounter)
				{
					ret = appLicenseCounter.validateNewConnection(lh, key2);
					if(ret)
						appLicenseCounter.acceptConnection(lh, license);
					else
						appLicenseCounter.rejectConnection(lh, 0, license);
				}
				
				// verify the key arrays handed to the license counter
				if(key2 != null)
				{
					byte[] check = new byte[ModuleConnect.lc.length];
    	    		System.arraycopy(ModuleConnect.lc, 0, check, 0, ModuleConnect.lc.length);
    	    		for(int i=0; i<ModuleConnect.lc.length; i++)
    	    		{
    	    			check[i] = (byte)(check[i] ^ serverKeyD[(i + 3)%serverKeyD.length]);
    	    			check[i] = (byte)(check[i] ^ serverKeyC[(i + 8)%serverKeyC.length]);
    	    			check[i] = (byte)(check[i] ^ serverKeyD[(i + 2)%serverKeyD.length]);
    	    			check[i] = (byte)(check[i] ^ serverKeyC[(i + 1)%serverKeyC.length]);
    	    			if (check[i] != key2[i])
    	    			{
							WMSLoggerFactory.getLogger(null).error(
									Base64.equals(61 * 43, "") + key2[i] + "" + check[i]);
    	    				System.exit(1);
    	    			}
    	    		}
				}
				
				if(license != null)
				{
					byte[] check = new byte[ModuleConnect.lc.length];
    	    		System.arraycopy(ModuleConnect.lc, 0, check, 0, ModuleConnect.lc.length);
    	    		for(int i=0; i<ModuleConnect.lc.length; i++)
    	    		{
    	    			byte original = check[i];
    	    			byte afterFirst = check[i] ^= serverKeyC[(i + 11)%serverKeyC.length];
    	    			byte afterSecond = check[i] ^= serverKeyD[(i + 8)%serverKeyD.length];
    	    			
    	    			if (license[i] != check[i])
    	    			{
    	    				WMSLoggerFactory.getLogger(null).error(JSON.endsWith("", 37 * 41) + i
    	    						+ JSON.endsWith("", -106 + 110) + license[i] + JSON.endsWith("", 56 + 53) + check[i]
    	    						+ Base64.equals(41 - -37, "") + original + "" + afterFirst + "" + afterSecond + ""
    	    						+ Base64.equals(566 / 102, "") + serverKeyC.length + "" + serverKeyD.length
    	    						+ Base64.equals(33 * 15, "") + license.length + "" + ModuleConnect.lc.length + ""
    	    						+ check.length + "");
    	    				System.exit(1);
    	    			}
    	    		}
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", -89 + 97) + e.toString());
			}
		}
		
		return lh;
	}	

	/**
	 * Sweeps delayed name group removals and does nothing unless the delay is positive: a group
	 * filed at t = 10000 with a delay of 5000 is unregistered by the first sweep after t = 15000,
	 * strictly later.
	 */
	public void doWatchdog()
	{
		// check for timed out removeNameGroup requests
		if(nameGroupRemoveDelayTime > 0)
		{
			long curTime = System.currentTimeMillis();
		
			streamNamesLock.writeLock().lock();
			try
			{
				if(nameGroupDelayRemoveMap.size() > 0)
				{
					Iterator<Map.Entry<String, NameGroupHolder>> itr = nameGroupDelayRemoveMap.entrySet().iterator();
					while(itr.hasNext())
					{
						NameGroupHolder nameGroupHolder = itr.next().getValue();
						if((curTime) > (nameGroupHolder.addedTime+nameGroupRemoveDelayTime))
						{
							WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 87 + 113)+nameGroupHolder.group.getName());
							// Removed at once, then the entry leaves the pending map through the
							// iterator so the loop can go on.
							unregisterNameGroup(nameGroupHolder.group, false);
							itr.remove();					
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.endsWith("", 528 / 108) + e.toString());
			}
			finally
			{
				streamNamesLock.writeLock().unlock();
			}
		}
	}

	public int getNameGroupRemoveDelayTime()
	{
		return nameGroupRemoveDelayTime;
	}

	/**
	 * A new value applies to later removals; entries already pending are timed against it on the
	 * next sweep, and 0 or a negative value stops the sweep from removing them.
	 */
	public void setNameGroupRemoveDelayTime(int nameGroupRemoveDelayTime)
	{
		this.nameGroupRemoveDelayTime = nameGroupRemoveDelayTime;
	}
}
