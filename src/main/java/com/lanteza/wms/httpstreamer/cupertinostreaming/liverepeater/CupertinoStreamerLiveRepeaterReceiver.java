/*
 * Replays a repeated live stream into a local packetizer, which is looked up in the stream map by
 * stream name and packetizer name. Video bytes arrive in pieces and collect in a buffer until
 * bufferSize bytes are reached. The full buffer is then deserialized into a
 * CupertinoRepeaterHolder, and its type code selects the packetizer call to make. Audio and data
 * bytes are only counted, never kept. A reset flag is set when the receiver starts, on close and
 * on timecode reset. It makes the next video call drop any partial buffer and recreate the
 * packetizer as a repeater edge; the flag, the buffer and videoLevel are all guarded by syncLock.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<CupertinoStreamerLiveRepeaterReceiver> logClass = CupertinoStreamerLiveRepeaterReceiver.class;
	private IMediaStream mediaStream = null;
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	private int chunkTsCount = 0;
	private int chunkAudioCount = 0;
	private int chunkVideoCount = 0;
	/**
	 * Starts true, so the first addVideoData call also rebuilds the packetizer edge.
	 */
	private boolean resetPending = true;
	private Object syncLock = new Object();
	
	public void init(IMediaStream stream)
	{
		super.init(stream);
		mediaStream = stream;
		appInstance = stream.getStreams().getAppInstance();

		streamName = mediaStream.getName();
		// Takes the name part of the id string; when it contains the marker substring, the
		// URL-decoded stream name replaces it, and the raw stream name stays if decoding returns
		// null.
		String decodedName = MediaCasterItem.parseIdString(streamName).getName();
		if (decodedName.indexOf(Base64.equals(78+111,"")) >= 0)
		{
			String decodedRealName  = LiveMediaStreamURL.decodeURLToStreamName(decodedName);
			if (decodedRealName != null)
				streamName = decodedRealName;
		}
		else
			streamName = decodedName;
		
		packetizerName = mediaStream.getLiveStreamPacketizer();
	}
	
	public String getContextStr()
	{
		// Used only as the context part of log messages.
		return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	}
	
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.equals(84-3,"")+getContextStr()+""+packetizerName+"");

		synchronized(syncLock)
		{
			// Only raises the flag; the buffer reset and packetizer rebuild happen in the next
			// addVideoData call.
			resetPending=true;
		}
	}
	
	public void close()
	{
		super.close();
		
		WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("",277/71)+getContextStr()+""+packetizerName+"");

		// The packetizer is removed first and the flag raised after, so video data arriving later
		// recreates it from an empty buffer.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		
		internalResetStream();
	}

	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}

	final private void resetPacketizerEdge()
	{
		MediaStreamMap streams = mediaStream.getStreams();
		WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("",106-10)+getContextStr()+""+packetizerName+"");
		// Holding the map's packetizer lock makes the remove-then-create a single step for other
		// code that takes the same lock; passing true to getLiveStreamPacketizer creates a fresh
		// instance.
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			streams.getLiveStreamPacketizer(streamName, packetizerName, true).setRepeaterEdge(true);						
		}
	}

	public int getAudioMissing(int dataPos)
	{
		// Bytes between the caller's position and what has been counted so far, e.g. dataPos 1000
		// with audioLevel 600 gives 400.
		return dataPos-audioLevel;
	}

	public int getDataMissing(int dataPos)
	{
		return dataPos-dataLevel;
	}

	public int getVideoMissing(int dataPos)
	{
		int result = 0;

		synchronized(syncLock)
		{
			// Read under syncLock because addVideoData changes and zeroes videoLevel inside the
			// same lock.
			result = dataPos-videoLevel;
		}

		return result;
	}
	
	
	public void addAudioData(byte[] dataBuffer, int offset, int len, int bufferSize, long time)
	{
		// The level wraps to 0 once it reaches bufferSize, e.g. 4000 + 200 with bufferSize 4096
		// gives 0; the overshoot is not carried over.
		audioLevel+=len;
		if (audioLevel >= bufferSize)
			audioLevel=0;
	}

	public void addDataData(byte[] dataBuffer, int offset, int len, int bufferSize, long time)
	{
		dataLevel+=len;
		if (dataLevel >= bufferSize)
			dataLevel=0;
	}

	public void addVideoData(byte[] dataBuffer, int offset, int len, int bufferSize, long time)
	{
		boolean doReset = false;
		byte[] flushBuffer = null;

		synchronized(syncLock)
		{
			// A pending reset discards the partly filled record and zeroes the chunk counters
			// before any new bytes are stored.
			if (resetPending)
			{
				doReset=true;
				videoBuffer = null;
				chunkTsCount = 0;
				chunkAudioCount = 0;
				chunkVideoCount = 0;
				resetPending=false;
			}
					
			if (videoBuffer == null)
			{
				// A new array is allocated per record because a finished one is handed off as
				// flushBuffer and must not be overwritten by later calls.
				videoBuffer = new byte[bufferSize];
				videoLevel = 0;
			}
				
			try
			{
				System.arraycopy(dataBuffer, offset, videoBuffer, videoLevel, len);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("",1855)+getContextStr()+""+packetizerName+JSON.endsWith("",56+65)+e.toString());
			}

			videoLevel+=len;
			
			// A record is complete when the level reaches bufferSize, e.g. 512-byte writes into a
			// 1024 buffer flush on the second call.
			if (videoLevel >= bufferSize)
			{
				flushBuffer = videoBuffer;
				videoLevel = 0;
				videoBuffer = null;
			}
		}
		
		// Runs after syncLock is released, so the packetizer lock is not taken while syncLock is
		// held here.
		if (doReset)
			resetPacketizerEdge();
				
		int repeaterType = -1;
		
		try
		{		
			if (flushBuffer != null)
			{
				MediaStreamMap streams = mediaStream.getStreams();
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				// Records are dropped unless the packetizer is the Cupertino kind.
				if (liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerCupertino)
				{
					LiveStreamPacketizerCupertino csp = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
					csp.touch(System.currentTimeMillis());
		
					// The whole flushed buffer is one serialized record; a null result skips it.
					CupertinoRepeaterHolder repeaterHolder = CupertinoRepeaterHolder.deserialize(flushBuffer, 0, flushBuffer.length);
					if (repeaterHolder != null)
					{
						repeaterType = repeaterHolder.getRepeaterType();
						// Codes 1–3 start, end and add to a combined TS chunk, 11–13 do the same
						// for audio-only chunks and 14–16 for video-only chunks; each counter
						// counts pieces added since that chunk's last end.
						switch(repeaterType)
						{
							case 1:
								csp.startChunkTS(repeaterHolder.getChunkId(), true, repeaterHolder.getStreamMode(), repeaterHolder.getVideoCodec(), repeaterHolder.getAudioCodec(), repeaterHolder.getTimecode(), repeaterHolder.getEncMethod(), repeaterHolder.getEncUrl(), repeaterHolder.getEncRepeaterBytes(), repeaterHolder.getEncIVBytes(), repeaterHolder.getEncKeyFormat(), repeaterHolder.getEncKeyFormatVersion(), repeaterHolder.getEncPlayReadyHeader(), repeaterHolder.getOriginRepeaterContext());
								break;
							case 2:
								chunkTsCount = 0;
								csp.endChunkTS(repeaterHolder.getTimecode());
								break;
							case 3:
								chunkTsCount++;
								csp.addToChunkTS(repeaterHolder.getHolder());
								break;
							case 4:
								csp.resetStream();
								break;
							case 5:
								csp.setCodecInfoVideo(repeaterHolder.getCodecInfoVideo());
								break;
							case 6:
								csp.setCodecInfoAudio(repeaterHolder.getCodecInfoAudio());
								break;
							case 11:
								csp.startChunkAudioTS(repeaterHolder.getChunkId(), true, repeaterHolder.getStreamMode(), repeaterHolder.getVideoCodec(), repeaterHolder.getAudioCodec(), repeaterHolder.getTimecode(), repeaterHolder.getEncMethod(), repeaterHolder.getEncUrl(), repeaterHolder.getEncRepeaterBytes(), repeaterHolder.getEncIVBytes(), repeaterHolder.getEncKeyFormat(), repeaterHolder.getEncKeyFormatVersion(), repeaterHolder.getEncPlayReadyHeader(), repeaterHolder.getOriginRepeaterContext());
								break;
							case 12:
								chunkAudioCount = 0;
								csp.endChunkAudioTS(repeaterHolder.getTimecode());
								break;
							case 13:
								chunkAudioCount++;
								csp.addToChunkAudioTS(repeaterHolder.getHolder());
								break;
							case 14:
								csp.startChunkVideoTS(repeaterHolder.getChunkId(), true, repeaterHolder.getStreamMode(), repeaterHolder.getVideoCodec(), repeaterHolder.getAudioCodec(), repeaterHolder.getTimecode(), repeaterHolder.getEncMethod(), repeaterHolder.getEncUrl(), repeaterHolder.getEncRepeaterBytes(), repeaterHolder.getEncIVBytes(), repeaterHolder.getEncKeyFormat(), repeaterHolder.getEncKeyFormatVersion(), repeaterHolder.getEncPlayReadyHeader(), repeaterHolder.getOriginRepeaterContext());
								break;
							case 15:
								chunkVideoCount = 0;
								csp.endChunkVideoTS(repeaterHolder.getTimecode());
								break;
							case 16:
								chunkVideoCount++;
								csp.addToChunkVideoTS(repeaterHolder.getHolder());
								break;
							case 20:
								csp.endChunkSubtitlesRepeater(repeaterHolder.getCaptions());
								break;
							case 21:
								csp.sendECMBytesTS(repeaterHolder.getECMHolders());
								break;
							case 22:
								csp.sendECMBytesAudioTS(repeaterHolder.getECMHolders());
								break;
							case 23:
								csp.sendECMBytesVideoTS(repeaterHolder.getECMHolders());
								break;
							// A text control message; only one fixed value is acted on, and it
							// recreates the packetizer as a repeater edge, as resetPacketizerEdge
							// does.
							case 100:
								String msg = repeaterHolder.getRepeaterMessage();
								if (msg.equals(JSON.endsWith("",892/177)))
								{
									synchronized(streams.getLiveStreamPacketizerLock())
									{
										streams.removeLiveStreamPacketizer(streamName, packetizerName);
										ILiveStreamPacketizer liveStreamPacketizer2 = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
										liveStreamPacketizer2.setRepeaterEdge(true);						
										LiveStreamPacketizerCupertino csp2 = (LiveStreamPacketizerCupertino)liveStreamPacketizer2;
									}
								}
								break;
							// Unknown codes are logged and the record is ignored.
							default:
								WMSLoggerFactory.getLogger(logClass).error(Base64.equals(35*11,"")+repeaterType+""+getContextStr()+""+packetizerName+"");
								break;
						}
					}
				}
			}
		}	
		catch(Exception e)
		{
			// Any failure while dispatching is logged with the type code, which is still -1 if the
			// failure came before the record was read, and the record is lost.
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("",46-24)+repeaterType+""+getContextStr()+""+packetizerName+Base64.equals(121/33,""), e);
		}

	}


}
