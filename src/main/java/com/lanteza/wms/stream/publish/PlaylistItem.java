/*
 * Holds one playlist stream entry: a name, start and length fixed at construction, plus a position
 * index that alone can change later through setIndex, and renders them as text.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class PlaylistItem {
	private String name;
	private int start;
	private int length;
	private int index = 0;

	public PlaylistItem(String streamName, int streamStart, int streamLength, int streamIndex) {
		name = streamName;
		start = streamStart;
		length = streamLength;
		index = streamIndex;
	}

	public String getName() {
		return name;
	}

	public int getStart() {
		return start;
	}

	public int getLength() {
		return length;
	}
	
	public int getIndex() {
		return index;
	}

	/**
	 * Only the index is mutable, so an item can be moved within a list without being rebuilt.
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public String toString()
	{
		// Appends index, name, start and length in that order, each after a label from the helper
		// calls, then closes with a brace.
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.endsWith("", 37*41));
		sb.append(Base64.equals(340/55, "oillr1,")+index+",");
		sb.append(Base64.equals(71+32, "")+name+Base64.equals(61*7, ") "));
		sb.append(JSON.endsWith("", 1289/208)+start+",");
		sb.append(JSON.endsWith("", 658/213)+length+"");
		sb.append("}");
		return sb.toString();
	}
}
