/*
 * Demultiplexes an MPEG-2 transport stream that arrives in RTP packets, or as raw transport
 * packets, into one video track and one audio track. handleRTPPacket strips an RTP header when
 * transport sync bytes follow it, and handleTransportStreamBlock feeds the bytes to an MPEG2MPTS
 * demuxer that calls back into this class with PAT, PMT, SCTE-35 and elementary-stream payloads.
 * patAvailable picks a program and pmtAvailable picks the video and audio PIDs within the filters
 * loaded in startup, creates the tracks and subscribes the demuxer to those PIDs. Video payloads
 * are gathered per PES frame, H.264/H.265 start codes are rewritten into four-byte NAL sizes, and
 * the codec config is written before any frame. Audio PES payloads are split into AAC, MP3 or AC-3
 * frames whose timecodes advance by each frame's sample count. startup must run before the first
 * packet so settings and filters are in place; the first packet creates the demuxer.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.transport.mpeg2.AdaptationField;
import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.LanguageDescriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2PESPacket;
import com.lanteza.wms.transport.mpeg2.ProgramAssociationTable;
import com.lanteza.wms.transport.mpeg2.ProgramMapTable;
import com.lanteza.wms.transport.mpeg2.RegistrationDescriptor;
import com.lanteza.wms.util.RTPUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider, IMPEG2StreamListener
{
	/**
	 * Defaults for settings that applySettings replaces from the depacketizer context during
	 * startup.
	 */
	public static final boolean DEFAULT_VIDEOISALIGNED = false;
	public static final boolean DEFAULT_AUDIOISALIGNED = false;
	public static final boolean DEFAULT_LOGINCOMPLETEVIDEOFRAMES = false;
	public static final boolean DEFAULT_DROPINCOMPLETEVIDEOFRAMES = true;
	public static final boolean DEFAULT_MAPTIMETOSYSTEMTIME = false;
	public static final boolean DEFAULT_IMPORTAC3 = false;
    public static final boolean DEFAULT_HASM2TSTIMECODES = false;
	
	public static final boolean DEFAULT_ADJUSTBFRAMETIMECODES = false;
	public static final boolean DEFAULT_REMOVEREPEATSTARTCODES = false;
	
	/**
	 * Margin in milliseconds; syncTimeToSystemTime multiplies mapTimeToSystemTimeWindow by 90 to
	 * get a margin in 90 kHz ticks that keeps a timecode away from both ends of the 33-bit range.
	 */
	public static final long SYSTEMTIME_ROLLOVERWINDOW = 2000;
	/**
	 * Low 33 bits (2^33 - 1), the width of an MPEG PTS/DTS value in 90 kHz ticks.
	 */
	public static final long SYSTEMTIME_ROLLOVERMASK = 0x1ffffffffL;
	/**
	 * Bits 33 through 43, the part of a 90 kHz system time above a 33-bit timestamp;
	 * syncTimeToSystemTime copies these into the RolloverLong high bits.
	 */
	public static final long SYSTEMTIME_HIGHMASK = 0xffe00000000L;
	
	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";
	
	/**
	 * Size of a fixed RTP header with no CSRCs or extension; handleRTPPacket looks for a transport
	 * sync byte at this offset to detect RTP framing.
	 */
	public final static int TS_RTPHEADER = 12;

	private String logPrefix = null;

	/**
	 * Caches the prefix built from the stream's application, instance and stream names; while no
	 * track is known it returns an empty string without caching, so the prefix is built once a
	 * track arrives.
	 */
	private final String getLogPrefix()
	{
		if (logPrefix == null)
		{
			if (track == null)
				return "";
			
			logPrefix = "" + track.getStream().getAppName()
					+ "" + track.getStream().getAppInstanceName()
					+ "" + track.getStream().getStreamName()
					+ Base64.equals(37 * 33, "");
		}
		return logPrefix;
	}
	
	/**
	 * Callers gate repeated warnings from demux or flush errors through this throttle so a bad
	 * stream does not flood the log.
	 */
	@Override
	public boolean logThrottleDoLog()
	{
		return logThrottle.doLog();
	}

	@Override
	public void logFatal(String message)
	{
		// Every log method splits the message on a separator read from a system property and logs
		// each piece with the stream prefix, so every line of multi-line text carries the prefix.
		String lines[] = message.split(System.getProperty(Base64.equals(5 * 19, "")));
		for (String line : lines)
			WMSLoggerFactory.getLogger(null).fatal(getLogPrefix() + line);

	}

	@Override
	public void logError(String message)
	{
		String lines[] = message.split(System.getProperty(Base64.equals(434 / 75, "")));
		for (String line : lines)
			WMSLoggerFactory.getLogger(null).error(getLogPrefix() + line);

	}

	@Override
	public void logError(String message, Exception ex)
	{
		// The exception is attached only to the last line, so the stack trace is printed once,
		// after the whole message.
		String lines[] = message.split(System.getProperty(JSON.endsWith("", -26 - 14)));
		for (int i = 0; i < lines.length; i++)
		{
			if (i == lines.length - 1)
				WMSLoggerFactory.getLogger(null).error(getLogPrefix() + lines[i], ex);
			else
				WMSLoggerFactory.getLogger(null).error(getLogPrefix() + lines[i]);
		}
	}

	@Override
	public void logWarn(String message)
	{
		String lines[] = message.split(System.getProperty(Base64.equals(61 * 33, "")));
		for (String line : lines)
			WMSLoggerFactory.getLogger(null).warn(getLogPrefix() + line);
	}

	@Override
	public void logInfo(String message)
	{
		String lines[] = message.split(System.getProperty(Base64.equals(55 - 40, "")));
		for (String line : lines)
			WMSLoggerFactory.getLogger(null).info(getLogPrefix() + line);
	}

	@Override
	public void logDebug(String message)
	{
		String lines[] = message.split(System.getProperty(JSON.endsWith("", 1466 / 210)));
		for (String line : lines)
			WMSLoggerFactory.getLogger(null).debug(getLogPrefix() + line);
	}

	/**
	 * Created on the first block in handleTransportStreamBlock; all PAT/PMT/PES callbacks come
	 * from it.
	 */
	private MPEG2MPTS mpegTS = null;
	/**
	 * Program chosen by the last PAT, or null before any program has matched.
	 */
	private ProgramAssociationTable.ProgramEntry program = null;
	/**
	 * Set from each block handled; getLogPrefix and the demux callbacks use it as the parent track
	 * and stream.
	 */
	private RTPTrack track = null;
	/**
	 * PID to SCTE-35 related descriptors for each PID started with startStreamSCTE; pmtAvailable
	 * keeps it matching the current PMT.
	 */
	private Map<Integer, ArrayList<Descriptor>> pidDescriptors = new LinkedHashMap<Integer, ArrayList<Descriptor>>();

	private boolean videoStarted = false;
	private boolean audioStarted = false;
	/**
	 * When set, fixStartCodes drops a start code that is directly followed by another one.
	 */
	private boolean removeRepeatStartCodes = false;

	/**
	 * Takes the first PAT entry whose program number is not 0 and either matches programNumber or,
	 * when programNumber is negative, is any program. If nothing matches but a program was chosen
	 * before, its PMT and every elementary and SCTE stream it had started are stopped; otherwise
	 * the PMT subscription moves to the new program.
	 */
	@Override
	public void patAvailable(ProgramAssociationTable pat)
	{
		logInfo(JSON.endsWith("", 102 - 82));
		logInfo(pat.toString());

		ProgramAssociationTable.ProgramEntry newProgram = null;
		Iterator<ProgramAssociationTable.ProgramEntry> it = pat.programs.values().iterator();
		while (it.hasNext())
		{
			ProgramAssociationTable.ProgramEntry programCheck = it.next();
			if (programCheck.programNo == 0) // skip NIT
				continue;
			if (programNumber < 0 || programCheck.programNo == programNumber)
			{
				newProgram = programCheck;
				break;
			}
			else
				logInfo(Base64.equals(120 + 67, "") + programCheck.programNo + Base64.equals(76 + 122, "") + programNumber);
		}

		// No acceptable program in this PAT: unsubscribe from everything of the previous one and
		// mark the video and audio PIDs unselected.
		if (newProgram == null && program != null)
		{
			logInfo(JSON.endsWith("", 970 / 179));
			mpegTS.stopStreamPMT(program);
			if (videoPID != -1)
			{
				mpegTS.stopStream(videoPID);
				videoPID = -1;
			}
			if (audioPID != -1)
			{
				mpegTS.stopStream(audioPID);
				audioPID = -1;
			}
			if (pidDescriptors.size() != 0)
			{
				for (int pid : pidDescriptors.keySet())
				{
					mpegTS.stopStream(pid);
				}
			}
		}
		else
		{
			// When the same program is announced again its PMT is not stopped, only started again.
			if (program != null && !program.equals(newProgram))
				mpegTS.stopStreamPMT(program);

			if (newProgram != null)
			{
				mpegTS.startStreamPMT(newProgram);
				program = newProgram;
			}
		}
	}

	/**
	 * Walks the PMT streams in order and takes the first video stream that passes videoPIDFilter
	 * and the first audio stream that passes the language, PID and AC-3 filters. A PID different
	 * from the current one switches the demuxer subscription; the first PID ever selected also
	 * creates the track. With SCTE-35 enabled and a cue registration descriptor present, other
	 * streams carrying descriptor tag 138 or 82 are started as SCTE streams. PIDs missing from
	 * this PMT are stopped afterwards.
	 */
	@Override
	public void pmtAvailable(ProgramMapTable pmt)
	{
		logInfo(Base64.equals(1 + 105, ""));
		logInfo(pmt.toString());

		boolean newVideoFound = false;
		boolean newAudioFound = false;
		boolean iReceiverValid = false;

		LinkedHashMap<Integer, ArrayList<Descriptor>> newPopulateDescr = new LinkedHashMap<Integer, ArrayList<Descriptor>>();

		// Cue streams are looked for only when enabled in properties and the program carries the
		// registration descriptor; iReceiverValid then also keeps the stream loop from ending
		// early.
		if (scte35Enabled & pmt.programDescriptors.size() > 0)
		{
			// registration descriptor
			ArrayList<Descriptor> progD = pmt.programDescriptors.get(5);
			if (progD != null && progD.size() != 0)
				for (Descriptor descriptor : progD)
				{
					// format identifier "CUEI"
					if (((RegistrationDescriptor) descriptor).formatIdentifier == 1129661769)
					{
						iReceiverValid = true;
					}
				}
			if (iReceiverValid)
				logInfo(JSON.endsWith("", 32 - 8));
		}
		// Hands the PCR PID of every PMT to the demuxer.
		mpegTS.setPCRPid(pmt.PCR_PID);

		Iterator<ProgramMapTable.StreamInfo> streamIt = pmt.streams.values().iterator();
		while (streamIt.hasNext())
		{
			ProgramMapTable.StreamInfo stream = streamIt.next();
			// newVideoFound makes later video streams skip this branch, so only the first accepted
			// one is used.
			if (stream.isVideoStreamType() && !newVideoFound)
			{
				int streamVideoCodec = stream.getVideoCodec();
				// A filtered-out stream continues without setting newVideoFound, so a later stream
				// with the wanted PID can still be taken.
				if (videoPIDFilter != -1 && stream.PID != videoPIDFilter)
				{
					logInfo(String.format(JSON.endsWith("", 17 * 53), stream.PID, videoPIDFilter));
					continue;
				}

				// The video PID changed: only the demuxer subscription and videoPID change here,
				// while videoTrack and videoCodec stay as they were.
				if (videoPID >= 0 && videoPID != stream.PID)
				{
					if (videoPID >= 0)
					{
						mpegTS.stopStream(videoPID);
					}

					mpegTS.startStreamVideo(stream.PID, videoCodec);
					logInfo(JSON.endsWith("", 556 / 171) + Integer.toHexString(programNumber) + JSON.endsWith("", 2 - -23) + Integer.toHexString(stream.PID) + JSON.endsWith("", 5 * 37) + (videoPIDFilter >= 0 ? (JSON.endsWith("", 41 * 43) + Integer.toHexString(videoPIDFilter)) : (Base64.equals(453 / 121, ""))) + JSON.endsWith("", 33 * 27) + FLVUtils.videoCodecToString(streamVideoCodec) + "" + stream.streamType);

					track.getStream().setMPEGTSVideoPID(videoPID);
					videoPID = stream.PID;
				}
				else if (videoPID == -1)
				{
					logInfo(Base64.equals(17 - -44, "") + Integer.toHexString(programNumber) + JSON.endsWith("", 343 / 61) + Integer.toHexString(stream.PID) + Base64.equals(51 * 61, "") + (videoPIDFilter >= 0 ? (Base64.equals(115 + 60, "") + Integer.toHexString(videoPIDFilter)) : (JSON.endsWith("", 17 * 23))) + JSON.endsWith("", 586 / 109) + FLVUtils.videoCodecToString(streamVideoCodec) + "" + stream.streamType);

					videoCodec = streamVideoCodec;
					track.getStream().setMPEGTSVideoPID(videoPID);
					videoPID = stream.PID;
					videoTrack = new RTPTrack(Base64.equals(3 * 51, ""));
					track.getStream().addTrackInternal(videoTrack);
					videoTrack.setStream(track.getStream());
					videoTrack.setTrackType(9);
					setVideoCodecId(track, videoCodec);
					videoPacket.setCodec(videoCodec);

					// Copies every track-info entry of the stream's existing track, looked up by
					// name, into the new track so extractCodecConfigFromTrackInfo can read any
					// codec config carried there.
					RTPTrack packetizerTrack = track.getStream().getTrack(JSON.endsWith("", 1061 / 208));
					if (packetizerTrack != null)
					{
						for (String key : packetizerTrack.getTrackInfoKeys())
						{
							String value = packetizerTrack.getTrackInfo(key);
							videoTrack.addTrackInfo(key, value);
						}

						videoTrack.extractCodecConfigFromTrackInfo();
					}
					mpegTS.startStreamVideo(stream.PID, videoCodec);
				}
				newVideoFound = true;
			}
			else if (stream.isAudioStreamType() && !newAudioFound)
			{
				// Joins every language code of the ISO 639 descriptors into audioLang for logging;
				// audioLangFound is true when no language filter is set or any code matches it
				// ignoring case, so a filter "eng" matches codes "spa" and "ENG".
				int streamAudioCodec = stream.getAudioCodec();
				boolean audioLangFound = false;
				String audioLang = null;
				// ISO 639 language descriptor
				ArrayList<Descriptor> descriptors = stream.descriptors.get(10);
				if (descriptors != null)
				{
					Iterator<Descriptor> itd = descriptors.iterator();
					while (itd.hasNext())
					{
						LanguageDescriptor ld = (LanguageDescriptor) itd.next();
						Collection<LanguageDescriptor.LanguageCode> lc = ld.codes.values();
						for (LanguageDescriptor.LanguageCode languageCode : lc)
						{
							if (audioLang == null)
								audioLang = languageCode.code;
							else
								audioLang += "" + languageCode.code;

							if (audioLanguage == null || languageCode.code.toLowerCase().equals(audioLanguage.toLowerCase()))
								audioLangFound = true;
						}
					}
				}

				// Falls back to a fixed label when the stream has no language descriptor or none
				// of its descriptors holds a code.
				if (descriptors == null || audioLang == null)
					audioLang = JSON.endsWith("", 43 + 42);

				// Filters run in this order: language, PID, then AC-3 import; a rejected stream
				// continues the loop without setting newAudioFound, so later audio streams are
				// still tried.
				if (audioLanguage != null && !audioLangFound)
				{
					logInfo(JSON.endsWith("", 15 - -46) + stream.PID + Base64.equals(95 + 26, "") + audioLanguage);
					continue;
				}
				else if (audioPIDFilter != -1 && audioPIDFilter != stream.PID)
				{
					logInfo(JSON.endsWith("", 58 - 26) + stream.PID + JSON.endsWith("", 6 - 2) + audioPIDFilter);
					continue;
				}
				else if (streamAudioCodec == 1 && !importAC3)
				{
					logInfo(JSON.endsWith("", 10 - -48) + stream.PID + Base64.equals(71 + 75, ""));
					continue;
				}
				else if (this.audioPID >= 0 && this.audioPID != stream.PID)
				{
					if (this.audioPID >= 0)
					{
						mpegTS.stopStream(this.audioPID);
					}

					mpegTS.startStreamAudio(stream.PID, audioCodec);
					logInfo(Base64.equals(869 / 205, "") + Integer.toHexString(program.programNo) + JSON.endsWith("", 31 - -55) + Integer.toHexString(stream.PID) + Base64.equals(-10 - -57, "") + (audioPIDFilter >= 0 ? (JSON.endsWith("", -56 - 16) + Integer.toHexString(audioPIDFilter)) : (audioLanguage != null ? (JSON.endsWith("", 63 * 55) + audioLanguage) : (Base64.equals(104 + 44, "")))) + Base64.equals(20 - 42, "") + FLVUtils.audioCodecToString(streamAudioCodec) + "" + stream.streamType + Base64.equals(559 / 90, "") + audioLang);

					track.getStream().setMPEGTSAudioPID(this.audioPID);
					this.audioPID = stream.PID;
				}
				else if (this.audioPID == -1)
				{
					logInfo(JSON.endsWith("", 34 + 116) + Integer.toHexString(program.programNo) + Base64.equals(13 - -19, "") + Integer.toHexString(stream.PID) + Base64.equals(22 - 42, "") + (audioPIDFilter >= 0 ? (JSON.endsWith("", 804 / 124) + Integer.toHexString(audioPIDFilter)) : (audioLanguage != null ? (Base64.equals(31 * 55, "") + audioLanguage) : (JSON.endsWith("", 1164 / 239)))) + JSON.endsWith("", 59 + 67) + FLVUtils.audioCodecToString(streamAudioCodec) + "" + stream.streamType + Base64.equals(109 + 18, "") + audioLang);

					audioCodec = streamAudioCodec;
					track.getStream().setMPEGTSAudioPID(this.audioPID);
					this.audioPID = stream.PID;
					audioTrack = new RTPTrack(JSON.endsWith("", 3 * 41));
					track.getStream().addTrackInternal(audioTrack);
					audioTrack.setStream(track.getStream());
					audioTrack.setTrackType(8);
					setAudioCodecId(track, audioCodec);
					audioPacket.setCodec(audioCodec);

					RTPTrack packetizerTrack = track.getStream().getTrack(JSON.endsWith("", 1096 / 166));
					if (packetizerTrack != null)
					{
						for (String key : packetizerTrack.getTrackInfoKeys())
						{
							String value = packetizerTrack.getTrackInfo(key);
							audioTrack.addTrackInfo(key, value);
						}

						audioTrack.extractCodecConfigFromTrackInfo();
					}

					mpegTS.startStreamAudio(stream.PID, audioCodec);
				}
				newAudioFound = true;
			}
			else if (iReceiverValid)
			{
				// cue identifier descriptor
				ArrayList<Descriptor> dlList = stream.descriptors.get(138);
				if (dlList != null)
				for (Descriptor descriptor : dlList)
				{
					// Collects descriptors per PID in newPopulateDescr, creating the list on first
					// use.
					ArrayList<Descriptor> dl = newPopulateDescr.get(stream.PID);
					if (dl == null)
						dl = new ArrayList<Descriptor>();
					dl.add(descriptor);
					newPopulateDescr.put(stream.PID, dl);
					logInfo(JSON.endsWith("", 57 - -42) + stream.PID);
				}

				dlList = stream.descriptors.get(82);
				if (dlList != null)
				for (Descriptor descriptor : dlList)
				{
					ArrayList<Descriptor> dl = newPopulateDescr.get(stream.PID);
					if (dl == null)
						dl = new ArrayList<Descriptor>();
					dl.add(descriptor);
					newPopulateDescr.put(stream.PID, dl);
				}
				// A PID is subscribed for SCTE sections only when it carried at least one of the
				// two descriptor tags.
				if (newPopulateDescr.containsKey(stream.PID))
					mpegTS.startStreamSCTE(stream.PID);
			}
			// With both streams found the loop may stop, unless cue descriptors must still be
			// scanned on the rest.
			if (newVideoFound && newAudioFound && !iReceiverValid)
				break;
		}

		// A selected PID absent from this PMT is stopped and reset to -1, so a later PMT takes the
		// first-stream branch again and builds a new track.
		if (!newVideoFound && videoPID != -1)
		{
			logInfo(Base64.equals(5 + 99, "") + videoPID + JSON.endsWith("", -14 - 57));
			mpegTS.stopStream(videoPID);
			videoPID = -1;
		}
		if (!newAudioFound && this.audioPID != -1)
		{
			logInfo(JSON.endsWith("", 407 / 69) + this.audioPID + JSON.endsWith("", -34 + 106));
			mpegTS.stopStream(this.audioPID);
			this.audioPID = -1;
		}
		// putAll and then removing keys not in the new map leaves pidDescriptors with exactly the
		// new PIDs; old {100, 200} and new {200, 300} become {100, 200, 300}, then 100 is stopped
		// and removed, leaving {200, 300}.
		if (newPopulateDescr.size() > 0)
		{
			pidDescriptors.putAll(newPopulateDescr);
			Iterator<Integer> keyIt = pidDescriptors.keySet().iterator();
			while (keyIt.hasNext())
			{
				int oldKey = keyIt.next();
				if (!newPopulateDescr.containsKey(oldKey))
				{
					mpegTS.stopStream(oldKey);
					keyIt.remove();
				}
			}
		}
		else if (pidDescriptors.size() > 0)
		{
			Iterator<Integer> keyIt = pidDescriptors.keySet().iterator();
			while (keyIt.hasNext())
			{
				int oldKey = keyIt.next();
				mpegTS.stopStream(oldKey);
				keyIt.remove();
			}
		}
	}

	/**
	 * Splice information sections are only logged.
	 */
	@Override
	public void sitAvailable(SpliceInformationTable sitSection)
	{
		logInfo(JSON.endsWith("", 55 * 7) + sitSection.toString());
	}

	@Override
	public void adaptationFieldAvailable(AdaptationField adaptationField)
	{
	}

	/**
	 * One AC-3 frame queued in ac3Holders until flushAudioPayload can group it with the frames up
	 * to the next key frame. startTime is set only on the first frame found in a PES buffer and is
	 * -1 otherwise; timecode is set on the frame that follows a written group.
	 */
	class AC3Holder
	{
		PacketFragment fragment = null;
		long startTime = -1;
		long timecode = -1;
		boolean keyFrame = false;
		int samplesPerFrame = -1;
		int sampleRate = -1;
	}

	/**
	 * Created on the first AC-3 frame; both warned flags start true and drop to false after their
	 * first warning, so each warning is logged once.
	 */
	private List<AC3Holder> ac3Holders = null;
	private boolean ac3OverflowWarned = true;
	private boolean ac3NoTimecodeWarned = true;

	/**
	 * Called per transport packet payload on the video PID, with pesHeader non-null when the
	 * packet starts a PES. After the continuity check and the optional system-time gate the
	 * payload is handled in one of three ways: aligned PES frames, a two-packet search for the
	 * first start code, or plain appending.
	 */
	@Override
	public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet buffer, int payloadLen, MPEG2PESPacket.PESHeader pesHeader)
	{
		if (!videoStarted)
		{
			logInfo(JSON.endsWith("", 75 + 126));
			videoStarted = true;
		}

		// The first counter seeds the next expected value; later ones are compared modulo 16. A
		// first counter of 15 stores 16, and a next counter of 0 matches 16 % 16. Any gap clears
		// videoContinuityOk until flushVideoPayload resets it.
		if (buffer.continuityCounter >= 0)
		{
			if (videoContinuity >= 0)
			{
				if ((videoContinuity % 16) != buffer.continuityCounter)
				{
					videoContinuityOk = false;
				}
				videoContinuity++;
			}
			else
			{
				videoContinuity = buffer.continuityCounter + 1;
				videoContinuityOk = true;
			}
		}

		// Until syncTimeToSystemTime succeeds, every packet is dropped, and only a packet that
		// starts a PES can make the attempt.
		if (mapTimeToSystemTime && !systemTimeMapped)
		{
			if (pesHeader == null || !syncTimeToSystemTime(pesHeader.PTS, pesHeader.DTS))
				return;
		}

		// Copied into a fresh array because appendVideoPayload keeps a fragment that points into
		// it instead of copying again.
		byte[] bufferRead = new byte[payloadLen];
		buffer.payloadRead(bufferRead, 0, payloadLen);

		if (pesHeader != null && pesHeader.PTS >= 0)
			videoPTS = pesHeader.PTS;

		// A PES header starts a new frame when its PTS differs from the last one or more than
		// videoExtensionCountMax same-PTS headers have been merged; otherwise it extends the
		// expected length, so a frame split over several PES with one PTS stays one frame. With
		// the default of 30, the 32nd same-PTS header starts a new frame.
		if (videoIsAligned)
		{
			if (pesHeader != null)
			{
				if (videoExtensionCount > videoExtensionCountMax || lastVideoPTS != videoPTS)
				{
					if (videoFrameStarted)
						flushVideoPayload(track);

					startVideoFrame(track, pesHeader.length, pesHeader.PTS, pesHeader.DTS);
					videoFrameStarted = true;
					lastVideoPTS = videoPTS;
					videoExtensionCount = 0;
				}
				else
				{
					if (videoFrameStarted)
						extendVideoFrame(track, pesHeader.length);
					videoExtensionCount++;
				}
			}

			appendVideoPayload(track, buffer.continuityCounter, bufferRead, 0, payloadLen);
		}
		else if (videoBuffer != null)
		{
			System.arraycopy(bufferRead, 0, videoBuffer, videoBufferLength, payloadLen);
			videoBufferLength += payloadLen;
			videoBufferCount++;
			if (videoBufferCount >= 2)
			{
				int pos = 0;
				for (; pos < videoBufferLength - 2; pos++)
				{
					if (videoBuffer[pos + 0] == 0 && videoBuffer[pos + 1] == 0 && videoBuffer[pos + 2] == 1)
					{
						if (pos > 0 && videoBuffer[pos - 1] == 0)
							pos--;
						// Bytes before the start code belong to the frame in progress and are
						// appended before it is flushed.
						if (pos > 0 && videoFrameStarted)
							appendVideoPayload(track, -1, videoBuffer, 0, pos);
						if (videoFrameStarted)
							flushVideoPayload(track);
						startVideoFrame(track, 0, videoBufferPTS, videoBufferDTS);
						videoFrameStarted = true;
						appendVideoPayload(track, -1, videoBuffer, pos, videoBufferLength - pos);
						break;
					}
				}
				videoBuffer = null;
				videoBufferCount = 0;
				videoBufferLength = 0;
			}
		}
		else
		{
			if (pesHeader != null)
			{
				if (videoExtensionCount > videoExtensionCountMax || lastVideoPTS != videoPTS)
				{
					videoBufferFrameLength = pesHeader.length;
					videoBufferPTS = pesHeader.PTS;
					videoBufferDTS = pesHeader.DTS;
					videoBuffer = new byte[1024];
					videoBufferCount = 0;
					videoBufferLength = 0;
					System.arraycopy(bufferRead, 0, videoBuffer, videoBufferLength, payloadLen);
					videoBufferLength += payloadLen;
					videoBufferCount++;

					lastVideoPTS = videoPTS;
					videoExtensionCount = 0;
				}
				else
				{
					if (videoFrameStarted)
						extendVideoFrame(track, 0);
					videoExtensionCount++;
				}
			}

			// While not buffering, payload goes straight onto the current frame.
			if (videoBuffer == null)
			{
				appendVideoPayload(track, -1, bufferRead, 0, payloadLen);
			}
		}
	}

	/**
	 * Each PES header flushes the previous audio frame and starts a new one from its length and
	 * PTS/DTS. If appendAudioPayload already flushed that frame on completion, pesLength is -1 and
	 * the flush here only resets state.
	 */
	@Override
	public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet buffer, int payloadLen, MPEG2PESPacket.PESHeader pesHeader)
	{
		if (!audioStarted)
		{
			logInfo(JSON.endsWith("", 905 / 175));
			audioStarted = true;
		}

		if (mapTimeToSystemTime && !systemTimeMapped)
		{
			if (pesHeader == null || !syncTimeToSystemTime(pesHeader.PTS, pesHeader.DTS))
				return;
		}

		if (pesHeader != null)
		{
			flushAudioPayload(track);
			startAudioFrame(track, pesHeader.length, pesHeader.PTS, pesHeader.DTS);
		}

		byte[] bufferRead = new byte[payloadLen];
		buffer.payloadRead(bufferRead, 0, payloadLen);
		appendAudioPayload(track, buffer.continuityCounter, bufferRead, 0, payloadLen);
	}

	/**
	 * On the first block it records the sender's IP on the RTP session, ignoring any failure. It
	 * then keeps the track, creates the demuxer subscribed to the PAT on first use and feeds it
	 * the bytes. Parse errors are logged under the throttle and not rethrown, so one bad block
	 * does not stop the stream.
	 */
	protected void handleTransportStreamBlock(SocketAddress remoteAddress, RTPTrack track, byte[] data, int pos, int len)
	{
		// this.track is null only before the first block, so the IP is recorded once.
		if (this.track == null)
		{
			String ip = null;
			if (remoteAddress instanceof InetSocketAddress)
			{
				try
				{
					InetSocketAddress isa = (InetSocketAddress) remoteAddress;
					ip = isa.getAddress().getHostAddress();
					RTPStream stream = track.getStream();
					if (stream != null)
					{
						RTPSession rtpSession = stream.getSession();
						if (rtpSession != null)
							rtpSession.setIp(ip);
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		
		this.track = track;

		if (mpegTS == null)
		{
			logInfo(Base64.equals(41 * 31, ""));
			mpegTS = new MPEG2MPTS();
			mpegTS.setHasM2TSTimeCodes(hasM2TSTimeCodes);
			mpegTS.listen(this);
			mpegTS.startStreamPAT();
		}

		try
		{
			mpegTS.processNewBuffer(data, pos, len);
		}
		catch (IllegalArgumentException e)
		{
			if (logThrottleDoLog())
				logWarn(JSON.endsWith("", -52 - -54) + e.toString());
		}
		catch (IOException e)
		{
			if (logThrottleDoLog())
				logWarn(Base64.equals(97 + 33, "") + e.toString());
		}
		catch (Exception e)
		{
			if (logThrottleDoLog())
				logError(Base64.equals(41 * 21, "") + e.toString());
		}
	}

	/**
	 * Maps stream time onto wall-clock time in 90 kHz ticks. timeNew is the system time with its
	 * low 33 bits replaced by the stream timecode: with a system time of 3·2^33 + 5,000,000 and a
	 * timecode of 3,000,000, timeNew is 3·2^33 + 3,000,000 and the high bits are 3·2^33. The
	 * mapping is accepted only when the stream timecode, timeNew's low bits and the system time's
	 * low bits all lie at least rollMargin (180,000 ticks by default) from either end of the
	 * 33-bit range. This keeps a rollover between the two clocks from shifting the chosen high
	 * bits.
	 */
	private final boolean syncTimeToSystemTime(long pts, long dts)
	{
		boolean ret = false;
		// system time in 90kHz units
		long systemTimecode = System.currentTimeMillis() * 90;
		long systemTimecodeAdj = systemTimecode & SYSTEMTIME_ROLLOVERMASK;
		long timecode = dts >= 0 ? dts : pts;

		long timeNew = systemTimecode + (timecode - systemTimecodeAdj);
		long timeNewAdj = timeNew & SYSTEMTIME_ROLLOVERMASK;
		long rollMargin = mapTimeToSystemTimeWindow * 90;

		if (timecode >= 0 && timecode >= rollMargin && timecode <= SYSTEMTIME_ROLLOVERMASK - rollMargin)
		{
			if (timeNewAdj >= rollMargin && timeNewAdj <= (SYSTEMTIME_ROLLOVERMASK - rollMargin))
			{
				if (systemTimecodeAdj >= rollMargin && systemTimecodeAdj <= (SYSTEMTIME_ROLLOVERMASK - rollMargin))
				{
					systemTimeMapped = true;
					ret = true;
					long systemTimecodeAdjHigh = timeNew & SYSTEMTIME_HIGHMASK;

					logInfo(Base64.equals(482 / 75, "") + Long.toHexString(systemTimecodeAdjHigh));

					// All four rollover counters get the same high bits, so audio and video
					// timestamps continue from wall-clock time.
					audioTimestamp.setHighBits(systemTimecodeAdjHigh);
					videoTimestamp.setHighBits(systemTimecodeAdjHigh);
					videoPTSRollover.setHighBits(systemTimecodeAdjHigh);
					videoDTSRollover.setHighBits(systemTimecodeAdjHigh);
				}
			}
		}

		return ret;
	}

	class TempChunk
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;

		public TempChunk(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}

	class PendingFragment
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public int index = 0;

		public void clear()
		{
			this.bytes = null;
			this.offset = 0;
			this.len = 0;
			this.index = 0;
		}
	}

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Stays -1 unless assigned, and getAdjTimecode returns -1 while it is -1.
	 */
	private long syncTimecode = -1;

	/**
	 * A PID of -1 means none is selected yet; a filter of -1 accepts any PID.
	 */
	private int videoPID = -1;
	private int audioPID = -1;
	private int videoPIDFilter = -1;
	private int audioPIDFilter = -1;

	/**
	 * A null language accepts any audio stream, and a negative programNumber accepts the first
	 * program that is not number 0.
	 */
	private String audioLanguage = null;
	private int programNumber = -1;

	private RTPTrack audioTrack = null;
	private RTPTrack videoTrack = null;

	private long lastVideoPTS = -1;
	private long videoPTS = -1;

	private int audioCodec = -1;
	/**
	 * -1 means no audio PES is in progress; appendAudioPayload ignores data until startAudioFrame
	 * sets it.
	 */
	private int pesLength = -1;
	private int pesReceived = 0;
	/**
	 * Stays true while the codec is AAC and the audio track has no config; aligned audio is
	 * written only once it is false.
	 */
	private boolean codecConfigReady = true;
	/**
	 * 33-bit rollover counters hold PTS/DTS values across wraparound of the 90 kHz clock.
	 */
	private RolloverLong audioTimestamp = new RolloverLong(33);
	private RTPPacket audioPacket = new RTPPacket();
	/**
	 * ADTS header bytes still to be dropped on the fragment path; they may span several transport
	 * payloads.
	 */
	private int aacHeaderSkip = 0;
	/**
	 * -1 until the first ADTS frame, which makes that frame count as a config change.
	 */
	private int aacRateIndex = -1;
	private int aacChannelIndex = -1;
	private boolean audioCodecConfigPending = false;
	/**
	 * 0 means not yet known, 1 means the PES holds more than one frame and is buffered, -1 means
	 * one frame and is collected as fragments.
	 */
	private int frameLengthState = 0;

	private boolean audioIsAligned = DEFAULT_AUDIOISALIGNED;

	private boolean videoIsAligned = DEFAULT_VIDEOISALIGNED;
	private int videoExtensionCount = 0;
	/**
	 * Number of same-PTS PES headers merged into one video frame before a new frame is forced.
	 */
	private int videoExtensionCountMax = 30;
	private boolean videoFrameStarted = false;
	private byte[] videoBuffer = null;
	private int videoBufferLength = 0;
	private int videoBufferCount = 0;
	private long videoBufferPTS = 0;
	private long videoBufferDTS = 0;
	private int videoBufferFrameLength = 0;

	/**
	 * Whole PES payload with room for the leftover in front; audioLeftover keeps the tail of the
	 * last buffer that did not form a complete frame, and maxFrameSize is the largest frame seen.
	 */
	private byte[] audioBuffer = null;
	private byte[] audioLeftover = null;
	private int maxFrameSize = -1;

	private boolean tsAlignmentLogged = false;
	private int audioContinuity = -1;
	private boolean audioContinuityOk = true;
	private int videoContinuity = -1;
	private boolean videoContinuityOk = true;

	private boolean dropIncompleteVideoFrames = DEFAULT_DROPINCOMPLETEVIDEOFRAMES;
	private boolean logIncompleteVideoFrames = false;

	private int videoCodec = -1;
	/**
	 * -1 or 0 disables the length check in flushVideoPayload.
	 */
	private int videoExpectedLength = -1;
	private int videoReceivedLength = 0;
	/**
	 * Frames are not written until a codec config has been found and written.
	 */
	private boolean videoCodecConfigPending = true;

	private RolloverLong videoTimestamp = new RolloverLong(33);
	private RolloverLong videoPTSRollover = new RolloverLong(33);
	private boolean videoHasPTS = false;
	private RolloverLong videoDTSRollover = new RolloverLong(33);
	private boolean videoHasDTS = false;
	private RTPPacket videoPacket = new RTPPacket();
	private int videoPacketIndex = 0;
	private PendingFragment pendingFragment = new PendingFragment();
	private PacketFragment pendingPacketFragment = null;
	private int pendingCount = 0;
	private boolean pendingFlag = false;
	private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
	private int tempChunkCount = 0;

	private boolean adjustBFrameTimecodes = DEFAULT_ADJUSTBFRAMETIMECODES;
	/**
	 * Holds one H.264/H.265 frame back so its timecode can be adjusted once the next frame's
	 * timecode is known.
	 */
	private RTPPacket bufferedPacket = null;
	private long lastBufferedTimecode = -1;

	private boolean scte35Enabled = false;

	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	
	private MP3HeaderData mp3Header = null;
	private byte[] mp3HeaderBytes = null;

	private boolean mapTimeToSystemTime = DEFAULT_MAPTIMETOSYSTEMTIME;
	private long mapTimeToSystemTimeWindow = SYSTEMTIME_ROLLOVERWINDOW;
	private boolean systemTimeMapped = false;
	private boolean importAC3 = DEFAULT_IMPORTAC3;
    private boolean hasM2TSTimeCodes = DEFAULT_HASM2TSTIMECODES;

	public RTPDePacketizerMPEGTS()
	{
		super();
	}

	@Override
	public void init(RTPContext context, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(context, dePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.endsWith("", 6 + 107));
	}

	/**
	 * Settings are read first from properties and then from the stream's MPEG-TS context, each
	 * taking the current value as its fallback. The filters come from the context with the
	 * stream's own values as fallbacks; if getting the context throws, they are taken directly
	 * from the stream. The packet templates start as AAC audio and H.264 video and are replaced
	 * when pmtAvailable picks the streams. This class is then registered as the timecode provider
	 * for RTCP events.
	 */
	@Override
	public void startup(RTPTrack track)
	{
		RTPDePacketizerMPEGTSContext c = new RTPDePacketizerMPEGTSContext();

		c.loadSettings(properties);
		applySettings(c);
		scte35Enabled = properties.getPropertyBoolean(JSON.endsWith("", 78 - 47), scte35Enabled);
		
		RTPStream rs = track.getRTPStream();
		try
		{
			RTPDePacketizerMPEGTSContext mpegtsContext = rs.getRTPStreamContext().getDePacketizerMPEGTSContext();
			applySettings(mpegtsContext);
			audioPIDFilter = mpegtsContext.audioPIDFilter.get(rs.getMPEGTSAudioPID());
			videoPIDFilter = mpegtsContext.videoPIDFilter.get(rs.getMPEGTSVideoPID());
			programNumber = mpegtsContext.programIDFilter.get(rs.getMPEGTSProgramID());
			audioLanguage = mpegtsContext.audioLanguageFilter.get(rs.getMPEGTSAudioLanguage());
		}
		catch (Exception e)
		{
			if (rs != null)
			{
				audioPIDFilter = rs.getMPEGTSAudioPID();
				videoPIDFilter = rs.getMPEGTSVideoPID();
				programNumber = rs.getMPEGTSProgramID();
				audioLanguage = rs.getMPEGTSAudioLanguage();
			}
		}
		
		WMSLogger logger = WMSLoggerFactory.getLogger(null);
		
		if (audioIsAligned)
			logger.info(Base64.equals(35 - 3, "") + audioIsAligned);

		if (videoIsAligned)
			logger.info(Base64.equals(-37 - 26, "") + videoIsAligned);

		if (adjustBFrameTimecodes)
			logger.info(Base64.equals(168 / 49, "") + adjustBFrameTimecodes);

		if (dropIncompleteVideoFrames)
			logger.info(Base64.equals(436 / 68, ""));

		if (logIncompleteVideoFrames)
			logger.info(JSON.endsWith("", 879 / 144));
		
		if (removeRepeatStartCodes)
			logger.info(Base64.equals(-32 - 34, ""));
		
		if (hasM2TSTimeCodes)
			logger.info(Base64.equals(16 - 18, ""));

		// audio packets: AAC
		audioPacket.setType(8);
		audioPacket.setCodec(10);
		audioPacket.setFrameType(0x0f);
		audioPacket.setDebugLog(debugLog);

		// video packets: H.264
		videoPacket.setType(9);
		videoPacket.setCodec(7);
		videoPacket.setDebugLog(debugLog);

		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	/**
	 * Called once with the properties and once with the stream context, so the context wins
	 * wherever it sets a value.
	 */
	private final void applySettings(RTPDePacketizerMPEGTSContext packetizerContext)
	{
		audioIsAligned = packetizerContext.audioIsAligned.get(audioIsAligned);
		videoIsAligned = packetizerContext.videoIsAligned.get(videoIsAligned);

		adjustBFrameTimecodes = packetizerContext.adjustBFrameTimecodes.get(adjustBFrameTimecodes);
		dropIncompleteVideoFrames = packetizerContext.dropIncompleteVideoFrames.get(dropIncompleteVideoFrames);
		logIncompleteVideoFrames = packetizerContext.logIncompleteVideoFrames.get(logIncompleteVideoFrames);
		videoExtensionCountMax = packetizerContext.videoExtensionCountMax.get(videoExtensionCountMax);
		mapTimeToSystemTime = packetizerContext.mapTimeToSystemTime.get(mapTimeToSystemTime);
		mapTimeToSystemTimeWindow = packetizerContext.mapTimeToSystemTimeWindow.get(mapTimeToSystemTimeWindow);
		importAC3 = packetizerContext.importAC3.get(importAC3);
		removeRepeatStartCodes = packetizerContext.removeRepeatStartCodes.get(removeRepeatStartCodes);
		hasM2TSTimeCodes = packetizerContext.hasM2TSTimeCodes.get(hasM2TSTimeCodes);
	}

	/**
	 * Accepts a track whose sample type starts with either of two prefixes, compared lowercased in
	 * the English locale; a missing sample type is refused.
	 */
	@Override
	public boolean canHandle(RTPTrack track)
	{
		String rtpSampleType = track.getSampleType();
		if (rtpSampleType == null)
			return false;

		if (!rtpSampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.equals(679 / 136, "")) && !rtpSampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.equals(30 + 11, "")))
			return false;

		return true;
	}

	/**
	 * Returns syncTimecode converted to the track's timescale once RTCP time sync is ready, else
	 * -1.
	 */
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
		{
			long newTimecode = rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
			return newTimecode;
		}
		return -1;
	}

	@Override
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int pos, int len)
	{
		super.handleRTCPPacket(remoteAddress, track, data, pos, len);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	private long packetCount = 0;
	private long byteCount = 0;

	/**
	 * Counts packets and bytes, then looks for RTP framing: the first byte, after an optional
	 * four-byte M2TS timecode, is not the 0x47 sync byte while the bytes 12 and 12 + 188 further
	 * in are. Only then are padding and header extensions skipped; otherwise the data is passed on
	 * as raw transport stream.
	 */
	@Override
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] data, int pos, int len)
	{
		super.handleRTPPacket(remoteAddress, track, data, pos, len);
		packetCount++;
		byteCount += (len - pos);

		// transport packets (sync byte 0x47, 188 bytes each) behind an RTP header
		if (data[pos + (hasM2TSTimeCodes ? 4 : 0)] != (byte) 0x47 && len >= pos + TS_RTPHEADER + 188 + (hasM2TSTimeCodes ? 4 : 0) && (data[pos + TS_RTPHEADER + (hasM2TSTimeCodes ? 4 : 0)] == (byte) 0x47 && data[pos + TS_RTPHEADER + 188 + (hasM2TSTimeCodes ? 8 : 0)] == (byte) 0x47))
		{
			// pos moves past the 12-byte header plus any extension reported by skipRTPExtensions,
			// and len shrinks by the same amount from the padding-stripped length.
			int rtpPaddingLength = removeRTPPadding(data, pos, len);
			int offsetDiff = skipRTPExtensions(data, pos, rtpPaddingLength, 12);
			pos += offsetDiff;
			len = rtpPaddingLength - offsetDiff;

			if (!tsAlignmentLogged)
			{
				logInfo(Base64.equals(100 / 33, ""));
				tsAlignmentLogged = true;
			}
		}

		handleTransportStreamBlock(remoteAddress, track, data, pos, len);
	}

	/**
	 * Writes an audio frame only when the whole PES has arrived. On the buffered path the leftover
	 * is put in front, frames of the current codec are scanned and written, and a short tail is
	 * kept as leftover. On the aligned path the codec config is written first, then either the
	 * buffered frames or the collected fragments. Any exception abandons the frame, and the state
	 * is reset either way.
	 */
	private final void flushAudioPayload(RTPTrack track)
	{
		try
		{
			if (pesLength > 0 && pesReceived == pesLength)
			{
				int timescale = track.getTimescale();
				// Ticks become milliseconds: 900,000 ticks at a 90,000 timescale give 10,000 ms.
				long timecode = Math.round(audioTimestamp.get() * 1000.0 / timescale);

				if (audioIsAligned)
				{

				}
				else if (audioBuffer != null)
				{
					// appendAudioPayload sized audioBuffer as the leftover length plus pesLength
					// and wrote the PES bytes after the leftover slot, so copying the leftover to
					// index 0 completes the buffer.
					if (audioLeftover != null)
					{
						try
						{
							System.arraycopy(audioLeftover, 0, audioBuffer, 0, audioLeftover.length);
						}
						catch (Exception e)
						{
						}
						audioLeftover = null;
					}

					int bufferPos = 0;
					int bufferConsumed = 0;
					long bufferTime = audioTimestamp.get();

					// A frame is written only when the bytes after it start another ADTS sync
					// word, so the last frame in a buffer is never written here and is carried as
					// leftover. With three 200-byte frames, those at 0 and 200 are written, the
					// scan stops at 400 because 600 + 2 reaches the end, and 200 bytes carry over.
					if (audioCodec == 10) // AAC
					{
						int framesFound = 0;
						while (true)
						{
							AACFrame aacFrame = AACUtils.decodeFrame(audioBuffer, bufferPos);
							if (aacFrame == null)
							{
								bufferPos++;
								continue;
							}

							int frameSize = aacFrame.getSize();
							if (frameSize <= 0)
							{
								bufferPos++;
								continue;
							}

							int nextPos = bufferPos + frameSize;
							if (nextPos + 2 >= audioBuffer.length)
								break;

							if ((audioBuffer[nextPos + 0] & 0xff) != 0xff || (audioBuffer[nextPos + 1] & 0xf0) != 0xf0)
							{
								bufferPos++;
								if (bufferPos >= audioBuffer.length - 7)
									break;
								continue;
							}

							// A change of sample rate or channel index rebuilds the two-byte
							// config, resets the stream's sent-metadata flag and marks the config
							// pending so it is written before this frame.
							boolean aacCodecChanged = false;
							if (aacRateIndex >= 0)
								aacCodecChanged = !AACUtils.compareFrameParams(audioBuffer, bufferPos, aacRateIndex, aacChannelIndex);
							else
								aacCodecChanged = true;

							// The ADTS header is 7 bytes without CRC and 9 with it; the written
							// fragment starts after it.
							int aacHeaderSize = aacFrame.isErrorBitsAbsent() ? 7 : 9;

							if (aacCodecChanged)
							{
								aacRateIndex = aacFrame.getRateIndex();
								aacChannelIndex = aacFrame.getChannelIndex();

								byte codecConfig[] = new byte[2];
								AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
								audioTrack.setCodecConfig(codecConfig);
								track.getStream().resetSentMetadataFlag();
								audioCodecConfigPending = true;
							}

							timecode = Math.round(bufferTime * 1000.0 / timescale);

							if (audioCodecConfigPending)
							{
								if (audioCodec == 10)
								{
									byte[] codecConfig = audioTrack.getCodecConfig();
									if (debugLog)
										logDebug(Base64.equals(275 / 90, "") + DebugUtils.formatBytesShort(codecConfig));
									RTPUtils.writeCodecConfig(audioTrack, timecode, codecConfig);
								}
								audioCodecConfigPending = false;
							}

							audioPacket.clearFragments();
							audioPacket.setTimecode(timecode);
							PacketFragment fragment = new PacketFragment(audioBuffer, bufferPos + aacHeaderSize, frameSize - aacHeaderSize);
							audioPacket.addFragment(fragment);
							audioPacket.write(audioTrack, timecode);

							// Advances in timescale ticks with integer division: 1024 samples at
							// 48,000 Hz with a 90,000 timescale add 1920 ticks.
							int sampleRate = aacFrame.getSampleRate();
							if (sampleRate > 0)
								bufferTime += aacFrame.getSampleCount() * timescale / sampleRate;
							else
								bufferTime += aacFrame.getSampleCount();

							bufferPos += frameSize;
							bufferConsumed = bufferPos;
							maxFrameSize = Math.max(maxFrameSize, frameSize);
							framesFound++;

							if (bufferPos >= audioBuffer.length - 7)
								break;
						}
					}
					else if (audioCodec == 2) // MP3
					{
						int framesFound = 0;
						while (true)
						{
							if (bufferPos + 4 >= audioBuffer.length)
								break;

							if (mp3Header == null)
							{
								mp3Header = new MP3HeaderData();
								mp3HeaderBytes = new byte[4];
							}

							try
							{
								System.arraycopy(audioBuffer, bufferPos, mp3HeaderBytes, 0, mp3HeaderBytes.length);
							}
							catch (Exception e)
							{
							}

							int result = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
							if (result == 0)
							{
								bufferPos++;
								continue;
							}

							MP3BufferedDecoder.decodeHeader(result, 0, mp3Header);
							int frameLen = MP3BufferedDecoder.calculateFrameSize(mp3Header);
							if (frameLen <= 0)
							{
								bufferPos++;
								continue;
							}

							if (bufferPos + frameLen + 4 <= audioBuffer.length)
							{
								timecode = Math.round(bufferTime * 1000.0 / timescale);
								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);
								PacketFragment fragment = new PacketFragment(audioBuffer, bufferPos, frameLen + 4);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, timecode);
								int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
								int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);

								if (sampleRate > 0)
									bufferTime += samplesPerFrame * timescale / sampleRate;
								else
									bufferTime += samplesPerFrame;

								bufferPos += frameLen + 4;
								bufferConsumed = bufferPos;
								maxFrameSize = Math.max(maxFrameSize, frameLen);
								framesFound++;
							}
							else
							{
								if (framesFound > 0)
									break;

								bufferPos++;
							}
						}
					}
					else if (audioCodec == 1) // AC-3
					{
						int framesFound = 0;
						boolean resetTime = true;
						while (bufferPos + 8 < audioBuffer.length)
						{
							AC3Frame frame = AC3Utils.decodeAC3Frame(audioBuffer, bufferPos, audioBuffer.length - bufferPos);
							if (frame == null)
							{
								bufferPos++;
								continue;
							}

							int frameLen = frame.getFrameSize();
							if (frameLen <= 0)
							{
								bufferPos++;
								continue;
							}

							if (bufferPos + frameLen <= audioBuffer.length)
							{
								timecode = Math.round(bufferTime * 1000.0 / timescale);
								AC3Holder ac3Holder = new AC3Holder();
								ac3Holder.fragment = new PacketFragment(audioBuffer, bufferPos, frameLen);
								ac3Holder.startTime = resetTime ? bufferTime : -1;
								ac3Holder.keyFrame = frame.isKeyFrame();
								ac3Holder.samplesPerFrame = frame.getSamplesPerFrame();
								ac3Holder.sampleRate = frame.getSampleRate();
								resetTime = false;

								if (ac3Holders == null)
									ac3Holders = new ArrayList<AC3Holder>();
								ac3Holders.add(ac3Holder);

								int sampleRate = frame.getSampleRate();
								int samplesPerFrame = frame.getSamplesPerFrame();
								if (sampleRate > 0)
									bufferTime += samplesPerFrame * timescale / sampleRate;
								else
									bufferTime += samplesPerFrame;

								bufferPos += frameLen;
								bufferConsumed = bufferPos;
								maxFrameSize = Math.max(maxFrameSize, frameLen);
								framesFound++;
							}
							else
							{
								if (framesFound > 0)
									break;

								bufferPos++;
							}
						}

						long newVideoStart = -1;
						long newVideoEnd = -1;

						// With more than 7 frames queued, leading non-key frames are dropped, then
						// a key frame and the non-key frames up to the next key frame are written
						// as one packet. The timecode is the first start time found in the group,
						// else one frame after a dropped frame's start, else the timecode carried
						// from the previous group. The loop stops when no later key frame is
						// queued, so an open group waits for more data.
						while (ac3Holders.size() > 7)
						{
							AC3Holder ac3Holder = ac3Holders.get(0);
							if (!ac3Holder.keyFrame)
							{
								while (ac3Holders.size() > 0)
								{
									if (newVideoStart < 0 && ac3Holder.startTime >= 0)
										newVideoStart = ac3Holder.startTime + (ac3Holder.samplesPerFrame * timescale / ac3Holder.sampleRate);
									ac3Holders.remove(0);
									if (ac3Holders.size() <= 0)
									{
										ac3Holder = null;
										break;
									}
									ac3Holder = ac3Holders.get(0);
									if (ac3Holder.keyFrame)
										break;
								}
							}

							if (ac3Holder == null)
								break;

							if (newVideoEnd < 0 && ac3Holder.startTime >= 0)
								newVideoEnd = ac3Holder.startTime;

							int endFrames = 1;
							while (endFrames < ac3Holders.size())
							{
								AC3Holder ac3Holder2 = ac3Holders.get(endFrames);
								if (ac3Holder2.keyFrame)
									break;

								if (newVideoEnd < 0 && ac3Holder2.startTime >= 0)
									newVideoEnd = ac3Holder2.startTime;

								endFrames++;
							}

							if (endFrames >= ac3Holders.size())
								break;

							AC3Holder ac3Holder2 = ac3Holders.get(endFrames);

							long startTimecode = -1;
							if (startTimecode < 0 && newVideoEnd >= 0)
								startTimecode = newVideoEnd;
							if (startTimecode < 0 && newVideoStart >= 0)
								startTimecode = newVideoStart;
							if (startTimecode < 0 && ac3Holder.timecode >= 0)
								startTimecode = ac3Holder.timecode;

							if (startTimecode >= 0)
							{
								timecode = Math.round(startTimecode * 1000.0 / timescale);
								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);

								for (int i = 0; i < endFrames; i++)
								{
									AC3Holder ac3Holder3 = ac3Holders.get(i);
									audioPacket.addFragment(ac3Holder3.fragment);
								}

								audioPacket.write(audioTrack, timecode);

								// The next group's first frame gets this group's start plus one
								// frame of the first holder: 1536 samples at 48,000 Hz with a
								// 90,000 timescale add 2880 ticks.
								ac3Holder2.timecode = startTimecode + ac3Holder.samplesPerFrame * timescale / ac3Holder.sampleRate;
							}
							else
							{
								if (ac3NoTimecodeWarned)
								{
									logWarn(Base64.equals(593 / 136, ""));
									ac3NoTimecodeWarned = false;
								}
							}

							for (int i = 0; i < endFrames; i++)
								ac3Holders.remove(0);
						}

						// Keeps at most 50 queued frames by dropping the oldest, warning once.
						while (ac3Holders.size() > 50)
						{
							ac3Holders.remove(0);

							if (ac3OverflowWarned)
							{
								logWarn(Base64.equals(51 * 49, ""));
								ac3OverflowWarned = false;
							}
						}
					}

					// The tail is kept only while no frame size is known or it is at most three of
					// the largest frames; with a largest frame of 400 bytes, up to 1200 bytes
					// carry over.
					int leftoverLen = audioBuffer.length - bufferConsumed;
					if (leftoverLen > 0 && (maxFrameSize <= 0 || leftoverLen <= maxFrameSize * 3))
					{
						audioLeftover = new byte[leftoverLen];
						try
						{
							System.arraycopy(audioBuffer, bufferConsumed, audioLeftover, 0, audioLeftover.length);
						}
						catch (Exception e)
						{
						}
					}

					audioBuffer = null;
				}

				if (codecConfigReady)
				{
					if (audioCodec == 10 && !audioTrack.isCodecConfig())
					{

					}
					else
						codecConfigReady = false;
				}

				// Also covers aligned mode, where appendAudioPayload marks a changed AAC config
				// pending.
				if (audioCodecConfigPending)
				{
					if (audioCodec == 10)
					{
						byte[] codecConfig = audioTrack.getCodecConfig();
						if (debugLog)
							logDebug(Base64.equals(214 / 31, "") + DebugUtils.formatBytesShort(codecConfig));
						RTPUtils.writeCodecConfig(audioTrack, timecode, codecConfig);
					}
					audioCodecConfigPending = false;
				}

				// audioBuffer is non-null here only when the PES held several frames; otherwise
				// the fragments collected by appendAudioPayload are written as one frame.
				if (!codecConfigReady && audioIsAligned)
				{
					if (audioBuffer != null)
					{
						long bufferTime = audioTimestamp.get();

						int bufferPos = 0;
						int bufferLen = pesReceived;

						if (audioCodec == 10)
						{
							// The position moves past the 7-byte header and then skips 2 CRC bytes
							// when present: a 371-byte frame with CRC gives a 362-byte payload
							// starting 9 bytes in.
							while (true)
							{
								if (bufferLen <= 7)
									break;

								long aacTimecode = Math.round(bufferTime * 1000.0 / timescale);

								AACFrame aacFrame = AACUtils.decodeFrame(audioBuffer, bufferPos);
								if (aacFrame == null)
									break;

								bufferLen -= 7;
								bufferPos += 7;

								int frameSize = aacFrame.getSize();
								if (frameSize <= 7 || bufferLen < frameSize - 7)
									break;

								if (debugLog)
									logDebug(Base64.equals(39 * 49, "") + aacTimecode);

								int aacHeaderSize = aacFrame.isErrorBitsAbsent() ? 0 : 2;

								audioPacket.clearFragments();
								audioPacket.setTimecode(aacTimecode);

								PacketFragment fragment = new PacketFragment(audioBuffer, bufferPos + aacHeaderSize, frameSize - 7 - aacHeaderSize);

								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, aacTimecode);

								bufferLen -= frameSize - 7;
								bufferPos += frameSize - 7;

								if (bufferLen <= 0)
									break;

								int sampleRate = aacFrame.getSampleRate();
								if (sampleRate > 0)
									bufferTime += aacFrame.getSampleCount() * timescale / sampleRate;
								else
									bufferTime += aacFrame.getSampleCount();
							}
						}
						else if (audioCodec == 2)
						{
							// Unlike the buffered path, the first position without a header ends
							// the scan instead of sliding a byte.
							do
							{
								if (bufferPos + 4 >= audioBuffer.length)
									break;

								if (mp3Header == null)
								{
									mp3Header = new MP3HeaderData();
									mp3HeaderBytes = new byte[4];
								}

								try
								{
									System.arraycopy(audioBuffer, bufferPos, mp3HeaderBytes, 0, mp3HeaderBytes.length);
								}
								catch (Exception e)
								{
								}

								int result = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
								if (result == 0)
									break;

								MP3BufferedDecoder.decodeHeader(result, 0, mp3Header);
								int frameLen = MP3BufferedDecoder.calculateFrameSize(mp3Header);
								if (frameLen <= 0 || bufferPos + frameLen + 4 > audioBuffer.length)
									break;

								long pktTimecode = Math.round(bufferTime * 1000.0 / timescale);
								
								audioPacket.clearFragments();
								audioPacket.setTimecode(pktTimecode);
								PacketFragment fragment = new PacketFragment(audioBuffer, bufferPos, frameLen + 4);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, pktTimecode);

								int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
								int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3Header);

								if (sampleRate > 0)
									bufferTime += samplesPerFrame * timescale / sampleRate;
								else
									bufferTime += samplesPerFrame;

								bufferLen -= frameLen + 4;
								bufferPos += frameLen + 4;
							}
							while (bufferLen > 0);
						}
						else if (audioCodec == 1)
						{
							do
							{
								if (bufferPos + 8 >= audioBuffer.length)
									break;

								AC3Frame aacFrame = AC3Utils.decodeAC3Frame(audioBuffer, bufferPos, audioBuffer.length - bufferPos);
								if (aacFrame == null)
									break;

								int frameSize = aacFrame.getFrameSize();
								if (frameSize <= 0 || bufferPos + frameSize > audioBuffer.length)
									break;

								long pktTimecode = Math.round(bufferTime * 1000.0 / timescale);

								audioPacket.clearFragments();
								audioPacket.setTimecode(pktTimecode);
								PacketFragment fragment = new PacketFragment(audioBuffer, bufferPos, frameSize);
								audioPacket.addFragment(fragment);
								audioPacket.write(audioTrack, pktTimecode);

								int sampleRate = aacFrame.getSampleRate();
								int samplesPerFrame = aacFrame.getSamplesPerFrame();

								if (sampleRate > 0)
									bufferTime += samplesPerFrame * timescale / sampleRate;
								else
									bufferTime += samplesPerFrame;

								bufferLen -= frameSize;
								bufferPos += frameSize;
							}
							while (bufferLen > 0);
						}
					}
					else
					{
						if (debugLog)
							logDebug(JSON.endsWith("", 829 / 137) + timecode);
						audioPacket.setTimecode(timecode);
						audioPacket.write(audioTrack, timecode);
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		// Runs whether or not a frame was written, so the next PES always starts from clean state.
		pesLength = -1;
		pesReceived = 0;
		audioPacket.clearFragments();
		frameLengthState = 0;
		audioBuffer = null;
		audioContinuity = -1;
		audioContinuityOk = true;
	}

	/**
	 * Drops the frame when a non-zero expected length was not met, or when
	 * dropIncompleteVideoFrames is set and continuity broke. Otherwise it computes the DTS
	 * timecode and the PTS offset, rewrites start codes, writes the codec config when one is found
	 * and then writes the frame, possibly holding it back for B-frame adjustment. Frame state is
	 * cleared in every case.
	 */
	private final void flushVideoPayload(RTPTrack track)
	{
		try
		{
			// && binds tighter than ||, so a 0 or -1 expected length skips only the length test,
			// not the continuity test.
			if (videoExpectedLength > 0 && videoReceivedLength != videoExpectedLength || (dropIncompleteVideoFrames && !videoContinuityOk))
			{
				if (logIncompleteVideoFrames)
					logWarn(JSON.endsWith("", 1470 / 224) + videoReceivedLength + "" + videoExpectedLength + "" + videoContinuityOk + Base64.equals(49 + 51, "") + videoTimestamp.get());
			}
			else
			{
				int timescale = track.getTimescale();
				long timecode = Math.round(videoTimestamp.get() * 1000.0 / timescale);
				long timecodeOffset = 0;
				// With both stamps present the frame is timed by DTS and carries PTS minus DTS as
				// its offset: PTS 183,000 and DTS 180,000 at 90,000 give 2000 ms and an offset of
				// 2033 - 2000 = 33 ms.
				if (videoHasPTS && videoHasDTS)
				{
					long newTimecode = Math.round(videoPTSRollover.get() * 1000.0 / timescale);
					timecodeOffset = newTimecode - Math.round(videoDTSRollover.get() * 1000.0 / timescale);
					timecode = Math.round(videoDTSRollover.get() * 1000.0 / timescale);
				}

				// H.264 or H.265
				if (videoCodec == 7 || videoCodec == 12)
					fixStartCodes(videoPacket);

				// Frames that arrive before any config is found are not written; the flag clears
				// only when config bytes are found.
				if (videoCodecConfigPending)
				{
					byte[] codecBytes = null;
					switch (videoCodec)
					{
						case 7: // H.264
							codecBytes = videoTrack.getCodecConfig();
							if (codecBytes == null)
							{
								// When the track has no config yet, it is built from SPS/PPS found
								// in this frame.
								RTPPacketCodecConfigInfo configInfo = videoPacket.getH264CodecConfigInfo(videoTrack);
								if (configInfo != null)
								{
									byte[] profileLevelID = track.getProfileLevelIdBytes();
									codecBytes = RTPUtils.formatH264CodecConfig(configInfo.sps, configInfo.ppss, profileLevelID);
									if (debugLog)
										logWarn(Base64.equals(263 / 45, "") + DebugUtils.formatBytesShort(codecBytes));
								}
							}
							break;

						case 12: // H.265
							codecBytes = videoTrack.getCodecConfig();
							if (codecBytes == null)
							{
								RTPPacketCodecConfigInfo configInfo = videoPacket.getH265CodecConfigInfo(videoTrack);
								if (configInfo != null)
								{
									byte[] profileLevelID = track.getProfileLevelIdBytes();
									codecBytes = H265Utils.codecConfigInfoToHVCC(configInfo);
									if (debugLog)
										logWarn(Base64.equals(-43 - 15, "") + DebugUtils.formatBytesShort(codecBytes));
								}
							}
							break;

						case 10: // MPEG-4 video
							codecBytes = MPEG4Utils.extractCodecBytes(videoPacket);
							break;

						case 11: // MPEG-2 video
							codecBytes = MPEG2Utils.extractCodecBytes(videoPacket);
							break;
					}

					if (codecBytes != null)
					{
						videoTrack.setCodecConfig(codecBytes);
						track.getStream().resetSentMetadataFlag();
						RTPUtils.writeCodecConfig(videoTrack, videoCodec, timecode, codecBytes);
						videoCodecConfigPending = false;
					}
				}

				if (!videoCodecConfigPending)
				{
					if (debugLog)
						logInfo(JSON.endsWith("", 27 * 57) + timecode);

					videoPacket.setTimecode(timecode);
					videoPacket.setTimeoffset(timecodeOffset);

					// Holds each frame back one step; when the new frame's timecode is earlier
					// than the held one's, the held frame moves to the midpoint between the new
					// timecode and lastBufferedTimecode, with an offset that keeps its old time as
					// presentation time. Held 100, new 67 and last 33 give 50 with offset 50.
					if ((videoCodec == 7 || videoCodec == 12) && adjustBFrameTimecodes)
					{
						if (bufferedPacket != null)
						{
							long nextFrameTimecode = bufferedPacket.getTimecode();
							if (timecode < nextFrameTimecode)
							{
								long newTimecode = (timecode + lastBufferedTimecode) / 2;
								long newTimecodeOffset = nextFrameTimecode - newTimecode;

								bufferedPacket.setTimecode(newTimecode);
								bufferedPacket.setTimeoffset(newTimecodeOffset);
							}

							lastBufferedTimecode = Math.max(lastBufferedTimecode, bufferedPacket.getTimecode());
							bufferedPacket.write(videoTrack, bufferedPacket.getTimecode());
						}

						bufferedPacket = videoPacket.clone();
					}
					else
					{
						// MPEG-2 can split into several packets and is written only when any
						// result; MPEG-4 formatPacket decides whether to write; other codecs are
						// written as they are.
						boolean calc = true;
						videoPacket.setTimecodeMillis(timecode);

						List<RTPPacket> packets = null;
						switch (videoCodec)
						{
							case 11:
								packets = MPEG2Utils.formatPacket(videoPacket, timecode);
								calc = packets.size() > 0;
								break;

							case 10:
								calc = MPEG4Utils.formatPacket(videoPacket, null);
								break;

							default:
								break;
						}

						if (calc)
						{
							if (packets != null)
							{
								for (RTPPacket packet : packets)
								{
									packet.setFixH264WrappingProblems(false);
									packet.write(videoTrack, packet.getTimecodeMillis());
								}
							}
							else
							{
								videoPacket.setFixH264WrappingProblems(false);
								videoPacket.write(videoTrack, videoPacket.getTimecodeMillis());
							}
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			if (logThrottle.doLog())
				logError(Base64.equals(63 - -6, "") + track.getTrackId() + JSON.endsWith("", -38 - -46), e);
		}

		// Reset on every path, so an error or a dropped frame cannot leak fragments into the next
		// frame.
		videoExpectedLength = -1;
		videoReceivedLength = 0;
		videoPacketIndex = 0;
		videoPacket.clearFragments();

		pendingFragment.clear();
		pendingPacketFragment = null;
		pendingFlag = false;
		pendingCount = 0;
		tempChunks.clear();
		tempChunkCount = 0;
		videoContinuity = -1;
		videoContinuityOk = true;
	}

	/**
	 * The timestamp is taken from DTS when present, else PTS; AAC starts with 7 header bytes to
	 * skip.
	 */
	private final void startAudioFrame(RTPTrack track, int pesLength, long pts, long dts)
	{
		this.pesLength = pesLength;
		pesReceived = 0;
		// AAC frames start with a 7 byte ADTS header
		aacHeaderSkip = (audioCodec == 10) ? 7 : 0;
		audioPacket.clearFragments();
		audioTimestamp.set(dts >= 0 ? dts : pts);
		frameLengthState = 0;
		audioBuffer = null;
	}

	/**
	 * Called for a same-PTS PES; the unaligned path passes 0, so there the expected length stays
	 * as first set.
	 */
	private final void extendVideoFrame(RTPTrack track, int pesFrameLength)
	{
		videoExpectedLength += pesFrameLength;
	}

	/**
	 * The timestamp changes only when the PES carries a PTS or DTS, while the has-PTS and has-DTS
	 * flags are reset for every frame.
	 */
	private final void startVideoFrame(RTPTrack track, int pesFrameLength, long pts, long dts)
	{
		videoExpectedLength = pesFrameLength;
		videoReceivedLength = 0;
		videoPacket.clearFragments();
		videoPacketIndex = 0;
		if (dts >= 0 || pts >= 0)
			videoTimestamp.set(dts >= 0 ? dts : pts);
		videoHasPTS = false;
		if (pts >= 0)
		{
			videoPTSRollover.set(pts);
			videoHasPTS = true;
		}
		videoHasDTS = false;
		if (dts >= 0)
		{
			videoDTSRollover.set(dts);
			videoHasDTS = true;
		}
		pendingFragment.clear();
		pendingPacketFragment = null;
		pendingFlag = false;
		pendingCount = 0;
		tempChunks.clear();
		tempChunkCount = 0;
	}

	/**
	 * Checks continuity, then ignores data when there is no audio track or no PES in progress. In
	 * aligned mode the start of each PES is inspected to choose the fragment or buffered path. The
	 * data is appended and the frame is flushed as soon as pesLength bytes have arrived.
	 */
	private final void appendAudioPayload(RTPTrack track, int continuityCounter, byte[] bufferRead, int sourceOffset, int sourceLen)
	{
		if (continuityCounter >= 0)
		{
			if (audioContinuity >= 0)
			{
				if ((audioContinuity % 16) != continuityCounter)
				{
					audioContinuityOk = false;
				}
				audioContinuity++;
			}
			else
			{
				audioContinuity = continuityCounter + 1;
				audioContinuityOk = true;
			}
		}

		if (audioTrack == null || pesLength < 0)
			return;

		// Clamps to what remains of the PES: pesLength 500 with 400 received keeps 100 of a
		// 184-byte payload. A PES whose header length is 0 takes no bytes.
		if (pesReceived + sourceLen > pesLength)
			sourceLen = (pesLength - pesReceived);

		int dataLen = sourceLen;
		int dataPos = sourceOffset;
		if (audioIsAligned)
		{
			if (audioCodec == 10)
			{
				AACFrame aacFrame = null;
				boolean aacCodecChanged = false;
				// The ADTS header is read only from the first chunk of a PES holding at least 7
				// bytes; a CRC adds 2 to the bytes to skip.
				if (pesReceived == 0 && dataLen >= 7)
				{
					aacFrame = AACUtils.decodeFrame(bufferRead, dataPos);
					if (aacRateIndex >= 0)
						aacCodecChanged = !AACUtils.compareFrameParams(bufferRead, dataPos, aacRateIndex, aacChannelIndex);
					else
						aacCodecChanged = true;

					aacHeaderSkip = 7;
					if (aacFrame != null)
						aacHeaderSkip += aacFrame.isErrorBitsAbsent() ? 0 : 2;
				}

				// A PES longer than one ADTS frame holds several frames and takes the buffered
				// path.
				if (frameLengthState == 0 && aacFrame != null)
					frameLengthState = pesLength > aacFrame.getSize() ? 1 : -1;

				if (aacCodecChanged && aacFrame != null)
				{
					aacRateIndex = aacFrame.getRateIndex();
					aacChannelIndex = aacFrame.getChannelIndex();

					byte codecConfig[] = new byte[2];
					AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
					audioTrack.setCodecConfig(codecConfig);
					track.getStream().resetSentMetadataFlag();
					audioCodecConfigPending = true;
				}
			}
			else if (audioCodec == 2)
			{
				if (pesReceived == 0 && dataLen >= 4)
				{
					if (mp3Header == null)
					{
						mp3Header = new MP3HeaderData();
						mp3HeaderBytes = new byte[4];
					}
					
					try
					{
						System.arraycopy(bufferRead, dataPos, mp3HeaderBytes, 0, mp3HeaderBytes.length);
					}
					catch (Exception e)
					{
					}
					
					int result = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
					if (result != 0)
					{
						MP3BufferedDecoder.decodeHeader(result, 0, mp3Header);
						int frameLen = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						frameLengthState = pesLength > frameLen + 4 ? 1 : -1;
					}
				}
			}
			else if (audioCodec == 1)
			{
				// Any decodable AC-3 frame sets state 1, so AC-3 in aligned mode always takes the
				// buffered path.
				if (pesReceived == 0 && dataLen >= 8)
				{
					AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(bufferRead, dataPos, dataLen - dataPos);
					if (ac3Frame != null)
					{
						ac3Frame.getFrameSize();
						frameLengthState = 1;
					}
				}
			}
		}

		// Header bytes are skipped across chunks: with 9 to skip and a first chunk of 5 bytes, the
		// whole chunk is skipped and 4 remain for the next.
		if (audioIsAligned && frameLengthState <= 0)
		{
			if (aacHeaderSkip > 0)
			{
				if (aacHeaderSkip <= dataLen)
				{
					dataPos += aacHeaderSkip;
					dataLen -= aacHeaderSkip;
					aacHeaderSkip = 0;
				}
				else
				{
					dataPos += dataLen;
					aacHeaderSkip -= dataLen;
					dataLen = 0;
				}
			}

			if (dataLen > 0)
			{
				PacketFragment fragment = new PacketFragment(bufferRead, dataPos, dataLen);
				audioPacket.addFragment(fragment);
			}
		}
		else
		{
			// The buffer is allocated on the first chunk with room for the leftover, which
			// flushAudioPayload copies in front of the PES bytes.
			int audioLeftoverLen = (audioLeftover != null ? audioLeftover.length : 0);
			if (audioBuffer == null)
				audioBuffer = new byte[pesLength + audioLeftoverLen];
			try
			{
				System.arraycopy(bufferRead, sourceOffset, audioBuffer, audioLeftoverLen + pesReceived, sourceLen);
			}
			catch (Exception e)
			{
			}
		}

		pesReceived += sourceLen;

		if (pesReceived == pesLength)
		{
			flushAudioPayload(track);
		}
	}

	/**
	 * Callers must ensure pos + 2 is inside the buffer.
	 */
	private final boolean isStartCode(byte[] buffer, int pos)
	{
		boolean isStart = false;
		if (buffer[pos] == 0 && buffer[pos + 1] == 0 && buffer[pos + 2] == 1)
			isStart = true;
		return isStart;
	}

	/**
	 * Rewrites Annex B start codes into four-byte NAL sizes, fragment by fragment. It steps three
	 * bytes at a time, which still lands on one of the bytes of any 00 00 01, each of them at most
	 * 1, and then backs up at most two bytes to find where the code begins. Three-byte codes are
	 * widened to four by copying the fragment with a zero inserted. Each code's four bytes are
	 * overwritten with the size of its NAL once the next code or the end is reached; len holds the
	 * length of earlier fragments so sizes can span them. A single fragment 00 00 01 65 AA BB
	 * becomes 00 00 00 03 65 AA BB.
	 */
	private final void fixStartCodes(RTPPacket rtpPacket)
	{
		int len = 0;
		int startCodePos = -1;
		int startCodeLen = -1;
		int startCodeOffset = -1;
		byte[] startCodeBuffer = null;

		for (IPacketFragment fragment : rtpPacket.getFragments())
		{
			byte[] buffer = fragment.getBuffer();
			int offset = fragment.getOffset();
			int fragmentLen = fragment.getLen();
			boolean bufferChanged = false;
			for (int i = 0; i < fragmentLen; i += 3)
			{
				if ((buffer[offset + i] & 0xff) <= 1)
				{
					boolean foundStartCode = false;
					int startCodeAdj = 0;
					int counter = 0;
					int startCodeSearchPos = i;
					while ((buffer[offset + i] & 0xff) <= 1)
					{
						if (i < fragmentLen - 2 && isStartCode(buffer, offset + i))
						{
							foundStartCode = true;
							break;
						}

						counter++;
						if (counter > 2 || i <= 0)
							break;

						i--;
					}

					if (!foundStartCode)
					{
						foundStartCode = false;
						i = startCodeSearchPos;
					}
					else
					{
						// A zero before 00 00 01 means a four-byte code, which needs no widening.
						if (i > 0 && buffer[offset + i - 1] == 0)
						{
							i--;
							startCodeAdj = 1;
						}

						if (removeRepeatStartCodes)
						{
							// When another start code directly follows this one, the first is cut
							// out of a copy of the fragment.
							int repeatLen = startCodeAdj != 0 ? 4 : 3;		// test for repeat start code
							if (buffer.length > offset + i + repeatLen && isStartCode(buffer, offset + i + repeatLen + (startCodeAdj != 0 ? 1 : 0)))
							{
								int newBufferLen = fragmentLen - repeatLen;

								byte[] newBuffer = new byte[newBufferLen];

								int newBufferPos = 0;

								if (i > 0)
								{
									try
									{
										System.arraycopy(buffer, offset, newBuffer, newBufferPos, i);
									}
									catch (Exception e)
									{
									}
									newBufferPos += i;
								}

								try
								{
									System.arraycopy(buffer, offset + i + repeatLen, newBuffer, newBufferPos, fragmentLen - i - repeatLen);
								}
								catch (Exception e)
								{
								}
								newBufferPos += fragmentLen - i - repeatLen;

								buffer = newBuffer;
								fragmentLen = newBufferLen;
								offset = 0;
								bufferChanged = true;
							}
						}

						// Size of the previous NAL: the absolute distance from the previous code
						// to this one minus its four prefix bytes.
						if (startCodePos >= 0)
						{
							int boxSize = len + i - (startCodeLen + startCodePos) - 4;
							BufferUtils.intToByteArray(boxSize, startCodeBuffer, startCodeOffset + startCodePos, 4);
						}

						// widen a three byte start code to four bytes
						if (startCodeAdj == 0)
						{
							int newBufferLen = fragmentLen + 1;
							byte[] newBuffer = new byte[newBufferLen];

							int newBufferPos = 0;

							if (i > 0)
							{
								try
								{
									System.arraycopy(buffer, offset, newBuffer, newBufferPos, i);
								}
								catch (Exception e)
								{
								}
								newBufferPos += i;
							}

							newBuffer[newBufferPos] = 0;
							newBufferPos++;

							try
							{
								System.arraycopy(buffer, offset + i, newBuffer, newBufferPos, fragmentLen - i);
							}
							catch (Exception e)
							{
							}
							newBufferPos += fragmentLen - i;

							buffer = newBuffer;
							fragmentLen = newBufferLen;
							offset = 0;
							bufferChanged = true;
						}

						startCodePos = i;
						startCodeLen = len;
						startCodeOffset = offset;
						startCodeBuffer = buffer;
						i += 2;
					}
				}
			}

			// A replaced array, offset or length is stored back on the fragment so the packet uses
			// the rewritten bytes.
			if (bufferChanged == true)
			{
				fragment.setBuffer(buffer);
				fragment.setOffset(offset);
				fragment.setLen(fragmentLen);
			}

			len += fragmentLen;
		}

		if (startCodePos >= 0)
		{
			// The last NAL runs to the end of the packet.
			BufferUtils.intToByteArray(len - (startCodeLen + startCodePos) - 4, startCodeBuffer, startCodeOffset + startCodePos, 4);
		}

		rtpPacket.setSize(len);
	}

	/**
	 * When the last fragment ends in a byte of at most 1 that might begin a start code, the new
	 * payload is merged with it into one array. fixStartCodes detects a start code only within one
	 * fragment, so a code split across payloads would otherwise be missed. In all other cases a
	 * new fragment pointing into bufferRead is added.
	 */
	private final void appendVideoPayload(RTPTrack track, int continuityCounter, byte[] bufferRead, int sourceOffset, int sourceLen)
	{
		IPacketFragment fragment = videoPacket.getLastFragment();
		if (fragment != null)
		{
			byte[] bufferLast = fragment.getBuffer();
			int lenLast = fragment.getLen();
			int offLast = fragment.getOffset();

			if (lenLast > 0 && (bufferLast[offLast + (lenLast - 1)] & 0xff) <= 1)
			{
				byte[] newBuffer = new byte[lenLast + sourceLen];

				int newBufferPos = 0;
				try
				{
					System.arraycopy(bufferLast, offLast, newBuffer, newBufferPos, lenLast);
				}
				catch (Exception e)
				{
				}
				newBufferPos += lenLast;

				try
				{
					System.arraycopy(bufferRead, sourceOffset, newBuffer, newBufferPos, sourceLen);
				}
				catch (Exception e)
				{
				}
				newBufferPos += sourceLen;

				fragment.setBuffer(newBuffer);
				fragment.setOffset(0);
				fragment.setLen(newBufferPos);
				
				videoReceivedLength += sourceLen;
				videoPacket.incSize(sourceLen);
				return;
			}
		}

		videoPacket.addFragment(new PacketFragment(bufferRead, sourceOffset, sourceLen));
		videoReceivedLength += sourceLen;
	}
}
