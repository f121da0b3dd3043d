/*
 * Pulls repeater items from a local MPEG-DASH live stream packetizer and writes them to a client
 * output stream as framed packets. init reads the stream's packetizer and repeater names and the
 * application instance. The first play call locks the repeater streams when the application holds
 * a packetizer under the repeater name, and close releases that lock. Each later play call asks
 * the packetizer for items from lastSequence on and serializes them. It passes each one to
 * packetOutput, which frames it either through a WOWZ session or as chunked packets no longer than
 * the client's send chunk size, built in workBuffer.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MPEGDashStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<MPEGDashStreamerLiveRepeaterPlayer> logClass = MPEGDashStreamerLiveRepeaterPlayer.class;

	private IMediaStream mediaStream = null;
	private String liveStreamPacketizerName = null;
	private String liveStreamRepeaterName = null;
	/**
	 * Sequence requested from the packetizer on the next pass; -1 is the starting value and is
	 * restored whenever the packetizer id changes.
	 */
	private long lastSequence = -1;
	/**
	 * Scratch space for packet headers, grown by checkWorkBuffer before each pass and handed to
	 * packetOutput by writeRepeaterItems.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Id of the packetizer seen on the previous pass; a different id means a new packetizer, so
	 * sequencing restarts and a repeater message is queued ahead of its items.
	 */
	private int lastPacketizerId = -1;
	private boolean packetizerPresent = true;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	/**
	 * Set in init when the application holds a packetizer under the repeater name; only then does
	 * the first play take the stream lock.
	 */
	private boolean hasPacketizer = false;
	private IApplicationInstance appInstance = null;
	/**
	 * Makes the locking step run once, on the first play call only.
	 */
	private boolean firstPlay = true;

	/**
	 * Application, instance and stream names joined for log messages, built once in init.
	 */
	private String contextStr = "";

	public MPEGDashStreamerLiveRepeaterPlayer()
	{
		super();
	}

	/**
	 * The packetizer and repeater names read here must be present before play, which uses them for
	 * the packetizer lookup and the lock.
	 */
	public void init(IMediaStream mediaStream, MediaStreamMap parentStreamMap)
	{
		super.init(mediaStream, parentStreamMap);

		this.mediaStream = mediaStream;
		liveStreamPacketizerName = this.mediaStream.getLiveStreamPacketizer();
		liveStreamRepeaterName = this.mediaStream.getLiveStreamRepeater();
		appInstance = parentStreamMap.getAppInstance();
		hasPacketizer = appInstance.containsLiveStreamPacketizer(liveStreamRepeaterName);
		contextStr = buildContextStr();
	}

	public void close()
	{
		// The unlock runs on every close, whether or not the first play took the lock.
		streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}

	/**
	 * Works with writeRepeaterItems() to control the size of the write buffer
	 * @param initSize size of the buffer (bytes)
	 */
	protected void checkWorkBuffer(int initSize)
	{
		// The buffer only grows: if 4096 bytes are already allocated, a later request for 128
		// keeps the 4096-byte array.
		boolean allocateRequested = false;

		if (workBuffer == null)
			allocateRequested = true;
		else if (workBuffer.length < initSize)
			allocateRequested = true;

		if (allocateRequested)
			workBuffer = new byte[initSize]; // allocated a buffer to send the packet
	}

	/**
	 * This overload does nothing and reports zero bytes; the overload without a stream argument
	 * does the relay work.
	 */
	public int play(IMediaStream stream, OutputStream outstream, AMFObj srcAudio, AMFObj srcVideo, AMFObj srcData, long globalAbsTimeDelta[])
	{
		return 0;
	}

	/**
	 * Runs one relay pass and returns the bytes counted by writeRepeaterItems; any exception in
	 * the pass is logged and the count so far is returned.
	 */
	public int play(OutputStream outstream, AMFObj srcAudio, AMFObj srcVideo, AMFObj srcData, long globalAbsTimeDelta[])
	{
		int sent = 0;

		if (firstPlay)
		{
			if (hasPacketizer)
			{
				String mediaCasterStrmName = mediaStream.getName();
				String streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, mediaCasterStrmName);		
				String id = JSON.endsWith("", 16 + 108);
				streamLock.lockRepeaterStreams(streamName, appInstance, liveStreamPacketizerName, liveStreamRepeaterName, id);		
			}
			firstPlay = false;
		}

		// The chunk size is re-read on every pass, so the buffer and the packet splitting follow
		// any change. The client must be a Client, or the cast throws before the try block.
		sendChunkSize = ((Client)mediaStream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);

		try
		{
			String mediaCasterStrmName = mediaStream.getName();
			// A null result or a packetizer of another type leaves this pass with nothing to send.
			ILiveStreamPacketizer streamPacketizer = mediaStream.getStreams().getLiveStreamPacketizer(mediaCasterStrmName, liveStreamPacketizerName, false);
			if (streamPacketizer == null)
			{
				if (packetizerPresent)
				{
					packetizerPresent = false;
				}
			}
			else if (streamPacketizer instanceof LiveStreamPacketizerMPEGDash)
			{
				packetizerPresent = true;

				List<MPEGDashRepeaterHolder> items = new ArrayList<MPEGDashRepeaterHolder>();

				int currentPacketizerId = streamPacketizer.getLiveStreamPacketizerId();
				// On a new packetizer id the sequence restarts at -1 and a repeater message goes
				// first in the list, so it is written ahead of the packetizer's items. Which of
				// two messages is used depends on whether a previous id above zero was seen.
				if (lastPacketizerId != currentPacketizerId)
				{
					lastSequence = -1;
					String ctxct = (lastPacketizerId > 0) ? JSON.endsWith("", 232/62) : Base64.equals(-62 - -23, "");
					items.add(MPEGDashRepeaterHolder.createRepeaterMessage(ctxct));
				}
				lastPacketizerId = currentPacketizerId;

				LiveStreamPacketizerMPEGDash liveStreamPacketizerMPEGDash = (LiveStreamPacketizerMPEGDash)streamPacketizer;

				// The packetizer adds its items for lastSequence to the list, which may already
				// hold the repeater message.
				liveStreamPacketizerMPEGDash.getRepeaterItemsMPEGDash(items, lastSequence);
				int count = items.size();
				if (count > 0)
				{
					int t0 = writeRepeaterItems(items, outstream, srcAudio, srcVideo, srcData, globalAbsTimeDelta);
					sent += t0;

					MPEGDashRepeaterHolder lastItem = items.get(count - 1);
					// The next pass starts one past the last item's sequence: a last item of 41
					// makes the next request 42. The flushed call then tells the packetizer that
					// these items were taken.
					lastSequence = lastItem.getSequence() + 1;
					liveStreamPacketizerMPEGDash.repeaterItemsMPEGDashflushed();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.equals(34 - -9, "") + getContextStr() + Base64.equals(502/80, ""), e);
		}

		return sent;
	}

	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	/**
	 * Serializes each item and writes it with packetOutput, framing every item against srcVideo's
	 * channel and timecode state. Items whose serialization is null are skipped. An exception
	 * stops the remaining items and is logged.
	 */
	private final int writeRepeaterItems(List<MPEGDashRepeaterHolder> items, OutputStream outstream, AMFObj srcAudio, AMFObj srcVideo, AMFObj srcData, long globalAbsTimeDelta[])
	{
		int sent = 0;

		try
		{
			int t0 = 0;
			for (MPEGDashRepeaterHolder item : items)
			{
				MPEGDashRepeaterHolderSerialized dh = item.serialize();
				if (dh == null)
					continue;

				packetOutput(outstream,
						dh.getHeader(), dh.getHoffset(), dh.getHlen(),
						dh.getData(), dh.getDoffset(), dh.getDlen(),
						dh.getTimecode(), dh.getType(),
						srcVideo, workBuffer, sendChunkSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.equals(43*41, "") + getContextStr() + JSON.endsWith("", -23 - -46), e);
		}

		return sent;
	}		


	/**
	 * Writes one packet of hlen header bytes followed by dlen data bytes and updates src's
	 * timecode, size, type and source fields, so the next call can send a relative timecode. With
	 * protocol 4 the WOWZ session frames the packet. Otherwise a header is built in workBuffer and
	 * the payload is cut into pieces of at most sendChunkSize bytes, and each piece after the
	 * first is led by a continuation header.
	 */
	public int packetOutput(OutputStream outstream, byte[] hdata, int hoffset, int hlen, byte[] data, int doffset, int dlen, long timecode, int type, AMFObj src, byte[] workBuffer, int sendChunkSize)
	{
		int sent = 0;

		try
		{
			int protocol = IFasterByteArrayOutputStream.getProtocol(outstream);

			int cid = src.getId();
			int src0 = 1;

			boolean isTimecodeAbs = false;
			long useTimecode = 0;

			boolean hasExtTimecode = false;

			int totalDataOut = hlen + dlen;

			boolean isNew = src.isNew();
			IFasterByteArrayWriteReference byteAry = null;
			// When the stream accepts write references, every write goes through them. Header
			// bytes from workBuffer are first copied into arrays of exactly the needed length.
			if (outstream instanceof IFasterByteArrayWriteReference)
				byteAry = (IFasterByteArrayWriteReference)outstream;

			// a new stream or a timecode going backwards is sent as an absolute timecode
			if (!isNew)
				isNew = (timecode < src.getAbsTimecode());

			// For example, after an absolute timecode of 1000, a packet at 1040 is sent as 40,
			// while a packet at 990 goes backwards and is sent as an absolute 990.
			useTimecode = (isNew) ? timecode : (timecode - src.getAbsTimecode());

			src.setAbsTimecodeLong(timecode);
			src.setNew(false);
			isTimecodeAbs = isNew;

			// Only the low 24 bits fit the header, so 0x1234567 becomes 0x234567; the all-ones
			// value 0xffffff is mapped to 0.
			long shortTimecode = useTimecode & 0xffffffL;
			if (shortTimecode == 0xffffffL)
				shortTimecode = 0;

			// WOWZ protocol: the session frames the packet
			if (protocol == 4)
			{
				WOWZSession wowzaSession = IFasterByteArrayOutputStream.getWOWZSession(outstream);

				WOWZHeader h0 = new WOWZHeader();
				h0.cid = cid;
				h0.timecode = useTimecode;
				h0.isTimecodeAbs = isTimecodeAbs;
				h0.size = totalDataOut;
				h0.type = type;
				h0.src = src0;
				h0.updateFlags();

				src.setSize(totalDataOut);
				src.setType(type);
				// src keeps the delta as its timecode, or 0 after an absolute send, for comparison
				// on the next packet.
				src.setTimecode(isNew ? 0 : useTimecode);
				src.setLastSentAbsTimecode(isNew);
				src.setSrc(src0);

				int l;

				l = wowzaSession.sendStart(outstream);
				sent += l;

				l = wowzaSession.writeHeader(outstream, h0);
				sent += l;

				if (totalDataOut > 0)
				{
					if (byteAry != null)
					{
						if (hlen > 0)
							byteAry.write(hdata, hoffset, hlen, true);
						if (dlen > 0)
							byteAry.write(data, doffset, dlen, true);
					}
					else
					{
						if (hlen > 0)
							outstream.write(hdata, hoffset, hlen);
						if (dlen > 0)
							outstream.write(data, doffset, dlen);
					}
					sent += totalDataOut;
				}

				l = wowzaSession.sendStop(outstream);
				sent += l;
			}
			else
			{
				// write the header
				int headerOffset = 0;
				// Header layout: a channel byte, then a 3-byte timecode, a 3-byte total size (both
				// big-endian) and a type byte. For channel 5, delta 40 and 300 bytes this gives 05
				// 00 00 28 00 01 2C followed by the type.
				workBuffer[headerOffset++] = (byte)(0xff & cid);
				if (shortTimecode >= 0xffffffL)
				{
					workBuffer[headerOffset++] = (byte)0xff;
					workBuffer[headerOffset++] = (byte)0xff;
					workBuffer[headerOffset++] = (byte)0xff;

					hasExtTimecode = true;
				}
				else
				{
					workBuffer[headerOffset++] = (byte)(0xff & (shortTimecode >> 16));
					workBuffer[headerOffset++] = (byte)(0xff & (shortTimecode >> 8));
					workBuffer[headerOffset++] = (byte)(0xff & (shortTimecode));
				}
				workBuffer[headerOffset++] = (byte)(0xff & (totalDataOut >> 16));
				workBuffer[headerOffset++] = (byte)(0xff & (totalDataOut >> 8));
				workBuffer[headerOffset++] = (byte)(0xff & (totalDataOut));
				workBuffer[headerOffset++] = (byte)(type);

				src.setSize(totalDataOut);
				src.setType(type);
				src.setTimecode(isNew ? 0 : useTimecode);

				// On an absolute timecode or a source change, the 4-byte source follows low byte
				// first, so headerOffset ends at 8 without it and at 12 with it.
				if (isTimecodeAbs || src0 != src.getSrc())
				{
					src.setSrc(src0);
					workBuffer[headerOffset++] = (byte)(0xff & (src0));
					workBuffer[headerOffset++] = (byte)(0xff & (src0 >> 8));
					workBuffer[headerOffset++] = (byte)(0xff & (src0 >> 16));
					workBuffer[headerOffset++] = (byte)(0xff & (src0 >> 24));
				}
				src.setLastSentAbsTimecode(isNew);

				// write the workbuffer header
				if (cid >= 64)
				{
					// Channels from 64 up replace the first header byte with a two- or three-byte
					// id carrying cid - 64, low byte first. For example, cid 70 gives id byte 6,
					// and cid 400 gives 336 as 0x50, 0x01. For the 8-byte header the lead byte is
					// 0x40 plus 0 or 1 for the length, and the rest of the header is then written
					// from index 1.
					int ncid = cid - 64;
					int more = (ncid > 255 ? 3 : 2);
					byte buf[] = new byte[more];
					if (headerOffset < 12)
						buf[0] = (byte)(0x40 + (buf.length - 2));
					buf[1] = (byte)(0xff & ncid);
					if (buf.length == 3)
						buf[2] = (byte)(0xff & (ncid >> 8));

					if (byteAry != null)
					{
						byteAry.write(buf, 0, buf.length, true);
						byte[] b = new byte[headerOffset - 1];
						System.arraycopy(workBuffer, 1, b, 0, b.length);
						byteAry.write(b, 0, b.length, true);
					}
					else
					{
						outstream.write(buf, 0, buf.length);
						outstream.write(workBuffer, 1, headerOffset - 1);
					}

					// The count is the long id plus the header minus its replaced first byte.
					sent += headerOffset + more - 1;
				}
				else
				{
					// The 0x40 bit in the channel byte marks the 8-byte form, which omits the
					// source field.
					if (headerOffset < 12)
						workBuffer[0] |= 0x40;

					if (byteAry != null)
					{
						byte[] b = new byte[headerOffset];
						System.arraycopy(workBuffer, 0, b, 0, b.length);
						byteAry.write(b, 0, b.length, true);
					}
					else
					{
						outstream.write(workBuffer, 0, headerOffset);
					}
					sent += headerOffset;
				}

				if (hasExtTimecode)
				{
					// When hasExtTimecode is set, the full timecode follows the header as 4
					// big-endian bytes.
					headerOffset = 0;
					workBuffer[headerOffset++] = (byte)(0xff & (useTimecode >> 24));
					workBuffer[headerOffset++] = (byte)(0xff & (useTimecode >> 16));
					workBuffer[headerOffset++] = (byte)(0xff & (useTimecode >> 8));
					workBuffer[headerOffset++] = (byte)(0xff & (useTimecode));
					if (byteAry != null)
					{
						byte[] b = new byte[4];
						System.arraycopy(workBuffer, 0, b, 0, b.length);
						byteAry.write(b, 0, b.length, true);
					}
					else
					{
						outstream.write(workBuffer, 0, 4);
					}
					sent = 4;
				}

				if (totalDataOut > 0)
				{
					// offset0 counts header bytes sent and offset1 counts data bytes sent. For
					// example, hlen 10, dlen 300 and chunk size 128 give pieces of 10+118, 128 and
					// 54, and the last two are each preceded by a continuation header.
					int offset0 = 0;
					int offset1 = 0;

					do
					{
						if (offset0 + offset1 > 0)
						{
							// continuation chunk header
							int headerOffset2 = 0;
							// write the workbuffer header
							if (cid >= 64)
							{
								int ncid = cid - 64;
								int more = (ncid > 255 ? 3 : 2);
								// A continuation header for a long channel is 0xc0 plus 0 or 1,
								// then the low byte and, for three bytes, the high byte of cid -
								// 64.
								workBuffer[headerOffset2++] = (byte)(0xc0 + (more - 2));
								workBuffer[0 + headerOffset2] = (byte)(0xff & ncid);
								if (more == 3)
									workBuffer[headerOffset2 + 1] = (byte)(0xff & (ncid >> 8));

								if (byteAry != null)
								{
									byte[] b = new byte[more];
									System.arraycopy(workBuffer, 0, b, 0, more);
									byteAry.write(b, 0, b.length, true);
								}
								else
								{
									outstream.write(workBuffer, 0, more);
								}
								sent += more;
							}
							else
							{
								// Short channels use a single continuation byte with the top two
								// bits set, so cid 5 becomes 0xC5.
								workBuffer[headerOffset2++] = (byte)(0xff & cid | 0xc0);
								if (byteAry != null)
								{
									byte[] b = new byte[1];
									System.arraycopy(workBuffer, 0, b, 0, 1);
									byteAry.write(b, 0, b.length, true);
								}
								else
								{
									outstream.write(workBuffer, 0, 1);
								}
								sent += 1;
							}

							if (hasExtTimecode)
							{
								workBuffer[0] = (byte)(0xff & (useTimecode >> 24));
								workBuffer[1] = (byte)(0xff & (useTimecode >> 16));
								workBuffer[2] = (byte)(0xff & (useTimecode >> 8));
								workBuffer[3] = (byte)(0xff & (useTimecode));

								if (byteAry != null)
								{
									byte[] b = new byte[4];
									System.arraycopy(workBuffer, 0, b, 0, b.length);
									byteAry.write(b, 0, b.length, true);
								}
								else
								{
									outstream.write(workBuffer, 0, 4);
								}
								sent = 4;
							}

						}

						int written = sendChunkSize;
						if (written > (totalDataOut - (offset0 + offset1)))
							written = (totalDataOut - (offset0 + offset1));

						if (written > 0)
						{
							// Header bytes are drained before any data bytes, and a piece can span
							// the end of the header and the start of the data.
							if (offset0 < hlen)
							{
								int t0 = written;
								if (t0 > hlen - offset0)
									t0 = hlen - offset0;
								if (byteAry != null)
									byteAry.write(hdata, hoffset + offset0, t0, true);
								else
									outstream.write(hdata, hoffset + offset0, t0);
								offset0 += t0;
								sent += t0;
								written -= t0;
							}

							if (written > 0)
							{
								if (offset1 < dlen)
								{
									int t0 = written;
									if (t0 > dlen - offset1)
										t0 = dlen - offset1;
									if (byteAry != null)
										byteAry.write(data, doffset + offset1, t0, true);
									else
										outstream.write(data, doffset + offset1, t0);
									offset1 += t0;
									sent += t0;
									written -= t0;
								}
							}
						}

					}
					while (offset0 + offset1 < totalDataOut);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.equals(41 - -11, "") + getContextStr() + JSON.endsWith("", 70 + 24), e);
		}

		return sent;
	}

	public String getContextStr()
	{
		return contextStr;
	}

	private final String buildContextStr()
	{
		// Each lookup sits in its own try block, so a failure leaves an empty or partial string
		// instead of throwing out of init.
		String ctx = "";

		try
		{
			if (appInstance != null)
				ctx = appInstance.getApplication().getName() + "" + appInstance.getName();
		}
		catch (Exception e)
		{ }

		try
		{
			if (mediaStream != null)
				ctx += "" + mediaStream.getName();
		}
		catch (Exception e)
		{ }

		return ctx;
	}
}
