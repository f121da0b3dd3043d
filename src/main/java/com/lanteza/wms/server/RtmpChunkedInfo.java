/*
 * Tracks the framing of a chunked body across calls without reading the data. Each chunk is a
 * hexadecimal size line ended by CR LF, then that many bytes and another CR LF, and a size of zero
 * ends the body. processBytes walks the buffer from a given position. The skipBytes field carries
 * the unread rest of a chunk into the next call, so input can arrive in pieces.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;

/*
 * This class just tracks the chunk size headers but doesn't look at the content.
 */

public class RtmpChunkedInfo
{
	public static final int PROCESS_MSG_COMPLETE = 0;
	public static final int PROCESS_MSG_CONTINUE = 1;
	public static final int PROCESS_MSG_NEEDDATA = 2;
	public static final int PROCESS_MSG_PROBLEM = 3;
	
	/**
	 * Bytes of the current chunk, including its trailing CR LF, still to pass over before the next
	 * size line; the value persists between calls.
	 */
	public int skipBytes = 0;

	/**
	 * Returns COMPLETE after the line that follows a zero size, PROBLEM on an empty or unparseable
	 * size line, NEEDDATA when the limit cuts off a size line, and CONTINUE when the buffer ends
	 * inside or just after chunk data. Example: for "5\r\nhello\r\n0\r\n\r\n", the size line sets
	 * skipBytes to 7, the skip passes "hello" and its CR LF, and the zero line plus the next CR LF
	 * give COMPLETE.
	 */
	public int processBytes(ByteBuffer in, int firstPosition)
	{
		int rc = PROCESS_MSG_CONTINUE;
		
		int limit = in.limit();
		int i;

		int currentpos = firstPosition;
		int origSkip = skipBytes;
		
		while (currentpos < limit)
		{
			if (skipBytes > 0)
			{
				int len = skipBytes;
				// Clamps the skip to the bytes present; the remainder stays in skipBytes for the
				// next call.
				if (len > limit - currentpos)
					len = limit - currentpos;
				skipBytes -= len;
				currentpos += len;
			}

			if (currentpos >= limit)
				break;
			
			if (skipBytes <= 0)
			{
				boolean foundNL = false;
				
				for (i=currentpos;i<limit-1; i++)
				{
					if (in.get(i+0) == '\r' && in.get(i+1) == '\n')
					{
						// A CR LF right at currentpos is an empty size line, which is reported as
						// PROBLEM in the else branch.
						if (i > currentpos)
						{
							int chunkHeaderLen = i - currentpos;
							byte[] chunkHeaderBuf = new byte[chunkHeaderLen];
							for (int j=0;j<chunkHeaderBuf.length;j++)
								chunkHeaderBuf[j] = in.get(currentpos+j);

							String headerStr = "";
							int chunkSize = -1;
							try
							{
								headerStr = new String(chunkHeaderBuf);
								int semiPos = headerStr.indexOf("");
								if (semiPos > 0)
									headerStr = headerStr.substring(0, semiPos);
								// Parsed as hexadecimal, so "1A" gives 26; a parse failure reports
								// PROBLEM and moves past the line.
								chunkSize = Integer.parseInt(headerStr, 16);
							}
							catch (Exception e)
							{
								rc = PROCESS_MSG_PROBLEM;
								currentpos = i+2;
								WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(JSON.endsWith("", 31 * 5)+headerStr);;
								break;
							}

							if (chunkSize == 0)
							{
								// look for the line end that closes the last chunk, then keep scanning
								for (i=i+1;i<limit-1; i++)
								{
									if (in.get(i+0) == '\r' && in.get(i+1) == '\n')
									{
										rc = PROCESS_MSG_COMPLETE;
										currentpos = i+2;
										foundNL = true;
										break;
									}
								}
								
								continue;
							}
							else if (chunkSize < 0)
							{
								// A negative value such as "-5" parses successfully but is still
								// reported as PROBLEM.
								rc = PROCESS_MSG_PROBLEM;
								currentpos = i+2;
								WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(Base64.equals(40 - -29, "")+headerStr);
								break;
							}
							else
							{
								skipBytes = chunkSize+2; // skip the chunkSize plus the new line
								currentpos = i+2;
								foundNL = true;
								break;
							}
						}
						else
						{
							rc = PROCESS_MSG_PROBLEM;
							currentpos = i+2;
							WMSLoggerFactory.getLogger(RtmpChunkedInfo.class).warn(Base64.equals(17 * 45, ""));
							break;
						}
					}
				}

				if (!foundNL)
				{
					rc = PROCESS_MSG_NEEDDATA;
					break;
				}
				else if (rc == PROCESS_MSG_COMPLETE || rc == PROCESS_MSG_PROBLEM)
					break;
			}
			
			if (currentpos >= limit)
				break;
		}

		// Undoes any skipping done in this call, so a retry from the same firstPosition with more
		// data repeats it exactly.
		if (rc == PROCESS_MSG_NEEDDATA)
			skipBytes = origSkip;
		
		return rc;
	}
}
