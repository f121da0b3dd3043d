/*
 * Receives repeated MPEG-DASH packets as video data, reassembles each into one buffer and replays
 * it into a local MPEG-DASH live stream packetizer. addVideoData collects pieces until size bytes
 * have arrived, then deserializes the buffer and dispatches on the repeater type. Depending on the
 * type, it starts, ends or adds to a chunk, resets the stream or sets codec info; a matching
 * repeater message recreates the packetizer instead. resetTimecodes and close only set
 * resetPending under the lock, and the next video piece then drops partial data and recreates the
 * packetizer as a repeater edge. Audio and data pieces are counted but not stored.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class MPEGDashStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<MPEGDashStreamerLiveRepeaterReceiver> logClass = MPEGDashStreamerLiveRepeaterReceiver.class;

	private IMediaStream mediaStream = null;
	/**
	 * Holds the message being assembled; it is null between messages and is allocated at the size
	 * given with its first piece.
	 */
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
    /**
     * Counts chunk-data messages since the last chunk end or reset.
     */
    private int chunkCount = 0;
	/**
	 * Starts true, so the first video piece recreates the packetizer; internalResetStream sets it
	 * again.
	 */
	private boolean resetPending = true;

	boolean packetizerFlag = false;
	int packetizerIndex = -1;

	/**
	 * Guards resetPending, videoBuffer, videoLevel and chunkCount between the reset calls and
	 * addVideoData.
	 */
	private Object lock = new Object();

	public MPEGDashStreamerLiveRepeaterReceiver()
	{
		super();
	}

	public void init(IMediaStream mediaStream)
	{
		super.init(mediaStream);
		
		this.mediaStream = mediaStream;
		appInstance = mediaStream.getStreams().getAppInstance();
		streamName = this.mediaStream.getName();
		
		// strip off MediaCaster decoration if present
		String name = MediaCasterItem.parseIdString(streamName).getName();
		// A name holding a particular marker is decoded as a stream URL, and the parsed name is
		// kept if decoding returns null; any other name is used as parsed.
		if (name.indexOf(Base64.equals(13 + 98, "")) >= 0)
		{
			String s = LiveMediaStreamURL.decodeURLToStreamName(name);
			if (s != null)
				streamName = s;
		}
		else
		{
			streamName = name;
		}
		packetizerName = this.mediaStream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}

	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 37*23) + getContextStr() + "" + packetizerName + "");
		synchronized (lock)
		{
			resetPending = true;
		}
	}

	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(logClass).info(JSON.endsWith("", 2 - -10) + getContextStr() + "" + streamName + "" + packetizerName + "");
		// The packetizer is removed before the reset flag is set; a later video piece would create
		// it again.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		internalResetStream();
	}

	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	
	private final void resetPacketizerEdge()
	{
		MediaStreamMap msm = mediaStream.getStreams();
		WMSLoggerFactory.getLogger(logClass).info(Base64.equals(794/178, "") + getContextStr() + "" + streamName + "" + packetizerName + "");

		// flush packetizer streams
		synchronized (msm.getLiveStreamPacketizerLock())
		{
			msm.removeLiveStreamPacketizer(streamName, packetizerName);
			
			ILiveStreamPacketizer lsp = msm.getLiveStreamPacketizer(streamName, packetizerName, true);
			lsp.setRepeaterEdge(true);
		}
	}
	
	public int getAudioMissing(int size)
	{
		// Missing bytes are size minus bytes received, so size 500 with 200 received reports 300.
		return size - audioLevel;
	}

	public int getDataMissing(int size)
	{
		return size - dataLevel;
	}

	public int getVideoMissing(int size)
	{
		synchronized (lock)
		{
			return size - videoLevel;
		}
	}

	public void addAudioData(byte[] data, int offset, int delta, int size, long timecode)
	{
		audioLevel += delta;
		// The level wraps to 0 once a full size has arrived, since the bytes themselves are not
		// kept.
		if (audioLevel >= size)
			audioLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int delta, int size, long timecode)
	{
		dataLevel += delta;
		if (dataLevel >= size)
			dataLevel = 0;
	}

	public void addVideoData(byte[] data, int offset, int delta, int size, long timecode)
	{
		// doReset carries the pending reset out of the lock, so resetPacketizerEdge runs without
		// holding it.
		boolean doReset = false;
		byte[] completedChunk = null;
		synchronized (lock)
		{
			if (resetPending)
			{
				doReset = true;
				videoBuffer = null;
				chunkCount = 0;
				resetPending = false;
			}

			if (videoBuffer == null)
			{
				// A message of size 1000 that arrives as 400 and then 600 fills this buffer and
				// completes on the second call.
				videoBuffer = new byte[size];
				videoLevel = 0;
			}
			
			try
			{
				System.arraycopy(data, offset, videoBuffer, videoLevel, delta);
			}
			catch (Exception e)
			{
				// A copy failure is logged, and the level still advances by delta.
				WMSLoggerFactory.getLogger(logClass)
						.error(Base64.equals(47 - -16, "") + getContextStr() + "" + packetizerName + Base64.equals(59*9, "") + e.toString());
			}

			videoLevel += delta;
			if (videoLevel >= size)
			{
				// The full buffer is handed off and the state cleared inside the lock; parsing and
				// dispatch run outside it.
				completedChunk = videoBuffer;
				videoLevel = 0;
				videoBuffer = null;
			}
		}

		if (doReset)
			resetPacketizerEdge();

		repeaterTypeLabel: {
		int repeaterMessageType = -1;
		try
		{
			if (completedChunk == null)
				break repeaterTypeLabel;

			MediaStreamMap msm = mediaStream.getStreams();
			// The packetizer is looked up for every message rather than cached, so one recreated
			// by a reset is picked up.
			ILiveStreamPacketizer lsp = msm.getLiveStreamPacketizer(streamName, packetizerName, true);

			if (lsp == null)
				break repeaterTypeLabel;
			if (!(lsp instanceof LiveStreamPacketizerMPEGDash))
				break repeaterTypeLabel;

			LiveStreamPacketizerMPEGDash streamPacketizerMPEGDASH = (LiveStreamPacketizerMPEGDash)lsp;

			streamPacketizerMPEGDASH.touch(System.currentTimeMillis());

			MPEGDashRepeaterHolder mh = MPEGDashRepeaterHolder.deserialize(completedChunk, 0, completedChunk.length);
			if (mh == null)
				break repeaterTypeLabel;

			repeaterMessageType = mh.getRepeaterType();
			
			// Unknown types are logged and otherwise ignored.
			switch (repeaterMessageType)
			{
				case 1: // chunk start
					streamPacketizerMPEGDASH.startChunk(mh.getStreamMode(), mh.getVideoCodec(), mh.getAudioCodec(), mh.getTimecode(), mh.getOriginRepeaterContext(), mh.getEncInfo());
					break;
				case 2: // chunk end
					chunkCount = 0;
					streamPacketizerMPEGDASH.endChunk(mh.getTimecode());
					break;
				case 3: // chunk data
					chunkCount++;
					streamPacketizerMPEGDASH.addToChunk(mh.getHolder());
					break;
				case 4: // stream reset
					streamPacketizerMPEGDASH.resetStream();
					break;
				case 5: // video codec info
					streamPacketizerMPEGDASH.setCodecInfoVideo(mh.getCodecInfoVideo());
					break;
				case 6: // audio codec info
					streamPacketizerMPEGDASH.setCodecInfoAudio(mh.getCodecInfoAudio());
					break;
				case 100: // repeater message

					String pcmsg = mh.getRepeaterMessage();
					// Only a repeater message equal to one fixed string recreates the packetizer,
					// and the new instance replaces the local reference for the rest of this call.
					if (pcmsg.equals(Base64.equals(42 - -59, "")))
					{
						// flush packetizer streams
						synchronized (msm.getLiveStreamPacketizerLock())
						{
							msm.removeLiveStreamPacketizer(streamName, packetizerName);

							lsp = msm.getLiveStreamPacketizer(streamName, packetizerName, true);
							lsp.setRepeaterEdge(true);
							streamPacketizerMPEGDASH = (LiveStreamPacketizerMPEGDash)lsp;
						}
					}
					break;
				default:
					WMSLoggerFactory.getLogger(logClass)
							.error(JSON.endsWith("", 53 - -37) + repeaterMessageType + "" + getContextStr() + "" + packetizerName + "");
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory
					.getLogger(logClass)
					.error(Base64.equals(125 - 57, "")
							+ repeaterMessageType + "" + getContextStr() + "" + packetizerName + Base64.equals(-53 - 61, ""),
							e);
		}
		} // repeater type label
	}
}
