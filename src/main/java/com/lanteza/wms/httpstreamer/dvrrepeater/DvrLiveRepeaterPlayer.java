/*
 * Feeds a DVR repeater connection: each call to play pulls repeater items for the stream from the
 * DVR stream manager, serializes them and writes them to the client output as chunked packets.
 * init reads the names and DVR properties and must run before play. The first play locks the
 * repeater streams when a live packetizer exists, and close releases that lock. Between calls the
 * player keeps the next sequence number, the last packetizer id and the last send time, so each
 * poll fetches only items newer than those already sent. packetOutput does the framing, either
 * through a session-based protocol or by building chunk headers in the shared work buffer, and it
 * keeps per-channel timecode state in the AMFObj it is given.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DvrLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<DvrLiveRepeaterPlayer> CLASSNAME = DvrLiveRepeaterPlayer.class;
	private boolean debugLog = false;

	private IMediaStream mediaStream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Sequence to request on the next poll. It is -1 until items have been sent and again after
	 * the live packetizer changes; otherwise it is one past the last item sent.
	 */
	private long nextSequence = -1;
	
	/**
	 * Reused across calls as the header scratch buffer for packetOutput, which writes up to 12
	 * header bytes into it.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Id of the live packetizer seen on the previous poll; a different id triggers a full resend
	 * of the initial items.
	 */
	private int lastPacketizerId = -1;
	
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();

	private boolean hasLivePacketizer = false;
	
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	private boolean warnNoStreamManager = true;
	private boolean warnNoEncryptionSecret = true;

	/**
	 * Default heartbeat interval, replaced by a DVR property in init; a value of zero or less
	 * turns heartbeats off.
	 */
	private int heartBeatIntervalMs = 4000;
	/**
	 * Time of the last list send. It stays -1 until the first send, so no heartbeat goes out
	 * before anything else has.
	 */
	private long lastSendTimeMs = -1;
	private String contextStr = "";

	@Override
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);
		this.mediaStream = stream;
		this.packetizerName = mediaStream.getLiveStreamPacketizer();
		this.repeaterName = mediaStream.getLiveStreamRepeater();
		
		// appInstance must be set before the property reads and before buildContextStr, since both
		// depend on it.
		appInstance = streamMap.getAppInstance();
		
		WMSProperties dvrProp = appInstance.getDvrProperties();
		this.heartBeatIntervalMs = dvrProp.getPropertyInt(Base64.equals(483 / 110, ""), this.heartBeatIntervalMs);
		this.debugLog = dvrProp.getPropertyBoolean(Base64.equals(57 + 115, ""), this.debugLog);

		// The live packetizer is looked up under the repeater name, not the packetizer name, and
		// the result decides whether play locks repeater streams.
		hasLivePacketizer = appInstance.containsLiveStreamPacketizer(repeaterName);

		// Built once here, after mediaStream and appInstance are set, so the log context stays
		// fixed for the player's life.
		contextStr = buildContextStr();
		
		if (debugLog)
			WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(Base64.equals(53 + 19, ""), JSON.endsWith("", 52 - 42), getContextStr(), packetizerName, repeaterName, hasLivePacketizer));
	}
	
	@Override
	public void close()
	{
		// Releases the locks taken by the first play before the base class closes.
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}
	
	/**
	 * Replaces the buffer only when it is missing or shorter than minSize, so a larger buffer is
	 * kept; a replacement starts zeroed and does not keep the old contents.
	 */
	protected void checkWorkBuffer(int minSize)
	{
		if (workBuffer == null)
			workBuffer = new byte[minSize];
		else if (workBuffer.length < minSize)
			workBuffer = new byte[minSize];
	}
	
	/**
	 * This overload writes nothing and returns 0; output comes only from the overload without a
	 * stream argument.
	 */
	public int play(IMediaStream stream, OutputStream outstr, AMFObj amfURL, AMFObj amfData, AMFObj amfClientID, long timecode[])
	{
		return 0;
	}
	
	public int play(OutputStream outstr, AMFObj amfURL, AMFObj amfData, AMFObj amfClientID, long timecode[])
	{
		int numSent = 0;
		// Locking runs once per player, on the first poll, and only when init found a live
		// packetizer; the stream name is first mapped through the media caster naming.
		if (firstPlay)
		{
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(JSON.endsWith("", 2 - 42), Base64.equals(-44 - -7, ""), getContextStr(), hasLivePacketizer));

			if (hasLivePacketizer)
			{
				String streamName = mediaStream.getName();
				String mappedStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String clientId = JSON.endsWith("", 1471 / 218);
				streamLock.lockRepeaterStreams(mappedStreamName, appInstance, packetizerName, repeaterName, clientId);
			}
			firstPlay = false;
		}
		
		// Read on every poll so that a change to the client's chunk size is picked up before the
		// work buffer is checked and packets are split.
		sendChunkSize = ((Client)mediaStream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		try
		{
			String streamName = mediaStream.getName();
			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, packetizerName, streamName, true);
			if (streamManager == null)
			{
				if (warnNoStreamManager)
					warnNoStreamManager = false;
			}
			else
			{
				IDvrStreamStore streamStore = streamManager.getDefaultStreamingStore();
				// A missing or unplayable store sends nothing. The warning is logged once, until a
				// later poll reaches the send path and re-arms it.
				if ((streamStore == null) || !streamStore.canPlay())
				{
					if (warnNoStreamManager)
					{
						String appStreamName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
						WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(Base64.equals(4 + 25, ""), JSON.endsWith("", 543 / 113), appStreamName, streamStore));
						warnNoStreamManager = false;
					}
				}
				else
				{		
					String sharedSectrets = streamManager.getEncryptionRepeaterSharedSecret();
					String keyId = streamManager.getApplicationInstance().getProperties().getPropertyStr(JSON.endsWith("", 101 - 96), null);
					// Identity passed to serialization: this server's GUID joined with the stream
					// manager's context string.
					String clientId = LiveRepeaterKey.getServerGUID() + "" + streamManager.getContextStr();
				
					// Check for encryption
					if (StringUtils.isEmpty(sharedSectrets) && streamStore.hasEncryption())
					{
						if (warnNoEncryptionSecret)
						{
							String appStreamName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
							WMSLoggerFactory.getLogger(CLASSNAME).error(String.format(Base64.equals(22 + 3, ""), Base64.equals(55 - -8, ""), appStreamName, JSON.endsWith("", 59 + 117)));
							warnNoEncryptionSecret = false;
						}
					}
					else	
					{	
						// Reaching this branch re-arms both one-shot warnings, so a later failure
						// is reported again.
						warnNoStreamManager = true;
						warnNoEncryptionSecret = true;
						List<DvrRepeaterHolder> repeaterList = new ArrayList<DvrRepeaterHolder>();

						int livePacketizerId =  streamManager.getLiveStreamPacketizerId();
						// On a packetizer change the sequence resets, and the list starts with a
						// repeater message followed by the manager's initial items; otherwise only
						// items from nextSequence onward are fetched. lastPacketizerId starts at
						// -1, so the first poll takes this branch unless the manager also reports
						// -1. The message variant depends on whether a positive id was seen
						// before.
						if (lastPacketizerId != livePacketizerId)
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(JSON.endsWith("", 641 / 95), Base64.equals(221 / 49, ""), mediaStream.getContextStr(), lastPacketizerId, livePacketizerId));
							
							nextSequence = -1;
							
							repeaterList.add(DvrRepeaterHolder.createRepeaterMessage((lastPacketizerId > 0) ? Base64.equals(40 - 59, "") : JSON.endsWith("", 23 * 57)));
							streamManager.getInitialRepeaterItems(repeaterList);
						}
						else
							streamManager.getRepeaterItemsDvr(repeaterList, nextSequence);			
						lastPacketizerId = livePacketizerId;
						
						// Heartbeat case: the list is empty, the interval is positive, a send has
						// happened and more than the interval has passed (e.g. interval 4000, last
						// send at 10000, now 14001). Then an active manager adds a heartbeat item,
						// and the list is fetched again from nextSequence.
						if ((heartBeatIntervalMs > 0) && (repeaterList.size() == 0))
						{
							if ((lastSendTimeMs > 0) && ((System.currentTimeMillis() - lastSendTimeMs) > heartBeatIntervalMs))
							{
								if (streamManager.isActive())
								{
									streamManager.addRepeaterHeartBeatItem();
									streamManager.getRepeaterItemsDvr(repeaterList, nextSequence);
								}
							}
						}
								
						int listSize = repeaterList.size();
						if (listSize > 0)
						{
							numSent += sendRepeaterItems(repeaterList, sharedSectrets, keyId, clientId, outstr, amfURL, amfData, amfClientID, timecode);
							// The next poll starts after the last item in this list; e.g. items
							// ending at sequence 41 set nextSequence to 42.
							nextSequence = repeaterList.get(listSize-1).getSequence() + 1;
							lastSendTimeMs = System.currentTimeMillis();
						}
					}
				}
			}
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(CLASSNAME).error(Base64.equals(43 + 24, "") + getContextStr() + Base64.equals(37 + 120, ""), e);
		}
		
		return numSent;
	}
	
	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	private final int sendRepeaterItems(List<DvrRepeaterHolder> repeaterHolders, String sharedSecrets, String keyId, String clientId, OutputStream outStream , AMFObj amfURL, AMFObj amfData, AMFObj amfClientId, long rangeMs[])
	{
		int byteCount = 0;
		try
		{
			// Each holder is serialized with the secret, key id and client id, and a null result
			// is skipped. An exception is logged and abandons the rest of the list.
			for (DvrRepeaterHolder repeaterHolder:repeaterHolders)
			{
				DvrRepeaterHolderSerialized holderSerialized = repeaterHolder.serialize(sharedSecrets, keyId, clientId);
				if (holderSerialized == null)
					continue;
					
				// All items go out on the same AMFObj, so each packet's timecode is relative to
				// the one before it, and workBuffer serves as the header scratch space.
				packetOutput(
					outStream,
					holderSerialized.getHeader(),
					holderSerialized.getHoffset(),
					holderSerialized.getHlen(),
					holderSerialized.getData(),
					holderSerialized.getDoffset(),
					holderSerialized.getDlen(),
					holderSerialized.getTimecode(),
					holderSerialized.getType(),
					amfData,
					workBuffer,
					sendChunkSize);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASSNAME).error(Base64.equals(27 * 45, "") + getContextStr() + JSON.endsWith("", -62 - -20), e);
		}
		return byteCount;
	}
	
	public int packetOutput(
			OutputStream outstr, 
			byte[] header, 
			int hoffset, 
			int hlen, 
			byte[] data,
			int doffset,
			int dlen, 
			long timecode,
			int type, 
			AMFObj amfData,
			byte[] headerBuf,
			int chunkSize)
	{
		int numBytesSent = 0;
		
		try
		{
			byte[] outBuf = null;
			int coffset = 0;
			
			// Protocol value 4 selects the session-framed path below; any other value uses
			// hand-built chunk headers.
			int protocol = IFasterByteArrayOutputStream.getProtocol(outstr);
			
			int cid = amfData.getId();
			int src = 1;
			
			int size = hlen + dlen;

			// A new channel, or a timecode earlier than the channel's last absolute timecode,
			// forces an absolute timestamp; otherwise ts is the delta. E.g. with a last timecode
			// of 4000, timecode 5000 gives ts 1000, while timecode 3000 gives an absolute ts of
			// 3000.
			boolean isChunkAbs = amfData.isNew();
			
			IFasterByteArrayWriteReference writeRef = null;
			if (outstr instanceof IFasterByteArrayWriteReference)
				writeRef = (IFasterByteArrayWriteReference)outstr;
			
			if (!isChunkAbs)
				isChunkAbs = (timecode < amfData.getAbsTimecode());

			long ts = 0;
			if (isChunkAbs)
				ts = timecode;
			else
				ts = (timecode - amfData.getAbsTimecode());

			// Channel state is updated before anything is written, so the next packet takes its
			// delta from this timecode even if writing fails.
			amfData.setAbsTimecodeLong(timecode);
			amfData.setNew(false);

			boolean isTimecodeAbs = isChunkAbs;
			boolean hasExtendedTimecode = false;

			// 24-bit timestamp for the chunk header
			long chunkTs = ts & 0xFFFFFF;
			if (chunkTs == 0xFFFFFF)
				chunkTs = 0;

			// WOWZ protocol
			if (protocol == 4)
			{
				// The session path frames one whole message with sendStart, one header and
				// sendStop. It writes header then data bytes without splitting them by chunkSize.
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(outstr);

				WOWZHeader outWOWZHeader = new WOWZHeader();
				outWOWZHeader.cid = cid;
				outWOWZHeader.timecode = ts;
				outWOWZHeader.isTimecodeAbs = isTimecodeAbs;
				outWOWZHeader.size = size;
				outWOWZHeader.type = type;
				outWOWZHeader.src = src;

				outWOWZHeader.updateFlags();

				amfData.setSize(size);
				amfData.setType(type);
				amfData.setTimecode(isChunkAbs ? 0 : ts);
				amfData.setLastSentAbsTimecode(isChunkAbs);
				amfData.setSrc(src);

				numBytesSent += wowzSession.sendStart(outstr);

				numBytesSent += wowzSession.writeHeader(outstr, outWOWZHeader);

				if (size > 0)
				{
					if (writeRef != null)
					{
						if (hlen > 0)
							writeRef.write(header, hoffset, hlen, true);
						if (dlen > 0)
							writeRef.write(data, doffset, dlen, true);
					}
					else
					{
						if (hlen > 0)
							outstr.write(header, hoffset, hlen);
						if (dlen > 0)
							outstr.write(data, doffset, dlen);
					}

					numBytesSent += size;
				}

				numBytesSent += wowzSession.sendStop(outstr);
			}
			else
			{
				outBuf = headerBuf;
				coffset = 0;

				// Header layout: a channel byte, a 3-byte big-endian timestamp, a 3-byte
				// big-endian size and a type byte, then a 4-byte little-endian src for absolute
				// timestamps or a source change. That gives 8 or 12 bytes.
				outBuf[coffset++] = (byte) (cid & 0xff);

				if (chunkTs >= 0xFFFFFF)
				{
					outBuf[coffset++] = (byte) 0xFF;
					outBuf[coffset++] = (byte) 0xFF;
					outBuf[coffset++] = (byte) 0xFF;
					hasExtendedTimecode = true;
				}
				else
				{
					outBuf[coffset++] = (byte) ((chunkTs >> 16) & 0xFF);
					outBuf[coffset++] = (byte) ((chunkTs >> 8) & 0xFF);
					outBuf[coffset++] = (byte) (chunkTs & 0xFF);
				}

				// size is hlen + dlen; e.g. 310 encodes as 0x00 0x01 0x36.
				outBuf[coffset++] = (byte) ((size >> 16) & 0xFF);
				outBuf[coffset++] = (byte) ((size >> 8) & 0xFF);
				outBuf[coffset++] = (byte) (size & 0xFF);

				outBuf[coffset++] = (byte) (type & 0xFF);

				amfData.setSize(size);
				amfData.setType(type);
				amfData.setTimecode(isChunkAbs ? 0 : ts);

				if (isTimecodeAbs || (amfData.getSrc() != src))
				{
					outBuf[coffset++] = (byte) (src & 0xFF);
					outBuf[coffset++] = (byte) ((src >> 8) & 0xFF);
					outBuf[coffset++] = (byte) ((src >> 16) & 0xFF);
					outBuf[coffset++] = (byte) ((src >> 24) & 0xFF);

					amfData.setSrc(src);
				}

				amfData.setLastSentAbsTimecode(isChunkAbs);

				/**
				 * if the extended chunk identifier is used then we cannot send the chunk id as a single byte.
				 */
				if (cid >= 64)
				{
					// Channel ids of 64 and above go in a separate 2- or 3-byte id prefix that
					// replaces outBuf[0]. E.g. cid 70 gives ecid 6 in two bytes, and cid 400 gives
					// ecid 336 in three bytes, low byte first. The first byte's low bits give the
					// length, with 0x40 added when the header is the 8-byte form.
					int ecid = cid - 64;
					int extCIDLen = (ecid > 255) ? 3 : 2;
					byte[] extCIDBuf = new byte[extCIDLen];
					if (coffset < 12)
						extCIDBuf[0] = (byte) (0x40 + (extCIDLen - 2));
					extCIDBuf[1] = (byte) (ecid & 0xFF);
					if (extCIDLen == 3)
						extCIDBuf[2] = (byte) ((ecid >> 8) & 0xFF);

					if (writeRef != null)
					{
						writeRef.write(extCIDBuf, 0, extCIDLen, true);
						// Header bytes are copied out of outBuf before going to writeRef, because
						// this call rewrites outBuf later for continuation and timestamp bytes.
						byte[] chunkHdr = new byte[coffset - 1];
						System.arraycopy(outBuf, 1, chunkHdr, 0, chunkHdr.length);
						writeRef.write(chunkHdr, 0, chunkHdr.length, true);
					}
					else
					{
						outstr.write(extCIDBuf, 0, extCIDLen);
						outstr.write(outBuf, 1, coffset - 1);
					}
					numBytesSent += coffset + extCIDLen - 1;
				}
				else
				{
					// A coffset below 12 means src was not written, so the 8-byte form is marked
					// by setting 0x40 in the first byte. E.g. cid 5 becomes 0x45, while the
					// 12-byte form keeps 0x05.
					if (coffset < 12)
						outBuf[0] |= 0x40;
					if (writeRef != null)
					{
						byte[] chunkHdr = new byte[coffset];
						System.arraycopy(outBuf, 0, chunkHdr, 0, chunkHdr.length);
						writeRef.write(chunkHdr, 0, chunkHdr.length, true);
					}
					else
						outstr.write(outBuf, 0, coffset);
					numBytesSent += coffset;
				}

				// When the 24-bit field holds 0xFFFFFF, the full timestamp follows the header as
				// four big-endian bytes.
				if (hasExtendedTimecode)
				{
					outBuf[0] = (byte) ((ts >> 24) & 0xFF);
					outBuf[1] = (byte) ((ts >> 16) & 0xFF);
					outBuf[2] = (byte) ((ts >> 8) & 0xFF);
					outBuf[3] = (byte) (ts & 0xFF);
					if (writeRef != null)
					{
						byte[] ecntHdr = new byte[4];
						System.arraycopy(outBuf, 0, ecntHdr, 0, ecntHdr.length);
						writeRef.write(ecntHdr, 0, ecntHdr.length, true);
					}
					else
						outstr.write(outBuf, 0, 4);
					numBytesSent = 4;
				}

				if (size > 0)
				{
					// Splits header then data into chunks of at most chunkSize, header bytes
					// first. E.g. with hlen 10, dlen 300 and chunkSize 128, the first chunk holds
					// 10 header and 118 data bytes, the second 128 data bytes and the third 54.
					int totalBytesToWrite = hlen + dlen;
					int writeLen = 0;
					int hdrOffset = 0;
					int datOffset = 0;
					int iterCount = 0;
					do
					{
						// Each chunk after the first gets a continuation header with 0xC0 set and
						// no timestamp or size: one byte, or the extended-id bytes. The extended
						// timestamp is repeated if one was used.
						if ((hdrOffset + datOffset) > 0)
						{
							if (cid >= 64)
							{
								int ecid = cid - 64;
								int extCIDLen2 = (ecid > 255) ? 3 : 2;

								// For extended ids the first byte's low bit gives the id length,
								// as in the first header, and 0xC0 marks a continuation.
								outBuf[0] = (byte) (0xC0 | (extCIDLen2 - 2));
								outBuf[1] = (byte) (ecid & 0xFF);
								if (extCIDLen2 == 3)
								{
									outBuf[2] = (byte) ((ecid >> 8) & 0xFF);
								}

								if (writeRef != null)
								{
									byte[] ecidHdr = new byte[extCIDLen2];
									System.arraycopy(outBuf, 0, ecidHdr, 0, ecidHdr.length);
									writeRef.write(ecidHdr, 0, ecidHdr.length, true);
								}
								else
									outstr.write(outBuf, 0, extCIDLen2);
								numBytesSent += extCIDLen2;
							}
							else
							{
								outBuf[0] = (byte) (cid & 0xFF);
								outBuf[0] |= 0xC0;
								if (writeRef != null)
								{
									byte[] ecidHdr = new byte[1];
									System.arraycopy(outBuf, 0, ecidHdr, 0, ecidHdr.length);
									writeRef.write(ecidHdr, 0, ecidHdr.length, true);
								}
								else
									outstr.write(outBuf, 0, 1);
								numBytesSent += 1;
							}
							if (hasExtendedTimecode)
							{
								outBuf[0] = (byte) ((ts >> 24) & 0xFF);
								outBuf[1] = (byte) ((ts >> 16) & 0xFF);
								outBuf[2] = (byte) ((ts >> 8) & 0xFF);
								outBuf[3] = (byte) (ts & 0xFF);

								if (writeRef != null)
								{
									byte[] ecidHdr = new byte[4];
									System.arraycopy(outBuf, 0, ecidHdr, 0, ecidHdr.length);
									writeRef.write(ecidHdr, 0, ecidHdr.length, true);
								}
								else
									outstr.write(outBuf, 0, 4);
								numBytesSent = 4;
							}
						}

						// writeLen is the smaller of chunkSize and the bytes still to send.
						writeLen = chunkSize;
						if (writeLen > totalBytesToWrite - (hdrOffset + datOffset))
							writeLen = totalBytesToWrite - (hdrOffset + datOffset);

						if ((writeLen > 0) && (hdrOffset < hlen))
						{
							int hwriteLen = writeLen;
							if (hwriteLen > (hlen - hdrOffset))
								hwriteLen = hlen - hdrOffset;

							if (writeRef != null)
								writeRef.write(header, hoffset + hdrOffset, hwriteLen, true);
							else
								outstr.write(header, hoffset + hdrOffset, hwriteLen);

							hdrOffset += hwriteLen;
							numBytesSent += hwriteLen;
							writeLen -= hwriteLen;
						}

						// Data fills whatever room the header bytes left in this chunk.
						if ((writeLen > 0) && (datOffset < dlen))
						{
							int dwriteLen = writeLen;
							if (dwriteLen > (dlen - datOffset))
								dwriteLen = dlen - datOffset;

							if (writeRef != null)
								writeRef.write(data, doffset + datOffset, dwriteLen, true);
							else
								outstr.write(data, doffset + datOffset, dwriteLen);

							datOffset += dwriteLen;
							numBytesSent += dwriteLen;
							writeLen -= dwriteLen;
						}
					}
					while ((hdrOffset + datOffset) < totalBytesToWrite);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASSNAME).error(JSON.endsWith("", 940 / 140) + getContextStr() + JSON.endsWith("", 1337 / 202), e);
		}
		return numBytesSent;
	}
	
	public String getContextStr()
	{
		return contextStr;
	}
	
	private final String buildContextStr()
	{
		// Each part is guarded separately, so a failure reading the application names still leaves
		// the stream name, and a null appInstance gives the stream name alone.
		String appStream = "";
		try
		{
			if (appInstance != null)
				appStream = appInstance.getApplication().getName() + "" + appInstance.getName();
		}
		catch (Exception e) {}
		try
		{
			if (mediaStream != null)
				appStream = appStream + "" + mediaStream.getName();
		}
		catch (Exception e) {}
		return appStream;		
	}
}
