// Code of the DRM key-server stand-in (EZDRM): key derivation from a per-server secret, GUID and PlayReady helpers, HTTP plumbing.
package standin.drm;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A stand-in derives every key from its secret and the request, so the same request always gets the same key from
 * the same stand-in and nothing is stored: keyId = HMAC-SHA256(secret, "kid|" + what identifies the key)[0..16],
 * contentKey = HMAC-SHA256(secret, "key|" + keyId hex)[0..16].
 */
public class KeyServerSupport
{
	public static final int MAX_REQUEST_SIZE = 1024 * 1024;

	private final byte[] secret;

	public KeyServerSupport(String secret)
	{
		if (secret == null || secret.isEmpty())
			throw new IllegalArgumentException("a key server stand-in needs a secret");
		this.secret = secret.getBytes(StandardCharsets.UTF_8);
	}

	public byte[] hmac16(String label, String value)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret, "HmacSHA256"));
			byte[] full = mac.doFinal((label + "|" + value).getBytes(StandardCharsets.UTF_8));
			byte[] ret = new byte[16];
			System.arraycopy(full, 0, ret, 0, ret.length);
			return ret;
		}
		catch (Exception e)
		{
			throw new IllegalStateException("HmacSHA256 unavailable", e);
		}
	}

	public byte[] deriveKeyId(String identity)
	{
		return hmac16("kid", identity);
	}

	public byte[] deriveContentKey(byte[] keyId)
	{
		return hmac16("key", toHex(keyId));
	}

	public static String toHex(byte[] data)
	{
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data)
			sb.append(String.format("%02X", b & 0xff));
		return sb.toString();
	}

	// 16 bytes as an upper-case GUID string 8-4-4-4-12
	public static String toGuid(byte[] keyId)
	{
		String h = toHex(keyId);
		return h.substring(0, 8) + "-" + h.substring(8, 12) + "-" + h.substring(12, 16) + "-" + h.substring(16, 20) + "-" + h.substring(20);
	}

	// GUID bytes in the little-endian field order PlayReady uses (first three fields reversed)
	public static byte[] swapGuid(byte[] keyId)
	{
		byte[] ret = keyId.clone();
		ret[0] = keyId[3];
		ret[1] = keyId[2];
		ret[2] = keyId[1];
		ret[3] = keyId[0];
		ret[4] = keyId[5];
		ret[5] = keyId[4];
		ret[6] = keyId[7];
		ret[7] = keyId[6];
		return ret;
	}

	// PlayReady key checksum (AES-CTR content): first 8 bytes of AES-128-ECB(contentKey, keyId in PlayReady byte order)
	public static byte[] playReadyChecksum(byte[] keyId, byte[] contentKey)
	{
		try
		{
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKey, "AES"));
			byte[] enc = cipher.doFinal(swapGuid(keyId));
			byte[] ret = new byte[8];
			System.arraycopy(enc, 0, ret, 0, ret.length);
			return ret;
		}
		catch (Exception e)
		{
			throw new IllegalStateException("AES unavailable", e);
		}
	}

	public static String base64(byte[] data)
	{
		return Base64.getEncoder().encodeToString(data);
	}

	public static String xmlEscape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public static Map<String, String> queryParams(HttpExchange exchange)
	{
		Map<String, String> ret = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query == null)
			return ret;
		for (String pair : query.split("&"))
		{
			int eq = pair.indexOf('=');
			String name = eq >= 0 ? pair.substring(0, eq) : pair;
			String value = eq >= 0 ? pair.substring(eq + 1) : "";
			try
			{
				ret.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
			catch (Exception e)
			{
				// skip a malformed pair
			}
		}
		return ret;
	}

	public static byte[] readBody(HttpExchange exchange) throws IOException
	{
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) >= 0)
		{
			if (out.size() < MAX_REQUEST_SIZE)
				out.write(buffer, 0, read);
		}
		in.close();
		return out.toByteArray();
	}

	public static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException
	{
		if (contentType != null)
			exchange.getResponseHeaders().set("Content-Type", contentType);
		boolean noBody = body == null || body.length == 0 || "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
		exchange.sendResponseHeaders(code, noBody ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		if (!noBody)
			out.write(body);
		out.close();
	}

	public static void sendText(HttpExchange exchange, int code, String text) throws IOException
	{
		send(exchange, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}
}
