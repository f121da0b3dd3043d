package com.lanteza.io;

/**
 * The answer of one HTTP request made by HTTPByteReader/HTTPByteWriter: status, header and content lengths, the
 * raw response bytes (header first) and how many attempts it took.
 */
public class HTTPByteReaderResult
{
	/**
	 * Header bytes come first; the content starts at offset headerLength.
	 */
	public byte[] buffer;
	public long contentLength;
	public long headerLength;
	public int retries;
	public int status;
}
