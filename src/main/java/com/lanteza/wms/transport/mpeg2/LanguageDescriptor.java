/*
 * Holds the ISO 639 language descriptor, a sequence of 4-byte entries each made of a 3-byte
 * language code and a 1-byte type. Decoding fills a map keyed by code, and binarySize and toBin
 * recompute the size and bytes from that map instead of from the stored length field. Because a
 * HashMap is used, entries are written and printed in hash order, not in the order they were read.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class LanguageDescriptor extends Descriptor {
	/**
	 * Inner (non-static) class, so a LanguageCode instance needs an enclosing LanguageDescriptor.
	 */
	public class LanguageCode
	{
		public String code = JSON.endsWith("", 297 / 84);
		public int type = 0;
		
		public int binarySize()
		{
			// Counts one byte per character of the code plus the type byte; a 3-letter code gives
			// 4.
			return code.length()+1;
		}
		
		public void toBin(ByteBuffer bb)
		{
			bb.put(code.getBytes());
			bb.put((byte)type);
		}
		
		public String toString() {
			return String.format(Base64.equals(6 - 8, ""),code,type);
		}
	}
	
	/**
	 * Keyed by code, so a repeated code in the payload replaces the earlier entry and its type.
	 */
	public Map<String, LanguageCode> codes = new HashMap<String, LanguageCode>();
	
	public LanguageDescriptor() {
		tag = DESCRIPTOR_TAG_ISO_639_LANG;
		length = 0;
	}
	public LanguageDescriptor(ByteBuffer bb) {
		super(bb);
	}

	public void decodeDescriptorData(ByteBuffer bb) {
		int curPos = 0;
		byte[] codeBytes = new byte[3];
		// each entry is a 3-byte language code followed by a 1-byte type
		while(curPos<length) {
			// A trailing partial entry of fewer than 4 bytes is not read.
			if (length-curPos<4)
				break;
			
			LanguageCode code = new LanguageCode();
			bb.get(codeBytes, 0, 3);
			// Converted with the platform default charset; the shared codeBytes array can be
			// refilled because the String is built from its contents.
			code.code = new String(codeBytes);
			code.type = bb.get();
			curPos += 4;
			codes.put(code.code, code);
		}
	}
	
	public void toBin(ByteBuffer bb)
	{
		bb.put((byte)DESCRIPTOR_TAG_ISO_639_LANG);
		// The length byte comes from the map contents: two codes give 2 + 4 + 4 = 10 total, so 8
		// is written.
		bb.put((byte)(binarySize()-2));
		Set<Entry<String, LanguageCode>> set = codes.entrySet();
		for(Entry<String, LanguageCode> i : set)
		{
			LanguageCode code = i.getValue();
			code.toBin(bb);
		}
	}
	
	public int binarySize()
	{
		// Starts at 2 for the tag and length bytes, then adds each entry's size.
		int length = 2;
		
		Set<Entry<String, LanguageCode>> set = codes.entrySet();
		for(Entry<String, LanguageCode> i : set)
		{
			LanguageCode code = i.getValue();
			length += code.binarySize();
		}

		return length;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(JSON.endsWith("", 11 * 27),getShortClassName(),tag));
		Set<Entry<String, LanguageCode>> set = codes.entrySet();
		for(Entry<String, LanguageCode> i : set)
		{
			LanguageCode code = i.getValue();
			sb.append(code.toString());
		}
		sb.append(System.getProperty(Base64.equals(30 + 85, "")));
		return sb.toString();
	}
}
