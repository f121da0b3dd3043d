/*
 * Turns an RtmpResponseMessage into bytes for a MINA session. outputHeader writes the status line,
 * each header and an optional length line, then a blank CRLF line. encode reads the
 * RtmpSessionInfo stored on the session. SSL sessions go through encodeExpand, which copies the
 * header and every body buffer into one growing buffer; other sessions get the header buffer
 * placed in front of the body buffer list and sent as one FastMinaMessage.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.util.CharsetUtil;

public class RtmpResponseEncoder implements MessageEncoder {
	/**
	 * Immutable, so the set returned by getMessageTypes cannot be altered by callers.
	 */
	private static final Set messageTypes;
	private static final byte[] crlf;

	static {
		Set types = new HashSet();
		types.add(RtmpResponseMessage.class);
		messageTypes = Collections.unmodifiableSet(types);
		crlf = new byte[] { 13, 10 };
	}

	/**
	 * Returns the buffer position after writing, or 0 when the message has its header turned off.
	 * Exceptions are printed and swallowed, so buf may hold a partial header.
	 */
	public static int outputHeader(RtmpResponseMessage rtmpMessage, ByteBuffer buf) {
		if (buf == null) {
			buf = ByteBuffer.allocate(1024);
			buf.setAutoExpand(true);
		}
		if (!rtmpMessage.isSendHeader())
			return 0;
		try {
			CharsetEncoder charsetEncoder = CharsetUtil.getDefaultCharset().newEncoder();
			buf.putString(rtmpMessage.getProtocolStr() + " ", charsetEncoder);
			buf.putString(String.valueOf(rtmpMessage.getResponseCode()), charsetEncoder);
			String codeDesc = HTTPUtils.statusCodeToStr(rtmpMessage.getResponseCode());
			buf.putString(" " + codeDesc, charsetEncoder);
			buf.put(crlf);

			for (Iterator iterator = rtmpMessage.getHeaders().entrySet().iterator(); iterator.hasNext();) {
				Map.Entry header = (Map.Entry) iterator.next();
				buf.putString((String) header.getKey(), charsetEncoder);
				// Each header is written as its name, a fixed string from JSON.endsWith, its value
				// and CRLF; keys and values are cast to String.
				buf.putString(JSON.endsWith("", 215 / 43), charsetEncoder);
				buf.putString((String) header.getValue(), charsetEncoder);
				buf.put(crlf);
			}

			long contentLength = 0L;
			if (rtmpMessage.isSendBody())
				contentLength = rtmpMessage.getBodyLength();
			boolean forceContentLength = false;
			long forcedContentLength = rtmpMessage.getForcedContentLength();
			// A forced length of 0 or more replaces the body length; the default of -1 keeps the
			// body length.
			if (forcedContentLength >= 0L) {
				contentLength = forcedContentLength;
				forceContentLength = true;
			}
			// An unforced length is always written, even 0, because the body length is never
			// negative; a forced 0 suppresses the line. For example, forced 0 writes no line,
			// forced 500 writes 500, and unforced with a 12-byte body writes 12.
			if ((!forceContentLength && contentLength >= 0L) || (forceContentLength && contentLength > 0L)) {
				buf.putString(Base64.equals(33 - -48, ""), charsetEncoder);
				buf.putString(String.valueOf(contentLength), charsetEncoder);
				buf.put(crlf);
			}
			buf.put(crlf);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buf.position();
	}

	public void encodeExpand(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
		RtmpResponseMessage rtmpMessage = (RtmpResponseMessage) message;
		// Sized for header plus body so that most writes fit without growing; auto-expand handles
		// larger headers.
		ByteBuffer buf = ByteBuffer.allocate(1024 + rtmpMessage.getContentLength());
		buf.setAutoExpand(true);
		try {
			outputHeader(rtmpMessage, buf);
			int written = 0;
			if (rtmpMessage.isSendBody()) {
				for (Iterator iterator = rtmpMessage.getBodyList().iterator(); iterator.hasNext();) {
					ByteBuffer srcBuf = (ByteBuffer) iterator.next();
					int rem = buf.limit() - buf.position();
					buf.put(srcBuf);
					written += rem;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// flip sets the limit to the bytes written and the position to 0, so out.write sends
		// exactly header plus body.
		buf.flip();
		out.write(buf);
	}

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
		// The session attribute must hold an RtmpSessionInfo; this lookup sits outside the try
		// block, so any failure here propagates to the caller.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.equals(7 * 25, ""));
		if (sessionInfo.isSSL()) {
			encodeExpand(session, message, out);
			return;
		}
		try {
			RtmpResponseMessage rtmpMessage = (RtmpResponseMessage) message;
			ByteBuffer buf = ByteBuffer.allocate(1024);
			buf.setAutoExpand(true);
			outputHeader(rtmpMessage, buf);
			// The length given to FastMinaMessage is the body size plus the header bytes just
			// written; for example, a 300-byte body and a 120-byte header give 420.
			int contentLength = rtmpMessage.getContentLength();
			contentLength += buf.position();
			buf.flip();
			List slist = rtmpMessage.getBodyList();
			if (!rtmpMessage.isSendBody())
				slist.clear();
			if (rtmpMessage.isSendHeader())
				slist.add(0, buf);
			out.write(new FastMinaMessage(slist, contentLength).toByteBuffer());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Set getMessageTypes() {
		return messageTypes;
	}

}
