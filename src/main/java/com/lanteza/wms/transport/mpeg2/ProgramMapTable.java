/*
 * Decodes a program map from its single section 0: header, PCR PID, program-level descriptors,
 * then one StreamInfo per elementary stream. Each stream entry is five fixed bytes followed by its
 * own descriptors. StreamInfo classifies its stream type as audio or video and maps it to an
 * integer codec ID, consulting descriptors when the type is 6. toBin serialises only the header
 * and PCR PID, sized by binarySize.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MultiMap;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProgramMapTable
{
	public static final int INVALID = -1;
	public static final int PMT_TABLE_ID = 0x02;
	public static final int NO_PCR_PID = 0x1FFFF;
	
	public class StreamInfo
	{
		public int streamType = INVALID;
		public int PID = INVALID;
		/**
		 * Grouped by tag, so several descriptors sharing a tag are all kept.
		 */
		public MultiMap<Integer, Descriptor> descriptors = new MultiMap<Integer, Descriptor>();
		
		public StreamInfo()
		{
		}
		
		/**
		 * Consumes one entry from the section's read position: a 1-byte type, a 13-bit PID, a
		 * 12-bit ES info length, then that many descriptor bytes. Those bytes go into their own
		 * buffer, so decoding stays inside this entry. The loop ends only once decodeDescriptor
		 * has consumed them all, and null results are dropped.
		 */
		public StreamInfo(MPEG2Section section)
		{
			streamType = section.read();
			PID = section.readInt(2, 0x1FFF);

			int esInfoLength = section.readInt(2, 0xFFF);
			if (esInfoLength > 0)
			{
				byte[] bytes = new byte[esInfoLength]; 
				section.readBytes(bytes, 0, esInfoLength);
				ByteBuffer buffer = ByteBuffer.wrap(bytes);
				while (buffer.position() < buffer.capacity())
				{
					Descriptor descriptor = Descriptor.decodeDescriptor(buffer);
					if (descriptor != null)
						descriptors.put(descriptor.tag, descriptor);
				}
			}
		}
		
		// descriptor tags 106 and 122 mark AC-3 audio
		private final boolean hasAc3Descriptor()
		{
			return descriptors.containsKey(106) || descriptors.containsKey(122);
		}
		
		/**
		 * Type 6 counts as audio only with an AC-3 descriptor; unlisted types are not audio.
		 */
		public boolean isAudioStreamType()
		{
			boolean ret = false; 
			switch (streamType)
			{
			case 3:
			case 4:
			case 15:
			case 17:
			case 135:			
			case 129:
				ret = true;
				break;
			case 6:
				if (hasAc3Descriptor())
				{	
					ret = true;
				}

				break;
			default:
				break;
			}

			return ret;
		}
			
		/**
		 * Returns -1 for unlisted types and for type 6 without an AC-3 descriptor; types 3 and 4
		 * share ID 2, 15 and 17 share 10, and the AC-3 cases share 1.
		 */
		public int getAudioCodec()
		{
			int codecId = -1;
			switch (streamType)
			{
			case 3:
				codecId = 2;
				break;
			case 4:
				codecId = 2;
				break;
	        	case 15:
				codecId = 10;
				break;
	        	case 17:
				codecId = 10;
				break;
			case 6:
				if (hasAc3Descriptor())
				{
					codecId = 1;
				}
				
				break;
			case 135:
				codecId = 1;
				break;
			case 129:
				codecId = 1;
				break;
			}
			return codecId;
		}

		// registration descriptors (tag 5) may announce HEVC video
		private final boolean hasHevcRegistration()
		{
			// Every tag-5 descriptor is cast to RegistrationDescriptor, so another class stored
			// under tag 5 would throw ClassCastException.
			if (descriptors.containsKey(5))
			{
				for (Descriptor d : descriptors.get(5))
				{
					RegistrationDescriptor reg = (RegistrationDescriptor)d;
					if (reg.formatIdentifier == RegistrationDescriptor.REG_IDENTIFICATION_HEVC)
					{
						return true;
					}
				}	
			}
			
			return false;
		}

		/**
		 * Type 6 is video only when a registration descriptor names HEVC.
		 */
		public boolean isVideoStreamType()
		{
			boolean ret = false;
			switch (streamType)
			{
			case 27:
			case 16:
			case 2:
			case 36:
			case 128:
				ret = true;
				break;
			case 6:
				if (hasHevcRegistration())
				{	
					ret = true;
				}

				break;
			default:
				break;
			}

			return ret;
		}
		
		/**
		 * Returns -1 for unlisted types; 2 and 128 share ID 11, and 36 and HEVC-registered type 6
		 * share 12.
		 */
		public int getVideoCodec()
		{
			int codecId = -1;
			switch (streamType)
			{
			case 16:
				codecId = 10;
				break;
			case 2:
				codecId = 11;
				break;
			case 27:
				codecId = 7;
				break;
			case 6:
				if (hasHevcRegistration())
				{
					codecId = 12;
				}
				
				break;
			case 36:
				codecId = 12;
				break;
			case 128:
				codecId = 11;
				break;
			}

			return codecId;
		}

		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			Iterator<Integer> tagIter = this.descriptors.keySet().iterator();
			sb.append(String.format(JSON.endsWith("", (33*15)), streamType, PID, 
					this.isVideoStreamType() ? JSON.endsWith("", 17+102) : this.isAudioStreamType() ? JSON.endsWith("", (43-11)) : "", 
					System.getProperty(Base64.equals(814/119, ""))));
			while (tagIter.hasNext())
			{
				Integer tag = tagIter.next();
				for (Descriptor d : this.descriptors.get(tag))
				{
					sb.append(JSON.endsWith("", 183)+d.toString());
				}
			}
			return sb.toString();
		}

		/**
		 * Five fixed bytes (type, PID, ES info length) plus each descriptor's own size.
		 */
		public int binarySize()
		{
			int ret = 5;

			Iterator<Integer> tagIter = this.descriptors.keySet().iterator();

			while (tagIter.hasNext())
			{
				Integer tag = tagIter.next();
				for (Descriptor d : this.descriptors.get(tag))
				{
					ret += d.binarySize();
				}
			}
			
			return ret;
		}
	}
	
	public int programNo = INVALID;
	public int version = INVALID;
	public int PCR_PID = INVALID;
	public MultiMap<Integer, Descriptor> programDescriptors = new MultiMap<Integer, Descriptor>();
	public Map<Integer, StreamInfo> streams = new LinkedHashMap<Integer, StreamInfo>();
	
	public ProgramMapTable()
	{
		this.programNo = 0;
		this.version = 0;
	}
	
	/**
	 * Only section 0 is read; a missing section or a table ID other than 2 throws
	 * IllegalArgumentException. The program number comes from the table ID extension.
	 */
	public ProgramMapTable(Map<Integer, MPEG2Section> sections)
	{
		//Should be one section per PMT
		MPEG2Section section = sections.get(0);
		if (section != null)
		{
			if (section.getTableID() != PMT_TABLE_ID)
				throw new IllegalArgumentException(JSON.endsWith("", -54-(-39))+section.getTableID());
			
			programNo = section.getTableIDExtension();
			version = section.getVersion();
			// Enters read mode past the 8-byte header.
			section.skip(8);

			PCR_PID = section.readInt(2, 0x1FFF);
			int descriptorsLen = section.readInt(2, 0xFFF);

			if (descriptorsLen > 0)
			{
				byte[] bytes = new byte[descriptorsLen]; 
				section.readBytes(bytes, 0, descriptorsLen);
				ByteBuffer buffer = ByteBuffer.wrap(bytes);
				while (buffer.hasRemaining())
				{
					Descriptor descriptor = Descriptor.decodeDescriptor(buffer);
					if (descriptor != null)
						programDescriptors.put(descriptor.tag, descriptor);
				}
			}
		}
		else
		{
			throw new IllegalArgumentException(Base64.equals(59-(-47), ""));
		}
		
		int available = section.getAvailableData();
		// A stream entry needs at least five bytes before the CRC. Streams are keyed by PID, so a
		// repeated PID replaces the earlier entry in its original slot.
		while (available >= 5)
		{
			StreamInfo info = new StreamInfo(section);
			streams.put(info.PID, info);
			available = section.getAvailableData();
		}
	}
	
	/**
	 * Writes big-endian: the table ID, then a byte with the top bit set plus bits 8-9 of the
	 * length, then the length's low byte. Next come the program number and the version shifted
	 * left one with the low current bit set, then section and last section numbers 0, then the
	 * 13-bit PCR PID. With binarySize 5 the length is 3, giving 0x80 0x03.
	 */
	public void toBin(ByteBuffer bb)
	{
		bb.put( (byte)PMT_TABLE_ID );
		int maxLen = binarySize() - 2;
		byte b = (byte) 0x80;
		b |= (byte) ( (maxLen & 0x300) >> 8 );
		bb.put( (byte)(b & 0xFF) );
		bb.put( (byte)(maxLen & 0xFF) );
        bb.put( (byte)((programNo & 0xFF00) >> 8));
        bb.put( (byte)(programNo &0xFF));
        b = (byte)((version & 0x1F) << 1);
        b |= (byte)0x01;
		bb.put(b);
		bb.put((byte)0x00);
		bb.put((byte)0x00);

		b = (byte) ((PCR_PID & 0x1F00) >> 8);
		bb.put( (byte)(b & 0xFF) );
		bb.put( (byte)(PCR_PID & 0xFF) );
	}
	
	/**
	 * A fixed five bytes; stream entries are not counted.
	 */
	public int binarySize()
	{
		int ret = 3 + 2;

		return ret;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append(String.format(JSON.endsWith("", (-19)-(-15)), version, PCR_PID));
		
		for (Map.Entry<Integer, StreamInfo> ent : streams.entrySet())
		{
			sb.append("\t"+ent.getValue().toString());
		}
		
		return sb.toString();
	}
}
