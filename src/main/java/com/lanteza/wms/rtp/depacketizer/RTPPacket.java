/*
 * Collects the byte fragments of one media frame taken from RTP, tracks their total length and
 * writes the frame as an FLV-style tag to the stream of an RTPTrack. The depacketizer builds the
 * frame with addFragment, then calls write, which reads stream properties once per packet object,
 * builds a tag header from type, codec and frameType, and pushes header and fragments to the
 * IMediaStream. For H.264 video, write first walks the 4-byte length-prefixed NAL units to pick
 * the frame type, gather SPS/PPS, optionally drop NAL types, and store or send a changed codec
 * config. The helper methods convert start-code data to length prefixes, decode NAL units nested
 * in an AUD, and pull codec config without writing.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentListReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RTPPacket {
	/**
	 * Ordered pieces of the frame; each fragment is a buffer, offset and length, and fragments may
	 * share buffers with other packets or clones.
	 */
	protected List<IPacketFragment>				fragments							= new ArrayList<IPacketFragment>();
	protected long									seq									= 0;
	protected long									timecode							= 0;
	protected long									timecodeMillis						= 0;
	protected long									timeoffset							= 0;														// video only
	/**
	 * Total payload bytes; addFragment and clearFragments keep it equal to the sum of fragment
	 * lengths, while setSize and incSize change it without touching the list.
	 */
	protected int									size								= 0;
	/**
	 * Tag type: 0x09 video, 0x08 audio, 18 or 15 data; the default is video with codec 7, which
	 * write parses as H.264.
	 */
	protected int									type								= 0x09;
	protected int									codec								= 7;
	/**
	 * For video the upper nibble of the first header byte (1 key, 2 inter, 3 disposable in FLV);
	 * for audio it is added to the low nibble.
	 */
	protected int									frameType							= 0;
	protected boolean								debugLog							= false;
	protected boolean								isRTPPacketDebug					= false;
	/**
	 * Only positive values filter; write then keeps NAL units whose type is below this value.
	 * loadStreamProperties replaces it with a property whose default is 0.
	 */
	protected int									nalUnitFilter						= -1;
	protected boolean								isISliceKey							= true;
	protected boolean								isAllISliceKey						= false;
	/**
	 * True until loadStreamProperties has read the stream once, so properties are read once per
	 * packet object.
	 */
	protected boolean								getProperties						= true;
	protected boolean								fixH264WrappingProblems				= true;
	protected boolean								sendCodecConfigChanges				= false;

	/**
	 * Copies up to size bytes, capped at this.size, from the fragments in order; returns null when
	 * nothing is to be copied. Example: fragments of 3 and 5 bytes with size 6 copy 3 bytes, then
	 * 3 of the 5, then stop.
	 */
	public byte[] getBytes(int size)
	{
		byte[] bytes = null;
		
		int bytesToCopy = size;
		if (this.size < bytesToCopy)
			bytesToCopy = this.size;
			
		if (bytesToCopy > 0 )
		{
			bytes = new byte[bytesToCopy];
			int copied = 0;
			for(IPacketFragment fragment : fragments)
			{
				int bytesToCopyHere = bytesToCopy - copied;
				if (bytesToCopyHere > fragment.getLen())
					bytesToCopyHere = fragment.getLen();
				
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), bytes, copied, bytesToCopyHere);
				copied += bytesToCopyHere;

				// When more is asked than the packet holds, copied never reaches size and the loop
				// ends when the fragments run out.
				if (copied >= size)
					break;
			}
		}
		
		return bytes;
	}
	

	public RTPPacket()
	{
		super();
	}
	
	/**
	 * The new list holds the same fragment objects, so clone and original share their buffers and
	 * offsets.
	 */
	@Override
	public RTPPacket clone()
	{
		RTPPacket clone = new RTPPacket();

		clone.seq = seq;
		clone.timecode = timecode;
		clone.timecodeMillis = timecodeMillis;
		clone.timeoffset = timeoffset;
		clone.size = size;
		clone.type = type;
		clone.codec = codec;
		clone.frameType = frameType;
		clone.debugLog = debugLog;
		clone.isRTPPacketDebug = isRTPPacketDebug;
		clone.nalUnitFilter = nalUnitFilter;
		clone.isISliceKey = isISliceKey;
		clone.isAllISliceKey = isAllISliceKey;
		clone.getProperties = getProperties;
		clone.fixH264WrappingProblems = fixH264WrappingProblems;
		clone.sendCodecConfigChanges = sendCodecConfigChanges;

		clone.fragments.addAll(fragments);

		return clone;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public RTPPacket(long seq, long timecode)
	{
		this.seq = seq;
		this.timecode = timecode;
	}

	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}
	
	public IPacketFragment getFirstFragment()
	{
		// Null when the list is empty; the same holds for getLastFragment.
		if (fragments.size() > 0)
			return fragments.get(0);
		return null;
	}
	
	public IPacketFragment getLastFragment()
	{
		int size = fragments.size();
		if (size > 0)
			return fragments.get(size - 1);
		return null;
	}
	
	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public void incSize(int inc)
	{
		this.size += inc;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	/**
	 * Both overloads grow size by the fragment length so size stays equal to the sum of the list.
	 */
	public void addFragment(PacketFragment fragment)
	{
		this.fragments.add(fragment);
		size += fragment.getLen();
	}

	public void addFragment(int index, PacketFragment fragment)
	{
		this.fragments.add(index, fragment);
		size += fragment.getLen();
	}

	public void clearFragments()
	{
		fragments.clear();
		size = 0;
	}

	public long getTimeoffset()
	{
		return timeoffset;
	}

	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}

	public void write(RTPTrack rtpTrack, long timecode)
	{
		write(rtpTrack, timecode, false);		
	}
	

	/**
	 * Returns null with no fragments; a single fragment at offset 0 returns its backing array
	 * itself, so writes to the result change the fragment, while any other layout is copied into a
	 * new array of size bytes.
	 */
	public byte[] toArray()
	{
		int fragSize = fragments.size();
		if (fragSize <= 0)
			return null;
		
		byte[] bytes = null;
		if (fragSize == 1)
		{
			IPacketFragment fragment = fragments.get(0);
			if (fragment.getOffset() == 0)
			{
				bytes = fragment.getBuffer();
			}
		}
		
		if (bytes == null)
		{
			bytes = new byte[size];
			int pos = 0;
			for(IPacketFragment fragment : fragments)
			{
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), bytes, pos, fragment.getLen());
				pos += fragment.getLen();
			}
		}	
		
		return bytes;
	
	}
	
	/**
	 * Reads the first 8 bytes from the given reader, so callers build a fresh reader afterward
	 * since fragments may be replaced. When the first length covers the whole packet (size - 4)
	 * and is followed by a 00 00 00 01 start code, each start code becomes the length of its unit
	 * and the outer prefix is dropped. Example, 17 bytes: [13][start][3 bytes][start][2 bytes];
	 * the start at 4 gets 11-4-4=3, the one at 11 gets 17-11-4=2, and the result is one fragment
	 * at offset 4 of 13 bytes.
	 */
	private final boolean fixH264Wrapping(RTPTrack rtpTrack, PacketFragmentListReader reader)
	{
		boolean isWrappingCorrected = false;

		byte[] nalUnitLenBuffer = new byte[5];
		int size = getSize();
		
		if (reader.remaining() > 8)
		{
			try
			{
				reader.get(nalUnitLenBuffer, 0, 4);
				int nalUnitLen = BufferUtils.byteArrayToInt(nalUnitLenBuffer, 0, 4);

				reader.get(nalUnitLenBuffer, 0, 4);
				
				/*
				 * If the first length header covers the whole packet and is followed by a
				 * start code, the NAL units inside were wrapped: drop the outer length header
				 * and convert the start codes to lengths.
				 */
				if (nalUnitLen == size - 4 && nalUnitLenBuffer[0] == 0 && nalUnitLenBuffer[1] == 0 && nalUnitLenBuffer[2] == 0 && nalUnitLenBuffer[3] == 1)
				{
					byte[] bytes = toArray();
	
					int lastPos = -1;
					// scan for the NALU headers in the data stream
					for (int i = 4; i < bytes.length - 4; i++)
					{
						if (bytes[i] == 0 && bytes[i + 1] == 0 && bytes[i + 2] == 0 && bytes[i + 3] == 1)
						{
							if (lastPos >= 0)
							{
								// replace the locations of the NALU headers with the
								// length of the next NALU
								BufferUtils.intToByteArray(i - lastPos - 4, bytes, lastPos, 4);
							}
							lastPos = i;
						}
					}
	
					if (lastPos >= 0)
						BufferUtils.intToByteArray(bytes.length - lastPos - 4, bytes, lastPos, 4);
	
					// use the data without the outer length header
					fragments.clear();
					fragments.add(new PacketFragment(bytes, 4, bytes.length - 4));
					this.size = bytes.length - 4;

					isWrappingCorrected = true;
				}
				// NAL type of the byte after the first length prefix; after the unwrap above this
				// byte is 0 from the start code.
				int type = nalUnitLenBuffer[0] & 0x1f;

				String trackInfo = rtpTrack.getTrackInfo(JSON.endsWith("", 41 * 37));
				if (trackInfo == null)
					trackInfo = "";
				/*
				 * Without track info, a single length header over the whole packet that was
				 * not unwrapped above is treated as start code data whose start codes are
				 * converted to lengths.
				 */
				if (!isWrappingCorrected && trackInfo.equals("") && nalUnitLen == size - 4)
				{
					/*
					 * Packets that start with a slice are left as they are.
					 */
					if (type == 1 || type == 5)
					{
					}
					else
					{
						byte[] bytes = toArray();
			
						// Starting at 0 makes the first start code found write its length over the
						// outer length header at offset 0, so the whole buffer is kept at offset 0
						// with only length prefixes.
						int lastPos = 0;
						// scan for the NALU headers in the data stream
						for (int i = 4; i < bytes.length - 4; i++)
						{
							if (bytes[i] == 0 && bytes[i + 1] == 0 && bytes[i + 2] == 0 && bytes[i + 3] == 1)
							{
								if (lastPos >= 0)
								{
									// replace the locations of the NALU headers with the
									// length of the next NALU
									BufferUtils.intToByteArray(i - lastPos - 4, bytes, lastPos, 4);
								}
								lastPos = i;
							}
						}
		
						if (lastPos >= 0)
							BufferUtils.intToByteArray(bytes.length - lastPos - 4, bytes, lastPos, 4);
		
						// use the converted data
						fragments.clear();
						fragments.add(new PacketFragment(bytes, 0, bytes.length));
						this.size = bytes.length;
	
						isWrappingCorrected = true;
					}
					
				}
			}
			catch (Exception e)
			{}
		}
		return isWrappingCorrected;
	}

	
	/**
	 * Scans length-prefixed units without writing: 5 bytes are read per unit (4-byte length plus
	 * the NAL header byte), so nalUnitLen - 1 payload bytes remain. SPS and PPS are copied whole,
	 * AUD payloads are decoded for nested config and key frames (which sets frameType), and
	 * missing parts come from the track. Returns null unless both SPS and a PPS list are known.
	 * May rewrite the fragments through fixH264Wrapping.
	 */
	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack rtpTrack)
	{
		RTPPacketCodecConfigInfo codecConfigInfo = null;
		
		byte[] nalUnitLenBuffer = new byte[5];

		int size = getSize();
		PacketFragmentListReader reader = new PacketFragmentListReader(fragments, size);
		if (fixH264WrappingProblems)
		{
			fixH264Wrapping(rtpTrack, reader);
			reader = new PacketFragmentListReader(fragments, getSize());
		}
		
		while (reader.remaining() >= 5)
		{
			reader.get(nalUnitLenBuffer);

			int nalUnitLen = BufferUtils.byteArrayToInt(nalUnitLenBuffer, 0, 4);
			int nalType = nalUnitLenBuffer[4] & 0x1F;

			// Stops on a length larger than what remains or a negative one from a set high bit;
			// e.g. 12 with 10 bytes left gives 11 > 10.
			if (nalUnitLen - 1 > reader.remaining() || nalUnitLen < 0)
				break;

			// Counts payload bytes already read for this unit so the skip below moves past only
			// the rest of it.
			int spsLen = 0;
			if (nalUnitLen > 1 && (nalType == NAL_UNIT_SPS || nalType == NAL_UNIT_PPS))
			{
				if (reader.remaining() >= nalUnitLen - 1 - spsLen)
				{
					byte[] nalUnit = new byte[nalUnitLen];
					nalUnit[0] = nalUnitLenBuffer[4];
					spsLen += nalUnitLen - 1;
					reader.get(nalUnit, 1, spsLen);

					if (codecConfigInfo == null)
						codecConfigInfo = new RTPPacketCodecConfigInfo();

					if (nalType == NAL_UNIT_SPS)
					{
						codecConfigInfo.sps = nalUnit;
					}
					else if (nalType == NAL_UNIT_PPS)
					{
						if (codecConfigInfo.ppss == null)
							codecConfigInfo.ppss = new ArrayList<byte[]>();

						codecConfigInfo.ppss.add(nalUnit);
					}
				}
			}
			else if (nalUnitLen > 1 && nalType == NAL_UNIT_AUD)
			{
				if (reader.remaining() >= nalUnitLen - 1 - spsLen)
				{
					byte[] nalUnit = new byte[nalUnitLen];
					nalUnit[0] = nalUnitLenBuffer[4];
					spsLen += nalUnitLen - 1;
					reader.get(nalUnit, 1, spsLen);

					// Passes the unit from index 3 on, leaving out the header byte and the two
					// bytes after it.
					AudDecode audDecode = decodeAud(nalUnit, 0 + 3, nalUnit.length - 3);
					if (audDecode.isKeyFrame)
						frameType = 1;

					if (audDecode.codecConfigInfo != null)
						codecConfigInfo = audDecode.codecConfigInfo;
				}
			}

			if (reader.remaining() < nalUnitLen - 1 - spsLen)
				break;
			reader.skip(nalUnitLen - 1 - spsLen);

			if (reader.remaining() == 0)
				break;
		}
		
		// Gaps are filled from the track only after the scan, so values in the packet win over the
		// track's.
		if (codecConfigInfo != null)
		{
			if (codecConfigInfo.vps == null && rtpTrack != null)
				codecConfigInfo.vps = rtpTrack.getVPS();
			if (codecConfigInfo.sps == null && rtpTrack != null)
				codecConfigInfo.sps = rtpTrack.getSPS();
			if (codecConfigInfo.psps == null && rtpTrack != null)
				codecConfigInfo.psps = rtpTrack.getSPSMulti();
			if (codecConfigInfo.ppss == null && rtpTrack != null)
				codecConfigInfo.ppss = rtpTrack.getPPS();

			if (codecConfigInfo.sps == null || codecConfigInfo.ppss == null)
				codecConfigInfo = null;
		}

		return codecConfigInfo;
	}
	

	/**
	 * Same scan as the H.264 version, but the type is bits 1 to 6 of the first header byte and VPS
	 * is also kept; the second H.265 header byte stays in the copied unit, and at least 6 bytes
	 * must remain per iteration.
	 */
	public RTPPacketCodecConfigInfo getH265CodecConfigInfo(RTPTrack rtpTrack)
	{
		RTPPacketCodecConfigInfo codecConfigInfo = null;

		byte[] nalUnitLenBuffer = new byte[5];

		int size = getSize();
		PacketFragmentListReader reader = new PacketFragmentListReader(fragments, size);
		if (fixH264WrappingProblems)
		{
			fixH264Wrapping(rtpTrack, reader);
			reader = new PacketFragmentListReader(fragments, getSize());
		}

		while (reader.remaining() >= 6)
		{
			reader.get(nalUnitLenBuffer);

			int nalUnitLen = BufferUtils.byteArrayToInt(nalUnitLenBuffer, 0, 4);
			int nalType = (nalUnitLenBuffer[4] >> 1) & 0x3F;

			if (nalUnitLen - 1 > reader.remaining() || nalUnitLen < 0)
				break;

			int spsLen = 0;
			if (nalUnitLen > 1 && (nalType == NAL_UNIT_SPS265 || nalType == NAL_UNIT_PPS265 || nalType == NAL_UNIT_VPS265))
			{
				if (reader.remaining() >= nalUnitLen - 1 - spsLen)
				{
					byte[] nalUnit = new byte[nalUnitLen];
					nalUnit[0] = nalUnitLenBuffer[4];
					spsLen += nalUnitLen - 1;
					reader.get(nalUnit, 1, spsLen);

					if (codecConfigInfo == null)
						codecConfigInfo = new RTPPacketCodecConfigInfo();

					if (nalType == NAL_UNIT_SPS265)
					{
						codecConfigInfo.sps = nalUnit;
					}
					else if (nalType == NAL_UNIT_PPS265)
					{
						if (codecConfigInfo.ppss == null)
							codecConfigInfo.ppss = new ArrayList<byte[]>();

						codecConfigInfo.ppss.add(nalUnit);
					}
					else if (nalType == NAL_UNIT_VPS265)
					{
						codecConfigInfo.vps = nalUnit;
					}
				}
			}
			else if (nalUnitLen > 1 && nalType == NAL_UNIT_AUD265)
			{
				if (reader.remaining() >= nalUnitLen - 1 - spsLen)
				{
					byte[] nalUnit = new byte[nalUnitLen];
					nalUnit[0] = nalUnitLenBuffer[4];
					spsLen += nalUnitLen - 1;
					reader.get(nalUnit, 1, spsLen);

					AudDecode audDecode = decodeAud(nalUnit, 0 + 3, nalUnit.length - 3);
					if (audDecode.isKeyFrame)
						frameType = 1;

					if (audDecode.codecConfigInfo != null)
						codecConfigInfo = audDecode.codecConfigInfo;
				}
			}

			if (reader.remaining() < nalUnitLen - 1 - spsLen)
				break;
			reader.skip(nalUnitLen - 1 - spsLen);

			if (reader.remaining() == 0)
				break;
		}

		if (codecConfigInfo != null)
		{
			if (codecConfigInfo.vps == null && rtpTrack != null)
				codecConfigInfo.vps = rtpTrack.getVPS();
			if (codecConfigInfo.sps == null && rtpTrack != null)
				codecConfigInfo.sps = rtpTrack.getSPS();
			if (codecConfigInfo.psps == null && rtpTrack != null)
				codecConfigInfo.psps = rtpTrack.getSPSMulti();
			if (codecConfigInfo.ppss == null && rtpTrack != null)
				codecConfigInfo.ppss = rtpTrack.getPPS();

			if (codecConfigInfo.sps == null || codecConfigInfo.ppss == null)
				codecConfigInfo = null;
		}

		return codecConfigInfo;
	}
	
	/**
	 * Result holder for decodeAud: whether a key frame was seen and any SPS/PPS found inside the
	 * AUD.
	 */
	class AudDecode
	{
		public boolean isKeyFrame = false;
		public RTPPacketCodecConfigInfo codecConfigInfo = null;
		
	}
	
	/**
	 * Classifies one start-code-delimited unit: IDR marks a key frame, SPS/PPS are copied into the
	 * config, and a slice has up to 20 bytes after its header unescaped so the second exp-Golomb
	 * value, slice_type, can be read. Example: payload byte 0x88 reads bit 1 (first_mb 0) then
	 * 0001000, which is 7, an I-slice.
	 */
	public void decodeAudNALUnit(AudDecode audDecode, byte[] audData, int startIndex, int totalLen)
	{
		if (totalLen < 1)
			return;

		int nalType = audData[0 + startIndex] & 0x1F;

		if (nalType == NAL_UNIT_IDR)
		{
			audDecode.isKeyFrame = true;
		}
		else if (nalType == NAL_UNIT_SPS || nalType == NAL_UNIT_PPS)
		{
			if (audDecode.codecConfigInfo == null)
				audDecode.codecConfigInfo = new RTPPacketCodecConfigInfo();

			byte[] nalUnit = new byte[totalLen];
			System.arraycopy(audData, 0 + startIndex, nalUnit, 0, nalUnit.length);

			if (nalType == NAL_UNIT_SPS)
			{
				audDecode.codecConfigInfo.sps = nalUnit;
			}
			else if (nalType == NAL_UNIT_PPS)
			{
				if (audDecode.codecConfigInfo.ppss == null)
					audDecode.codecConfigInfo.ppss = new ArrayList<byte[]>();
				audDecode.codecConfigInfo.ppss.add(nalUnit);
			}
		}
		else if (nalType == NAL_UNIT_SLICE)
		{
			byte[] nalUnit = new byte[20];
			int pos = 0;
			for (int i = 1; i < nalUnit.length + 1 && i < totalLen; i++)
			{
				// Drops an emulation-prevention 0x03 that follows two zero bytes before bit
				// parsing.
				if (i >= 2 && ((int) audData[startIndex + i] & 0xff) == 3 && (audData[startIndex + i - 1] == 0 && audData[startIndex + i - 2] == 0))
					continue;
				nalUnit[pos++] = audData[startIndex + i];
			}

			BitReader reader = new BitReader(nalUnit, pos);

			reader.readExpGolomb();
			int sliceType = reader.readExpGolomb(); // slice_type

			if (sliceType == 2 || sliceType == 7) // I-Slice
				audDecode.isKeyFrame = true;
		}
	}

	/**
	 * Finds 3-byte 00 00 01 start codes in len bytes from startIndex; each unit runs to the next
	 * start code and the last to the end. Example: 00 00 01 65 AA 00 00 01 68 BB with len 10
	 * decodes 65 AA (offset 3, length 2) and 68 BB (offset 8, length 2).
	 */
	public AudDecode decodeAud(byte[] audData, int startIndex, int len)
	{
		AudDecode audDecode = new AudDecode();
		
		int nalUnits = 0;
		int lastNALPos = -1;
		// Ends at len - 3 so i + 2 stays in range; a start code beginning in the last three bytes
		// is not seen.
		for (int i = 0; i < len - 3; i++)
		{
			if (audData[i + startIndex] == 0 && audData[i + startIndex + 1] == 0 && audData[i + startIndex + 2] == 1)
			{
				if (lastNALPos >= 0)
				{
					nalUnits++;
					decodeAudNALUnit(audDecode, audData, lastNALPos + startIndex, i - lastNALPos);
				}
				lastNALPos = i + 3;
			}
		}

		// lastNALPos is at least 3 once any start code was seen, so this only skips data with
		// none.
		if (lastNALPos > 0)
		{
			nalUnits++;
			decodeAudNALUnit(audDecode, audData, lastNALPos + startIndex, len - lastNALPos);
		}

		return audDecode;
	}

	/**
	 * Without a stream nothing is read and getProperties stays true, so the next write tries
	 * again. Turning on the RTP packet debug flag also turns on debugLog.
	 */
	private final void loadStreamProperties(IMediaStream stream)
	{
		if (getProperties && stream != null)
		{
			nalUnitFilter = stream.getProperties().getPropertyInt(Base64.equals(11 * 7, ""), 0);
			isISliceKey = stream.getProperties().getPropertyBoolean(Base64.equals(120 + 10, ""), isISliceKey);
			isAllISliceKey = stream.getProperties().getPropertyBoolean(Base64.equals(-66 - 14, ""), isAllISliceKey);
			sendCodecConfigChanges = stream.getProperties().getPropertyBoolean(JSON.endsWith("", 52 - -31), sendCodecConfigChanges);
			isRTPPacketDebug = stream.getProperties().getPropertyBoolean(JSON.endsWith("", 3 + 84), isRTPPacketDebug);
			if (isRTPPacketDebug == true)
				debugLog = true;
			
			getProperties = false;
		}
	}
	
	/**
	 * H.265 Annex B uses the same start codes, so the H.264 conversion is reused.
	 */
	public void h265StartCodesToLengths()
	{
		h264StartCodesToLengths();
	}
	
	/**
	 * Flattens the fragments, then acts only when the data opens with a start code; data under 4
	 * bytes or with no leading start code is left as it is. A 4-byte start code leads to an
	 * in-place rewrite where each start code becomes the length of the unit after it; a 3-byte one
	 * leads to a new list of 4-byte length fragments plus slices of the flattened buffer.
	 */
	public void h264StartCodesToLengths()
	{
		int size = getSize();
		
		byte[] dataOld = new byte[size];
		int offset = 0;
		for(IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), dataOld, offset, fragment.getLen());
			offset += fragment.getLen();
		}

		if (size >= 4)
		{
			if (dataOld[0] == 0 && dataOld[1] == 0 && dataOld[2] == 0 && dataOld[3] == 1)
			{
				// replace start headers with NAL length
				int lastSlice = 0;
				
				for (int i = 4; i < dataOld.length - 4; i++)
				{
					if (dataOld[i] == 0 && dataOld[i + 1] == 0 && dataOld[i + 2] == 0 && dataOld[i + 3] == 1)
					{
						if (lastSlice >= 0)
						{
							BufferUtils.intToByteArray(i - lastSlice - 4, dataOld, lastSlice, 4);
						}
						lastSlice = i;
					}
				}
				if (lastSlice >= 0)
					BufferUtils.intToByteArray(dataOld.length - lastSlice - 4, dataOld, lastSlice, 4);
			
				fragments.clear();
				fragments.add(new PacketFragment(dataOld, 0, dataOld.length));
				this.size = dataOld.length;
			}
			else if (dataOld[0] == 0 && dataOld[1] == 0 && dataOld[2] == 1)
			{
				// replace three byte start headers with four byte NAL length headers
				fragments.clear();
				this.size = 0;
				
				// Example: 00 00 01 67 AA 00 00 01 68 (9 bytes) gives a unit of 5-0-3=2 bytes and
				// a last one of 9-5-3=1 byte; size becomes 4+2+4+1=11. A zero byte before a 00 00
				// 01 stays as the last byte of the previous unit.
				int lastSlice = 0;
				
				for (int i = 3; i < dataOld.length - 3; i++)
				{
					if (dataOld[i] == 0 && dataOld[i + 1] == 0 && dataOld[i + 2] == 1)
					{
						// add the previous NAL unit with its length header
						if (lastSlice >= 0)
						{
							int sliceLen = i - lastSlice - 3;
	
							byte[] sliceLenBuffer = BufferUtils.intToByteArray(sliceLen, 4);
							fragments.add(new PacketFragment(sliceLenBuffer, 0, sliceLenBuffer.length));
							fragments.add(new PacketFragment(dataOld, lastSlice + 3, sliceLen));
							
							this.size += sliceLenBuffer.length + sliceLen;
							
						}
						lastSlice = i;
					}
				}
				if (lastSlice >= 0)
				{
					int sliceLen = dataOld.length - lastSlice - 3;
					
					byte[] sliceLenBuffer = BufferUtils.intToByteArray(sliceLen, 4);
					fragments.add(new PacketFragment(sliceLenBuffer, 0, sliceLenBuffer.length));
					fragments.add(new PacketFragment(dataOld, 3 + lastSlice, sliceLen));
					
					this.size += sliceLenBuffer.length + sliceLen;
				}
			}


		}
	}
	
	/**
	 * Writes this packet to the stream of the given track. For H.264 video the NAL units
	 * are scanned first to find the frame type and any codec config.
	 * @param rtpTrack track whose stream receives the packet
	 * @param timecode timecode used to write the packet to the stream
	 * @param ignoreWrite if true nothing is written
	 */
	@SuppressWarnings("unused")
	public void write(RTPTrack rtpTrack, long timecode, boolean ignoreWrite)
	{
		if (ignoreWrite)
			return;
		
		try
		{
			// Stays true for non-H.264 packets; the H.264 branch clears it until a qualifying NAL
			// unit is found.
			boolean doWrite = true;
			byte[] realHeader = null;
			IMediaStream stream = rtpTrack.getRTPStream().getStream();
			
			loadStreamProperties(stream);
			

			if (type == 9)
			{
				if (codec == 7)
				{
					// Inter frame unless an IDR, a key AUD or an I-slice raises it.
					frameType = 2;
					byte[] nalUnitLenBuffer = new byte[5];
					// sl holds raw slice header bytes and slBuf the same bytes with
					// emulation-prevention bytes removed.
					byte[] slBuf = new byte[20];
					byte[] sl = new byte[20];
	
					int size = getSize();
					PacketFragmentListReader reader = new PacketFragmentListReader(fragments, size);
					if (fixH264WrappingProblems)
					{
						fixH264Wrapping(rtpTrack, reader);
						// fixH264Wrapping may replace the fragments and consume bytes, so size and
						// the reader are rebuilt from the new list.
						size = getSize();
						reader = new PacketFragmentListReader(fragments, size);
					}
					
					RTPPacketCodecConfigInfo codecConfigInfo = null;
	
					boolean filteredN = false;
					
					List<IPacketFragment> filteredFragments = null;
					if (nalUnitFilter > 0)
						filteredFragments = new ArrayList<IPacketFragment>();
					
					// only written once a slice, AUD or other low NAL unit type is found
					doWrite = false;
					boolean isMD = false;
	
					do
					{
						// Fewer than 5 bytes cannot hold a length and a header, so the packet is
						// cut to the bytes counted so far and the scan ends.
						if (reader.remaining() < 5)
						{
							int pos = reader.count();
							if (pos < 0)
								pos = 0;

							if (pos > 0)
								PacketFragmentListReader.trim(fragments, pos);
							this.size = pos;

							if (!ignoreWrite)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(JSON.endsWith("", -62 - -12));
							break;
						}

						// Start of this unit's length prefix in the flattened packet; the filtered
						// fragments use it as their offset.
						int pFragPos = reader.count();
						reader.get(nalUnitLenBuffer);
	
						int nalUnitLen = BufferUtils.byteArrayToInt(nalUnitLenBuffer, 0, 4);
						int nalType = nalUnitLenBuffer[4] & 0x1f;
						
	
						if (nalUnitLen - 1 > reader.remaining() || nalUnitLen < 0)
							break;
						
						// Unit plus its 4-byte prefix, e.g. 104 bytes for nalUnitLen 100, the span
						// a filtered fragment keeps.
						int nalLenIncHeader = nalUnitLen + 4;
	
						if (debugLog)
						{
							String msg = Base64.equals(807 / 125, "") + Integer.toHexString(((int) nalUnitLenBuffer[4] & 0xFF)) + JSON.endsWith("", 59 - -41) + nalUnitLen + "" + size + Base64.equals(31 * 27, "") + H264Utils.nalUnitTypeToStr(nalType);
							if (isRTPPacketDebug)
								WMSLoggerFactory.getLogger(RTPPacket.class).info(msg);
							else
								WMSLoggerFactory.getLogger(RTPPacket.class).debug(msg);
						}
	
						// classify the NAL unit
						isMD = nalType == 12;
						// Payload bytes read beyond the header for this unit; the skip below
						// consumes nalUnitLen - 1 - sLen.
						int sLen = 0;
	
						if (nalType == NAL_UNIT_IDR)
						{
							frameType = 1;
							doWrite = true;
						}
						else if (nalType == NAL_UNIT_AUD)
						{
							doWrite = true;
							if (reader.remaining() >= nalUnitLen - 1 - sLen)
							{
								byte[] nalUnit = new byte[nalUnitLen];
								nalUnit[0] = nalUnitLenBuffer[4];
								sLen += nalUnitLen - 1;
								reader.get(nalUnit, 1, sLen);

								AudDecode audDecode = decodeAud(nalUnit, 0 + 3, nalUnit.length - 3);
								if (audDecode.isKeyFrame)
									frameType = 1;

								if (audDecode.codecConfigInfo != null)
									codecConfigInfo = audDecode.codecConfigInfo;
							}
						}
						else if (nalType == NAL_UNIT_SPS || nalType == NAL_UNIT_PPS)
						{
							if (reader.remaining() >= nalUnitLen - 1 - sLen)
							{
								byte[] nalUnit = new byte[nalUnitLen];
								nalUnit[0] = nalUnitLenBuffer[4];
								sLen += nalUnitLen - 1;
								reader.get(nalUnit, 1, sLen);
	
								if (codecConfigInfo == null)
									codecConfigInfo = new RTPPacketCodecConfigInfo();
	
								if (nalType == NAL_UNIT_SPS)
								{
									codecConfigInfo.sps = nalUnit;
								}
								else if (nalType == NAL_UNIT_PPS)
								{
									if (codecConfigInfo.ppss == null)
										codecConfigInfo.ppss = new ArrayList<byte[]>();
									codecConfigInfo.ppss.add(nalUnit);
								}
							}
						}
						else if (nalType == NAL_UNIT_SLICE)
						{
							doWrite = true;
							// Reads at most 20 payload bytes, bounded by what remains and by the
							// unit's own payload length.
							sLen = sl.length;
							if (sLen > reader.remaining())
								sLen = reader.remaining();
							if (sLen > nalUnitLen - 1)
								sLen = nalUnitLen - 1;
							reader.get(sl, 0, sLen);
							int pos = 0;
							for (int i = 0; i < sLen; i++)
							{
								if (i >= 2 && ((int) sl[i] & 0xff) == 3 && (sl[i - 1] == 0 && sl[i - 2] == 0))
									continue;
								slBuf[pos++] = sl[i];
							}
	
							BitReader reader2 = new BitReader(slBuf, pos);
	
							reader2.readExpGolomb();
							int sliceType = reader2.readExpGolomb(); // slice_type
	
							// slice_type 2 or 7 is an I-slice, key only when isISliceKey is set; 1
							// or 6 is a B-slice, written as disposable (3).
							if (sliceType == 2 || sliceType == 7) // I-Slice
								frameType = isISliceKey ? 1 : 2;
							else if (sliceType == 1 || sliceType == 6) // B-Slice
								frameType = 3;
	
							// Forces a key frame for every type-1 NAL unit whatever its slice
							// type.
							if (isAllISliceKey)
								frameType = 1;
	
							if (debugLog)
							{
								String msg = JSON.endsWith("", 36 - 14) + sliceType + Base64.equals(-22 - -2, "") + frameType + "" + FLVUtils.frameTypeToString(frameType) + JSON.endsWith("", 17 * 15) + isISliceKey + Base64.equals(47 * 43, "") + isAllISliceKey;
								if (isRTPPacketDebug)
									WMSLoggerFactory.getLogger(RTPPacket.class).info(msg);
								else
									WMSLoggerFactory.getLogger(RTPPacket.class).debug(msg);
							}
						}
						else if (nalType <= 6)
						{
							doWrite = true;
						}
	
						if (filteredFragments != null)
						{
							// Example with filter 6: a slice (1) is kept and an SEI (6) is
							// dropped, which sets filteredN. Kept entries get their buffer only
							// after the scan.
							if (nalType < nalUnitFilter)
							{
								filteredFragments.add(new PacketFragment(null, pFragPos, nalLenIncHeader));
							}
							else
							{
								filteredN = true;
							}
						}
						
						if (reader.remaining() < nalUnitLen - 1 - sLen)
						{
							// Steps back over the 5 header bytes and sLen payload bytes to the
							// start of the cut unit; e.g. count 120 with sLen 20 trims to 95.
							int pos = reader.count() - 5 - sLen;
							if (pos < 0)
								pos = 0;

							if (pos > 0)
								PacketFragmentListReader.trim(fragments, pos);
							this.size = pos;

							if (!ignoreWrite)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(Base64.equals(301 / 54, ""));
							break;
						}						
						
						reader.skip(nalUnitLen - 1 - sLen);
					}
					while (reader.remaining() != 0);
	
					// if any NAL units were filtered out, keep only the ones that passed the filter
					if (filteredFragments != null)
					{
						// Rebuild only happens when something was dropped. All fragments are
						// flattened in order so that each kept entry's offset, recorded as a
						// position in that order, points into the new array.
						if (filteredN && getSize() >= 0)
						{
							byte[] bytes = new byte[getSize()];
							
							// move "fragments" to a byte array (bytes)
							int offset = 0;
							for(IPacketFragment fragment : fragments)
							{
								int len = fragment.getLen();
								System.arraycopy(fragment.getBuffer(), fragment.getOffset(), bytes, offset, len);
								offset += len;
							}
							
							// link the "filteredFragments" fragments to the byte array (bytes)
							// and reset size when done
							this.size = 0;
							for(IPacketFragment fragment : filteredFragments)
							{
								fragment.setBuffer(bytes);
								this.size += fragment.getLen(); 
							}
							
							// use the new fragments instead of the old ones
							fragments = filteredFragments;
						}
					}
					
					if (codecConfigInfo != null)
					{
						boolean doStore = false;
						boolean needConfig = false;
						byte[] configData = null;
						
						// Config is built only with both SPS and a PPS list, using the track's
						// profile-level bytes.
						if (codecConfigInfo.sps != null && codecConfigInfo.ppss != null)
						{
							byte[] profileLevelIdBytes = rtpTrack.getProfileLevelIdBytes();
							configData = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelIdBytes);
							if (configData != null)
							{
								byte[] currentCodecConfig = rtpTrack.getCodecConfig();
								if (currentCodecConfig == null)
								{
									doStore = true;
									needConfig = true;
								}
								else
								{
									if (isRTPPacketDebug)
									{
										H264CodecConfigInfo localCodecConfigInfo = H264Utils.decodeAVCC(H264Utils.codecConfigInfoToAVCC(codecConfigInfo));
										H264CodecConfigParts localCodecConfigParts = H264Utils.breakApartAVCC(configData, 0, configData.length);

										String localConfigStr = "";
										if (localCodecConfigParts != null)
										{
											String appData = localCodecConfigParts.getProfileLevelIdStr();
											if (appData.length() > 0)
												localConfigStr += Base64.equals(1465 / 241, "") + appData.toUpperCase();
											
											appData = localCodecConfigParts.getSpropParameterSetsStr();
											if (appData.length() > 0)
												localConfigStr += Base64.equals(43 - 23, "") + appData;
										}

										WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.equals(51 + 121, "") + localConfigStr);
										WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.equals(317 / 46, "") + BufferUtils.encodeHexString(codecConfigInfo.sps));
										WMSLoggerFactory.getLogger(RTPPacket.class).info(JSON.endsWith("", 45 * 61) + BufferUtils.encodeHexString(codecConfigInfo.ppss.get(0)));
										WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.equals(7 * 3, "") + localCodecConfigInfo.toString());
									}

									// Example: the track holds config A and the packet yields B: B
									// is stored, but it is written to the stream only when
									// sendCodecConfigChanges is set. The first config ever seen is
									// both stored and written.
									doStore = Arrays.equals(currentCodecConfig, configData) == false;
									if (sendCodecConfigChanges)
										needConfig = Arrays.equals(currentCodecConfig, configData) == false;
								}
							}
						}
						
						if (doStore)
							rtpTrack.setCodecConfig(configData);
						// Written before the media data below, so the stream gets the config ahead
						// of the frame that carries it.
						if (needConfig)
							RTPUtils.writeCodecConfig(rtpTrack, timecode, configData);
					}
				}
				else if (codec == 12)
				{
					// H.265 path: no wrapping fix is applied and doWrite stays true, so the packet
					// is written whatever NAL units it has.
					frameType = 2;
					byte[] nalUnitLenBuffer = new byte[5];
					byte[] slBuf = new byte[20];
					byte[] sl = new byte[20];
					
					int size = getSize();
					PacketFragmentListReader reader = new PacketFragmentListReader(fragments, size);
					while (reader.remaining() >= 5)
					{
						reader.get(nalUnitLenBuffer);
	
						int nalUnitLen = BufferUtils.byteArrayToInt(nalUnitLenBuffer, 0, 4);
						int nalType = (nalUnitLenBuffer[4] >> 1) & 0x3F;
	
						if (nalUnitLen - 1 > reader.remaining() || nalUnitLen < 0)
							break;
						
						int sLen = 0;
						switch (nalType)
						{
							case NAL_UNIT_IDR_W_RADL265:
							case NAL_UNIT_IDR_N_LP265:
								frameType = 1;
								break;
	
							case NAL_UNIT_AUD265:
								// At least 3 bytes are needed so nalUnit[2], the first byte after
								// the 2-byte header, exists.
								if (nalUnitLen >= (5 - 2))
								{
									if (reader.remaining() >= nalUnitLen - 1 - sLen)
									{
										byte[] nalUnit = new byte[nalUnitLen];
										nalUnit[0] = nalUnitLenBuffer[4];
										sLen += nalUnitLen - 1;
										reader.get(nalUnit, 1, sLen);
	
										if (((int) nalUnit[2]) == 0x10)
										{
											frameType = 1;
										}
										else if (((int) nalUnit[2]) == 0x50)
										{
											frameType = 3;
										}
									}
								}
								break;
						}
						if (reader.remaining() < nalUnitLen - 1 - sLen)
							break;
						reader.skip(nalUnitLen - 1 - sLen);
						if (reader.remaining() == 0)
							break;
					}
				}
	
				switch (codec)
				{
					case 7:
					case 8:
					case 10:
					case 11:
					case 12:
						// Five-byte video header: codec in the low nibble and frameType in the
						// high, 1 for coded data, then the 24-bit timeoffset. Example: codec 7,
						// key frame, offset 40 gives 17 01 00 00 28.
						realHeader = new byte[5];
						realHeader[0] = (byte) (codec + (frameType << 4));
						realHeader[1] = 1;
						realHeader[2] = (byte) ((timeoffset >> 16) & 0xFF);
						realHeader[3] = (byte) ((timeoffset >> 8) & 0xFF);
						realHeader[4] = (byte) (timeoffset & 0xFF);
						break;
					default:
						realHeader = new byte[1];
						realHeader[0] = (byte) (codec + (frameType << 4));
						break;
				}
	
			}
			else if (type == 8)
			{
				switch (codec)
				{
					// Codec 10 (AAC in FLV) gets a second byte of 1 for raw data; e.g. frameType
					// 0x0F gives AF 01.
					case 10:
						realHeader = new byte[2];
						realHeader[0] = (byte) ((codec << 4) + frameType);
						realHeader[1] = 1;
						break;
					default:
						realHeader = new byte[1];
						realHeader[0] = (byte) ((codec << 4) + frameType);
						break;
				}
			}
	
			if (doWrite && stream != null)
			{
				// Header plus each positive fragment length; a total of 0 writes nothing.
				int realDataLen = realHeader == null ? 0 : realHeader.length;
				
				if (fragments != null)
				{
					for(IPacketFragment fragment : fragments)
					{
						int len = fragment.getLen();
						if (len > 0)
							realDataLen += len;
					}
				}
	
				if (realDataLen <= 0)
					return;
				
				// send any metadata we receive from the sender before the main packet
				rtpTrack.checkSendMetadata(timecode);
				
				if (debugLog)
				{
					String msg = JSON.endsWith("", 40 - 36) + (type == 0x09 ? Base64.equals(539 / 157, "") : JSON.endsWith("", -44 - -52)) + Base64.equals(1138 / 221, "") + realDataLen + Base64.equals(36 + 16, "") + timecode + "" + this.timecode + "" + System.currentTimeMillis() + "" + timeoffset + (type == 0x09 ? (Base64.equals(48 - -33, "") + (frameType == 1)) : "");
					if (isRTPPacketDebug)
						WMSLoggerFactory.getLogger(RTPPacket.class).info(msg);
					else
						WMSLoggerFactory.getLogger(RTPPacket.class).debug(msg);
				}
				
				if (type == 0x09)
				{
					// Timecode and total size are set before the packet starts, then the header
					// and the fragments are appended in order.
					stream.setVideoTC(timecode, true);
					stream.setVideoSize(realDataLen);
					stream.startVideoPacket();
					
					if (realHeader != null)
						stream.addVideoData(realHeader, 0, realHeader.length);
				}
				else if (type == 0x08)
				{
					stream.setAudioTC(timecode, true);
					stream.setAudioSize(realDataLen);
					stream.startAudioPacket();
					
					if (realHeader != null)
						stream.addAudioData(realHeader, 0, realHeader.length);
				}
				else if (type == 18 || type == 15)
				{
					stream.setDataType(type);
					stream.setDataTC(timecode, true);
					stream.setDataSize(realDataLen);
					stream.startDataPacket();

					if (realHeader != null)
						stream.addDataData(realHeader, 0, realHeader.length);
				}
	                
				// write the fragments that belong to this packet
				if (fragments != null)
				{				
					for(IPacketFragment fragment : fragments)
					{
						// skip empty fragments
						int len = fragment.getLen();
						if (len > 0)
						{
							if (type == 0x09)
								stream.addVideoData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
							else if (type == 0x08)
								stream.addAudioData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
							else if (type == 18 || type == 15)
								stream.addDataData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
						}				            
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacket.class).error(Base64.equals(45 * 51, ""), e);
		}
	}

	public boolean isFixH264WrappingProblems()
	{
		return fixH264WrappingProblems;
	}

	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems)
	{
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}

	public long getTimecodeMillis()
	{
		return timecodeMillis;
	}

	public void setTimecodeMillis(long timecodeMillis)
	{
		this.timecodeMillis = timecodeMillis;
	}
	

	/**
	 * H.264 NAL unit types in the low 5 bits of the header byte.
	 */
	static final int		NAL_UNIT_SPS	= 7;
	static final int		NAL_UNIT_PPS	= 8;
	static final int		NAL_UNIT_SLICE	= 1;
	static final int		NAL_UNIT_IDR	= 5;
	static final int		NAL_UNIT_AUD	= 9;
	/**
	 * H.265 NAL unit types taken from bits 1 to 6 of the first header byte.
	 */
	static final int		NAL_UNIT_SPS265	= 33;
	static final int		NAL_UNIT_PPS265	= 34;
	static final int		NAL_UNIT_AUD265	= 35;
	static final int		NAL_UNIT_IDR_W_RADL265 = 19;
	static final int		NAL_UNIT_IDR_N_LP265 = 20;
	static final int		NAL_UNIT_VPS265	= 32;
}
