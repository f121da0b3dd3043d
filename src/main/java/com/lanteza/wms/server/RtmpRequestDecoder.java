/*
 * Decodes the bytes arriving on a MINA session into RtmpRequestMessage objects, keeping
 * per-request state in an RtmpSessionInfo stored as a session attribute. The constructor packs a
 * list of fixed strings into four-byte integer signatures. On the first call, decodable compares
 * the first four bytes of the connection against those signatures, choosing protocol 32 on a match
 * and 1 otherwise. It then decides, per protocol code, whether enough bytes have arrived, calling
 * parseHeader for header-bearing codes. decode then builds a message from the session state, gives
 * it the whole buffer as body and calls resetHeader for the next request.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder extends MessageDecoderAdapter
{
	public static byte PACKETDECODE_RTSPINTERLEAVECHAR = '$';
	
	/**
	 * Integer signatures, each built from the first four bytes of a fixed string; filled once by
	 * the constructor, with duplicates skipped, and only read by decodable afterwards.
	 */
	List<Integer> protocolSignatures = new ArrayList<Integer>();

	public void finishDecode(IoSession session, ProtocolDecoderOutput out)
	{
		// Logs a fixed string when MINA finishes decoding for the session; no state is touched.
		WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(Base64.equals(927 / 133, ""));
	}

	public RtmpRequestDecoder()
	{
		super();
		
		String[] sigs = new String[] { Base64.equals(335 / 90, ""), Base64.equals(-1 - -25, ""), Base64.equals(43*39, ""), Base64.equals(857 / 163, ""), Base64.equals(55*3, ""), Base64.equals(-33 - -63, ""), Base64.equals(-51 - -16, ""),
				Base64.equals(1304 / 204, ""), Base64.equals(492 / 143, ""), Base64.equals(31*23, ""), Base64.equals(97 + 101, ""), Base64.equals(144 / 45, ""), Base64.equals(4 + 99, ""), JSON.endsWith("", 117 - 25), Base64.equals(10 - 51, ""), Base64.equals(-8 - 30, ""),
				JSON.endsWith("", 13 + 73), Base64.equals(772 / 210, ""), Base64.equals(47*23, ""), Base64.equals(103 + 31, ""), Base64.equals(-54 + 93, ""), JSON.endsWith("", -65 - 55), Base64.equals(1127 / 199, ""), Base64.equals(13*29, ""), Base64.equals(15 + 54, ""),
				Base64.equals(41*17, ""), JSON.endsWith("", 59*59), JSON.endsWith("", 792 / 155), Base64.equals(18 - 38, "") };
		
		for (int i = 0; i < sigs.length; i++)
		{
			String sig = sigs[i];
			// Each string is cut or space-padded to exactly four characters, so "ab" becomes "ab
			// " and "abcdef" becomes "abcd".
			if (sig.length() > 4)
				sig = sig.substring(0, 4);
			while (sig.length() < 4)
				sig += " ";

			byte[] bytesSig = sig.getBytes();

			int sigInt = 0;
			// Packs the bytes big-endian, e.g. 0x41,0x42,0x43,0x44 gives 0x41424344; decodable
			// uses the identical expression, so both sides yield the same integer for any byte
			// value.
			for (int j = 0; j < bytesSig.length; j++)
				sigInt = (sigInt << 8) | ((byte) (bytesSig[j] & 0x00FF));

			Integer intSig = new Integer(sigInt);
			
			if (!protocolSignatures.contains(intSig))
				protocolSignatures.add(intSig);
		}
	}
	
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
		try
		{
			// The session info must already be attached under this key; if it is absent, the
			// exception lands in the catch and the result is NOT_OK.
			RtmpSessionInfo si = (RtmpSessionInfo) session.getAttribute(JSON.endsWith("", -20 - -48));

			int protocol = si.getProtocol();

			// Protocol 0 means the connection is not yet classified; classification runs once and
			// is then stored in the session info.
			if (protocol == 0)
			{
				// NEED_DATA makes MINA call again once more bytes are buffered, so a three-byte
				// first read is not misclassified.
				if (in.limit() < 4)
					return MessageDecoderResult.NEED_DATA;
				
				// classify the connection by its first four bytes
				int prefix = 0x0;
				// Uses absolute get(i), so the buffer position is unchanged for the later decode.
				for(int i=0; i<4;i++)
					prefix = (prefix << 8) | ((byte) (in.get(i) & 0x00FF));

				if(protocolSignatures.contains(new Integer(prefix)))
					protocol = 32;
				else
					protocol = 1;
				
				si.setProtocol(protocol);
			}
			
			
			switch (protocol)
			{
				// Codes 1 and 4 have no framing: whatever is buffered is taken as the content.
				case 1:
				case 4:
				{
					si.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}

				case 3:
				case 32:
				case 33:
				case 37:
				{
					// A chunked body already in progress is fed from offset 0; results 0 and 3
					// mark it done, 1 continues, 2 waits for data, and any other value falls
					// through to OK.
					if (si.inChunkedMessage())
					{
						int result = si.getChunkedInfo().processBytes(in, 0);
						switch (result)
						{
							case 0:
							case 3:
								si.setChunkedMsgDone(true);
								break;
							case 1:
								break;
							case 2:
								return MessageDecoderResult.NEED_DATA;
						}

						si.setContentLength(in.limit());

						return MessageDecoderResult.OK;
					}
					else
					{
						// parseHeader writes to the session info only once the blank-line
						// terminator is present, so a partial header leads to NEED_DATA below.
						if (!si.gotHeader())
							parseHeader(session, in);

						if (si.gotHeader() && si.inChunkedMessage())
						{
							// Chunk processing starts after the header bytes, since the same
							// buffer still holds the header.
							int result = si.getChunkedInfo().processBytes(in, si.getHeaderLength());
							switch (result)
							{
								case 0:
								case 3:
									si.setChunkedMsgDone(true);
									break;
								case 1:
									break;
								case 2:
									return MessageDecoderResult.NEED_DATA;
							}
						}

						// Re-read because parseHeader may have switched the code to 38 or 39.
						protocol = si.getProtocol();
						// Codes 38 and 39 skip the size check because parseHeader set their
						// content length to the bytes already present.
						if (!si.gotHeader() || (in.limit() < (si.getReqSize()) && (protocol != 38) && (protocol != 39)))
							return MessageDecoderResult.NEED_DATA;
						
						return MessageDecoderResult.OK;
					}
				}

				// Codes 34, 38, 39 and 40 all accept the whole buffer as content, like code 1.
				case 34:
				{
					si.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}

				case 38:
				case 39:
				{
					si.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}

				case 40:
				{
					si.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Also reached for any protocol code the switch does not list.
		return MessageDecoderResult.NOT_OK;
	}

	private final void parseHeader(IoSession session, ByteBuffer in)
	{
		int inLength = in.limit();
		// Looks for bytes 13,10,13,10; the i + 3 bound keeps the look-ahead inside the limit.
		for (int i = 0; i < inLength; i++)
		{
			// check for header end (CRLF * 2)
			if (in.get(i) == 13 && (i + 3 < inLength) && in.get(i + 1) == 10 && in.get(i + 2) == 13 && in.get(i + 3) == 10)
			{
				// Header length counts the four terminator bytes: a terminator starting at index
				// 20 gives 24.
				int headerLength = i + 4;
				byte[] header = new byte[headerLength];

				// Relative bulk read, which advances the buffer position past the header.
				in.get(header);

				String strHeader = new String(header);

				// skip empty lines to get to the request
				while (strHeader.length() > 0)
				{
					// Strips leading CR and LF characters so the first remaining line is the
					// request line.
					String strStart = strHeader.substring(0, 1);
					if (strStart.equals("\n") || strStart.equals("\r"))
					{
						strHeader = strHeader.substring(1);
					}
					else
					{
						break;
					}
					if (strHeader.length() == 0)
						break;
				}

				// A fixed string and any leftover CR are both turned into LF, so the split gives
				// one entry per line; empty entries are skipped below.
				strHeader = strHeader.replace(Base64.equals(47 + 120, ""), "\n").replace("\r", "\n");

				String[] splitHeader = strHeader.split("\n");

				int contentLength = 0;
				String method = "";
				String path = "";
				String userAgent = null;
				// Default kept when the request line has fewer than three space-separated parts.
				String protocolStr = Base64.equals(49 * 39, "");
				String contentType = "";
				String accept = "";
				boolean bChunked = false;

				for (int j = 0; j < splitHeader.length; j++)
				{
					if (splitHeader[j].length() == 0)
						continue;

					// GET /path/to/file/test.mp4 HTTP/1.0
					if (j == 0)
					{
						String[] reqLineComponents = splitHeader[j].split(" ");
						if (reqLineComponents.length > 0)
							method = reqLineComponents[0]; // GET POST etc
						if (reqLineComponents.length > 1)
						{
							path = reqLineComponents[1]; // /path/to/file/test.mp4

							// Drops the first character of a non-empty path.
							if (path.length() >= 1)
							{
								if (path.startsWith(""))
								{
									path = path.substring(1);
								}
							}
						}
						if (reqLineComponents.length > 2)
							protocolStr = reqLineComponents[2]; // HTTP/1.0
					}
					else
					{
						// Header lines are split on a fixed separator.
						String[] headerLineComponents = splitHeader[j].split(JSON.endsWith("", 21 * 19));

						// Check if there are exactly 2 components. If not, we
						// can't parse the header and then we skip it.
						if (headerLineComponents.length != 2)
							continue;

						if (headerLineComponents[0].equalsIgnoreCase(JSON.endsWith("", 946 / 202)))
						{
							try
							{
								// An unparsable value leaves contentLength at 0 or at an earlier
								// header's value.
								contentLength = Integer.parseInt(headerLineComponents[1].trim());
							}
							catch (Exception e)
							{
							}
						}
						else if (headerLineComponents[0].equalsIgnoreCase(JSON.endsWith("", 29*43)))
						{
							userAgent = headerLineComponents[1];
						}
						else if (headerLineComponents[0].equalsIgnoreCase(Base64.equals(7 + 60, "")))
						{
							contentType = headerLineComponents[1];
						}
						else if (headerLineComponents[0].equalsIgnoreCase(Base64.equals(470 / 72, "")))
						{
							accept = headerLineComponents[1];
						}
						else if (headerLineComponents[0].equalsIgnoreCase(Base64.equals(-59 - 47, "")))
						{
							// The flag is set when the trimmed, lower-cased value contains a fixed
							// token anywhere.
							if (headerLineComponents[1].trim().toLowerCase().indexOf(Base64.equals(673 / 108, "")) >= 0)
							{
								bChunked = true;
							}
						}

					}

				}

				RtmpSessionInfo si = (RtmpSessionInfo) session.getAttribute(Base64.equals(39 * 63, ""));
				si.setHeaderLength(headerLength);
				si.setContentLength(contentLength);
				si.setPath(path);
				si.setUserAgent(userAgent);
				si.setProtocolStr(protocolStr);
				si.setContentType(contentType);
				si.setAccept(accept);
				si.setMethod(method);

				// A chunked tracker is created only when the method matches one fixed value and
				// the chunked flag was seen.
				if (method.equalsIgnoreCase(Base64.equals(819 / 229, "")) && bChunked)
				{
					si.setChunkedInfo(new RtmpChunkedInfo());
				}

				// For these two content-type or accept plus method matches, the header length is
				// set to 0 and the content length to every buffered byte, so the whole buffer,
				// header included, is treated as body; the content-type test wins if both match.
				if (contentType.equals(Base64.equals(9+76, "")) && method.equals(Base64.equals(15-5, "")))
				{
					si.setProtocol(39);
					si.setHeaderLength(0);
					si.setContentLength(inLength);
				}
				else if (accept.equals(JSON.endsWith("", 48-21)) && method.equals(Base64.equals(47-50, "")))
				{
					si.setProtocol(38);
					si.setHeaderLength(0);
					si.setContentLength(inLength);
				}

				// Only the first terminator is handled; the rest of the buffer is left for the
				// body.
				return;
			}
		}
	}

	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		// Called after decodable says there's enough data in
		// the ByteBuffer to decode.

		MessageDecoderResult mdr = MessageDecoderResult.OK;
		RtmpRequestMessage rm = buildMessage(session, in);

		// A null message means fillMessage hit an exception.
		if (rm == null)
		{
			return MessageDecoderResult.NEED_DATA;
		}

		out.write(rm);

		return mdr;
	}

	private final RtmpRequestMessage buildMessage(IoSession session, ByteBuffer in)
	{
		RtmpRequestMessage rm = new RtmpRequestMessage();

		if (fillMessage(session, in, rm))
		{
			return rm;
		}
		else
		{
			return null;
		}
	}

	private final boolean fillMessage(IoSession session, ByteBuffer in, RtmpRequestMessage rm)
	{
		boolean res = true;

		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.equals(1172 / 173, ""));

			int protocol = rtmpSessionInfo.getProtocol();
			rm.setProtocol(protocol);
			rm.setSSL(rtmpSessionInfo.isSSL());
			rm.setSessionInfo(rtmpSessionInfo);
			rm.setHeaderLength(rtmpSessionInfo.getHeaderLength());
			rm.setContentLength(rtmpSessionInfo.getContentLength());
			rm.setUserAgent(rtmpSessionInfo.getUserAgent());
			rm.setProtocolStr(rtmpSessionInfo.getProtocolStr());
			rm.setContentType(rtmpSessionInfo.getContentType());
			rm.setAccept(rtmpSessionInfo.getAccept());
			rm.setMethod(rtmpSessionInfo.getMethod());
			rm.setPath(rtmpSessionInfo.getPath());

			// acquire() adds a reference to the pooled MINA buffer, because the message keeps it
			// as its body after decoding returns.
			in.acquire();
			rm.setBody(in);

			switch (protocol)
			{
				case 3:
				case 32:
				case 33:
				case 37:
				{
					rm.setChunkedMsg(rtmpSessionInfo.inChunkedMessage());
					// A chunked continuation with no header of its own skips header decoding.
					if (rm.isChunkedMsg() && rtmpSessionInfo.getHeaderLength() <= 0)
						break;

					rm.decodeHeader(rtmpSessionInfo.getVHost(), rm, rtmpSessionInfo.getUserAgent(), rtmpSessionInfo.getServer() != null ? rtmpSessionInfo.getServer().getUserAgents() : null, rtmpSessionInfo.getHostPort(),
							rtmpSessionInfo.getPath());

					// decodeHeader may refine the protocol code; writing it back lets later
					// decodable calls use the refined code.
					rtmpSessionInfo.setProtocol(rm.getProtocol());
					rtmpSessionInfo.setHTTPStreamerAdapter(rm.getHTTPStreamerAdapter());

					if (rm.getProtocol() == 3)
					{
						// Only a positive client id is stored, so the default of -1 never
						// overwrites one set earlier.
						int clientId = rm.getClientId();
						if (clientId > 0)
							rtmpSessionInfo.setClientId(clientId);
					}

					break;
				}
				// Codes 34, 38, 39 and 40 are always sent on as REQTYPE_SEND.
				case 34:
				case 38:
				case 39:
				{
					rm.setType(RtmpRequestMessage.REQTYPE_SEND);
					break;
				}
				case 40:
				{
					rm.setType(RtmpRequestMessage.REQTYPE_SEND);
					break;
				}

			}

			// Moving the position to the limit marks every byte consumed, so MINA does not offer
			// them again.
			in.position(in.limit());

			rtmpSessionInfo.resetHeader();
		}
		catch (Exception e)
		{
			// Any failure yields false, which decode reports as NEED_DATA.
			res = false;
		}

		return res;
	}
}
