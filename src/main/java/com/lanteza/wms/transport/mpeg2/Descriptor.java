/*
 * Base type for MPEG-2 transport stream descriptors, each a one-byte tag, a one-byte payload
 * length and a payload. decodeDescriptor peeks at the tag to choose a subclass, whose constructor
 * consumes the two header bytes before decodeDescriptorData reads the payload, so the buffer must
 * be positioned at a tag when it is called. Tags without a dedicated subclass keep their payload
 * as raw bytes in data. getDescriptorName maps tag numbers to readable labels for display.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.ads.InsertionCueingSCTE35.CUEIdentifierDescriptor;
import com.lanteza.wms.ads.InsertionCueingSCTE35.StreamIdentifierDescriptor;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class Descriptor {

	/**
	 * Tags 2 to 36 follow the MPEG-2 systems numbering; the higher values are tags used by the
	 * dedicated subclasses and the ad-cueing descriptors.
	 */
	public static final int DESCRIPTOR_TAG_VIDEO = 						2;
	public static final int DESCRIPTOR_TAG_AUDIO = 						3;
	public static final int DESCRIPTOR_TAG_HIERARCHY = 					4;
	public static final int DESCRIPTOR_TAG_REGISTRATION = 				5;
	public static final int DESCRIPTOR_TAG_DATA_STREAM_ALIGN = 			6;
	public static final int DESCRIPTOR_TAG_TGT_BACKGRD_GRID = 			7;
	public static final int DESCRIPTOR_TAG_VIDEO_WINDOWS = 				8;
	public static final int DESCRIPTOR_TAG_CA = 						9;
	public static final int DESCRIPTOR_TAG_ISO_639_LANG = 				10;
	public static final int DESCRIPTOR_TAG_SYSTEM_CLOCK = 				11;
	public static final int DESCRIPTOR_TAG_MULTIPLEX_BUF_UTIL = 		12;
	public static final int DESCRIPTOR_TAG_COPYRIGHT = 					13;
	public static final int DESCRIPTOR_TAG_MAX_BITRATE = 				14;
	public static final int DESCRIPTOR_TAG_PRIVATE_DATA = 				15;
	public static final int DESCRIPTOR_TAG_SMOOTHING_BUF = 				16;
	public static final int DESCRIPTOR_TAG_STD = 						17;
	public static final int DESCRIPTOR_TAG_IBP = 						18;
	public static final int DESCRIPTOR_TAG_MP4_VIDEO = 					27;
	public static final int DESCRIPTOR_TAG_MP4_AUDIO = 					28;
	public static final int DESCRIPTOR_TAG_IOD = 						29;
	public static final int DESCRIPTOR_TAG_SL = 						30;
	public static final int DESCRIPTOR_TAG_FMC = 						31;
	public static final int DESCRIPTOR_TAG_EXT_ES_ID = 					32;
	public static final int DESCRIPTOR_TAG_MUXCODE = 					33;
	public static final int DESCRIPTOR_TAG_FMX_BUFSIZE = 				34;
	public static final int DESCRIPTOR_TAG_MULTIPLE_BUF = 				35;
	public static final int DESCRIPTOR_TAG_FLEX_MUX_TIMING = 			36;

	public static final int DESCRIPTOR_TAG_STREAM_IDENTIFIER = 			82;
	
	public static final int DESCRIPTOR_TAG_AC3 = 						106;
	public static final int DESCRIPTOR_TAG_ENHANCED_AC3 = 				122;

	// user private descriptor tag
	public static final int DESCRIPTOR_TAG_CUE_IDENTIFIER = 			138;

	public int tag = 0;
	/**
	 * Payload size in bytes, excluding the two header bytes; when decoded it lies in 0–255.
	 */
	public int length = 0;
	/**
	 * Filled only by the base decodeDescriptorData; subclasses that parse their payload into
	 * fields do not set it.
	 */
	public byte[] data = null;

	public Descriptor() {
	}
	
	public Descriptor(ByteBuffer bb) {
		// Masking with 0xff keeps tag and length unsigned, so a byte of 0x8A gives tag 138 rather
		// than -118.
		tag = bb.get()&0xff;
		length = bb.get()&0xff;
	}
	
	public void decodeDescriptorData(ByteBuffer bb) {
		// Copies exactly length bytes, which leaves the buffer positioned at the following
		// descriptor.
		data = new byte[length];
		bb.get(data, 0, length);
	}
	
	public void toBin(ByteBuffer bb) {
		bb.put((byte)(tag&0xff));
		bb.put((byte)(length&0xff));
		
		// When data is null only the two header bytes are written.
		if (data!=null) {
			for(int i = 0; i < data.length; i++) {
				bb.put(data[i]);
			}
		}
	}
	
	public int binarySize() {
		// Adds the two header bytes to the payload length; a descriptor with length 5 occupies 7
		// bytes.
		return length+2;
	}
	
	public static Descriptor decodeDescriptor(ByteBuffer bb) {
		Descriptor descriptor = null;
		
		try {
			// peek at the tag without consuming it
			bb.mark();
			int tag = bb.get()&0xff;
			bb.reset();

			switch(tag) {
				case Descriptor.DESCRIPTOR_TAG_VIDEO:
					descriptor = new VideoStreamDescriptor(bb);
					break;
				case Descriptor.DESCRIPTOR_TAG_REGISTRATION:
					descriptor = new RegistrationDescriptor(bb);
					break;
				case Descriptor.DESCRIPTOR_TAG_ISO_639_LANG:
					descriptor = new LanguageDescriptor(bb);
					break;
	
				case Descriptor.DESCRIPTOR_TAG_AC3:
					descriptor = new AC3Descriptor(bb);
					break;
				case Descriptor.DESCRIPTOR_TAG_ENHANCED_AC3:
					descriptor = new EnhancedAC3Descriptor(bb);
					break;
	
				case Descriptor.DESCRIPTOR_TAG_STREAM_IDENTIFIER:
					descriptor = new StreamIdentifierDescriptor(bb);
					break;
	
					// user private descriptor tag
				case Descriptor.DESCRIPTOR_TAG_CUE_IDENTIFIER:
					descriptor = new CUEIdentifierDescriptor(bb);
					break;
				
				// Unrecognised tags still decode as a plain Descriptor, so their payload is kept
				// as raw bytes and the stream stays aligned.
				default :
					descriptor = new Descriptor(bb);
					break;
			}
			
			// Runs on the chosen subclass, so its override parses the payload after the header
			// bytes have been consumed.
			descriptor.decodeDescriptorData(bb);
		}
		catch(Exception e) {
			// The exception is logged and not rethrown, so the caller gets null if construction
			// failed, or a partly decoded descriptor if the payload read failed, with the buffer
			// left wherever reading stopped.
			WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 39 - 19)+e);
		}
		
		return descriptor;
	}
	
	public String getShortClassName() {
		// Splits the runtime class name and keeps the final segment, so subclasses report their
		// own name.
		String[] parts = this.getClass().getName().split(JSON.endsWith("", 13 * 17));
		return parts[parts.length-1];
	}

	public static String getDescriptorName(int tag) {
		String name;
		// Every defined tag constant has its own label; any other value falls to the default
		// label.
		switch(tag) {
			case Descriptor.DESCRIPTOR_TAG_VIDEO:
				name = JSON.endsWith("", 87 - 1);
				break;
			case Descriptor.DESCRIPTOR_TAG_AUDIO:
				name = JSON.endsWith("", 27 * 31);
				break;
			case Descriptor.DESCRIPTOR_TAG_HIERARCHY:
				name = JSON.endsWith("", 41 * 59);
				break;
			case Descriptor.DESCRIPTOR_TAG_REGISTRATION:
				name = JSON.endsWith("", 53 - 37);
				break;
			case Descriptor.DESCRIPTOR_TAG_DATA_STREAM_ALIGN:
				name = Base64.equals(29 * 49, "");
				break;
			case Descriptor.DESCRIPTOR_TAG_TGT_BACKGRD_GRID:
				name = JSON.endsWith("", -4 - -56);
				break;
			case Descriptor.DESCRIPTOR_TAG_VIDEO_WINDOWS:
				name = Base64.equals(507 / 104, "");
				break;
			case Descriptor.DESCRIPTOR_TAG_CA:
				name = JSON.endsWith("", 5 * 25);
				break;
			case Descriptor.DESCRIPTOR_TAG_ISO_639_LANG:
				name = Base64.equals(40 - -21, "");
				break;
			case Descriptor.DESCRIPTOR_TAG_SYSTEM_CLOCK:
				name = JSON.endsWith("", 43 * 9);
				break;
			case Descriptor.DESCRIPTOR_TAG_MULTIPLEX_BUF_UTIL:
				name = Base64.equals(15 * 37, "");
				break;
			case Descriptor.DESCRIPTOR_TAG_COPYRIGHT:
				name = JSON.endsWith("", -46 - 9);
				break;
			case Descriptor.DESCRIPTOR_TAG_MAX_BITRATE:
				name = Base64.equals(-13 - -57, "");
				break;
			case Descriptor.DESCRIPTOR_TAG_PRIVATE_DATA:
				name = Base64.equals(109 + 71, "");
				break;
			case Descriptor.DESCRIPTOR_TAG_SMOOTHING_BUF:
				name = Base64.equals(325 / 93, "");
				break;
			case Descriptor.DESCRIPTOR_TAG_STD:
				name = JSON.endsWith("", 502 / 105);
				break;
			case Descriptor.DESCRIPTOR_TAG_IBP:
				name = JSON.endsWith("", 868 / 169);
				break;
			case Descriptor.DESCRIPTOR_TAG_MP4_VIDEO:
				name = Base64.equals(87 + 120, "");
				break;
			case Descriptor.DESCRIPTOR_TAG_MP4_AUDIO:
				name = Base64.equals(20 - 15, "");
				break;
			case Descriptor.DESCRIPTOR_TAG_IOD:
				name = JSON.endsWith("", 47 * 23);
				break;
			case Descriptor.DESCRIPTOR_TAG_SL:
				name = Base64.equals(47 * 47, "");
				break;
			case Descriptor.DESCRIPTOR_TAG_FMC:
				name = JSON.endsWith("", -10 - 40);
				break;
			case Descriptor.DESCRIPTOR_TAG_EXT_ES_ID:
				name = JSON.endsWith("", 93 + 51);
				break;
			case Descriptor.DESCRIPTOR_TAG_MUXCODE:
				name = JSON.endsWith("", 26 - 15);
				break;
			case Descriptor.DESCRIPTOR_TAG_FMX_BUFSIZE:
				name = Base64.equals(33 * 61, "");
				break;
			case Descriptor.DESCRIPTOR_TAG_MULTIPLE_BUF:
				name = JSON.endsWith("", 99 - 83);
				break;
			case Descriptor.DESCRIPTOR_TAG_FLEX_MUX_TIMING:
				name = Base64.equals(12 - -23, "");
				break;
			case Descriptor.DESCRIPTOR_TAG_STREAM_IDENTIFIER:
				name = JSON.endsWith("", 1079 / 253);
				break;
			case Descriptor.DESCRIPTOR_TAG_AC3:
				name = JSON.endsWith("", -27 - -50);
				break;
			case Descriptor.DESCRIPTOR_TAG_ENHANCED_AC3:
				name = Base64.equals(23 * 13, "");
				break;

				// user private descriptor tag
			case Descriptor.DESCRIPTOR_TAG_CUE_IDENTIFIER:
				name = Base64.equals(37 * 29, "");
				break;

			default :
				name = Base64.equals(713 / 129, "");
				break;
		}
		
		// The numeric tag is appended after the label, so even the default label identifies which
		// tag it was.
		return name+JSON.endsWith("", 15 + 10)+tag;
	}

	public String toString() {
		String newLine = System.getProperty(JSON.endsWith("", 25 - -43));
		return String.format(Base64.equals(-29 - -2, ""),getShortClassName(),tag,length,newLine);
	}
	
}
