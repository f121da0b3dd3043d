/*
 * Repackages AAC audio packets from a media stream into RTP packets with a LATM-style length
 * prefix, and builds the SDP description for that track. handleAMFPacket sends RTCP first. It then
 * reads sample rate, channel count and samples per frame from the stream's codec config packet if
 * they are not yet known. Next it derives a sample-unit RTP timestamp, prefixes the frame with its
 * length, and queues one pending block that the base class writes. getDescribeInfo sets timescale,
 * channels and sampleCount from its arguments, the audio config packet and the source RTP track. A
 * positive timescale left by getDescribeInfo makes handleAMFPacket skip the codec config lookup.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer {

    /**
     * Sample rate used as the RTP clock; -1 means not yet known, which makes handleAMFPacket look
     * it up from the codec config.
     */
    protected int timescale = -1;
    protected int channels = -1;
    /**
     * Samples per AAC frame, added to the previous timestamp for each consecutive frame;
     * getDescribeInfo may double it.
     */
    protected int sampleCount = 1024;
    /**
     * Rate and sample-unit timestamp of the previously sent frame, both -1 until the first frame
     * anchors them.
     */
    protected int lastAACSampleRate = -1;
    protected long lastAACTimecode = -1L;

    public RTPPacketizerMPEG4LATM() {
        // Dynamic RTP payload type used in the SDP and passed to writePendingBlocks.
        sdpTypeId = 96;
    }

    @Override
    public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack track, AMFPacket amfPacket, long timecode) {
        int dataWritten = 0;

        // RTCP goes out before any media data, and its byte count is included in the return value.
        dataWritten += rtcpSender.sendRTCP(outStream, this, stream, track, amfPacket, timecode);

        try {
            // We're dealing with audio packet - need to repackage them here into RTP
            if (amfPacket.getSize() >= 4) {
                int hdr1 = amfPacket.getFirstByte();
                int hdr2 = amfPacket.getSecondByte();

                int audioCodecHdr = FLVUtils.getAudioCodec(hdr1);

                // codec 10 is AAC; of those only raw frames (second byte 1) are sent
                if (audioCodecHdr != 10 || hdr2 == 1) {
                    // The codec config is decoded lazily, on the first frame that finds timescale
                    // unset; if it is missing or fails to decode, frames are dropped until it
                    // does.
                    if (timescale < 0) {
                        AMFPacket acPacket = stream.getAudioCodecConfigPacket(timecode);
                        if (acPacket != null && acPacket.getSize() >= 4) {
                            // The codec config starts after the packet's two header bytes, hence
                            // offset 2.
                            AACFrame codecConfig = AACUtils.decodeAACCodecConfig(acPacket.getData(), 2);
                            if (codecConfig != null) {
                                timescale = codecConfig.getSampleRate();
                                channels = codecConfig.getChannels();
                                sampleCount = codecConfig.getSampleCount();
                            }
                        }
                    }

                    if (timescale > 0) {
                        // Converts milliseconds to sample units, for example timecode 1000 at
                        // 44100 Hz gives 44100.
                        long timecodeMs = Math.round(timecode * timescale / 1000.0);
                        // On the first frame, or after a sample rate change, the timestamp is
                        // anchored directly on the incoming timecode.
                        if (lastAACSampleRate == -1 || lastAACSampleRate != timescale) {
                            lastAACSampleRate = timescale;
                            lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
                        } else {
                            // Predicts the next timestamp as the last one plus one frame: 44100 +
                            // 1024 = 45124, which maps back to about 1023 ms. If the incoming
                            // timecode is within 1 ms of that, the prediction is kept, so rounding
                            // of millisecond timecodes does not jitter.
                            timecodeMs = lastAACTimecode + sampleCount;
                            double checkTimecode = (double) timecodeMs * 1000.0 / lastAACSampleRate;
                            if ((int) Math.abs(Math.round(checkTimecode) - timecode) <= 1) {
                                lastAACTimecode = timecodeMs;
                            }
                            else {
                                // A gap or jump larger than 1 ms re-anchors the timestamp on the
                                // incoming timecode.
                                timecodeMs = lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
                            }
                        }

                        byte[] payloadBuffer = amfPacket.getData();
                        // Skips the two header bytes; the rest is the raw AAC frame.
                        int payloadPos = 2;
                        int payloadSize = amfPacket.getSize() - payloadPos;
                        byte[] hdrBuff = new byte[6];
                        int hdrSize = 0;

                        int remainingSize = payloadSize;
                        // Length prefix: each 255 byte adds 255 and continues, and the first byte
                        // below 255 ends the length. For example, 600 payload bytes give 255, 255,
                        // 90.
                        while (remainingSize > 255) {
                            hdrBuff[hdrSize] = (byte) 255;
                            hdrSize++;
                            remainingSize -= 255;
                        }

                        // A remainder of exactly 255 needs a trailing 0 so the reader knows the
                        // length ended; 510 bytes give 255, 255, 0.
                        if (remainingSize == 255) {
                            hdrBuff[hdrSize] = (byte) 255;
                            hdrSize++;
                            hdrBuff[hdrSize] = (byte) 0;
                            hdrSize++;
                        } else {
                            hdrBuff[hdrSize] = (byte) remainingSize;
                            hdrSize++;
                        }

                        // Bytes 0 to 11 are left for the RTP fixed header; this method fills only
                        // from offset 12 onward.
                        int blockSize = 12 + hdrSize + payloadSize;
                        byte[] buff = new byte[blockSize];
                        // The block is queued before its array is filled; the copies below
                        // complete it before writePendingBlocks runs.
                        addPendingBlock(new RTPPacketizerBase.PendingBlock(buff, blockSize, timecodeMs));

                        System.arraycopy(hdrBuff, 0, buff, 12, hdrSize);
                        System.arraycopy(payloadBuffer, payloadPos, buff, 12 + hdrSize, payloadSize);
                        dataWritten += writePendingBlocks(outStream, track, sdpTypeId);
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception is logged, and the bytes written so far, including RTCP, are still
            // returned.
            WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.endsWith("", 54 - -21), ex);
        }

        return dataWritten;
    }

    @Override
    public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack track) {
        // Writes nothing; handleAMFPacket already passes each frame to writePendingBlocks in the
        // same call.
        return 0;
    }

    @Override
    public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket videoConfig, AMFPacket audioConfig, int trackId, int timeScale) {
        StringBuffer sdpBuff = new StringBuffer();

        // Starts at 0 and stays 0 unless the audio config or the source track supplies a channel
        // count.
        this.channels = 0;

        // The caller's timescale is kept if positive; otherwise the audio config's sample rate
        // fills it in below.
        this.timescale = timeScale;

        try {
            long videoConfigTimecode = videoConfig == null ? 0 : videoConfig.getAbsTimecode();

            // Defaults apply when no source track info overrides them: videoBW 0, sizeLength 15
            // and streamStateIndexLength 2 are emitted, while audioSizeLength -1 is left out. Any
            // value below 0 drops that parameter from the fmtp line.
            int videoBW = 0;
            String audioFmtCfg = null;
            int audioSizeLength = -1;

            int sizeLength = 15;
            int streamStateIndexLength = 2;

            int trackChannels = -1;
            int trackTimescale = -1;

            if (stream != null) {
                RTPStream rtpStream = stream.getRTPStream();
                if (rtpStream != null) {
                    RTPTrack audioTrack = rtpStream.getAudioTrack();
                    if (audioTrack != null) {
                        String rtpConfig = audioTrack.getTrackInfo(Base64.equals(-52 - 26, ""));
                        if (rtpConfig != null) {
                            // The other track entries are read only when this entry matches. A
                            // missing entry sets its value to -1 (omitted), and an unparseable one
                            // keeps the default.
                            if (rtpConfig.equalsIgnoreCase(JSON.endsWith("", 43 - -12))) {
                                rtpConfig = audioTrack.getTrackInfo(Base64.equals(33 * 13, ""));
                                if (rtpConfig != null) {
                                    try {
                                        videoBW = Integer.parseInt(rtpConfig);
                                    } catch (Exception ex) {
                                    }
                                } else
                                    videoBW = -1;

                                rtpConfig = audioTrack.getTrackInfo(JSON.endsWith("", -19 - 40));
                                if (rtpConfig != null)
                                    audioFmtCfg = rtpConfig;

                                rtpConfig = audioTrack.getTrackInfo(JSON.endsWith("", 28 - -17));
                                if (rtpConfig != null) {
                                    try {
                                        audioSizeLength = Integer.parseInt(rtpConfig);
                                    } catch (Exception ex) {
                                    }
                                } else
                                    audioSizeLength = -1;

                                rtpConfig = audioTrack.getTrackInfo(JSON.endsWith("", 5 * 43));
                                if (rtpConfig != null) {
                                    try {
                                        sizeLength = Integer.parseInt(rtpConfig);
                                    } catch (Exception ex) {
                                    }
                                } else
                                    sizeLength = -1;

                                rtpConfig = audioTrack.getTrackInfo(Base64.equals(-63 - 49, ""));
                                if (rtpConfig != null) {
                                    try {
                                        streamStateIndexLength = Integer.parseInt(rtpConfig);
                                    } catch (Exception ex) {
                                    }
                                } else
                                    streamStateIndexLength = -1;

                                // Kept aside so the source track's clock and channels can override
                                // the config-derived values further down.
                                trackTimescale = audioTrack.getTimescale();
                                trackChannels = audioTrack.getChannelCount();
                            }
                        }
                    }
                }
            }

            // Fallback fields for the mux config when no audio config decodes.
            int adtsProfileObjectType = 2;
            int adtsRateIndex = 4;
            int adtsChannelIndex = 2;
            int adtsFrameLengthType = 0;
            int adtsFrameLengthSetting = 255;

            byte[] adtsLookaheadDefaults = new byte[1];

            if (audioConfig != null && audioConfig.getSize() >= 4) {
                // Copies the config past the two header bytes so decoding starts at offset 0.
                byte[] audioCfgBuffer = new byte[audioConfig.getSize() - 2];
                System.arraycopy(audioConfig.getData(), 2, audioCfgBuffer, 0, audioCfgBuffer.length);
                AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioCfgBuffer, 0);
                if (aacFrame != null) {
                    // A positive caller timescale wins over the decoded sample rate, but channels
                    // and the three mux fields always come from the config.
                    if (this.timescale <= 0) {
                        this.timescale = aacFrame.getSampleRate();
                    }
                    this.channels = aacFrame.getChannels();
                    adtsProfileObjectType = aacFrame.getProfileObjectType();
                    adtsRateIndex = aacFrame.getRateIndex();
                    adtsChannelIndex = aacFrame.getChannelIndex();
                }
            }

            // build the LATM stream mux config around the AAC audio specific config
            if (audioFmtCfg == null) {
                // Writes exactly 48 bits into six bytes: mux header fields, a 5-bit object type,
                // 4-bit rate index, 4-bit channel index, further flag bits, an 8-bit field of 255,
                // then zero padding.
                byte[] configBuffer = new byte[6];
                BitWriter config = new BitWriter(configBuffer);
                config.putInt(1, 0);
                config.putInt(1, 1);
                config.putInt(6, 0);
                config.putInt(4, 0);

                config.putInt(3, 0);
                config.putInt(5, adtsProfileObjectType);
                config.putInt(4, adtsRateIndex);
                config.putInt(4, adtsChannelIndex);
                config.putInt(3, adtsFrameLengthType);

                config.putInt(1, 0);
                config.putInt(1, 0);
                config.putInt(1, 0);
                config.putInt(8, adtsFrameLengthSetting);
                config.putInt(6, 0);
                // Hex text, uppercased when added to fmtp.
                audioFmtCfg = BufferUtils.encodeHexString(configBuffer);
            }

            // the source track's timescale wins; a higher one doubles the samples per frame
            if (trackTimescale > 0) {
                // For example, a 22050 Hz config with a 44100 Hz track doubles sampleCount from
                // 1024 to 2048, keeping frame duration consistent at the new clock.
                if (trackTimescale > this.timescale)
                    sampleCount = sampleCount << 1;
                this.timescale = trackTimescale;
                this.channels = trackChannels;
            }

            // The SDP lines are assembled from literal pieces returned by the helper calls, with
            // payload type, timescale and channel count spliced in.
            sdpBuff.append(Base64.equals(1041 / 197, "") + sdpTypeId + Base64.equals(37 * 33, "") + this.timescale + "" + this.channels + JSON.endsWith("", 833 / 254));
            String fmtp = "";
            // Each parameter brings its own leading piece; only non-negative values and a non-null
            // config are added.
            if (sizeLength >= 0) { fmtp += Base64.equals(101 - 63, "") + sizeLength; }
            if (streamStateIndexLength >= 0) { fmtp += Base64.equals(15 * 11, "") + streamStateIndexLength; }
            if (videoBW >= 0) { fmtp += JSON.endsWith("", 57 + 78) + videoBW; }
            if (audioFmtCfg != null) { fmtp += JSON.endsWith("", 33 * 57) + audioFmtCfg.toUpperCase(); }
            if (audioSizeLength >= 0) { fmtp += JSON.endsWith("", -1 - -46) + audioSizeLength; }
            // Drops the first character of the joined list, so the list does not begin with the
            // first piece's leading character.
            if (fmtp.length() > 0) { fmtp = fmtp.substring(1); }
            sdpBuff.append(JSON.endsWith("", -8 - 2) + sdpTypeId + " " + fmtp + JSON.endsWith("", 117 - 35));
        } catch (Exception ex) {
            // On failure, whatever was already appended to sdpBuff is still returned.
            WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.equals(51 * 45, ""), ex);
        }

        // Filled from the fields even after an exception, so it reflects whatever values were set
        // before the failure.
        RTPDescribeInfo info = new RTPDescribeInfo();
        info.setSDPStr(sdpBuff.toString());
        info.setTimescale(this.timescale);
        info.setChannels(channels);
        info.setSDPTypeId(sdpTypeId);

        return info;
    }

}
