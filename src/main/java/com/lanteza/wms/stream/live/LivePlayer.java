/*
 * Streams one live stream to one client connection, one batch per call to play. When playLen is 0,
 * play sends only the stream's latest key frame with its codec configuration, then play status and
 * stop. Otherwise it sends every packet after lastSeq, so each call picks up where the last one
 * ended. Before sending it can wait for the buffer to fill, start from an earlier key frame
 * (instantOn), and drop classes of frames when the client's writes lag behind. It can also splice
 * in another named stream at a video key frame that matches in time. All playback state lives in
 * fields shared across calls and guarded by lock; reset, resetNoLookup and close clear it for a
 * fresh start.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LivePlayer implements ILivePlayer
{
	/**
	 * Timing state used by the per-packet timecode debug log. For each of audio and video, the
	 * first 30 packets re-anchor the start wall time and start timecode. Later packets are logged
	 * against that anchor. An instance exists only when init enables it.
	 */
	private class PacketTimecodeDebug
	{
		long videoStartMs = -1;
		long videoStartTC = -1;
		long videoLastTC = -1;
		int videoCount =  0;
		long audioStartMs = -1;
		long audioStartTC = -1;
		long audioLastTC = -1;
		int audioCount =  0;
		long lastCallMs = -1;
	}
	
	/**
	 * Timecode range and byte total of one batch. It is stored in the client write listener's
	 * pending tracker under trackingKey, so a later call can compare the bytes actually written
	 * with this range and estimate how far the client is behind.
	 */
	protected class LiveTracker
	{
		public long totalLen = 0;
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;

		public LiveTracker()
		{
			// Pre-increment, so the first tracker gets sequence 1. Trackers are created only
			// inside playAllInternal while holding lock, which keeps the counter consistent there.
			trackerSeq = ++trackerSeqSource;
		}
	}
	
	protected long trackerSeqSource = 0;
	protected IMediaStreamPlay stream = null;;
	protected byte[] workBuffer = null;

	protected boolean isDebugLog = false;
	
	/**
	 * Sequence number of the last packet examined from the current stream's list; -1 means start
	 * from the head of the list.
	 */
	protected long lastSeq = -1;
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	protected long lastTC = -1;
	/**
	 * Absolute timecode of the first packet sent after a reset. Outgoing timecodes are made
	 * relative to it unless sendOriginalTimecodes is set.
	 */
	protected long firstPacketTC = -1;
	protected boolean isEnhancedSeekCapable = false;

	protected boolean isBurstCapable = false;
	
	protected boolean sendFirstKeyFrame = true;
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false;
	protected boolean sendPlaySwitch = false;
	protected long lastSendTime = -1;
	protected boolean waitForKeyFrame = true;
	protected long lastTCOffset = 0;
	/**
	 * Video filter bitmask, matched in testVideoFrame: 0x07 passes all frames, 0x03 passes key and
	 * inter frames, 0x01 passes key frames only, 0x00 passes none.
	 */
	protected int lastTCFilter = 0x07;
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * Time span measured by the instantOn scan; it is subtracted from the lag estimate so that
	 * deliberately replayed buffer is not counted as lag.
	 */
	protected long trackerBufferTime = 0;
	/**
	 * Sequence of the tracker in effect when the first key frame was sent; trackers with a lower
	 * sequence belong to an earlier play and are ignored.
	 */
	protected long trackerStartSeq = -1;
	protected boolean sendStreamNotFound = true;
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	/**
	 * Wall-clock time of the first call that waited for the buffer to fill; -1 until then.
	 */
	protected long waitForBufferFillStarTime = -1;
	/**
	 * Upper bound in milliseconds on how long the buffer-fill wait uses, whatever the client's
	 * buffer time is.
	 */
	protected int maximumLiveLatency = 8000;
	protected boolean disableLowBandwidthThrottling = false;
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;
	
	// limits where we will send certain frames
	protected int behindDropDFrames = 500;
	/**
	 * Lag thresholds in timecode milliseconds: above 500 disposable frames are dropped, above 1500
	 * only key frames pass, above 3000 all video is dropped; audio has its own threshold.
	 */
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	protected int behindDropAudio = 3000;

	// state
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;

	// play parameters
	protected double playStart = 0;
	protected double playLen = -1;
	protected int playTransition = 0;

	protected boolean playlistEnd = false;
	protected boolean bufferEmptyOnce = false;
	protected Object lock = new Object();
	/**
	 * Pending switch to another stream, set by switchName, advanced by playAllInternal and
	 * consumed and cleared by playAll.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);

	protected boolean sendOriginalTimecodes = false;

	protected int packetsSent = 0;
	protected int startPacketsSent = 0;
	
	protected boolean referenceWrite = true;
	/**
	 * Ring of the last 8 outgoing packet sizes; avgPacketSizeTotal is their running sum and
	 * avgPacketSizeCount counts every size ever added.
	 */
	protected int[] avgPacketSizes = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	/**
	 * Average packet size at or above which referenceWrite is turned on; 0 or less leaves
	 * referenceWrite as configured.
	 */
	protected int referenceWritePacketSizeThreshold = 500;
	
	private boolean checkBurstCapable = true;
	private PacketTimecodeDebug timecodeDebug = null;
	
	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}
	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Lets another object share this lock; play, reset and close all synchronize on whatever
	 * object is set here.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * True only when the parent has a client and its version test with an empty version array
	 * returns zero or more; with no client it is false.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return (client.testFlashVersion(new int[]{}) >= 0);
		return false;
	}

	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return (client.testFlashVersion(new int[]{}) >= 0);
		return false;
	}
	
	/**
	 * Writes the stream's burst-start marker bytes when the client is burst capable. Protocol 4
	 * streams go through the session's wrapWrite, others are written directly, and an exception
	 * from the write is dropped.
	 */
	protected void sendBurstStart(OutputStream out, IMediaStream stream)
	{
		if (isBurstCapable)
		{		
			byte[] reResp = stream.getBurstStartStop(true);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(out) == 4)
					IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out,reResp,0, reResp.length);
				else
					out.write(reResp);
			}
			catch (Exception e)
			{
			}
		}
	}	

	protected void sendBurstEnd(OutputStream out, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] reResp = stream.getBurstStartStop(false);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(out) == 4)
					IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out,reResp,0, reResp.length);
				else
					out.write(reResp);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Sends one packet and counts it. A burst-start marker goes out only before the first packet
	 * of a batch, because the batch start copies packetsSent into startPacketsSent and the first
	 * call here makes them differ. Returns the bytes written by StreamUtils.
	 */
	protected int packetOutput(OutputStream out, IMediaStream stream, AMFPacket packet, long tcBase, AMFObj amfObj, byte[] workBuffer, int sendChunkSize)
	{
		if (startPacketsSent == packetsSent)
			sendBurstStart(out, stream);
	
		packetsSent++;
		return StreamUtils.packetOutput(out, stream, packet, tcBase, amfObj, workBuffer, sendChunkSize, referenceWrite);
	}

	/**
	 * Splices streams on the wire at tcBase. In order it writes an empty audio packet, an
	 * end-of-sequence packet for the old video when its codec is 7 or 12, play status, and play
	 * start. Then it writes the empty audio packet again and, if given, a data message followed by
	 * the data packet. Last it writes the key frame with its 5-byte lead-in, optional
	 * enhanced-seek markers, and the next video packet. sent gets audio bytes and count in 0 and 1
	 * and video in 2 and 3.
	 */
	protected int doSwitch(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sent, long tcBase, byte videoFirstByte, AMFPacket dataPacket, AMFPacket nextVideoPacket, AMFPacket keyFramePacket)
	{
		int totalSent = 0;

		// Assumes the client is a Client; any other client type fails this cast.
		int sendChunkSize = ((Client)stream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);

		AMFPacket audioStartPacket = new AMFPacket(8, stream.getSrc(), 0);
		if (audioStartPacket != null)
		{
			sent[0] += 0;
			sent[1]++;
			totalSent += packetOutput(out, stream, audioStartPacket, tcBase, audioObj, workBuffer, sendChunkSize);
			audioObj.setNew(true);
		}

		// end of sequence packet for the old video stream
		AMFPacket videoEndPacket = null;
		// The low nibble of the first video byte is the codec id. Only codecs 7 and 12 get the
		// 5-byte packet built below: key-frame nibble plus codec, packet type 2 (end of sequence,
		// per the comment above), and three zero timecode bytes.
		if ((videoFirstByte & 0x0F) == 7 || (videoFirstByte & 0x0F) == 12)
		{
			videoEndPacket = new AMFPacket(9, stream.getSrc(), 5);
			if (videoEndPacket != null)
			{
				byte[] data = new byte[5];
				data[0] = (byte)(0x10 + (byte)(videoFirstByte & 0x0F));
				data[1] = 0x02;
				data[2] = 0x00;
				data[3] = 0x00;
				data[4] = 0x00;
				videoEndPacket.addData(data, 0, data.length);
			}
		}

		if (videoEndPacket != null)
		{
			sent[2] += videoEndPacket.getSize();
			sent[3]++;
			totalSent += packetOutput(out, stream, videoEndPacket, tcBase, videoObj, workBuffer, sendChunkSize);
			videoObj.setNew(true);
		}

		totalSent += stream.sendPlayStatus(out, tcBase, 1, 0, 0);
		totalSent += stream.sendPlayStart(out, stream.getName(), true, true, tcBase, null);

		if (audioStartPacket != null)
		{
			sent[0] += 0;
			sent[1]++;
			totalSent += packetOutput(out, stream, audioStartPacket, tcBase, audioObj, workBuffer, sendChunkSize);
			audioObj.setNew(true);
		}

		if (dataPacket != null)
		{
			Object ret = null;
			AMFDataObj respObj = null;
			ResponseFunction resp;
			resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());

			// The data message is written before dataPacket so the client gets it first, with type
			// 18 and tcBase as its timecode.
			resp.createSeekMessage(Base64.equals(-31 - 42, ""));
			resp.setSrc(stream.getSrc());
			resp.setType(18);
			resp.setTimecode(tcBase);
			AMFDataObj arrayObj = new AMFDataObj();
			arrayObj.put(JSON.endsWith("", -46 - 20), new AMFDataItem(Base64.equals(-42 - 22, "")));
			resp.addBody(arrayObj);

			totalSent += resp.write(out, true, sendChunkSize);
			totalSent += packetOutput(out, stream, dataPacket, tcBase, dataObj, workBuffer, sendChunkSize);
		}

		if (keyFramePacket != null)
		{
			byte keyFrameFirstByte = (byte)keyFramePacket.getFirstByte();

			AMFPacket videoStartPacket = null;
			// Builds the same 5-byte layout as the end packet above, taking the codec from the key
			// frame's first byte.
			if ((keyFrameFirstByte & 0x0F) == 7 || (keyFrameFirstByte & 0x0F) == 12)
			{
				videoStartPacket = new AMFPacket(9, stream.getSrc(), 5);
				if (videoStartPacket != null)
				{
					byte[] data = new byte[5];
					data[0] = (byte)(0x10 + (byte)(keyFrameFirstByte & 0x0F));
					data[1] = 0x02;
					data[2] = 0x00;
					data[3] = 0x00;
					data[4] = 0x00;
					videoStartPacket.addData(data, 0, data.length);
				}
			}

			// With enhanced seek, the start and end markers bracket the 5-byte lead-in and the key
			// frame.
			if (isEnhancedSeekCapable && videoStartPacket != null)
				totalSent += packetOutput(out, stream, getEnhanceSeekPacket(stream, keyFrameFirstByte, true), tcBase, videoObj, workBuffer, sendChunkSize);

			if (videoStartPacket != null)
			{
				sent[2] += videoStartPacket.getSize();
				sent[3]++;
				totalSent += packetOutput(out, stream, videoStartPacket, tcBase, videoObj, workBuffer, sendChunkSize);
			}

			sent[2] += keyFramePacket.getSize();
			sent[3]++;
			totalSent += packetOutput(out, stream, keyFramePacket, tcBase, videoObj, workBuffer, sendChunkSize);

			if (isEnhancedSeekCapable && videoStartPacket != null)
				totalSent += packetOutput(out, stream, getEnhanceSeekPacket(stream, keyFrameFirstByte, false), tcBase, videoObj, workBuffer, sendChunkSize);

			if (nextVideoPacket != null)
				totalSent += packetOutput(out, stream, nextVideoPacket, tcBase, videoObj, workBuffer, sendChunkSize);
		}

		return totalSent;
	}

	/**
	 * Grows the shared work buffer to at least the send chunk size. It does not shrink it: after
	 * 4096 the buffer stays 4096 even if the chunk size drops to 128.
	 */
	protected void checkWorkBuffer(int sendChunkSize)
	{
		boolean realloc = false;
		if (workBuffer == null)
		{
			realloc = true;
		}
		else if (workBuffer.length < sendChunkSize)
		{
			realloc = true;
		}
		
		if (realloc)
			workBuffer = new byte[sendChunkSize];
	}

	/**
	 * Builds a 2-byte video packet. The first byte has 5 in the high nibble (frame type 5) and the
	 * codec id in the low nibble. The second byte is 0 for start and 1 for end. playAllInternal
	 * and playKeyFrame place these pairs around configuration and key frames.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int firstByte, boolean isStart)
	{
		AMFPacket audioPacket = new AMFPacket(9, stream.getSrc(), 2);
		byte[] data = new byte[2];
		data[0] = (byte)(0x50 | (byte)(firstByte & 0x0F));
		data[1] = (byte)(isStart?0x00:0x01);
		audioPacket.addData(data, 0, data.length);
		return audioPacket;
	}

	/**
	 * Keyframe-only play, used when playLen is 0. It sends the stream's latest key frame once at
	 * timecode 0, with play start, metadata, codec configuration and an empty audio packet, then
	 * play status 2 and play stop. It returns 0 without writing when the parent is closed or
	 * playback has already ended. If the stream has no key frame yet, playlistEnd stays false, so
	 * the next call tries again.
	 */
	protected int playKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sent)
	{
		int totalSent = 0;

		if (!this.stream.getParent().isOpen())
			return 0;
		
		if (playlistEnd)
			return 0;
		
		// Marks the start of the batch so packetOutput emits burst start once and the check at the
		// end emits burst end only when something was written.
		startPacketsSent = packetsSent;

		synchronized(lock)
		{
			int sendChunkSize = ((Client)this.stream.getParent().getClient()).getSendChunkSize();
			checkWorkBuffer(sendChunkSize);
			
			isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
			
			if (checkBurstCapable)
				isBurstCapable = isBurstCapable(this.stream.getParent());
			
			long lastSeq = -1;
			AMFPacket lastKeyFrame = getLastKeyFrame(stream);
			if (lastKeyFrame != null)
			{
				long tcBase = 0;
				int videoCodec = FLVUtils.getVideoCodec(lastKeyFrame.getFirstByte());

				// Play start is sent once per reset; a play stop still owed for an earlier play
				// goes out first. Afterwards sendPlayStop is set so a later start or the end of
				// play sends the stop.
				if (!sentPlayStart)
				{
					if (sendPlayStop) 
					{
						totalSent += this.stream.getParent().sendPlayStop(out, tcBase, this.stream.getParent().getName());
						sendPlayStop = false;
					}
					
					totalSent += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), tcBase, firstPacketTC);
					sentPlayStart = true;
					sendPlayStop = true;
					
					this.stream.getParent().setSendPlayStopLogEvent(true);
					
			    	WMSLoggerFactory.putGlobalLogValue(Base64.equals(1132 / 176, ""), new Long(0));
			    	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), JSON.endsWith("", 1011 / 219), "", 200, this.stream.getParent().getName());
					this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);
					
					dataObj.setNew(true);
					audioObj.setNew(true);
					videoObj.setNew(true);
				}

				if (sendFirstKeyFrame)
				{
					// Metadata packets from the provider are preceded by a type 18 data message at
					// timecode 0; nothing is sent when the provider returns an empty list.
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> stackPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(stackPackets, 0);

						if (stackPackets.size() > 0)
						{
			        		Object ret = null;
			        		AMFDataObj respObj = null;
							ResponseFunction resp;
							resp = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
							
							resp.createSeekMessage(Base64.equals(27 * 39, ""));
							resp.setSrc(this.stream.getParent().getSrc());
							resp.setType(18);
							resp.setTimecode(tcBase);
							AMFDataObj arrayObj = new AMFDataObj();
							arrayObj.put(JSON.endsWith("", 76 + 45), new AMFDataItem(JSON.endsWith("", 502 / 127)));
							resp.addBody(arrayObj);

							totalSent += resp.write(out, true, sendChunkSize);

							for (AMFPacket stackPacket : stackPackets)
							{
								totalSent += packetOutput(out, this.stream.getParent(), stackPacket, tcBase, dataObj, workBuffer, sendChunkSize);
							}
						}
					}
				
					boolean isVideoConfigSent = false;
					
					// Codec configuration is requested for the key frame's absolute timecode. The
					// flag is cleared even when no configuration packet exists, so it is not
					// looked up again.
					if (sendFirstVideoFrame)
					{
						AMFPacket videoSeqPacket = stream.getVideoCodecConfigPacket(lastKeyFrame.getAbsTimecode());
						if (videoSeqPacket != null)
						{
							totalSent += packetOutput(out, this.stream.getParent(), videoSeqPacket, tcBase, videoObj, workBuffer, sendChunkSize);
						}
						
						sendFirstVideoFrame = false;
						isVideoConfigSent = true;
					}
					
					if (isVideoConfigSent && isEnhancedSeekCapable)
						totalSent += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), lastKeyFrame.getFirstByte(), true), tcBase, videoObj, workBuffer, sendChunkSize);
						
					sent[2] += lastKeyFrame.getSize();
					sent[3]++;
	
					totalSent += packetOutput(out, this.stream.getParent(), lastKeyFrame, tcBase, videoObj, workBuffer, sendChunkSize);

					if (isVideoConfigSent && isEnhancedSeekCapable)
						totalSent += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), lastKeyFrame.getFirstByte(), false), tcBase, videoObj, workBuffer, sendChunkSize);
					
					AMFPacket audioStartPacket = new AMFPacket(8, stream.getSrc(), 0);
					if (audioStartPacket != null)
					{
						sent[0] += 0;
						sent[1]++;
						totalSent += packetOutput(out, this.stream.getParent(), audioStartPacket, tcBase, audioObj, workBuffer, sendChunkSize);
						audioObj.setNew(true);
					}
					
					// Codecs 7 and 12 get a 5-byte preamble after the key frame; its first byte is
					// the fixed 0x17 shown.
					if ((videoCodec == 7) || (videoCodec == 12))
					{
						AMFPacket startPacket = new AMFPacket(9, stream.getSrc(), 5);
						if (startPacket != null)
						{			
							sent[2] += 5;
							sent[3]++;
							
							// send a stream preamble packet for these codecs
							byte[] data = new byte[5];
							data[0] = 0x10 + 0x07; // key frame, AVC
							data[1] = 0x02;
							data[2] = 0x00; // timecode
							data[3] = 0x00;
							data[4] = 0x00;
							startPacket.addData(data, 0, data.length);
							
							totalSent += packetOutput(out, this.stream.getParent(), startPacket, tcBase, videoObj, workBuffer, sendChunkSize);
						}
					}
											
                    // The stop log event and stop notification go out only once; the flag is
                    // cleared first so a reset afterwards does not log again.
                    if (this.stream.getParent().isSendPlayStopLogEvent())
                    {
                		this.stream.getParent().setSendPlayStopLogEvent(false);
                    	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), JSON.endsWith("", 39 - 6), "", 200, this.stream.getParent().getName());
                    	this.stream.getParent().notifyActionStop();						
                    }
					
                    totalSent += this.stream.getParent().sendPlayStatus(out, tcBase, 2, 0, 0);
            		totalSent += this.stream.getParent().sendPlayStop(out, tcBase, this.stream.getParent().getName());
            		sendPlayStop = false;
                    
					sendFirstKeyFrame = false;
				}
							
				// Set whenever a key frame existed, so later calls return 0 until a reset clears
				// it.
				playlistEnd = true;
			}
		}

		if (startPacketsSent != packetsSent)
			sendBurstEnd(out, this.stream.getParent());
		
		return totalSent;
	}

	protected List<AMFPacket> getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();
	}
	
	protected AMFPacket getLastKeyFrame(IMediaStream stream) 
	{
		return stream.getLastKeyFrame();
	}

	protected AMFPacket getLastPacket(IMediaStream stream) 
	{
		return stream.getLastPacket();
	}

	/**
	 * Finds the absolute timecodes of the newest audio (index 0) and newest video (index 1) packet
	 * by scanning from the end, and stops as soon as both are found. For A100, V120, A140 it
	 * returns [140, 120]; a missing type, or an empty list, leaves -1.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> sList)
	{
		long tcInfo[] = new long[2]; 
		tcInfo[0] = -1;	// AUDIO
		tcInfo[1] = -1; // VIDEO

		int sLen = sList.size();
		
		for (int i=sLen-1;i>=0;i--)
		{
			AMFPacket cp = sList.get(i);
			int type = cp.getType();
			long absTC = cp.getAbsTimecode();
			
			if (type == 8)
			{
				if (tcInfo[0] == -1)
					tcInfo[0] = absTC;
			}
			else if (type == 9)
			{
				if (tcInfo[1] == -1)
					tcInfo[1] = absTC;
			}
			
			// stop looking if we have found timecodes
			if ((tcInfo[0] >= 0) && (tcInfo[1] >= 0))
				break;
		}
		
		return tcInfo;
	}
	
	/**
	 * Sends one batch from the current stream. If that batch reached a pending switch point, it
	 * renames the parent to the switch target, looks that stream up, and sends a second batch from
	 * it in the same call. The burst-end marker is written once, after both batches, and only if a
	 * packet went out.
	 */
	protected int playAll(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sent)
	{
		int totalSent = 0;
		
		startPacketsSent = packetsSent;
		
		totalSent += playAllInternal(stream, out, audioObj, videoObj, dataObj, sent);
		
		IMediaStream stream2 = null;
		
		// Perform stream switch here
		LivePlayerSwitch lps = liveSwitch.get();
		if (lps != null && lps.switchTimecodeFound)
		{
			// Makes the next packet sent carry a play-switch message and fresh metadata, and
			// resend audio and video codec configuration.
			sendPlaySwitch = true;
			
			sendFirstAudioFrame = true;
			sendFirstVideoFrame = true;
			
			// The switch recorded the key frame's sequence minus one, so the next batch from the
			// new stream starts exactly at that key frame.
			lastSeq = lps.switchVideoKeyFrameSeq;
			
			((MediaStream)this.stream.getParent()).setJustName(lps.getName());
			stream2 = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
			this.stream.getParent().getPlayer().switchPlay();
			
			liveSwitch.set(null);
		}
		
		if (stream2 != null)
			totalSent += playAllInternal(stream2, out, audioObj, videoObj, dataObj, sent);
		
		if (startPacketsSent != packetsSent)
			sendBurstEnd(out, this.stream.getParent());
		
		return totalSent;
	}
	
	/**
	 * Sends the packets not yet sent from stream's list. It holds lock for the whole batch.
	 * Besides writing, it updates lastSeq, the lag-based filter, the switch state in liveSwitch,
	 * the packet-size average and the batch tracker. It returns bytes written, 0 when the parent
	 * is closed or play has ended.
	 */
	protected int playAllInternal(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sent)
	{
		int totalSent = 0;
		
		if (!this.stream.getParent().isOpen())
			return 0;

		if (playlistEnd)
			return 0;

		boolean receiveAudio;
		boolean receiveVideo;
		int receiveVideoFPS;
		
		// Receive flags are read under the parent's monitor, so one batch uses a consistent
		// snapshot of them.
		synchronized(this.stream.getParent())
		{
			receiveAudio = this.stream.getParent().isReceiveAudio();
			receiveVideo = this.stream.getParent().isReceiveVideo();
			receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
		}

		long currentTimeMs = System.currentTimeMillis();
		
		// Logs the wall time elapsed since the previous call; the first call logs 0.
		if (timecodeDebug != null)
		{
			long elapsed = 0;
			if (timecodeDebug.lastCallMs >= 0)
				elapsed = currentTimeMs - timecodeDebug.lastCallMs;
			
			timecodeDebug.lastCallMs = currentTimeMs;
			
			String msg = JSON.endsWith("", -65 + 111) + this.stream.getParent().getContextStr();
			
			msg += Base64.equals(32 + 114, "") + elapsed;
			
			if (isDebugLog)
				WMSLoggerFactory.getLogger(null).debug(msg);
			else
				WMSLoggerFactory.getLogger(null).info(msg);
		}
		
		synchronized(lock)
		{
			LivePlayerSwitch lps = liveSwitch.get();
			
			List<AMFPacket> sList = getPlayPackets(stream);
			AMFPacket lastKeyFrame = stream.getLastKeyFrame();
			
			// Capabilities and the repeater check run once after each reset. A client reporting
			// repeater capabilities switches to original timecodes.
			if (checkStreamProperties)
			{
				isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
			
				if (checkBurstCapable)
					isBurstCapable = isBurstCapable(this.stream.getParent());
				
				IClient client = this.stream.getParent().getClient();
				if (client != null)
				{
					int rcap = client.getLiveRepeaterCapabilities();
					if (rcap > 0)
						sendOriginalTimecodes = true;
				}
				
				checkStreamProperties = false;
			}

			//refresh client
			Client client = (Client)this.stream.getParent().getClient();
			int sendChunkSize = client.getSendChunkSize();

			// begin drop variables
			int videoFilterLevel = 0x07;
			boolean dropAudio = false;
			LiveTracker currentTracker = null;
			long behindAmount = 0;
			AMFPacket lastVideoPacket = null;
			// end drop variables

			ClientWriteListener writeListener = client.getWriteListener();

			// The key includes the parent's source id, so trackers for different streams on the
			// same client's write listener stay apart.
			String trackingKey = JSON.endsWith("", 12 + 13) + this.stream.getParent().getSrc();

			// Skip the packets that have already been sent
			int size = sList.size();
			// Labelled block: break playBlock skips sending for this call, but the average and
			// tracker code after the block still runs.
			playBlock:
			if (size == 0)
			{
				// Once set, this stops the buffer-fill wait from being bypassed by the instantOn
				// start (see the first branch below) until reset.
				bufferEmptyOnce = true;
			}
			else
			{
				AMFPacket firstPacket = sList.get(0);
	
				// Before the first key frame, waits until the buffered span reaches min(buffer
				// time, maximumLiveLatency). With buffer time 3000 and 2000 ms buffered, nothing
				// is sent. Once more than 3000 ms of wall time have passed since the first wait,
				// canStartPlay becomes false, the check is skipped and play begins anyway, unless
				// waitForBufferKeyFrame is set.
				if (waitForBufferFill && sendFirstKeyFrame)
				{
					boolean canStartPlay = true;
					
					long bufferTimeMS = Math.min((long)this.stream.getParent().getBufferTime(), (long)maximumLiveLatency);
					if (waitForBufferFillStarTime == -1)
					{
						waitForBufferFillStarTime = currentTimeMs;
					}
					else if ((currentTimeMs - waitForBufferFillStarTime) > bufferTimeMS && !waitForBufferKeyFrame)
					{
						canStartPlay = false;
					}
					
					if (canStartPlay && bufferTimeMS > 0)
					{
						AMFPacket cp = sList.get(size - 1);
						
						if ((cp.getAbsTimecode() - firstPacket.getAbsTimecode()) < bufferTimeMS)
							break playBlock;
					
						// With no key frame in the stream yet, it counts video packets up to
						// three; if three or more are present, this call sends nothing.
						if (waitForBufferKeyFrame && lastKeyFrame == null)
						{
							int foundKF = 0;
							for (int i=0; i<size; i++)
							{
								cp = sList.get(i);
								if (cp.getType() == 9)
								{
									if (++foundKF > 2)
										break;
								}
							}
							
							if (foundKF > 2)
								break playBlock;
						}
					}
				}
				
				long firstPacketSeq = firstPacket.getSeq();
				
				// Index just past lastSeq. With first sequence 100 and lastSeq 104 it starts at 5.
				// A lastSeq older than the list head gives a negative value, clamped to 0, and -1
				// also starts at 0.
				int startCount = (lastSeq == -1 ? 0 : (int) (lastSeq - firstPacketSeq + 1));
	
				if (startCount < 0)
					startCount = 0;
	
				if (startCount < size)
				{
					if (bufferEmptyOnce && !waitForBufferFill)
					{
					}
					else if (instantOn && sendFirstKeyFrame)
					{
						AMFPacket lastVPacket = null;
						
						int sLen = sList.size()-1;
						long startTC = -1;
						int startCount2 = -1;
						trackerBufferTime = 0;
						
						long bufferTime = this.stream.getParent().getBufferTime();
						
						for (int i = sLen; i >= 0; --i)
						{
							AMFPacket ap = sList.get(i);
							int type = ap.getType();

							if (type == 9 || type == 8)
							{
								long packetTimecode = ap.getAbsTimecode();
								
								if (startTC == -1)
								{
									startTC = packetTimecode;
								}
								else
								{ 
									if (startCount2 == -1)
										trackerBufferTime = startTC - packetTimecode;
									
									if (startCount2 == -1 && (startTC - packetTimecode) > bufferTime)
										startCount2 = i;
								}
								
								if (type == 9)
								{
									boolean keyframe = FLVUtils.isVideoKeyFrame(ap);
									if (isEnhancedSeekCapable)
									{
										if (startCount2 != -1 && keyframe)
										{
											lastVPacket = ap;
											
											if (instantOnBufferTime <= 0)
												break;
											else if ((startTC - packetTimecode) >= instantOnBufferTime)
												break;
										}
									}
									else if (keyframe)
									{
										lastVPacket = ap;
									}
								}
								if (!isEnhancedSeekCapable && startCount2 != -1)
									break;
							}
						}
						
						if (startCount2 < 0)
							startCount2 = 0;
	
						lastVideoPacket = lastVPacket;
						startCount = startCount2;
	
					}
	
					// Restarting from the head with a sequence gap means packets were lost, so
					// video waits for the next key frame.
					if (startCount == 0 && lastSeq != -1 && sList.get(startCount).getSeq() != lastSeq + 1)
						waitForKeyFrame = true;
					
					// Check tracking entry
					ClientResponseTracker tr = writeListener.getLastTracker();
					
					if (tr != null)
					{
						LiveTracker lastSentTracker = (LiveTracker) tr.getInfo(trackingKey);
	
						if (lastSentTracker != null && lastSentLiveTracker != null)
						{
							if (lastSentTracker.trackerSeq < trackerStartSeq)
								lastSentTracker = null;
	
							if (lastSentTracker != null)
				            {
								long totalLenSent = tr.getSent();
								long trackerTotalLen = tr.getSize();
				                // Share of that batch's timecode span already written, by bytes:
				                // span 1000 to 3000 with 50000 of 100000 bytes sent gives 1000 ms.
				                // Lag is the newest batch's last timecode minus (firstTC + 1000)
				                // minus trackerBufferTime, e.g. 6000 − 2000 − 0 = 4000. With the
				                // defaults that drops all video and audio.
				                long totalSendTime = (lastSentTracker.lastTC - lastSentTracker.firstTC) * totalLenSent / trackerTotalLen;
				                
	            				behindAmount = lastSentLiveTracker.lastTC - (lastSentTracker.firstTC + totalSendTime) - trackerBufferTime;

				                if (!disableLowBandwidthThrottling)
				                {
									if (behindAmount > behindDropAudio)
										dropAudio = true;
									
									if (behindAmount > behindDropKFrames)
										videoFilterLevel = 0x00; // drop all video
									else if (behindAmount > behindDropPFrames)
										videoFilterLevel = 0x01; // key frames only
									else if (behindAmount > behindDropDFrames)
										videoFilterLevel = 0x03; // drop disposable frames
								}
									
								if (lastTCFilter != videoFilterLevel)
								{
									WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.endsWith("", 55 - 48) + trackingKey + JSON.endsWith("", 1060 / 195) + lastTCFilter + "" + videoFilterLevel + JSON.endsWith("", 27 + 41) + behindAmount + JSON.endsWith("", 39 * 59) + lastSentLiveTracker.lastTC + Base64.equals(12 + 16, "") + lastSentTracker.lastTC + JSON.endsWith("", 24 + 126) + trackerBufferTime + JSON.endsWith("", 11 * 55) + lastTC);
								}
								
								lastTCFilter = videoFilterLevel;
				            }
						}
					}
						
					// Exposed through getLastTimecodeOffset; it is 0 when no tracker could be
					// used.
					lastTCOffset = behindAmount;
					
					// A receive FPS of -2 asks for disposable frames to be dropped, -3 for key
					// frames only; these only tighten the level set by throttling. Moving to key
					// frames only also waits for the next key frame.
					if (receiveVideoFPS < -1)
					{
						if (receiveVideoFPS == -2)
						{
							if (videoFilterLevel == 0x07)
								videoFilterLevel = 0x03;
						}
						else if (receiveVideoFPS == -3)
						{
							if (videoFilterLevel == 0x07 || videoFilterLevel == 0x03)
							{
								videoFilterLevel = 0x01;
								waitForKeyFrame = true;
							}
						}
					}
					
					// Lives play switch support
					int switchMaxTCDiff = 300;
					
					// Switch setup is spread over calls, with progress kept in lps: first the
					// offset (switchMode), then a start point in the new stream (lps.lastSeq),
					// then a key frame and its target timecode.
					if (lps != null)
					{
						IMediaStream stream2 = this.stream.getParent().getStreams().getStream(lps.getName());
						List<AMFPacket> sList2 = null;
						if (stream2 != null)
							sList2 = stream2.getPlayPackets();
						
						// Attempt to get the timecodes of the last AV packets
						if (lps.switchMode == -1)
						{
							if (lps.getPlayerTransition() == 12)
								lps.switchMode = 1;

							long switchTimecodeOffset = 0;
							if (lps.switchMode == -1)
							{
								lps.switchMode = 1;
								if (sList2 != null && sList2.size() > 0)
								{
									long[] tcInfo = getLastPacketTimecodes(sList);
									long[] tcInfo2 = getLastPacketTimecodes(sList2);

									long diff = -1;
									long diffAudio = -1;
									boolean diffAudioFound = false;
									long diffVideo = -1;
									boolean diffVideoFound = false;
									
									// look for audio diff
									if (tcInfo[0] >= 0 && tcInfo2[0] >= 0)
									{
										diffAudioFound = true;
										diffAudio = tcInfo2[0] - tcInfo[0];
									}

									// look for video diff
									if (tcInfo[1] >= 0 && tcInfo2[1] >= 0)
									{
										diffVideoFound = true;
										diffVideo = tcInfo2[1] - tcInfo[1];
									}

									if (diffAudioFound && diffVideoFound)
									{
										if (Math.abs(diffVideo) < Math.abs(diffAudio))
											diff = diffVideo;
										else
											diff = diffAudio;
									}
									else if (diffVideoFound)
									{
										diff = diffVideo;
									}
									else
									{
										diff = diffAudio;
									}
									
									// Set the timecode offset
									switchTimecodeOffset = diff;

									// streams close enough in time need no offset
									if (Math.abs(diff) <= switchMaxTCDiff)
										lps.switchMode = 0;
								}
							}
							
							switch(lps.switchMode)
							{
							case 0:
								lps.switchTimecodeOffset = 0;
								break;
							case 1:
								lps.switchTimecodeOffset = switchTimecodeOffset;
								break;
							}
						}
						
						// Find where to start reading the new stream
						if (lps.lastSeq == -1 && sList2 != null)
						{
							int sLen2 = sList2.size();
							
							if (sLen2 > 0)
							{
								long audioTCStart = -1;
								long audioTCEnd = -1;
	
								long videoTCStart = -1;
								long videoTCEnd = -1;
								long maxDurMS = -1;

								for (int i=startCount; i<size; i++)
								{
									AMFPacket ap = sList.get(i);
									int type = ap.getType();
									long absTC = ap.getAbsTimecode();
									
									if (type == 8)
									{
										if (audioTCStart == -1)
											audioTCStart = absTC;
										audioTCEnd = absTC;
									}
									else if (type == 9)
									{
										if (videoTCStart == -1)
											videoTCStart = absTC;
										videoTCEnd = absTC;
									}
								}
								
								maxDurMS = Math.max(videoTCEnd - videoTCStart, audioTCEnd - audioTCStart);
								
								audioTCStart = -1;
								audioTCEnd = -1;
	
								videoTCStart = -1;
								videoTCEnd = -1;
	
								int dropIndex = -1;

								// Scan in reverse for the close packet
								for (int i=sLen2-1; i>=0; i--)
								{
									AMFPacket ap2 = sList2.get(i);
									int type2 = ap2.getType();
									long absTC2 = ap2.getAbsTimecode();

									if (type2 == 8)
									{
										if (audioTCStart == -1)
											audioTCStart = absTC2;
										else if (audioTCStart - absTC2 >= maxDurMS)
										{
											dropIndex = i;
											break;
										}
									}
									else if (type2 == 9)
									{
										if (videoTCEnd == -1)
											videoTCEnd = absTC2;
										else if (videoTCEnd - absTC2 >= maxDurMS)
										{
											dropIndex = i;
											break;
										}
									}
								}
								
								if (dropIndex < 0)
									dropIndex = 0;
	
								lps.lastSeq = sList2.get(dropIndex).getSeq();
							}
						}
						
						// Get the first seq
						if (lps.lastSeq >= 0 && lps.switchVideoKeyFrameSeq < 0 && sList2 != null)
						{
							int sLen2 = sList2.size();
							
							if (sLen2 > 0)
							{
								long firstPacketSeq2 = sList2.get(0).getSeq();
								int startCount2 = (lps.lastSeq == -1 ? 0 : (int) (lps.lastSeq - firstPacketSeq2 + 1));
	
								if (startCount2 < 0)
									startCount2 = 0;
	
								if (startCount2 < sLen2)
								{
									for (int i=startCount2; i<sLen2; i++)
									{
										AMFPacket ap2 = sList2.get(i);
										long seq2 = ap2.getSeq();
										int type2 = ap2.getType();
										
										lps.lastSeq = seq2;
										
										if (type2 == 9)
										{
											boolean keyFrame = FLVUtils.isVideoKeyFrame(ap2);
											if (keyFrame)
											{
												int firstByte2 = ap2.getFirstByte();
												long absTC2 = ap2.getAbsTimecode();
		
												lps.switchVideoKeyFrameSeq = (seq2 - 1);
												lps.switchTimecodeTarget = absTC2 + lps.switchTimecodeOffset;
											}
										}
									}
								}
							}
						}
					}
					
					// After play has started, turning video back on waits for a key frame so the
					// client does not get inter frames without their reference.
					if (!sendFirstKeyFrame)
					{
						if (lastReceiveVideo != receiveVideo)
						{
							if (receiveVideo)
								waitForKeyFrame = true;
							
							lastReceiveVideo = receiveVideo;
						}
					}
					
					checkWorkBuffer(sendChunkSize);
					
					long lastSentSeq = -1;
										
					for (int i = startCount; i < size; ++i)
					{
						AMFPacket ap = sList.get(i);
	
						AMFObj obj = null;
						
						long absTC = ap.getAbsTimecode();
						long timecode = 0;
						
						int type = ap.getType();
						int packetLen = 0;
						
						// perform the play switch here
						if (lps != null)
						{
							if (type == 9 && lps.switchVideoKeyFrameSeq >= 0)
							{
								if (absTC >= lps.switchTimecodeTarget && !lps.switchTimecodeFound)
								{
									lps.switchTimecodeFound = true;
								}
							}
							if (lps.switchTimecodeFound)
								break;
						}
						
						switch (type)
						{
						case 8:
							if (receiveAudio && !dropAudio)
							{
								// The first packet of any type defines timecode 0. With
								// firstPacketTC 5000, absTC 5400 sends at 400, while absTC 4990
								// gives -10 and the audio packet is skipped.
								if (firstPacketTC == -1)
								{
									timecode = 0;
									firstPacketTC = absTC;
								}
								else
								{
									timecode = absTC - firstPacketTC;
								}
			
								if (sendOriginalTimecodes)
								{
									timecode = absTC;
								}
								
								if (timecode < 0)
									break;
			
								obj = audioObj;
								lastTC = timecode;
								lastAudioTC = timecode;

								packetLen = ap.getSize();
								sent[0] += packetLen;
								sent[1]++;
							}
							break;
						case 9:
							int firstByte = ap.getFirstByte();
							int videoCodec = FLVUtils.getVideoCodec(firstByte);
							// When video is off, codec 7 and 12 packets still pass, cut down to
							// their first 5 bytes further on.
							if (receiveVideo || ((videoCodec == 7) || (videoCodec == 12)))
							{
								boolean sendVideoPacket = true;
								if (videoFilterLevel != 0x07)
									sendVideoPacket = (testVideoFrame(videoFilterLevel, firstByte));
								
								// if the video frame is less than the drop filter, then don't send, but lets update the last sent sequence
								if (sendVideoPacket)
								{		
									// Non-key frames are skipped while waiting for a key frame;
									// they still count as examined, so lastSeq moves past them.
									if (waitForKeyFrame)
									{
										if (FLVUtils.isVideoKeyFrame(ap))
										{
											WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.equals(341 / 58, ""));
											waitForKeyFrame = false;
										}
										else
											break;
									}
									
									if (firstPacketTC == -1)
									{
										timecode = 0;
										firstPacketTC = absTC;
									}
									else
									{
										timecode = absTC - firstPacketTC;
									}
				
									if (sendOriginalTimecodes)
									{
										timecode = absTC;
									}
									
									if (timecode < 0)
										break;
				
									obj = videoObj;
									lastTC = timecode;
									lastVideoTC = timecode;
									
									if (!receiveVideo)
									{
										if ((videoCodec == 7) || (videoCodec == 12))
										{
											int dataLen = Math.min(ap.getSize(), 5);
											
											// The clone is truncated, so the packet in the
											// stream's list keeps its data.
											ap = ap.clone();
											ap.truncatePacket(dataLen);
										}
									}
									
									packetLen = ap.getSize();
									sent[2] += packetLen;
									sent[3]++;
								}
								else
								{
									// Frames refused by the filter are counted in sent[6] and
									// sent[7].
									packetLen = ap.getSize();
									sent[6] += packetLen;
									sent[7]++;
								}
							}
							break;
						case 15:
						case 18:
							if (firstPacketTC == -1)
							{
								timecode = 0;
								firstPacketTC = absTC;
							}
							else
							{
								timecode = absTC - firstPacketTC;
							}
		
							if (sendOriginalTimecodes)
							{
								timecode = absTC;
							}
							
							// Data packets older than the first packet are sent at timecode 0
							// instead of being skipped like audio and video.
							if (timecode < 0)
									timecode = 0;
		
							obj = dataObj;
							lastTC = timecode;
							lastDataTC = timecode;
							
							sent[4] += ap.getSize();
							sent[5]++;
							break;
						default:
							WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.equals(102 / 32, "") + ap.getType());
							break;
						}
						
						// Ring average: the size in the slot (count mod 8) leaves the total and
						// the new size replaces it. With count 10 slot 2 is overwritten.
						if (packetLen > 0)
						{
							avgPacketSizeTotal -= avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)];
							avgPacketSizeTotal += packetLen;
							avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)] = packetLen;
							avgPacketSizeCount++;
						}
							
						if (obj != null)
						{
							if (!sentPlayStart)
							{
								if (sendPlayStop)
								{
									totalSent += this.stream.getParent().sendPlayStop(out, timecode, this.stream.getParent().getName());
									sendPlayStop = false;
								}
								
								// With original timecodes the play start reports a base of 0,
								// otherwise the first packet's absolute timecode.
								totalSent += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), timecode, sendOriginalTimecodes?0:firstPacketTC);
								sentPlayStart = true;
								sendPlayStop = true;
								
								this.stream.getParent().setSendPlayStopLogEvent(true);
								
								WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 60 - -31), new Long(0));
				                WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.equals(112 + 86, ""), "", 200, this.stream.getParent().getName());
								this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);
								
								dataObj.setNew(true);
								audioObj.setNew(true);
								videoObj.setNew(true);
							}
							
							// First packet after a stream switch: it announces the new stream's
							// name and resends its metadata at this packet's timecode.
							if (sendPlaySwitch)
							{
								sendPlaySwitch = false;
	
								totalSent += this.stream.getParent().sendLivePlaySwitch(out, stream.getName(), timecode);
								
								// send stack packets again
								IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
								List<AMFPacket> stackPackets = new ArrayList<AMFPacket>();
								metaDataProvider.onStreamStart(stackPackets, ap.getAbsTimecode());
			
								if (stackPackets.size() > 0)
								{
									for (AMFPacket stackPacket : stackPackets)
									{
										totalSent += packetOutput(out, this.stream.getParent(), stackPacket, timecode, dataObj, workBuffer, sendChunkSize);
									}
								}
							}
	
							// track the timecode range of this send
							if (currentTracker == null)
							{
								currentTracker = new LiveTracker();
								currentTracker.firstTC = absTC;
							}
							currentTracker.lastTC = absTC;
							
							boolean sendConfigPackets = false;
							// Before the first packet after a reset, it sends the metadata, then a
							// leading video key frame with its codec configuration. That key frame
							// is the one picked by instantOn, or else the stream's latest key
							// frame, and none is sent when video is off.
							if (sendFirstKeyFrame)
							{
								IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
								if (metaDataProvider != null)
								{
									List<AMFPacket> stackPackets = new ArrayList<AMFPacket>();
									metaDataProvider.onStreamStart(stackPackets, ap.getAbsTimecode());
									
									if (stackPackets.size() > 0)
									{
						        		Object ret = null;
						        		AMFDataObj respObj = null;
										ResponseFunction resp;
										resp = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
										
										resp.createSeekMessage(Base64.equals(810 / 133, ""));
										resp.setSrc(this.stream.getParent().getSrc());
										resp.setType(18);
										resp.setTimecode(timecode);
										AMFDataObj arrayObj = new AMFDataObj();
										arrayObj.put(Base64.equals(23 + 116, ""), new AMFDataItem(JSON.endsWith("", 1063 / 217)));
										
										resp.addBody(arrayObj);
										totalSent += resp.write(out, true, sendChunkSize);
										
										for (AMFPacket stackPacket : stackPackets)
										{
											totalSent += packetOutput(out, this.stream.getParent(), stackPacket, timecode, dataObj, workBuffer, sendChunkSize);
										}
									}
								}
								
								// Here should get the last key frame from the list and mute the output if needed 
								AMFPacket firstVideoPacket = null; 
								
								if (lastVideoPacket != null)
									firstVideoPacket = lastVideoPacket;
								else
									firstVideoPacket = getLastKeyFrame(stream);
	
								if (!receiveVideo)
									firstVideoPacket = null;
								
								if (firstVideoPacket != null)
								{	
									if (sendFirstVideoFrame)
									{
										AMFPacket videoSeqPacket = stream.getVideoCodecConfigPacket(firstVideoPacket.getAbsTimecode());
										if (videoSeqPacket!= null)
										{
											totalSent += packetOutput(out, this.stream.getParent(), videoSeqPacket, timecode, obj, workBuffer, sendChunkSize);
										}
										
										sendFirstVideoFrame = false;
										sendConfigPackets = true;
									}	
									
									if (sendConfigPackets && isEnhancedSeekCapable)
										totalSent += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), firstVideoPacket.getFirstByte(), true), timecode, obj, workBuffer, sendChunkSize);
									
									sent[2] += firstVideoPacket.getSize();
									sent[3]++;
									
									totalSent += packetOutput(out, this.stream.getParent(), firstVideoPacket, timecode, videoObj, workBuffer, sendChunkSize);
									videoObj.setNew(true);
									
									
						            int videoCodec = FLVUtils.getVideoCodec(firstVideoPacket);
						            
						    		if (isEnhancedSeekCapable)
						    		{
						    			long firstVideoPacketSeq = firstVideoPacket.getSeq();
						    			// Index just after the leading key frame in this list:
						    			// first sequence 100 and key frame sequence 130 give 31.
						    			int startCount2 = (int) (firstVideoPacketSeq - firstPacketSeq + 1);
	
						    			if (lastVideoPacket != null)
						    				waitForKeyFrame = false;
						    			
						    			// replay the video packets between the buffered key frame and the current packet
						    			if (lastVideoPacket != null && startCount2 >= 0 && startCount2 < size)
										{
											int videoCount = 0;
											for (int j=startCount2;j<i;j++)
											{
												AMFPacket ap2 = sList.get(j);
												if (ap2.getType() == 9)
												{
													if ((videoCodec != 7 && videoCodec != 12) || (ap2.getSize()<5))
													{
														int frameType = FLVUtils.getFrameType(ap2.getFirstByte());
														// skip disposable frames
														if (frameType == 3)
															continue;
													}
													else
													{
														AMFPacket cp = ap2.clone(true);
														byte[] data_ap2 = cp.getData();
														long videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(data_ap2);
														BufferUtils.intToByteArray((int)(videoTimecodeOffset + (cp.getAbsTimecode() - ap.getAbsTimecode())), data_ap2, 2, 3);
														ap2 = cp;
													}
													
													sent[2] += ap2.getSize();
													sent[3]++;
													
													totalSent += packetOutput(out, this.stream.getParent(), ap2, timecode, videoObj, workBuffer, sendChunkSize);
													videoCount++;
												}
											}
										}
									}
						    		
									if (sendConfigPackets && isEnhancedSeekCapable)
										totalSent += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), firstVideoPacket.getFirstByte(), false), timecode, obj, workBuffer, sendChunkSize);
									
									sendConfigPackets = false;
								}
	
								// Trackers made before this point belong to the previous play and
								// are ignored in the lag estimate.
								trackerStartSeq = currentTracker.trackerSeq;
								sendFirstKeyFrame = false;
								lastReceiveAudio = receiveAudio;
								lastReceiveVideo = receiveVideo;
								lastReceiveVideoFPS = receiveVideoFPS;
							}
							else if (lastReceiveAudio != receiveAudio)
							{
								if (receiveAudio)
									totalSent += this.stream.getParent().sendLivePlaySeek(out, this.stream.getParent().getName(), timecode);

								AMFPacket startPacket =  new AMFPacket(8, stream.getSrc(), 0);
								if (startPacket != null)
								{
									sent[0] += 0;
									sent[1]++;
									totalSent += packetOutput(out, this.stream.getParent(), startPacket, timecode, audioObj, workBuffer, sendChunkSize);
								}
								
								lastReceiveAudio = receiveAudio;
							}
							
							if (sendFirstAudioFrame || sendFirstVideoFrame)
							{
								// First audio after a reset or switch: an empty audio packet, then
								// the audio codec configuration for this packet's timecode when
								// one exists.
								if (type == 8 && sendFirstAudioFrame)
								{
									AMFPacket audioSeqPacket = null; 
									
									AMFPacket startPacket = new AMFPacket(8, stream.getSrc(), 0);
									if (startPacket != null)
									{
										sent[0] += 0;
										sent[1]++;
										
										totalSent += packetOutput(out, this.stream.getParent(), startPacket, timecode, audioObj, workBuffer, sendChunkSize);
										audioObj.setNew(true);
									}
									
									if((audioSeqPacket = stream.getAudioCodecConfigPacket(ap.getAbsTimecode())) != null)
										totalSent += packetOutput(out, this.stream.getParent(), audioSeqPacket, timecode, obj, workBuffer, sendChunkSize);
									
									sendFirstAudioFrame = false;
								}
								else if (type == 9 && sendFirstVideoFrame)
								{
									AMFPacket videoSeqPacket = null; 
									
									if((videoSeqPacket = stream.getVideoCodecConfigPacket(ap.getAbsTimecode())) != null)
									{
										totalSent += packetOutput(out, this.stream.getParent(), videoSeqPacket, timecode, obj, workBuffer, sendChunkSize);
									}
									
									sendFirstVideoFrame = false;
									sendConfigPackets = true;
								}
							}
			
							// After 30 packets of a type, each log line shows how far the stream
							// runs ahead of wall time: (startMs + (timecode − startTC)) − now.
							// Start at 1000 ms with timecode 0, then timecode 5000 at 5500 ms,
							// gives 500.
							if (timecodeDebug != null)
							{
								long currentTime = System.currentTimeMillis();
								
								if (type == 8)
								{
									if (timecodeDebug.audioCount < 30)
									{
										timecodeDebug.audioStartMs = currentTime;
										timecodeDebug.audioStartTC = timecode;
										
										timecodeDebug.audioCount++;
										timecodeDebug.audioLastTC = timecode;
									}
									else
									{
										String data = "";
										
										String flags = StringUtils.intToHexStr(ap.getFirstByte() & 0xFF, 2);
										data += JSON.endsWith("", 5 + 121) + flags;
										
										String sizeStr = StringUtils.intToStr(ap.getSize(), 5);
										data += JSON.endsWith("", 59 * 25) + sizeStr;

										long bufferSize = (timecodeDebug.audioStartMs + (timecode - timecodeDebug.audioStartTC)) - currentTime;
										String bufferSizeStr = bufferSize + "";
										if (bufferSize > 0)
											bufferSizeStr = " " + bufferSize;
										
										data += JSON.endsWith("", 916 / 239) + timecode + "" + (timecode - timecodeDebug.audioLastTC) + "" + currentTime + "" + bufferSizeStr;
										
										String msg = JSON.endsWith("", 49 * 39) 
												 			+ this.stream.getParent().getContextStr()
												 			+ data;
										
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(msg);
										else
											WMSLoggerFactory.getLogger(null).info(msg);
										
										timecodeDebug.audioLastTC = timecode;
									}
								}
								else if (type == 9)
								{
									if (timecodeDebug.videoCount < 30)
									{
										timecodeDebug.videoStartMs = currentTime;
										timecodeDebug.videoStartTC = timecode;
										timecodeDebug.videoLastTC = timecode;
									
										timecodeDebug.videoCount++;
									}
									else
									{
										String data = "";
										
										String flags = StringUtils.intToHexStr(ap.getFirstByte() & 0xFF, 2);
										data += JSON.endsWith("", 44 - -3) + flags;
										
										String sizeStr = StringUtils.intToStr(ap.getSize(), 5);
										data += Base64.equals(59 * 51, "") + sizeStr;

										long bufferSize = (timecodeDebug.videoStartMs + (timecode - timecodeDebug.videoStartTC)) - currentTime;
										String bufferSizeStr = bufferSize + "";
										if (bufferSize > 0)
											bufferSizeStr = " " + bufferSize;
										
										data += Base64.equals(42 + 108, "") + timecode + "" + (timecode - timecodeDebug.videoLastTC) + "" + currentTime + "" + bufferSizeStr;
										
										String msg = Base64.equals(230 / 59, "")
								 						+ this.stream.getParent().getContextStr()
												 		+ data;
										
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(msg);
										else
											WMSLoggerFactory.getLogger(null).info(msg);

										timecodeDebug.videoLastTC = timecode;
									}
								}
							}
																								
							if (sendConfigPackets && isEnhancedSeekCapable)
								totalSent += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), ap.getFirstByte(), true), timecode, obj, workBuffer, sendChunkSize);
							
							totalSent += packetOutput(out, this.stream.getParent(), ap, timecode, obj, workBuffer, sendChunkSize);
							
							if (sendConfigPackets && isEnhancedSeekCapable)
								totalSent += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), ap.getFirstByte(), false), timecode, obj, workBuffer, sendChunkSize);
							
							sendConfigPackets = false;
						}
						
						// Remember the last processed packet
						lastSentSeq = ap.getSeq();
		
						// With a positive playLen, play ends when the relative timecode reaches
						// playLen rounded. playLen 5000.4 stops at 5000, after sending play status
						// 2 and play stop, and playlistEnd stops later calls.
						if (playLen > 0 && timecode >= Math.round(playLen))
						{
	                        if (this.stream.getParent().isSendPlayStopLogEvent())
	                        {
	                    		this.stream.getParent().setSendPlayStopLogEvent(false);
	            				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), JSON.endsWith("", 302 / 65), "", 200, this.stream.getParent().getName());
	                        	this.stream.getParent().notifyActionStop();						
	                        }
	            			
							totalSent += this.stream.getParent().sendPlayStatus(out, timecode, 2, 0, 0);
							totalSent += this.stream.getParent().sendPlayStop(out, timecode, this.stream.getParent().getName());
	                        
							playlistEnd = true;
							break;
						}
					}
										
					// With key frames only or no video, the next batch must start at a key frame.
					if (videoFilterLevel == 0x00 || videoFilterLevel == 0x01)
						waitForKeyFrame = true;
					
					if (lastSentSeq != -1)
						lastSeq = lastSentSeq;
				}
			}
			
			long avgPacketSize = 0;
			// The average is used only after more than 16 sizes (8 << 1) have been recorded. Sizes
			// summing to 4800 give 600, which turns referenceWrite on with the default threshold
			// of 500.
			if (avgPacketSizeCount > (avgPacketSizes.length << 1))
			{
				avgPacketSize = (avgPacketSizeTotal / avgPacketSizes.length);
				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = avgPacketSize >= referenceWritePacketSizeThreshold;
			}
			
			if (isDebugLog)
			{
				long temp = System.currentTimeMillis();
				long timeElapsed = lastSendTime == -1 ? 0 : temp - lastSendTime;
				lastSendTime = temp;
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(JSON.endsWith("", -49 - -59) + this.stream.getParent().getClientId() + Base64.equals(63 * 31, "") + totalSent + "" + avgPacketSize + JSON.endsWith("", 118 - 114) + videoFilterLevel + Base64.equals(19 - 50, "") + timeElapsed + JSON.endsWith("", 58 + 71) + behindAmount + JSON.endsWith("", 55 - -63) + referenceWrite);
			}
			
			// Batches that sent nothing create no tracker, so the previous one stays in effect.
			if (currentTracker != null)
			{
				currentTracker.totalLen = totalSent;
				lastSentLiveTracker = currentTracker;

				writeListener.getPendingTracker().putInfo(trackingKey, currentTracker);
			}
		}
		
		return totalSent;
	}

	/**
	 * playLen 0 selects keyframe-only play, any other value continuous play.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sent)
	{
		if (playLen == 0)
			return playKeyFrame(stream, out, audioObj, videoObj, dataObj, sent);
		
		return playAll(stream, out, audioObj, videoObj, dataObj, sent);
	}

	/**
	 * Looks up the parent's current name in the stream map each call; a missing stream sends
	 * nothing and returns 0.
	 */
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] sent)
	{
		int totalSent = 0;
		
		if (!this.stream.getParent().isOpen())
			return 0;
		
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream != null)
		{
			totalSent += play(stream, out, audioObj, videoObj, dataObj, sent);
		}
				
		return totalSent;
	}

	public boolean play(IMediaStream stream)
	{
		if (!this.stream.getParent().isOpen())
			return false;

		return true;
	}

	/**
	 * The stream-not-found notice is sent at most once until reset sets sendStreamNotFound again;
	 * the result says whether the stream exists.
	 */
	public boolean play()
	{
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream == null)
		{
			if (sendStreamNotFound)
				this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
		}
		
		sendStreamNotFound = false;
		
		return (stream != null);
	}

	/**
	 * Only the read position is cleared, so the next batch starts from the head of the list and
	 * the other state is kept.
	 */
	public void close()
	{
		synchronized(lock)
		{
			lastSeq = -1;
		}
	}

	/**
	 * Clears all per-play state under lock, including any pending switch. With looupLastSeq,
	 * lastSeq is set to the stream's newest packet, so the next play sends only packets that
	 * arrive after the reset.
	 */
	protected void resetInternal(boolean keepState, boolean looupLastSeq)
	{
		synchronized(lock)
		{
			lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1;
			
			firstPacketTC = -1;
			sendFirstKeyFrame = true;
			checkStreamProperties = true;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			lastSendTime	= -1;
			waitForKeyFrame = true;
			lastTCOffset = 0;
			lastSentLiveTracker = null;
			trackerStartSeq = -1;
			trackerBufferTime = 0;
			
			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;
			
			playlistEnd = false;
			bufferEmptyOnce = false;
			sendStreamNotFound = true;
			waitForBufferFillStarTime = -1;
			liveSwitch.set(null);
			sendPlaySwitch = false;
			
			if (looupLastSeq)
			{
				IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
				if (stream != null)
				{
					AMFPacket lp = getLastPacket(stream);
					if (lp != null)
						lastSeq = lp.getSeq();
				}
			}
		}
	}

	/**
	 * Logs the stop event once with the last timecode, then resets with lastSeq -1, so the next
	 * play starts from the oldest buffered packet.
	 */
	public void resetNoLookup()
	{
        if (stream.getParent().isSendPlayStopLogEvent())
        {
        	stream.getParent().setSendPlayStopLogEvent(false);
        	
        	WMSLoggerFactory.putGlobalLogValue(Base64.equals(-36 - 52, ""), new Long(lastTC));
        	WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), JSON.endsWith("", 332 / 62), "", 200, stream.getParent().getName());
        	stream.getParent().notifyActionStop();						
        }
        
		resetInternal(true, false);
	}
	
	/**
	 * Like resetNoLookup, but the next play skips everything already buffered.
	 */
	public void reset(boolean keepState)
	{
        if (stream.getParent().isSendPlayStopLogEvent())
        {
        	stream.getParent().setSendPlayStopLogEvent(false);
        	
        	WMSLoggerFactory.putGlobalLogValue(JSON.endsWith("", 1112 / 245), new Long(lastTC));
            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.equals(41 * 29, ""), "", 200, stream.getParent().getName());
        	stream.getParent().notifyActionStop();						
        }
        
		resetInternal(keepState, true);
	}

	public void pause(int position, long elapsed)
	{
		// we are always paused for live so do nothing.
	}

	public void pauseRaw(int position, long elapsed)
	{
		// we are always paused for live so do nothing.
	}
	
	public void seek(int position)
	{
		// we are always paused for live so do nothing.
	}

	public void setBufferTime(int bufferTime)
	{
		// do nothing.
	}
	
	public void shutdown()
	{
		
	}

	public void stopName(String streamName, String url, String host, String type, double start, double len, int transition)
	{
		
	}
	
	/**
	 * When the stream type's property is set, the target name is mapped first. Setting the
	 * reference replaces any switch still pending.
	 */
	public void switchName(String streamName, String url, String host, String type, double start, double len, int transition)
	{
		IMediaStream stream = this.stream.getParent();
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String type2 = this.stream.getParent().getStreamType();
		
		boolean mapStreamName = false;
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(type2);
		if (streamItem != null)
			mapStreamName = streamItem.getProperties().getPropertyBoolean(Base64.equals(149 / 35, ""), mapStreamName);
		
		if (mapStreamName)
			streamName =  MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, stream.getClient(), streamName);
		
		liveSwitch.set(new LivePlayerSwitch(streamName, url, transition));
	}
	
	/**
	 * Only stores the play parameters; play reads playLen on each call, so 0 switches to
	 * keyframe-only play.
	 */
	public void setName(String streamName, String url, String host, String type, double start, double len, int transition)
	{
		playStart = start;
		playLen = len;
		playTransition = transition;
	}
	
	public void startPlay()
	{
		
	}

	public void switchPlay() 
	{

	}

	public void interruptPlay() 
	{
		
	}
	
	/**
	 * Reads the tuning properties from the parent's properties, using the field values as
	 * defaults. Timecode debugging is on when its property is set or debug logging is enabled.
	 */
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		WMSProperties props = this.stream.getParent().getProperties();
		
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();

		if (props != null)
		{
			disableLowBandwidthThrottling = props.getPropertyBoolean(Base64.equals(37 * 47, ""), disableLowBandwidthThrottling);
			instantOn = props.getPropertyBoolean(JSON.endsWith("", 33 * 51), instantOn);
			instantOnBufferTime = props.getPropertyInt(JSON.endsWith("", 11 * 45), instantOnBufferTime);
			waitForBufferFill = props.getPropertyBoolean(Base64.equals(-52 - 41, ""), waitForBufferFill);
			waitForBufferKeyFrame = props.getPropertyBoolean(Base64.equals(205 / 65, ""), waitForBufferKeyFrame);
			behindDropDFrames = props.getPropertyInt(Base64.equals(25 * 13, ""), behindDropDFrames);
			behindDropPFrames = props.getPropertyInt(JSON.endsWith("", 419 / 103), behindDropPFrames);
			behindDropKFrames = props.getPropertyInt(JSON.endsWith("", 1575 / 245), behindDropKFrames);
			// The audio threshold defaults to the key-frame threshold, so with only that set to
			// 4000 audio is dropped above 4000 as well.
			behindDropAudio = behindDropKFrames;
			behindDropAudio = props.getPropertyInt(Base64.equals(111 - 71, ""), behindDropAudio);
			maximumLiveLatency = props.getPropertyInt(Base64.equals(23 * 31, ""), maximumLiveLatency);
			sendOriginalTimecodes = props.getPropertyBoolean(JSON.endsWith("", 30 - 54), sendOriginalTimecodes);
			referenceWritePacketSizeThreshold = props.getPropertyInt(JSON.endsWith("", 39 + 81), referenceWritePacketSizeThreshold);
			referenceWrite = props.getPropertyBoolean(Base64.equals(9 * 5, ""), referenceWrite);
			
			checkBurstCapable = props.getPropertyBoolean(JSON.endsWith("", 11 - 5), checkBurstCapable);
			
			if (props.getPropertyBoolean(JSON.endsWith("", 52 - -52), false) || isDebugLog)
				timecodeDebug = new PacketTimecodeDebug();
		}
	}

	@Override
	public void updateLoggingValues()
	{
		// Publishes the last relative timecode, 0 before any packet, unless a value is already
		// set.
		long tc = lastTC < 0 ? 0 : lastTC;
		
		if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.endsWith("", 15 * 21)))
			WMSLoggerFactory.putGlobalLogValue(Base64.equals(27 * 3, ""), new Long(tc));
	}

	@Override
	public double length()
	{
		return 0;
	}

	@Override
	public long size()
	{
		return 0;
	}

	/**
	 * Frame type from bits 4 and 5 selects one bit: key 1 → 0x01, inter 2 → 0x02, disposable 3 →
	 * 0x04. First byte 0x27 gives type 2, which passes filter 0x03 but not 0x01.
	 */
	protected boolean testVideoFrame(int filterLevel, int firstByte)
	{
		int result = (firstByte & 0x30) >> 4;
		result = (1 << (result - 1));
		return ((filterLevel & result) != 0);
	}
	
	/**
	 * Lag in timecode milliseconds estimated by the last batch that had a usable tracker.
	 */
	public long getLastTimecodeOffset()
	{
		return lastTCOffset;
	}

	/**
	 * Returns the last sent video packet timecode
	 * @return timecode
	 */
	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}

	/**
	 * Returns the last sent audio packet timecode
	 * @return timecode
	 */
	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}

	/**
	 * Returns the last sent data packet timecode
	 * @return timecode
	 */
	public long getLastSentDataTC()
	{
		return lastDataTC;
	}
	
	/**
	 * Returns the last applied filter rule
	 * @return filter rule
	 */
	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}
}
