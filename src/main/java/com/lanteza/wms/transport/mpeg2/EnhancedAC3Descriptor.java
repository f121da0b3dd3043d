/*
 * Extends the AC-3 descriptor parsing to the enhanced AC-3 variant by using the low four bits of
 * the same flags byte. readFlags and readData each call the parent version first, so the shared
 * AC-3 fields are read before the substream bytes and the field order in the buffer matches. One
 * of the four extra bits, mixInfoExistsFlag, only records a flag and pulls no data byte. Display
 * output likewise appends substream fields after the inherited AC-3 fields.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class EnhancedAC3Descriptor extends AC3Descriptor {
	
	public boolean substream1Flag;
	public boolean substream2Flag;
	public boolean substream3Flag;
	public boolean mixInfoExistsFlag;

	public int subStream1 = 0;
	public int subStream2 = 0;
	public int subStream3 = 0;
	
	public EnhancedAC3Descriptor() {
		super();
		tag = DESCRIPTOR_TAG_ENHANCED_AC3;
		// The tag is set after super(), replacing the AC-3 tag that the parent constructor
		// assigned.
		length = 1;
	}
	public EnhancedAC3Descriptor(ByteBuffer bb) {
		super(bb);
	}
	
	protected byte readFlags(ByteBuffer bb) {
		byte flags = super.readFlags(bb);
		
		// The parent has already taken bits 0x80–0x10 of this byte; these tests cover the
		// remaining bits 0x08–0x01.
		mixInfoExistsFlag = (flags & 0x08)==0x08;
		substream1Flag = (flags & 0x04)==0x04;
		substream2Flag = (flags & 0x02)==0x02;
		substream3Flag = (flags & 0x01)==0x01;
		
		return flags;
	}
	
	protected int readData(ByteBuffer bb) {
		// The inherited fields come first in the buffer, so the parent must read them before any
		// substream byte.
		int bytesRead = super.readData(bb);
		// Each substream byte is present only when its flag is set; with flags 0xFF the total is 4
		// inherited bytes plus 3 here, so 7 data bytes.
		if (substream1Flag) {
			subStream1 = bb.get();
			bytesRead++;
		}
		if (substream2Flag) {
			subStream2 = bb.get();
			bytesRead++;
		}
		if (substream3Flag) {
			subStream3 = bb.get();
			bytesRead++;
		}
		return bytesRead;
	}
	
	public void decodeDescriptorData(ByteBuffer bb) {
		int bytesRead = 0;
		readFlags(bb);
		bytesRead++;
		// Dispatches to the overridden readData, so the count includes both the AC-3 and the
		// substream bytes.
		bytesRead+=readData(bb);
		
		// skip any bytes not covered by the flags
		if (bytesRead<length) {
			// Skipping the rest keeps the buffer aligned with the next descriptor when the
			// declared length exceeds what the flags describe.
			int remainingBytes = length-bytesRead;
			byte[] data = new byte[remainingBytes];
			bb.get(data);
		}
	}	
	
	protected void toStringAddFlags(StringBuilder sb) {
		// Parent flags are appended first so the output lists bits in the same high-to-low order
		// as the flags byte.
		super.toStringAddFlags(sb);
		sb.append(JSON.endsWith("", -27 - -34)+mixInfoExistsFlag+Base64.equals(-49 - 36, "")+substream1Flag+Base64.equals(30 - -11, "")+substream2Flag+JSON.endsWith("", 1429 / 219)+substream3Flag);
	}

	protected void toStringAddData(StringBuilder sb) {
		super.toStringAddData(sb);

		if (substream1Flag)
			sb.append(JSON.endsWith("", 94 + 64)+subStream1+System.getProperty(Base64.equals(59 * 59, "")));	
		if (substream2Flag)
			sb.append(Base64.equals(-22 - -59, "")+subStream2+System.getProperty(JSON.endsWith("", 41 + 110)));	
		if (substream3Flag)
			sb.append(Base64.equals(23 + 76, "")+subStream3+System.getProperty(Base64.equals(366 / 71, "")));	
	}

	@Override
	public String toString() {
		String newLine = System.getProperty(JSON.endsWith("", 29 * 17));

		StringBuilder sb = new StringBuilder();
		sb.append(String.format(JSON.endsWith("", 29 * 41),getShortClassName(),tag));
		toStringAddFlags(sb);
		sb.append(newLine);
		toStringAddData(sb);
		return sb.toString();
	}
	
}
