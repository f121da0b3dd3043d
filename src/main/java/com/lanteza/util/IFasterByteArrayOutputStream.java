package com.lanteza.util;

import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;
import org.apache.mina.common.ByteBuffer;

import java.io.OutputStream;
import java.util.List;

/**
 * An in-memory response body that collects written bytes in blocks (and, through
 * IFasterByteArrayWriteReference, by reference), and carries the client protocol and WOWZ session
 * the writers of the body need. Implementations are OutputStreams.
 */
public interface IFasterByteArrayOutputStream
{
	void encrypt(IRTMPEncrypt encHandler, boolean wFlush);
	List<ByteBuffer> getBuffers();
	void reset();
	int size();
	byte[] toByteArray();
	ByteBuffer toByteBuffer();
	void write(byte[] data);
	int write(byte[] buffer, int bufferOffset, int len, int streamOffset, int flags, int options);

	int getProtocol();
	void setProtocol(int protocol);
	WOWZSession getWOWZSession();
	void setWOWZSession(WOWZSession wowzSession);

	/** the protocol carried by the stream, or 0 if it is not an IFasterByteArrayOutputStream */
	public static int getProtocol(OutputStream outstr)
	{
		if (outstr instanceof IFasterByteArrayOutputStream)
			return ((IFasterByteArrayOutputStream)outstr).getProtocol();
		return 0;
	}

	/**
	 * The session carried by the stream, or null if it is not an IFasterByteArrayOutputStream.
	 */
	public static WOWZSession getWOWZSession(OutputStream outstr)
	{
		if (outstr instanceof IFasterByteArrayOutputStream)
			return ((IFasterByteArrayOutputStream)outstr).getWOWZSession();
		return null;
	}

	/**
	 * A null stream is ignored, so callers need not check.
	 */
	public static void setProtocol(IFasterByteArrayOutputStream out, int protocol)
	{
		if (out != null)
			out.setProtocol(protocol);
	}

	/**
	 * A null stream or any other kind of OutputStream is ignored, since instanceof is false for
	 * both.
	 */
	public static void setProtocol(OutputStream out, int protocol)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).setProtocol(protocol);
	}

	public static void setWOWZSession(IFasterByteArrayOutputStream out, WOWZSession wowzSession)
	{
		if (out != null)
			out.setWOWZSession(wowzSession);
	}

	/**
	 * As with setProtocol, a null stream or a different OutputStream type is left untouched.
	 */
	public static void setWOWZSession(OutputStream out, WOWZSession wowzSession)
	{
		if (out instanceof IFasterByteArrayOutputStream)
			((IFasterByteArrayOutputStream)out).setWOWZSession(wowzSession);
	}
}
