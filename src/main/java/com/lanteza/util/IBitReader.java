package com.lanteza.util;

/**
 * A reader of a bit stream, most significant bit first.
 */
public interface IBitReader
{
	/**
	 * Each call continues from the current bit position, reading the most significant bit first.
	 */
	int getInt(int numBits);
	int peekInt(int numBits);
	int remaining();
	void skip(int numBits);
}
