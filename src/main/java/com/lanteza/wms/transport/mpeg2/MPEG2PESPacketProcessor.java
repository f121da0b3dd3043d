/*
 * Turns the payload of MPEG-2 transport packets into PES headers and elementary-stream bytes, with
 * the data bytes handed to a subclass through handlePESData. Each packet enters through
 * processMpeg2Packet, which stores it in currentPacket, records its continuity counter, and either
 * forwards or skips the adaptation field. When the packet starts a new unit, the payload is
 * scanned for the 0x000001 start code. Bytes before the start code go out with a null header, and
 * then the PES header is parsed. The rest of the payload follows with that header. findPESHeader,
 * processPESHeader and checkContinuity read currentPacket, so they work only while
 * processMpeg2Packet is running.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

import java.io.IOException;

public abstract class MPEG2PESPacketProcessor implements IMPEG2PacketProcessor
{
    /**
     * Sentinel used for PID and continuityCounter before any packet has set them.
     */
    public static final int INVALID = -1;

    public int PID = INVALID;

    /**
     * Overwritten with each packet's counter by checkContinuity; no comparison with the previous
     * value happens here.
     */
    public int continuityCounter = INVALID;
    public boolean continuityError = false;

    protected IMPEG2StreamListener listener = null;
    protected MPEG2PESPacket pesPacket = new MPEG2PESPacket();
    private boolean debugEnabled = false;
    /**
     * When true, the adaptation field is parsed and passed to the listener; otherwise it is
     * skipped using its length byte.
     */
    private boolean adaptationHeaders = false;
    /**
     * Non-null only during processMpeg2Packet, which clears it on exit.
     */
    protected MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet currentPacket = null;

    @Override
    public void notifyAdaptationHeaders(boolean enable)
    {
    	adaptationHeaders  = enable;
    }
    
    public void setCodec(int codec)
    {
        pesPacket.setCodec(codec);
    }

    public int getCodec()
    {
        return pesPacket.getCodec();
    }

	/**
	 * Called with the number of payload bytes available from the current read position. The header
	 * is null for bytes that precede a start code and for packets that do not start a new unit.
	 */
	public abstract void handlePESData(int pesHeaderLength, MPEG2PESPacket.PESHeader pesHeader);

    public void checkContinuity()
    {
        continuityCounter = currentPacket.continuityCounter;
    }

    /**
     * Reads payload bytes while counting zeros and stops when a 1 follows two zeros. It returns
     * the offset of the first zero of the start code. For payload AA 00 00 01, ofs is 4 at the 01,
     * so 4 - 3 = 1 byte precedes the code. Any exception from payloadRead ends the scan, and the
     * count of bytes read so far is returned. This consumes the payload, so the caller must reset
     * to a mark.
     */
    public int findPESHeader()
    {
        // start code prefix 0x000001
        int consecutiveZeros = 0;
        int ofs = 0;
        try
        {
            while (true)
            {
                int b = currentPacket.payloadRead();
                ++ofs;
                if (b == 0)
                    ++consecutiveZeros;
                else if (b == 1)
                {
                    if (consecutiveZeros == 2)
                    {
                        // Steps back over the two zeros and the 1 so the result points at the
                        // start of the prefix.
                        ofs -= 3;
                        if(listener.logThrottleDoLog())
                        	listener.logDebug(String.format(JSON.endsWith("", 123 + 44),
                        			Integer.valueOf(currentPacket.PID), Integer.valueOf(ofs)));
                        break;
                    }
                    // A 1 that does not follow two zeros breaks any partial prefix.
                    consecutiveZeros = 0;
                }
                else
                    consecutiveZeros = 0;
            }
        } catch (Exception e)
        {
            // not found
        }
        return ofs;
    }

    @Override
    public final void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet) throws IOException
    {
        currentPacket = packet;

        MPEG2PESPacket.PESHeader pesHeader = null;

        // Runs before any payload read, so the counter is recorded even for packets that carry
        // only an adaptation field.
        checkContinuity();

        // adaptation field present
        if ((currentPacket.adaptationFieldControl & 0x02) == 0x2)
        {
            if(adaptationHeaders)
            {
	            AdaptationField aaf = currentPacket.adaptationFieldRead();
	            listener.adaptationFieldAvailable(aaf);            	
            }
            else
            {
	            // The first byte is the adaptation field length; skipping that many bytes lands on
	            // the payload. A length of 0 means only the length byte was present.
	            int len = currentPacket.payloadRead();
	           	if(len>0)
	           		currentPacket.payloadSkip(len);
            }
        }

        // Marks the payload start so findPESHeader's scan can be undone by payloadReset.
        currentPacket.payloadMark();

        if (currentPacket.PUSI)
        {
            // With the position reset to the mark, n is the number of bytes before the start code.
            // These bytes belong to the PES packet already in progress.
            int n = findPESHeader();
            currentPacket.payloadReset();

            // processPESHeader reads from wherever handlePESData leaves the position, so these n
            // bytes are expected to be consumed here.
            if (n > 0)
                handlePESData(n, null);

            // is there still payload ?
            if (currentPacket.payloadAvailable() > 0)
                pesHeader = processPESHeader();
        }

        // Delivers what follows the parsed header, or the whole payload on continuation packets,
        // where pesHeader is still null.
        if (currentPacket.payloadAvailable() > 0)
            handlePESData(currentPacket.payloadAvailable(), pesHeader);

        currentPacket = null;
    }

    /**
     * Reads the 6-byte fixed part: a 3-byte start code, a stream id and a 2-byte length. For the
     * listed ids, the body is read raw. Padding is skipped. Any other id gets the optional header
     * parsed, and length is reduced to the bytes that follow it.
     */
    public MPEG2PESPacket.PESHeader processPESHeader()
    {
        MPEG2PESPacket.PESHeader pesHeader = pesPacket.new PESHeader();

        pesHeader.startCodePrefix = currentPacket.payloadReadInt(3, 0xFFFFFF);
        // A mismatched prefix is only logged; parsing continues at the same position.
        if (pesHeader.startCodePrefix != 0x000001 && listener.logThrottleDoLog()) 
            listener.logWarn(Base64.equals(65 + 22, "") + currentPacket.PID + Base64.equals(92 + 101, "") + pesHeader.startCodePrefix);

        pesHeader.streamId = currentPacket.payloadRead();
        pesHeader.length = currentPacket.payloadReadInt(2, 0xFFFF);

        // In MPEG-2 systems these stream ids (program stream map, private stream 2, ECM, EMM,
        // DSM-CC, type E and the directory) have no optional header, so the entire length is
        // packet data.
        if (pesHeader.streamId == 0xBC
            || pesHeader.streamId == 0xBF
            || pesHeader.streamId == 0xF0
            || pesHeader.streamId == 0xF1
            || pesHeader.streamId == 0xFF
            || pesHeader.streamId == 0xF2
            || pesHeader.streamId == 0xF8)
        {
            pesHeader.packetDataBytes = new byte[pesHeader.length];
            currentPacket.payloadRead(pesHeader.packetDataBytes, 0, pesHeader.length);
        }
        else if (pesHeader.streamId == 0xBE)
        {
            // padding stream
            currentPacket.payloadSkip(pesHeader.length);
        }
        else
        {
            //byte-1
            int b = currentPacket.payloadRead();
            pesHeader.scramblingControl = (b >> 4) & 0x03;
            pesHeader.priority = (b & 0x08) == 0x08;
            pesHeader.dataAlignment = (b & 0x04) == 0x04;
            pesHeader.copyright = (b & 0x02) == 0x02;
            pesHeader.originalOrCopy = (b & 0x01) == 0x01;

            //byte 2
            b = currentPacket.payloadRead();
            // PTS_DTS_flags: 2 means PTS only, 3 means PTS and DTS.
            pesHeader.PTSDTSFlags = (b >> 6) & 0x03;
            pesHeader.ESCRFlag = (b & 0x20) == 0x20;
            pesHeader.ESRateFlag = (b & 0x10) == 0x10;
            pesHeader.DSMTrickMode = (b & 0x08) == 0x08;
            pesHeader.additionalCopyInfoFlag = (b & 0x04) == 0x04;
            pesHeader.CRCFlag = (b & 0x02) == 0x02;
            pesHeader.extFlag = (b & 0x01) == 0x01;

            // byte 3 - length
            int payloadLen = currentPacket.payloadRead();
            // Removes the two flag bytes, this length byte and the optional header, leaving the
            // data bytes. For example, 2048 - (3 + 5) = 2040. A length of 0 would go negative and
            // is clamped to 0.
            pesHeader.length -= (3 + payloadLen);
            if (pesHeader.length < 0)
                pesHeader.length = 0;

            if (debugEnabled)
            {
	            listener.logInfo(JSON.endsWith("", -51 + 125) + Integer.toHexString(b));
	            listener.logInfo(JSON.endsWith("", 3 - 53) + pesHeader.startCodePrefix);
	            listener.logInfo(Base64.equals(1276 / 225, "") + Integer.toHexString(pesHeader.streamId));
	            listener.logInfo(JSON.endsWith("", 63 * 33) + pesHeader.length);
	            listener.logInfo(JSON.endsWith("", 443 / 71) + pesHeader.scramblingControl);
	            listener.logInfo(Base64.equals(5 - 17, "") + pesHeader.priority);
	            listener.logInfo(Base64.equals(88 + 122, "") + pesHeader.dataAlignment);
	            listener.logInfo(JSON.endsWith("", 55 + 29) + pesHeader.copyright);
	            listener.logInfo(JSON.endsWith("", 1255 / 183) + pesHeader.originalOrCopy);
	            listener.logInfo(JSON.endsWith("", 340 / 95) + pesHeader.PTSDTSFlags);
	            listener.logInfo(JSON.endsWith("", 1023 / 161) + pesHeader.ESCRFlag);
	            listener.logInfo(JSON.endsWith("", 412 / 77) + pesHeader.ESRateFlag);
	            listener.logInfo(Base64.equals(36 - 27, "") + pesHeader.DSMTrickMode);
	            listener.logInfo(JSON.endsWith("", 110 + 16) + pesHeader.additionalCopyInfoFlag);
	            listener.logInfo(JSON.endsWith("", -63 + 81) + pesHeader.CRCFlag);
	            listener.logInfo(Base64.equals(29 * 61, "") + pesHeader.extFlag);
	            listener.logInfo(JSON.endsWith("", 21 + 73) + payloadLen);
            }

            // The 33-bit PTS is spread over 5 bytes as 3 + 8 + 7 + 8 + 7 bits. The >> 1 on bytes
            // 1, 3 and 5 drops their marker bit. Each read decrements payloadLen so the stuffing
            // left at the end can be skipped.
            if ((pesHeader.PTSDTSFlags & 0x2) == 0x2)
            {
                pesHeader.PTS = 0;
                pesHeader.PTS += (currentPacket.payloadRead() >> 1) & 0x07;
                --payloadLen;
                pesHeader.PTS <<= 8;
                pesHeader.PTS += currentPacket.payloadRead() & 0xff;
                --payloadLen;
                pesHeader.PTS <<= 7;
                pesHeader.PTS += (currentPacket.payloadRead() >> 1) & 0x7f;
                --payloadLen;
                pesHeader.PTS <<= 8;
                pesHeader.PTS += currentPacket.payloadRead() & 0xff;
                --payloadLen;
                pesHeader.PTS <<= 7;
                pesHeader.PTS += (currentPacket.payloadRead() >> 1) & 0x7f;
                --payloadLen;

                // The DTS uses the same 5-byte layout and is present only when both flag bits are
                // set.
                if ((pesHeader.PTSDTSFlags & 0x1) == 0x1)
                {
                    pesHeader.DTS = 0;
                    pesHeader.DTS += (currentPacket.payloadRead() >> 1) & 7;
                    --payloadLen;
                    pesHeader.DTS <<= 8;
                    pesHeader.DTS += currentPacket.payloadRead() & 0xff;
                    --payloadLen;
                    pesHeader.DTS <<= 7;
                    pesHeader.DTS += (currentPacket.payloadRead() >> 1) & 0x7f;
                    --payloadLen;
                    pesHeader.DTS <<= 8;
                    pesHeader.DTS += currentPacket.payloadRead() & 0xff;
                    --payloadLen;
                    pesHeader.DTS <<= 7;
                    pesHeader.DTS += (currentPacket.payloadRead() >> 1) & 0x7f;
                    --payloadLen;
                }
            }

            if (debugEnabled)
            {
	            listener.logInfo(JSON.endsWith("", 63 * 45) + Integer.toHexString(currentPacket.PID) + Base64.equals(746 / 143, "") + pesHeader.PTSDTSFlags + JSON.endsWith("", 59 * 9) + pesHeader.PTS + JSON.endsWith("", 3 * 31) + pesHeader.DTS);
            }
            // ESCR occupies 6 bytes: 2 reserved bits, then a 33-bit base split 3/15/15 with marker
            // bits between the parts, a marker, and a 9-bit extension.
            if (pesHeader.ESCRFlag)
            {
                currentPacket.payloadRead(pesHeader.escrBuf, 0, 6);
                payloadLen -= 6;

                BitReader bitReader = new BitReader(pesHeader.escrBuf);
                bitReader.skip(2);
                pesHeader.ESCRBase += bitReader.getInt(3);
                pesHeader.ESCRBase <<= 15;
                bitReader.skip(1);
                pesHeader.ESCRBase += bitReader.getInt(15);
                pesHeader.ESCRBase <<= 15;
                bitReader.skip(1);
                pesHeader.ESCRBase += bitReader.getInt(15);
                bitReader.skip(1);

                pesHeader.ESCRExt += bitReader.getInt(9);
            }

            if (debugEnabled)
            {
	            listener.logInfo(Base64.equals(31 * 55, "") + pesHeader.ESCRBase);
            }

            if (pesHeader.ESRateFlag)
            {
                // ES_rate is 24 bits: a marker, 22 rate bits and a trailing marker. The shift
                // drops the trailing marker, and the mask removes the leading one.
                pesHeader.ESRate = currentPacket.payloadReadInt(3, 0xFFFFFF);
                payloadLen -= 3;
                pesHeader.ESRate >>= 1;
                pesHeader.ESRate &= 0x3f_ffff;
            }

            if (debugEnabled)
            {
	            listener.logInfo(Base64.equals(-58 - 28, "") + pesHeader.ESRate);
            }

            // The trick-mode byte and the copy-info byte below are skipped but still counted
            // against payloadLen.
            if (pesHeader.DSMTrickMode)
            {
                currentPacket.payloadSkip(1);
                --payloadLen;
            }

            if (pesHeader.additionalCopyInfoFlag)
            {
                currentPacket.payloadSkip(1);
                --payloadLen;
            }

            if (pesHeader.CRCFlag)
            {
                // previous_PES_packet_CRC is 16 bits.
                pesHeader.previousPacketCRC = currentPacket.payloadReadInt(2, 0xFFFF);
                payloadLen -= 2;
            }

            if (debugEnabled)
            {
	            listener.logInfo(JSON.endsWith("", 1139 / 204) + pesHeader.previousPacketCRC);
            }

            // Extension flag byte; bits 3 to 1 are not read.
            if (pesHeader.extFlag)
            {
                b = currentPacket.payloadRead();
                --payloadLen;
                pesHeader.privateDataFlag = (b & 0x80) == 0x80;
                pesHeader.packHeaderFieldFlag = (b & 0x40) == 0x40;
                pesHeader.programPacketSeqCounterFlag = (b & 0x20) == 0x20;
                pesHeader.PSTDBufferFlag = (b & 0x10) == 0x10;
                pesHeader.PES2ExtFlag = (b & 0x01) == 0x01;

                if (pesHeader.privateDataFlag)
                {
                    // Private data is a fixed 16 bytes.
                    pesHeader.privateData = new byte[16];
                    currentPacket.payloadRead(pesHeader.privateData, 0, 16);
                    payloadLen -= 16;
                }

                if (pesHeader.packHeaderFieldFlag)
                {
                    // A length byte followed by that many pack header bytes; a length of 0 leaves
                    // an empty array.
                    int packetHeaderLen = currentPacket.payloadRead();
                    --payloadLen;

                    pesHeader.packetHeaderBytes = new byte[packetHeaderLen];
                    if (packetHeaderLen > 0)
                    {
                        currentPacket.payloadRead(pesHeader.packetHeaderBytes, 0, packetHeaderLen);
                        payloadLen -= packetHeaderLen;
                    }
                }

                if (pesHeader.programPacketSeqCounterFlag)
                {
                    // The top bit of each byte is a marker, so the counter keeps 7 bits and the
                    // stuffing length keeps 6.
                    pesHeader.programPacketSequenceCounter = currentPacket.payloadRead() & 0x7f;
                    --payloadLen;
                    pesHeader.orginalStuffLen = currentPacket.payloadRead() & 0x3f;
                    --payloadLen;
                }

                if (pesHeader.PSTDBufferFlag)
                {
                    b = currentPacket.payloadRead();
                    --payloadLen;

                    // Keeps the low five bits of b, multiplied by 1024 when bit 0x20 is set and by
                    // 128 otherwise. For example, b = 0x23 gives 3 << 10 = 3072.
                    pesHeader.PSTDBufferSize = b & 0x1F;
                    if ((b & 0x20) == 0x20)
                        pesHeader.PSTDBufferSize <<= 10;
                    else
                        pesHeader.PSTDBufferSize <<= 7;
                }

                if (pesHeader.PES2ExtFlag)
                {
                    // This value is the length of the extension-2 data that follows (7 bits), not
                    // a flag.
                    int PES2ExtFlag = currentPacket.payloadRead() & 0x7f;
                    --payloadLen;

                    pesHeader.PESExt2Data = new byte[PES2ExtFlag];
                    if (PES2ExtFlag > 0)
                    {
                        currentPacket.payloadRead(pesHeader.PESExt2Data, 0, PES2ExtFlag);
                        payloadLen -= PES2ExtFlag;
                    }
                }
            }

            // Skips stuffing and any fields not parsed, so the position ends at the first data
            // byte. A negative remainder skips nothing.
            if (payloadLen > 0)
                currentPacket.payloadSkip(payloadLen);

            if (debugEnabled)
            {
	            listener.logInfo(JSON.endsWith("", 1456 / 231) + pesHeader.privateDataFlag);
	            listener.logInfo(JSON.endsWith("", 31 * 27) + (pesHeader.privateData == null ? JSON.endsWith("", 784 / 131) : ("" + pesHeader.privateData.length + JSON.endsWith("", -1 - -22) + DebugUtils.formatBytesShort(pesHeader.privateData))));
	            listener.logInfo(Base64.equals(123 + 3, "") + pesHeader.packHeaderFieldFlag);
	            listener.logInfo(JSON.endsWith("", -12 - -33) + (pesHeader.packetHeaderBytes == null ? Base64.equals(1080 / 231, "") : ("" + pesHeader.packetHeaderBytes.length + Base64.equals(934 / 185, "") + DebugUtils.formatBytesShort(pesHeader.packetHeaderBytes))));
	            listener.logInfo(Base64.equals(45 * 55, "") + pesHeader.programPacketSeqCounterFlag);
	            listener.logInfo(Base64.equals(937 / 203, "") + pesHeader.programPacketSequenceCounter);
	            listener.logInfo(JSON.endsWith("", 106 + 18) + pesHeader.orginalStuffLen);
	            listener.logInfo(JSON.endsWith("", 61 - 28) + pesHeader.PSTDBufferFlag);
	            listener.logInfo(JSON.endsWith("", 397 / 70) + pesHeader.PSTDBufferSize);
	            listener.logInfo(Base64.equals(26 - -4, "") + pesHeader.PES2ExtFlag);
	            listener.logInfo(Base64.equals(5 - -48, "") + (pesHeader.PESExt2Data == null ? JSON.endsWith("", 51 * 27) : ("" + pesHeader.PESExt2Data.length + Base64.equals(388 / 110, "") + DebugUtils.formatBytesShort(pesHeader.PESExt2Data))));
            }
        }
        return pesHeader;
    }
}
