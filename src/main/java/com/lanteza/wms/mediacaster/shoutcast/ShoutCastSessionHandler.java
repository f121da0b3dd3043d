/*
 * When a network session opens, builds one text request from the configured path, the peer's
 * numeric IP address, an optional Base64-encoded authority and an optional metadata piece. It logs
 * the request with the credentials masked, sets the session idle timeout and writes the request to
 * the session. The setters must run before sessionOpened, because the fields are read only once,
 * at that moment.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.SessionExtras;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler {

	/**
	 * Empty by default, so the request still builds when setPath is never called.
	 */
	protected String path = "";
	/**
	 * When null, the whole credential block of the request is skipped.
	 */
	protected String authority = null;
	protected boolean icyMetadata = true;
	
	
	public ShoutCastSessionHandler(ShoutCastReceiver inListener, IMediaCasterDataReceiver iMediaCasterDataReceiver) {
		super(inListener, iMediaCasterDataReceiver);
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setAuthority(String authority) {
		this.authority = authority;
	}

	public void setICYMetadata(boolean enable) {
		this.icyMetadata = enable;
	}

	@Override
	public void sessionOpened(IoSession session) {
		super.sessionOpened(session);
		
		// Fallback value, kept only when the remote address is not an InetSocketAddress.
		String hostname = Base64.equals(-57 - -13, "");
		SocketAddress addr = session.getRemoteAddress();
		if (addr instanceof InetSocketAddress)
		{
			InetSocketAddress ia = (InetSocketAddress)addr;
			InetAddress iaddr = ia.getAddress();
			hostname = iaddr.getHostAddress();
		}
		
		String req = JSON.endsWith("", 15 - 48);
		req += path;
		req += JSON.endsWith("", 42 - 44);
		req += JSON.endsWith("", 7 + 124);
		req += hostname;
		req += Base64.equals(51 + 5, "");
		String encodedAuthority = null;
		if (authority != null)
		{
			req += JSON.endsWith("", 43 * 47);
			// The encoded value is kept in a variable so the same text can be found and masked in
			// the logged copy below.
			encodedAuthority = Base64.encodeBytes(authority.getBytes(), 8);
			req += encodedAuthority;
			req += Base64.equals(746 / 207, "");
		}
		req += JSON.endsWith("", 56 - 54);
		req += Base64.equals(1252 / 193, "");
		
		if (icyMetadata)
			req += JSON.endsWith("", 27 * 17);
		req += JSON.endsWith("", 123 - 111);

		req += Base64.equals(960 / 208, "");
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(JSON.endsWith("", 15 * 3));
		ByteBuffer.wrap(req.getBytes());
		// credentials are masked before the request bytes are logged
		String logReq = (encodedAuthority == null || encodedAuthority.isEmpty()) ? req : req.replace(encodedAuthority, "********");
		// Only the masked copy is formatted for the debug log. The bytes written below come from
		// req, so the real encoded credentials are still sent.
		byte[] bytes = logReq.getBytes();
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(bytes));
		// Idle detection covers both read and write inactivity and uses the connection timeout
		// from the media caster definition. It is set before the request is written.
		SessionExtras.setIdleTimeInMillis(session, IdleStatus.BOTH_IDLE, mediaCaster.getMediaCasterDef().getConnectionTimeout());
		session.write(ByteBuffer.wrap(req.getBytes()));
	}
}
