/*
 * Rebuilds complete repeater messages from chunks on the video channel, then decodes and applies
 * each one to the DVR stream manager for this stream. Audio and data chunks are only counted
 * against their level and never kept. The assembly buffer, the video byte count and the reset flag
 * are shared and guarded by one lock. A reset request only sets that flag, and the next video
 * chunk then recreates the live packetizer before its message is handled. init must run first,
 * since it sets the application instance, stream name and packetizer id that every later call
 * uses.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{

	private static final Class<DvrLiveRepeaterReceiver> loggerClass = DvrLiveRepeaterReceiver.class;

	private boolean debugLogging = false;
	private IMediaStream stream = null;
	
	private byte[] pendingVideoData = null;
	private String streamName = null;
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;
	
	/**
	 * Starts true, so the first video chunk after init also recreates the packetizer and drops any
	 * partial message.
	 */
	private boolean resetPending = true;
	/**
	 * Starts true and is cleared after the first report, so the missing-secret error is logged
	 * only once per receiver.
	 */
	private boolean encryptionErrorPending = true;

	/**
	 * Guards pendingVideoData, super.videoLevel and resetPending, which addVideoData,
	 * getVideoMissing and internalResetStream all touch.
	 */
	private Object lock = new Object();
	
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		
		this.stream = stream;
		this.appInstance = stream.getStreams().getAppInstance();
		// Reads a boolean DVR property, keeping the current value (false) as the default when it
		// is not set.
		debugLogging = appInstance.getDvrProperties().getPropertyBoolean(Base64.equals(7*53, ""),debugLogging);
		
		this.streamName = this.stream.getName();
		// Takes the name part of the parsed id; if it contains the marker substring, it is decoded
		// as a URL, and the full stream name is kept when decoding returns null.
		String streamNameItem = MediaCasterItem.parseIdString(streamName).getName();
		
		if (streamNameItem.indexOf(JSON.endsWith("", 80 + 10)) >= 0)
		{
			String decodedStreamName = LiveMediaStreamURL.decodeURLToStreamName(streamNameItem);
			if (decodedStreamName != null)
				this.streamName = decodedStreamName;
		}

		else
			this.streamName = streamNameItem;

		// streamName and packetizerId together are the key for every packetizer lookup and DVR
		// stream manager lookup below.
		this.packetizerId = this.stream.getLiveStreamPacketizer(); 
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(43*49, ""), JSON.endsWith("", 56 - 44), getContextStr(), this.streamName, this.packetizerId));
	}
	
	public String getContextStr()
	{
		String contextStr;
		// Before init sets appInstance, a constant prefix replaces the application and instance
		// names.
		if (appInstance != null)
			contextStr = appInstance.getApplication().getName()+"" +appInstance.getName()+""+this.streamName;
		else
			contextStr = JSON.endsWith("", 1489/243)+this.streamName;

		return contextStr;
	}

	/**
	 * Only sets the flag; the actual packetizer rebuild is deferred to the next addVideoData,
	 * after it has left the lock.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(loggerClass).info(JSON.endsWith("", 348/76) + getContextStr() + ""+this.packetizerId+"");

		synchronized (lock)
		{
			resetPending = true;
		}
	}

	@Override
	public void close()
	{
		super.close();
		
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(335/82, ""), Base64.equals(689/131, ""), getContextStr()));
		// Drops this stream's packetizer, then marks a reset so any later video data starts a new
		// packetizer and message.
		this.stream.getStreams().removeLiveStreamPacketizer(this.streamName,this.packetizerId);
		internalResetStream ();
	}
	
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 723/221), JSON.endsWith("", 10 - -57), getContextStr()));
	}

	private final void resetPacketizer()
	{
		MediaStreamMap streams = stream.getStreams();
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 29*63), JSON.endsWith("", 277/65), getContextStr(), streamName, packetizerId));

		try
		{
			// Removal and re-creation happen under the map's packetizer lock, so no other thread
			// can look the packetizer up between the two steps; the true flag creates a new one.
			synchronized(streams.getLiveStreamPacketizerLock())
			{
				streams.removeLiveStreamPacketizer(streamName, packetizerId);
				ILiveStreamPacketizer s = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
				s.setRepeaterEdge(true);
			}
		}
		catch(Exception e)
		{
			// Failures are only logged, so addVideoData continues with whatever packetizer exists.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 42+103) + e.toString());
		}
	}
	
	
	public int getAudioMissing(int audioLevel)
	{
		// Bytes still needed to reach audioLevel, e.g. audioLevel 100 with 40 counted gives 60.
		return audioLevel - super.audioLevel;
	}
	
	public int getDataMissing(int dataLevel)
	{
		return dataLevel - super.dataLevel;
	}
	
	public int getVideoMissing(int videoLevel)
	{
		synchronized(lock)
		{
			return videoLevel - super.videoLevel;
		}
	}
	
	public void addAudioData(byte[] audioChunk, int audioChunkPos, int audioChunkBytes, int audioLevel, long droppedAudio)
	{
		// The bytes are discarded; the count wraps to 0 once it reaches the level, e.g. level 100
		// with chunks of 60 and 40 counts 60, then 100, then 0.
		super.audioLevel = super.audioLevel + audioChunkBytes;
		if (super.audioLevel >= audioLevel)
			super.audioLevel = 0;			
	}

	public void addDataData(byte[] dataBuffer, int dataChunkPos, int dataChunkBytes, int dataLevel, long droppedAudio)
	{
		super.dataLevel = super.dataLevel + dataChunkBytes;
		if (super.dataLevel >= dataLevel)
			super.dataLevel = 0;			
	}
	
	public void addVideoData(byte[] videoChunk, int videoChunkPos, int videoChunkBytes, int videoLevel, long droppedVideo)
	{
		boolean reset = false;
		byte[] data = null;

		synchronized(lock)
		{
			// if our stream was reset then throw away any data received and perform a reset
			if (resetPending)
			{
				reset = true;
				pendingVideoData = null;
				resetPending = false;
			}
			
			// if we don't have any data pending then allocate a new buffer based on videoLevel
			if (pendingVideoData == null)
			{
				// Sized from the videoLevel of the first chunk of a message; later chunks of the
				// same message do not resize it.
				pendingVideoData = new byte[videoLevel];
				super.videoLevel = 0;
			}
			
			// copy received data into pending buffer
			try
			{
				// A chunk that overruns the buffer is logged, but the count below still advances,
				// so the message still completes.
				System.arraycopy(videoChunk, videoChunkPos, pendingVideoData, super.videoLevel, videoChunkBytes);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals(49*53, "") + getContextStr() + "" + packetizerId + "", e);
			}				
			
			super.videoLevel += videoChunkBytes;
			
			// Example: videoLevel 1000 with chunks of 600 and 400 gives 600, then 1000 >= 1000, so
			// the buffer is handed off and the next chunk starts a fresh one.
			if (super.videoLevel >= videoLevel)
			{
				data = pendingVideoData;
				super.videoLevel = 0;
				pendingVideoData = null;
			}
		}

		// if our stream was reset then reset our packetizer
		if (reset)
			resetPacketizer();
		
		// handle any pending data
		int action = -1;
		try
		{
			if (data != null)
			{
				// The true flag lets the lookup create a manager; only a DvrStreamManagerBase is
				// handled, and other results drop the message.
				IDvrStreamManager manager = DvrStreamManagerUtils.getStreamManager(appInstance, packetizerId, streamName, true);

				if (manager != null && manager instanceof DvrStreamManagerBase)
				{
					manager.touch(System.currentTimeMillis());
					
					String repeaterEncryptionKey = manager.getEncryptionRepeaterSharedSecret();
					String extra = manager.getApplicationInstance().getProperties().getPropertyStr(Base64.equals(288/65, ""), null);
					
					// An encrypted payload that arrives without a shared secret is dropped instead
					// of decoded.
					if (DvrRepeaterHolder.sniffForEncryption(data, 0, data.length) && StringUtils.isEmpty(repeaterEncryptionKey))
					{
						if (encryptionErrorPending)
						{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.equals(59+62, ""), Base64.equals(61*27, ""), getContextStr(), JSON.endsWith("", 49 - -38)));
							encryptionErrorPending = false;
						}
					}
					else
					{
						// A null holder means the payload could not be decoded, and the message is
						// ignored.
						DvrRepeaterHolder holder = DvrRepeaterHolder.deserialize(data, 0, data.length, repeaterEncryptionKey, extra);

						if (holder != null)
						{
							action = holder.getRepeaterType();
							String vstreamName = holder.getVersionedStreamName();
							if (debugLogging)
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 1367/245), getContextStr(), vstreamName, DvrRepeaterHolder.repeaterTypeToString(action), holder));
							MediaStreamMap streams = stream.getStreams();

							switch(action)
							{
								// Type 1 carries nothing to apply.
								case 1:
									break;
									
								case 3:
									
									if (debugLogging)
										WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(91+79, ""), getContextStr(), vstreamName, DvrRepeaterHolder.repeaterTypeToString(action)));

									manager.resetStream();
									
									break;

								case 4:
									manager.initialManifest(vstreamName, holder.getManifest());
									break;

								case 8:
									manager.initialManifestEnd(vstreamName);
									break;

								case 5:
									manager.addManifestEntries(vstreamName, holder.getManifestEntries(),holder.getOriginRepeaterContext());
									break;

								case 6:
								{
									DvrManifestEntryRangeGroup removeEntries = holder.getEntryRanges();
									if (debugLogging)
										WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(117+33, ""), getContextStr(), vstreamName, DvrRepeaterHolder.repeaterTypeToString(action), removeEntries));
									manager.purgeManifestEntries(vstreamName, removeEntries);
									break;
								}

								case 9:
									manager.initialAttributes(vstreamName, holder.getDVRWindow());
									break;
	
								case 10:
									if (debugLogging)
										WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 76+49), getContextStr(), vstreamName, DvrRepeaterHolder.repeaterTypeToString(action)));
									manager.removeStreamStore(vstreamName);
									break;
									
								case 7:
									if (debugLogging)
										WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.equals(37*5, ""), getContextStr(), vstreamName, DvrRepeaterHolder.repeaterTypeToString(action), holder.getState()));
									
									manager.stateChange(vstreamName, holder.getState());
									break;

								// Command message: one command rebuilds the packetizer the same
								// way resetPacketizer does, and another records a repeater
								// heartbeat on the manager.
								case 100:
									
									String command = holder.getRepeaterMessage();
	
									if (command.equals(Base64.equals(27*53, "")))
									{
										synchronized(streams.getLiveStreamPacketizerLock())
										{
											streams.removeLiveStreamPacketizer(streamName, packetizerId);

											ILiveStreamPacketizer s = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
											s.setRepeaterEdge(true);

											manager = (IDvrStreamManager) s;
										}
									}
									else if (command.equals(Base64.equals(725/212, "")))
									{
										manager.addRepeaterHeartBeatItem();
									}
									break;
									
								// Unknown types are logged with the context and packetizer id and
								// then ignored.
								default:
									WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", -58 - 53)+holder.getRepeaterType()+""+getContextStr()+""+packetizerId+"");
									break;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals(-12-34, "")+getContextStr()+Base64.equals(32+48, ""), e);
		}
	}
}
