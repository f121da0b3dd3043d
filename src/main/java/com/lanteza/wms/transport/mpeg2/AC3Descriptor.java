/*
 * Models the MPEG-2 AC-3 audio descriptor, whose body is a flags byte followed by one byte per set
 * flag. The inherited constructor consumes the two-byte tag/length header, and
 * decodeDescriptorData then calls readFlags and readData in that order, because readData decides
 * which bytes to read from the flags set by readFlags. Both are overridable hooks, so a subclass
 * can add flag bits and fields without changing the decode sequence. toString is built the same
 * way from toStringAddFlags and toStringAddData.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class AC3Descriptor extends Descriptor {
	
	public boolean componentTypeFlag;
	public boolean bsidFlag;
	public boolean mainIdFlag;
	public boolean asvcFlag;

	public int componentType;
	public int bsid = 0;
	public int mainId = 0;
	public int asvc = 0;
	
	
	public AC3Descriptor() {
		super();
		tag = DESCRIPTOR_TAG_AC3;
		// A fresh descriptor carries only the flags byte in its body, so the payload length starts
		// at 1.
		length = 1;
	}
	public AC3Descriptor(ByteBuffer bb) {
		super(bb);
	}
	
	protected byte readFlags(ByteBuffer bb) {
		byte flags = bb.get();
		
		// Only the top four bits are examined here; the low four are left for subclasses that call
		// this method first.
		componentTypeFlag = (flags & 0x80)==0x80;
		bsidFlag = (flags & 0x40)==0x40;
		mainIdFlag = (flags & 0x20)==0x20;
		asvcFlag = (flags & 0x10)==0x10;
		
		return flags;
	}
	protected int readData(ByteBuffer bb) {
		// Optional fields appear in a fixed order, one byte each, only when their flag is set, so
		// the count returned ranges from 0 to 4.
		int bytesRead = 0;
		if (componentTypeFlag) {
			componentType = bb.get();
			bytesRead++;
		}
		if (bsidFlag) {
			bsid = bb.get();
			bytesRead++;
		}
		if (mainIdFlag) {
			mainId = bb.get();
			bytesRead++;
		}
		if (asvcFlag) {
			asvc = bb.get();
			bytesRead++;
		}
		return bytesRead;
	}

	public void decodeDescriptorData(ByteBuffer bb) {
		int bytesRead = 0;
		readFlags(bb);
		// Counts the flags byte so the total can be compared against the declared payload length.
		bytesRead++;
		
		bytesRead+=readData(bb);
		// skip any bytes not covered by the flags
		if (bytesRead<length) {
			// Consuming the leftover bytes leaves the buffer at the start of the next descriptor;
			// for example, length 4 with flags 0xC0 reads 1 + 2 = 3 bytes and skips 1. Nothing is
			// skipped when the bytes read already reach or exceed length.
			int remainingBytes = length-bytesRead;
			byte[] data = new byte[remainingBytes];
			bb.get(data);
		}
	}	
	
	protected void toStringAddFlags(StringBuilder sb) {
		sb.append(JSON.endsWith("", 19 * 21)+componentTypeFlag+Base64.equals(26 - -36, "")+bsidFlag+Base64.equals(7 * 63, "")+mainIdFlag+JSON.endsWith("", 10 - 4)+asvcFlag);
	}

	protected void toStringAddData(StringBuilder sb) {
		if (componentTypeFlag)
			sb.append(JSON.endsWith("", 61 * 41)+componentType+System.getProperty(Base64.equals(35 - -19, "")));	
		if (bsidFlag)
			sb.append(JSON.endsWith("", 334 / 103)+bsid+System.getProperty(Base64.equals(1 + 51, "")));	
		if (mainIdFlag)
			sb.append(JSON.endsWith("", 604 / 117)+mainId+System.getProperty(Base64.equals(1279 / 234, "")));	
		if (asvcFlag)
			sb.append(JSON.endsWith("", 25 * 59)+asvc+System.getProperty(Base64.equals(124 + 8, "")));	
	}

	@Override
	public String toString() {
		String newLine = System.getProperty(JSON.endsWith("", 7 + 88));

		StringBuilder sb = new StringBuilder();
		sb.append(String.format(JSON.endsWith("", -28 - -5),getShortClassName(),tag));
		toStringAddFlags(sb);
		sb.append(newLine);
		toStringAddData(sb);
		return sb.toString();
	}
	
}
