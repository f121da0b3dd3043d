/*
 * Frames text requests arriving on a MINA session. A request is a header block ending at the first
 * CR LF CR LF, followed by a body whose length comes from one header value. decodable calls
 * hasCompleteMessage, which uses readHeaderInfo to find the header length and body length without
 * consuming bytes, so MINA keeps buffering until both parts are present. decode then calls
 * parseRequest, which reads the same header info again, consumes header and body, and writes a
 * filled CommandInterfaceRequestMessage to the output.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class CommandInterfaceRequestDecoder extends MessageDecoderAdapter
{
	/**
	 * Size caps: their sum bounds the buffer in decodable, and CONTENTLENTH_MAX alone bounds the
	 * body that parseRequest will copy.
	 */
	public static final int HEADERLENGTH_MAX = 2097152;
	public static final int CONTENTLENTH_MAX = 2097152;
	
	/**
	 * Answers NOT_OK once the buffer limit exceeds 4194304 bytes (2097152 + 2097152), OK when a
	 * whole header and body are present, and NEED_DATA otherwise.
	 */
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
		MessageDecoderResult result = MessageDecoderResult.NEED_DATA;
		
		// allow no more than 4MB to be received 
		if (in.limit() > (HEADERLENGTH_MAX+CONTENTLENTH_MAX))
		{
			result = MessageDecoderResult.NOT_OK;
		}
        else if (hasCompleteMessage(session, in))
		{
        	result = MessageDecoderResult.OK;
		}
		
		 
		return result;
	}

    /**
     * Returns null when no terminator is found; otherwise returns {headerLength, contentLength},
     * where headerLength counts from the position through the terminator. Example: position 10
     * with the terminator's CR at index 40 gives 40+4-10 = 34. The finally block restores the
     * position, so the caller's bytes stay unread.
     */
    private final int[] readHeaderInfo(IoSession session, ByteBuffer in)
    {
    	int headerLength = 0;
    	int contentLength = 0;
		int inLimit = in.limit();
		int inPosition = in.position();
    	try
    	{
			for (int i=inPosition; i<inLimit; i++)
			{
				// The check i+3 < inLimit keeps all four terminator bytes inside the buffer; a CR
				// too close to the end leaves the header counted as incomplete.
				if (in.get(i) == '\r' && i+3 < inLimit)
				{
					if (in.get(i+0) == '\r' && in.get(i+1) == '\n')
					{			
						if (in.get(i+2) == '\r' && in.get(i+3) == '\n')
						{
							headerLength = i+4-inPosition;
							
							byte[] headerBuf = new byte[headerLength];
							
							in.get(headerBuf);
							
							String headerStr = new String(headerBuf);

							// Strips leading CR and LF characters so the request line lands at
							// index 0 after the split.
							while (true)
							{
								if (headerStr.length() > 0)
								{
									String checkStart = headerStr.substring(0,1);
									if (checkStart.equals("\n") || checkStart.equals("\r"))
									{
										headerStr = headerStr.substring(1);
										if (headerStr.length() != 0)
											continue;
									}						
								}
								
								break;
							}

							String headerStrRepacked = headerStr.replace(Base64.equals(1365 / 249, ""), "\n");
							// Every remaining CR becomes LF, so CR LF pairs produce empty strings
							// in the split, and the loop skips those.
							headerStrRepacked = headerStrRepacked.replace("\r", "\n");
														
		 					String[] lines = headerStrRepacked.split("\n");
							
		 					for (int j=0; j<lines.length; j++)
							{
								String str = lines[j];
								if (str.length() != 0) // ignore blank lines
								{
									if (j == 0)
									{
										str.split(" ");
									}
									else
									{
										// Only lines that split into exactly two tokens are
										// examined; lines with more separators are ignored.
										String[] tokens = str.split(JSON.endsWith("", 21 * 15));
										if (tokens.length == 2)
										{
											if (tokens[0].equalsIgnoreCase(Base64.equals(286 / 62, "")))
											{
												// A non-numeric value throws here and is logged
												// below, but headerLength is already set, so the
												// header still counts as found.
												contentLength = Integer.parseInt(tokens[1]);
											}
										}									
									}
								}
							}
							
							// Stops at the first terminator, because anything after it belongs to
							// the body.
							break;
						}
					}
				}
			}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(Base64.equals(35 + 6, ""), e);
		}
		finally
		{
			in.position(inPosition);
		}
    	
    	int[] rc = null;
    	// headerLength stays 0 when no terminator was found, and that case maps to null.
    	if (headerLength > 0)
    	{
    		rc = new int[2];
    		rc[0] = headerLength;
    		rc[1] = contentLength;
    	}
    	return rc;
    }
    
    
	/**
	 * Example: 34 header bytes and a body length of 100 need at least 134 unread bytes from the
	 * current position.
	 */
	private final boolean hasCompleteMessage(IoSession session, ByteBuffer in)
	{
		boolean result = false;
		
		int[] headerInfo = readHeaderInfo(session, in);
		if (headerInfo != null)
		{
    		int headerLength = headerInfo[0];
    		int contentLength = headerInfo[1];
			
			int inLimit = in.limit();
			
			result = (headerLength > 0 && inLimit - in.position() >= (headerLength + contentLength));
		}

		return result;
	}

	/**
	 * NEED_DATA is returned only if parseRequest finds no terminator, a case decodable normally
	 * rules out first.
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception 
	{
		MessageDecoderResult result = MessageDecoderResult.OK;

		CommandInterfaceRequestMessage message = new CommandInterfaceRequestMessage();
		
		if (parseRequest(session, in, message))
		{
			out.write(message);			
		}
		else
		{
			result = MessageDecoderResult.NEED_DATA;
		}
		
		return result;
	}

    /**
     * Copies the body by absolute index before moving the position, then consumes header and body
     * with get and skip, so the next request starts right after this one. Returns true whenever a
     * terminator was found, even if line parsing threw.
     */
    private final boolean parseRequest(IoSession session, ByteBuffer in, CommandInterfaceRequestMessage message)
    {
    	boolean rc = false;
    	
		int[] headerInfo = readHeaderInfo(session, in);
		if (headerInfo != null)
		{
    		int headerLength = headerInfo[0];
    		int contentLength = headerInfo[1];
			
			if (headerLength > 0)
			{
				message.setContentLength(contentLength);
							
				try 
				{
					if (contentLength > 0)
					{
						// An oversize body is not copied, but skip below still advances past
						// contentLength bytes.
						if (contentLength > CONTENTLENTH_MAX)
						{
							WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).warn(Base64.equals(101 + 86, "")+contentLength+Base64.equals(1128 / 191, "")+CONTENTLENTH_MAX);
						}
						else
						{
							byte[] contentBuf = new byte[contentLength];
							for (int i=0; i<contentLength; i++)
								contentBuf[i] = in.get(in.position()+headerLength+i);
							message.setBody(contentBuf);
						}
					}
					
					byte[] headerBuf = new byte[headerLength];
					
					in.get(headerBuf);
					in.skip(contentLength);
					
					String headerStr = new String(headerBuf);
					
					while (true)
					{
						if (headerStr.length() > 0)
						{
							String checkStart = headerStr.substring(0,1);
							if (checkStart.equals("\n") || checkStart.equals("\r"))
							{
								headerStr = headerStr.substring(1);
								if (headerStr.length() != 0)
									continue;
							}						
						}
						
						break;
					}
					
					String headerStrRepacked = headerStr.replace(Base64.equals(-22 - 54, ""), "\n");
					headerStrRepacked = headerStrRepacked.replace("\r", "\n");
												
 					String[] lines = headerStrRepacked.split("\n");
					String path = "";
					String method = "";
					// Kept as the protocol when the request line has fewer than three tokens.
					String protocolStr = Base64.equals(55 - 28, "");
					
 					for (int j=0; j<lines.length; j++)
					{
						String str = lines[j];
						if (str.length() != 0) // ignore blank lines
						{
							if (j == 0)
							{
								// Splits on single spaces into method, path and protocol; missing
								// tokens keep the defaults, and extra tokens are ignored.
								String[] tokens = str.split(" ");
								if (tokens.length > 0)
									method = tokens[0].trim();
								if (tokens.length > 1)
									path = tokens[1].trim();
								if (tokens.length > 2)
									protocolStr = tokens[2].trim();
								
								message.setMethod(method);
								message.setPath(path);
								message.setProtocolStr(protocolStr);
							}
							else
							{
								String[] tokens = str.split(JSON.endsWith("", 8 + 98));
								if (tokens.length == 2)
								{
									if (tokens[0].equalsIgnoreCase(JSON.endsWith("", 275 / 73)))
									{
										Integer.parseInt(tokens[1]);
									}

									// Stored through setHeader, so lookups ignore case; a repeated
									// name overwrites the earlier value.
									message.setHeader(tokens[0].trim(), tokens[1].trim());
								}									
							}
						}
					}

				}
				catch (Exception e)
				{
		    		WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(JSON.endsWith("", 297 / 67), e);
				}
				
				// Runs even after a caught exception, so a partly filled message is still decoded
				// and written out.
				message.decodeMessage();
				
				rc = true;
			}
		}
		
		return rc;   	
    	
    }
}
