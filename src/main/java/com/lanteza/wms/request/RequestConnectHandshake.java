package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZUtils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The RTMP handshake (C0/C1/C2, S0/S1/S2), plain and digest-based.
 *
 * A digest-based C1/S1 carries an HMAC-SHA256 digest at an offset found from four bytes of the block
 * (scheme 0: bytes 8..11, digest area from 12; scheme 1: bytes 772..775, digest area from 776). The S2/C2 answer
 * ends in a digest keyed with the digest of the other side's block. Encrypted handshakes (RTMPE) need a key-exchange
 * provider; none is installed, so rtmpTransportSecureHandshakeProvider stays null and such connections are refused.
 *
 * The _wowz1 blocks mark a peer that speaks the WOWZ framing (see WOWZUtils).
 */
public class RequestConnectHandshake
{
	/**
	 * Size of every C1, S1, C2 and S2 block; each method here reads or writes exactly this many
	 * bytes from its offset.
	 */
	public static final int HANDSHAKE_SIZE = 1536;
	/**
	 * Length of an HMAC-SHA256 output, so a block's hashed message is 1536 - 32 = 1504 bytes.
	 */
	private static final int DIGEST_SIZE = 32;

	private static final byte[] KEY_TAIL = {
		(byte)0xD4, (byte)0xB9, (byte)0xAF, (byte)0x30, (byte)0xFA, (byte)0x18, (byte)0xB2, (byte)0xD4,
		(byte)0x7D, (byte)0x57, (byte)0xFB, (byte)0xAB, (byte)0x02, (byte)0xD6, (byte)0x37, (byte)0x79,
		(byte)0x0E, (byte)0xB3, (byte)0x53, (byte)0x2F, (byte)0x43, (byte)0xE7, (byte)0x25, (byte)0xA3,
		(byte)0x9A, (byte)0xCA, (byte)0x97, (byte)0x20, (byte)0xD6, (byte)0x9B, (byte)0x7F, (byte)0x9D};
	// the player key: 30 text bytes for C1 digests, all 62 bytes for C2 digests
	private static final byte[] PLAYER_KEY = concat("Genuine Adobe Flash Player 001".getBytes(StandardCharsets.US_ASCII), KEY_TAIL);
	private static final int PLAYER_KEY_TEXT = 30;
	// the server key: 36 text bytes for S1 digests, all 68 bytes for S2 digests
	private static final byte[] SERVER_KEY = concat("Genuine Adobe Flash Media Server 001".getBytes(StandardCharsets.US_ASCII), KEY_TAIL);
	private static final int SERVER_KEY_TEXT = 36;

	/**
	 * One generator fills every block built here: the static blocks, S2 and C2.
	 */
	private static final SecureRandom random = new SecureRandom();

	// C1 of the outgoing connection (digest-based, scheme 0)
	public static final byte[] clientHandshakeRTMPFLASH10 = createBlock(new byte[]{(byte)0x80, 0x00, 0x07, 0x02}, PLAYER_KEY, PLAYER_KEY_TEXT, 0);
	// C1 of the outgoing connection offering the WOWZ framing
	public static final byte[] clientHandshakeRTMPFLASH10_wowz1 = createWOWZBlock(1);
	// S1 of the server (digest-based, scheme 0)
	public static final byte[] clientHandshakeRTMPFMS3 = createBlock(new byte[]{0x04, 0x05, 0x00, 0x01}, SERVER_KEY, SERVER_KEY_TEXT, 0);
	// S1 of the server accepting the WOWZ framing
	public static final byte[] clientHandshakeRTMPFMS3_wowz1 = createWOWZBlock(1);
	// no RTMPE key exchange is available
	public static final Object rtmpTransportSecureHandshakeProvider = null;

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] ret = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	private static byte[] hmacSHA256(byte[] key, int keyLen, byte[] data, int off, int len)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			// Only the first keyLen bytes of key form the HMAC key, so one array serves both the
			// short and the full key.
			mac.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA256"));
			mac.update(data, off, len);
			return mac.doFinal();
		}
		catch (Exception e)
		{
			// A missing HmacSHA256 provider or a bad key surfaces unchecked instead of as a
			// checked exception.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Offset of the digest in a block (relative to the block start) for the given scheme.
	 */
	private static int digestOffset(byte[] data, int off, int scheme)
	{
		// The four bytes sum to 0..1020; mod 728 keeps the 32-byte digest inside its half. Scheme
		// 0 gives 12..739, scheme 1 gives 776..1503. Bytes 10, 20, 30, 40 with scheme 0 give 100 +
		// 8 + 4 = 112.
		int base = scheme == 0 ? 8 : 772;
		int sum = (data[off + base] & 0xff) + (data[off + base + 1] & 0xff) + (data[off + base + 2] & 0xff) + (data[off + base + 3] & 0xff);
		return (sum % 728) + base + 4;
	}

	/**
	 * The digest over the block without the digest bytes themselves.
	 */
	private static byte[] blockDigest(byte[] data, int off, int digestOffset, byte[] key, int keyLen)
	{
		// The message is the block with its 32 digest bytes cut out; data must hold 1536 bytes
		// from off.
		byte[] message = new byte[HANDSHAKE_SIZE - DIGEST_SIZE];
		System.arraycopy(data, off, message, 0, digestOffset);
		System.arraycopy(data, off + digestOffset + DIGEST_SIZE, message, digestOffset, HANDSHAKE_SIZE - digestOffset - DIGEST_SIZE);
		return hmacSHA256(key, keyLen, message, 0, message.length);
	}

	private static boolean verifyDigest(byte[] data, int off, int digestOffset, byte[] key, int keyLen)
	{
		byte[] digest = blockDigest(data, off, digestOffset, key, keyLen);
		for (int i = 0; i < DIGEST_SIZE; i++)
		{
			if (digest[i] != data[off + digestOffset + i])
				return false;
		}
		return true;
	}

	private static byte[] createBlock(byte[] version, byte[] key, int keyLen, int scheme)
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		// The digest area gets random filler too; it is left out of the hash and overwritten at
		// the end.
		random.nextBytes(block);
		// time 0, then the version
		Arrays.fill(block, 0, 4, (byte)0);
		// The version is written before hashing because it is part of the hashed message.
		System.arraycopy(version, 0, block, 4, 4);
		// The offset comes from the random bytes 8..11, so the digest sits at a different place in
		// each block.
		int digestOffset = digestOffset(block, 0, scheme);
		byte[] digest = blockDigest(block, 0, digestOffset, key, keyLen);
		System.arraycopy(digest, 0, block, digestOffset, DIGEST_SIZE);
		return block;
	}

	private static byte[] createWOWZBlock(int wowzVersion)
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		random.nextBytes(block);
		// time 0, version 0: a plain handshake block
		Arrays.fill(block, 0, 8, (byte)0);
		WOWZUtils.markHandshake(block, 0, wowzVersion);
		return block;
	}

	/**
	 * The S0 type answering a C0: 6 (RTMPE) is answered in kind, everything else as plain RTMP (3).
	 */
	public static byte getServerHandshakeType(byte clientType)
	{
		if (clientType == 6 || clientType == 8)
			return clientType;
		return 3;
	}

	/**
	 * Where the digest of a client's C1 (starting at off) lies, or -1 if neither scheme validates.
	 */
	public static int getClientHandshakeLocation(byte[] handshakeBytes, int off)
	{
		// A null or short buffer counts as no digest, so the caller answers with an echo.
		if (handshakeBytes == null || handshakeBytes.length < off + HANDSHAKE_SIZE)
			return -1;
		// Scheme 0 is tried first; a C1 is signed with the 30 text bytes of the player key only.
		for (int scheme = 0; scheme < 2; scheme++)
		{
			int digestOffset = digestOffset(handshakeBytes, off, scheme);
			if (verifyDigest(handshakeBytes, off, digestOffset, PLAYER_KEY, PLAYER_KEY_TEXT))
				return digestOffset;
		}
		WMSLoggerFactory.getLogger(RequestConnectHandshake.class).debug("RequestConnectHandshake: client digest not valid, answering with an echo");
		return -1;
	}

	/**
	 * S2 for a client's C1: random bytes ending in a digest keyed with the client's digest; an echo of C1 if the
	 * client's digest was not found.
	 */
	public static byte[] generateServerHandshake(byte[] handshakeBytes, int off, int handshakeLocation, boolean encrypted)
	{
		// Without a located digest, S2 is a copy of the client's C1.
		if (handshakeLocation < 0)
			return Arrays.copyOfRange(handshakeBytes, off, off + HANDSHAKE_SIZE);
		// The S2 key is the HMAC of the client's 32 digest bytes under the full 68-byte server
		// key.
		byte[] tempKey = hmacSHA256(SERVER_KEY, SERVER_KEY.length, handshakeBytes, off + handshakeLocation, DIGEST_SIZE);
		byte[] s2 = new byte[HANDSHAKE_SIZE];
		random.nextBytes(s2);
		// The digest covers the first 1504 bytes of S2 and fills its last 32.
		byte[] digest = hmacSHA256(tempKey, tempKey.length, s2, 0, HANDSHAKE_SIZE - DIGEST_SIZE);
		System.arraycopy(digest, 0, s2, HANDSHAKE_SIZE - DIGEST_SIZE, DIGEST_SIZE);
		return s2;
	}

	/**
	 * S1 for an encrypted (RTMPE) client. Only reached with a key-exchange provider, which is not installed:
	 * without one the connection was refused before, so this hands back the plain server block.
	 */
	public static byte[] generateServerHandshake(Client client, byte[] handshakeBytes, int off, int handshakeLocation, boolean encrypted)
	{
		return clientHandshakeRTMPFMS3.clone();
	}

	/**
	 * C2 for a server's S0+S1+S2 (S1 at off): digest-based if the server's S1 carries a valid digest, else an echo of S1.
	 */
	public static byte[] generateClientHandshake(byte[] data, int off)
	{
		// This mirrors the server side: S1 is checked with the 36 text bytes of the server key,
		// and C2 is keyed with the full 62-byte player key.
		for (int scheme = 0; scheme < 2; scheme++)
		{
			int digestOffset = digestOffset(data, off, scheme);
			if (verifyDigest(data, off, digestOffset, SERVER_KEY, SERVER_KEY_TEXT))
			{
				byte[] tempKey = hmacSHA256(PLAYER_KEY, PLAYER_KEY.length, data, off + digestOffset, DIGEST_SIZE);
				byte[] c2 = new byte[HANDSHAKE_SIZE];
				random.nextBytes(c2);
				byte[] digest = hmacSHA256(tempKey, tempKey.length, c2, 0, HANDSHAKE_SIZE - DIGEST_SIZE);
				System.arraycopy(digest, 0, c2, HANDSHAKE_SIZE - DIGEST_SIZE, DIGEST_SIZE);
				return c2;
			}
		}
		// An S1 without a valid digest under either scheme is echoed back as C2.
		return Arrays.copyOfRange(data, off, off + HANDSHAKE_SIZE);
	}

	/**
	 * C2 for a server that answered with the WOWZ framing: an echo of its S1.
	 */
	public static byte[] generateWOWZClientHandshake(byte[] data, int off)
	{
		return Arrays.copyOfRange(data, off, off + HANDSHAKE_SIZE);
	}
}
