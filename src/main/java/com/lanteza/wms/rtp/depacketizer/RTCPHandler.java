/*
 * Parses compound RTCP packets for a track, derives a sync base from sender reports, hands SDES
 * items to listeners and can answer with a receiver report. handleRTCPPacket steps through each
 * sub-packet by its length field. SR packets feed setTimeSyncValues when the stream's AV sync
 * method is 1, and SDES packets become per-source maps passed to notifyEventSDES. Depacketizers
 * call isTimeSyncReady before convertTimeSyncTimecode, which maps an RTP timestamp to milliseconds
 * from the shared syncTimeBase, syncTimecode and syncOffset. The sync methods lock the handler,
 * while the listener list has its own lock.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler {
	public static final int RTCPPACKETTYPE_SR = 200; // Sender Report
	public static final int RTCPPACKETTYPE_SDES = 202; // Source Description

	/**
	 * Millisecond base that converted timecodes start from; -1 means no sync yet, which
	 * isTimeSyncReady reports as not ready in SR mode.
	 */
	private long syncTimeBase = -1;
	private long syncTimecode = -1;
	/**
	 * Caches syncTimecode in milliseconds; -1 makes convertTimeSyncTimecode recompute it from the
	 * timescale on its next call.
	 */
	private long syncOffset = -1;

	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();

	/**
	 * Wall-clock time when isTimeSyncReady first found no sync base, used for the maxRTCPWaitTime
	 * fallback.
	 */
	private long syncWaitStart = -1;
	/**
	 * Smallest timecode ever passed to isTimeSyncReady, handed on when falling back to RTP
	 * timecodes.
	 */
	private long minTimecode = -1;

	private long lastRtcpValue = -1;
	private long lastRtcpTimestamp = -1;

	private RTPTrack syncTrack = null;
	/**
	 * Holds the 32-bit RTP timestamp from the latest SR; its get() value is what setTimeSyncValues
	 * receives.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);

	/**
	 * Only the first receiver report sent is logged; the flag is cleared afterwards.
	 */
	private boolean logResponse = true;

	private boolean sendRTCPRR = false;
	private boolean skipReceiverReportFill = false;

	private IRTPDePacketizer dePacketizer = null;
	/**
	 * True until the first warning about a non-positive timescale has been logged.
	 */
	private boolean warnedZeroTimescale = true;

	private long ssrc = 0;
	
	
	public RTCPHandler(IRTPDePacketizer dePacketizer) {
		this.dePacketizer = dePacketizer;
		// SSRC for outgoing receiver reports, seeded from the current time; only four bytes of it
		// are written into each report.
		ssrc = new Random(System.currentTimeMillis()).nextLong();
	}
	
	/**
	 * Builds a bare 8-byte receiver report header, or, when the receiver report handler fills one
	 * block at offset 8, a header with source count 1 and length 7, giving (7+1)*4 = 32 bytes.
	 */
	private final void sendRTCPResponse(SocketAddress inSocketAddress, RTPTrack track, byte[] b, int offset, int length, long ntpTimestamp) {

		try {
			long inssrc = 0;
			// The sender's SSRC sits at bytes 4 to 7 of the incoming packet and is read only for
			// the log line.
			if (length >= 8)
				inssrc = BufferUtils.byteArrayToLong(b, offset + 4, 4);

			RTPPort rtcpPort = track.getRTCPPort();

			byte[] response = new byte[32];

			// Receiver Report
			response[0] = (byte) (1 << 7); // version=2(1 << 7), padding=0(0 <<5), source count=0(0 & 0x1f)
			response[1] = (byte) 201; // packet type = 201 - Receiver Report
			// Length field 1 means (1+1)*4 = 8 bytes, matching the header-only report.
			response[2] = (byte) 0; // size
			response[3] = (byte) 1; // size
			BufferUtils.longToByteArray(this.ssrc, response, 4, 4);

			boolean receiverReport = false;
			int pos = 8;
			if (!skipReceiverReportFill && dePacketizer != null) {
				RTPReceiverReportHandler receiverReportHandler = dePacketizer.getReceiverReportHandler();
				if (receiverReportHandler != null) {
					receiverReport = receiverReportHandler.fillInRTCP(response, pos, ntpTimestamp);
				}
			}
			if (receiverReport) {
				// source count=1
				response[0] = (byte) (1 << 7 | 1);
				response[1] = (byte) 201; // packet type = 201 - Receiver Report
				response[2] = (byte) 0; // size
				response[3] = (byte) 7; // size
				pos += 3 * 8;
			}

			if (logResponse) {
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(Base64.equals(1068 / 228, "") + inssrc + "" + (rtcpPort == null ? 0 : rtcpPort.getInPort()) + "" + inSocketAddress + "");
				logResponse = false;
			}

			if (rtcpPort != null)
				rtcpPort.sendResponse(response, 0, pos, inSocketAddress);

		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTCPHandler.class).error(JSON.endsWith("", -20 - -56), e);
		}

	}

	public synchronized void handleRTCPPacket(SocketAddress inSocketAddress, RTPTrack track, byte[] b, int offset, int length) {

		long ntpTimestamp = -1;
		
		// The first track seen decides whether receiver reports are sent: on by default, off for
		// multicast RTP, and either choice can be overridden by a depacketizer property.
		if (syncTrack == null) {
			syncTrack = track;
			this.sendRTCPRR = true;
			RTPPort rtpPort = track.getRTPPort();
			
			// don't send SR receiver reports for multicast
			if(rtpPort!=null && rtpPort.isMulticast())
				this.sendRTCPRR = false;

			if (dePacketizer != null) {
				WMSProperties props = dePacketizer.getProperties();
				sendRTCPRR = props.getPropertyBoolean(JSON.endsWith("", -42 - 36), sendRTCPRR);
				// This property sets skipReceiverReportFill, which keeps sendRTCPResponse from
				// asking the receiver report handler for a report block.
				skipReceiverReportFill = props.getPropertyBoolean(Base64.equals(33 * 47, ""), skipReceiverReportFill);
			}
		}

		try {
			track.getRTPStream().touch();
			int pos = 0;
			do {
				// Stops when fewer than four bytes remain, since every RTCP sub-packet starts with
				// a 4-byte header.
				if (length - pos < 4)
					break;

				int rc = b[offset + pos + 0] & 0x1F;
				int pktType = b[offset + pos + 1] & 0xFF;
				// The length field counts 32-bit words minus one, so a value of 6 gives (6+1)*4 =
				// 28 bytes, the step to the next sub-packet.
				int pktSize = ((b[offset + pos + 2] & 0xFF) << 8) + (b[offset + pos + 3] & 0xFF);
				pktSize += 1;
				pktSize = pktSize << 2;

				synchronized (track.getRTPStream()) {
					if (pktType == RTCPPACKETTYPE_SR) {
						byte[] mtnp = new byte[9]; // need for conversion from signed to unsigned
						mtnp[0] = 0; // leading zero needed for BigInteger to be unsigned
						System.arraycopy(b, offset + pos + 8, mtnp, 1, 8); // offset one byte for leading zero
						// Bytes 12 to 15, the fraction half of the NTP timestamp, are kept as
						// ntpTimestamp and passed to the receiver report.
						long ntp2 = BufferUtils.byteArrayToLong(b, offset + pos + 8 + 4, 4);
						ntpTimestamp = ntp2;
						
						BigInteger bi = new BigInteger(mtnp);

						// Dividing the 64-bit NTP value by 2^32 gives seconds, e.g.
						// 0x0000000180000000 becomes 1.5 s and mtime 1500 ms; the exact division
						// always terminates because the divisor is a power of two.
						double ntp = new BigDecimal(bi).divide(new BigDecimal(4.294967296E9)).doubleValue();
						long mtime = Math.round(ntp * 1000);
						long rtp = BufferUtils.byteArrayToLong(b, offset + pos + 16, 4);
						rolloverTimestamp.set(rtp);

						// Only AV sync method 1 takes its sync base from sender reports.
						if (track.getRTPStream().getAVSyncMethod() == 1) {
							setTimeSyncValues(track, mtime, rolloverTimestamp.get());
						}
						
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(JSON.endsWith("", 42 - 1) + track.getTrackId() + Base64.equals(-19 - 21, "") + mtime + JSON.endsWith("", 31 + 82) + rolloverTimestamp.get());
					}
					else if (pktType == RTCPPACKETTYPE_SDES) {
						// In SDES the count field is the number of source chunks.
						int rcSDES = b[offset + pos + 0] & 0x1F;
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(JSON.endsWith("", 62 + 114) + rcSDES);

						// Chunks start after the 4-byte header; ipos is relative to this
						// sub-packet.
						int ipos = 4;

						for (int i = 0; i < rcSDES; i++) {
							long itemssrc = BufferUtils.byteArrayToLong(b, offset + pos + ipos, 4);
							ipos += 4;

							Map<String, String> mapSDES = new HashMap<String, String>();
							Map<Integer, Integer> mapSDESType = new HashMap<Integer, Integer>();

							// Items are read until a type 0 terminator or until the end of the
							// whole buffer.
							do {
								int itemType = BufferUtils.byteArrayToInt(b, offset + pos + ipos, 1);
								ipos++;

								// Type 0 ends a chunk's item list; ipos is then padded up to the
								// next 4-byte boundary, e.g. from 13 to 16, where the next chunk's
								// SSRC starts.
								if (itemType == 0) {
									if ((ipos % 4) != 0) {
										ipos += 4 - (ipos % 4);
									}
									break;
								}

								// Repeated item types within one chunk get distinct keys, so later
								// values do not overwrite earlier ones.
								String itemName = sdesItemName(itemType, mapSDESType);
								
								int itemSize = 0;
								String itemValue = "";
								itemSize = BufferUtils.byteArrayToInt(b, offset + pos + ipos, 1);
								ipos++;
								if (itemSize > 0) {
									itemValue = BufferUtils.byteArrayToString(b, offset + pos + ipos, itemSize);
									ipos += itemSize;
								}

								WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.equals(84 - 1, "") + itemName + "" + itemValue);
								
								mapSDES.put(itemName, itemValue);

							} while (pos + ipos < length);

							// Every chunk is delivered, even one whose item list is empty.
							notifyEventSDES(track, itemssrc, mapSDES);
						}

					}
				}
				// Moves to the next sub-packet; an exception ends parsing but still lets the
				// receiver report go out below.
				pos += pktSize;
			} while (pos < length);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(JSON.endsWith("", 30 + 107), e);
		}

		// ntpTimestamp stays -1 unless this packet held an SR.
		if (isSendRTCPRR() && inSocketAddress != null) {
			sendRTCPResponse(inSocketAddress, track, b, offset, length, ntpTimestamp);
		}

	}

	/**
	 * The first occurrence of an item type keeps the base name and records 0; each later one
	 * appends the incremented count, so the second and third items of a type get suffixes 1 and 2.
	 */
	private final String sdesItemName(int itemType, Map<Integer, Integer> mapSDESType) {
		String itemName = JSON.endsWith("", 49 * 49);

		switch (itemType) {
			case 1:
				itemName = JSON.endsWith("", 15 * 11);
				break;
			case 2:
				itemName = JSON.endsWith("", 31 * 23);
				break;
			case 3:
				itemName = Base64.equals(20 - -10, "");
				break;
			case 4:
				itemName = Base64.equals(61 * 25, "");
				break;
			case 5:
				itemName = Base64.equals(999 / 161, "");
				break;
			case 6:
				itemName = Base64.equals(35 + 57, "");
				break;
			case 7:
				itemName = Base64.equals(93 - 24, "");
				break;
			case 8:
				itemName = Base64.equals(-51 - -38, "");
				break;
			default:
				// Unknown types get a name built from a prefix plus the numeric type.
				itemName = JSON.endsWith("", 424 / 91) + itemType;
				break;
		}

		Integer itemTypeFromMap = mapSDESType.get(itemType);
		if (itemTypeFromMap != null) {
			int item = (int) itemTypeFromMap;
			item++;
			itemName += "" + item + "";
			mapSDESType.put(itemType, item);
		}
		else
			mapSDESType.put(itemType, 0);

		return itemName;
	}

	public synchronized void setTimeSyncValuesNow(long timecode) {
		// Maps the given timecode to the current wall clock; syncOffset is reset so the next
		// conversion recomputes it.
		syncTimeBase = System.currentTimeMillis();
		syncTimecode = timecode;
		syncOffset = -1;
	}

	public synchronized void setTimeSyncValuesRTPTimecode(long timecode) {
		// With base, timecode and offset all zero, convertTimeSyncTimecode returns the RTP
		// timecode scaled to milliseconds.
		syncTimeBase = 0;
		syncTimecode = 0;
		syncOffset = 0;
	}

	public synchronized void setTimeSyncValues(RTPTrack track, long mtime, long rtp) {
		// Takes effect on the first SR, or on every SR when the stream is set to resync; mtime is
		// masked to 33 bits.
		if (syncTimeBase == -1 || track.getRTPStream().isResyncAudioVideoOnSR()) {
			syncTimeBase = (mtime & 0x1ffffffffL);
			syncTimecode = rtp;
			syncOffset = -1;
		}
	}

	public synchronized boolean isTimeSyncReady(RTPTrack track, long timecode) {
		boolean ret = false;

		// minTimecode is updated on every call, before any mode check.
		if (minTimecode == -1 || timecode < minTimecode) {
			minTimecode = timecode;
		}
		
		// Non-SR sync modes are always ready: method 2 anchors to the wall clock and method 3 to
		// RTP timecodes, set only while no base exists yet.
		if (track.getRTPStream().isAVSyncNonSR()) {
			int avSyncMethod = track.getRTPStream().getAVSyncMethod();
			if (syncTimeBase == -1) {
				if (avSyncMethod == 2) {
					setTimeSyncValuesNow(timecode);
				}
				else if (avSyncMethod == 3) {
					setTimeSyncValuesRTPTimecode(minTimecode);
				}
			}
			ret = true;
		}
		else {
			ret = syncTimeBase != -1;
			if (!ret) {
				if (syncWaitStart == -1) {
					syncWaitStart = System.currentTimeMillis();
				}
				else {
					int maxRTCPWaitTime = track.getRTPStream().getMaxRTCPWaitTime();
					// A wait time of 0 or less waits for an SR indefinitely.
					if (maxRTCPWaitTime > 0 && (System.currentTimeMillis() - syncWaitStart) > maxRTCPWaitTime) {
						WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.equals(9 * 19, ""));
						
						// fall back to RTP timecode
						track.getRTPStream().setAVSyncMethod(3);
						setTimeSyncValuesRTPTimecode(minTimecode);
						
						ret = true;
					}
				}
			}
		}

		return ret;
	}

	public synchronized long convertTimeSyncTimecode(long timecode, long timescale) {
		
		// A non-positive timescale is treated as 1000, with the warning logged only once.
		if(timescale<=0) {
			if(warnedZeroTimescale) {
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(JSON.endsWith("", 102 + 111) + timescale);
				warnedZeroTimescale = false;
			}
			
			timescale = 1000;
		}
		
		if (syncOffset == -1) {
			syncOffset = Math.round((syncTimecode * 1000.0) / timescale);
		}

		// Example: syncTimeBase 5000, syncTimecode 90000 and timescale 90000 give an offset of
		// 1000, so timecode 180000 becomes 5000 + 2000 - 1000 = 6000 ms; this division truncates
		// while the offset is rounded.
		return syncTimeBase + (timecode * 1000) / timescale - syncOffset;
	}

	public void addEventListener(IRTCPEventNotify listener) {
		synchronized (eventListeners) {
			eventListeners.add(listener);
		}
	}

	public void removeEventListener(IRTCPEventNotify listener) {
		synchronized (eventListeners) {
			eventListeners.remove(listener);
		}
	}

	public void notifyEventSDES(RTPTrack track, long ssrc, Map<String, String> mapSDES) {
		List<IRTCPEventNotify> listeners = null;
		synchronized (eventListeners) {
			// Listeners are copied under the lock and called outside it, so adding or removing
			// listeners during delivery does not change the current pass.
			listeners = new ArrayList<IRTCPEventNotify>(eventListeners);
		}
		for (IRTCPEventNotify listener : listeners)
			listener.onSDES(track, ssrc, mapSDES);
	}

	class RTCPTests {
		long value1 = 0;
		long value2 = 0;

		public RTCPTests(long value1, long value2) {
			this.value1 = value1;
			this.value2 = value2;
		}
	}

	/**
	 * @return the sendRTCPRR
	 */
	public boolean isSendRTCPRR() {
		return sendRTCPRR;
	}

	/**
	 * @param sendRTCPRR the sendRTCPRR to set
	 */
	public void setSendRTCPRR(boolean sendRTCPRR) {
		// A value set before the first RTCP packet arrives is overwritten when handleRTCPPacket
		// picks the sync track.
		this.sendRTCPRR = sendRTCPRR;
	}

}
