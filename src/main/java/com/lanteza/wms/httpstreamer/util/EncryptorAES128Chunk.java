package com.lanteza.wms.httpstreamer.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a whole chunk with AES-128 in CBC mode with PKCS#7 padding (HLS "AES-128"). The chunk may come in
 * several blocks; the block flagged last is padded and closes the chunk. The IV is the encryption info's IV when it
 * has one, else the initial IV value as a 16 byte big-endian number (the media sequence number).
 */
public class EncryptorAES128Chunk
{
	private static final Class<EncryptorAES128Chunk> logClass = EncryptorAES128Chunk.class;

	public static final String CIPHER_CHUNK = "AES/CBC/PKCS5Padding";

	protected String useClass = EncryptorAES128Chunk.class.getSimpleName();
	protected String encryptorContextStr = "";
	protected Cipher cipher = null;

	public EncryptorAES128Chunk()
	{
	}

	/**
	 * Writes the low 8 bytes of initialIV big-endian into bytes 8 to 15, and bytes 0 to 7 stay
	 * zero. For example, 5 gives fifteen zero bytes then 0x05. A negative value is not
	 * sign-extended into the upper half.
	 */
	public static byte[] ivFromLong(long initialIV)
	{
		byte[] iv = new byte[16];
		for (int i = 0; i < 8; i++)
			iv[15 - i] = (byte)((initialIV >> (8 * i)) & 0xff);
		return iv;
	}

	public static byte[] ivFor(Object encInfo, long initialIV)
	{
		// The info's IV is used only if the object also implements IEncryptionInfo and returns
		// exactly 16 bytes. Otherwise the IV comes from initialIV.
		if (encInfo instanceof IEncryptionInfo)
		{
			byte[] iv = ((IEncryptionInfo)encInfo).getEncIVBytes();
			if (iv != null && iv.length == 16)
				return iv;
		}
		return ivFromLong(initialIV);
	}

	public void init(IEncryptionInfoPlayReady encInfo, long initialIV, SecretKeySpec keySpec)
	{
		try
		{
			cipher = Cipher.getInstance(CIPHER_CHUNK);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(ivFor(encInfo, initialIV)));
		}
		catch (Exception e)
		{
			// A failed init leaves cipher null, so encryptChunk returns null until a later init
			// succeeds.
			cipher = null;
			WMSLoggerFactory.getLogger(logClass).error(useClass + ".init[" + encryptorContextStr + "]", e);
		}
	}

	public byte[] encryptChunk(byte[] data, int offset, int size, boolean lastBlock)
	{
		if (cipher == null)
			return null;
		try
		{
			// update may hold back a partial block and return null or fewer bytes than given.
			// doFinal flushes that block and adds the padding, which closes the chunk.
			byte[] out = lastBlock ? cipher.doFinal(data, offset, size) : cipher.update(data, offset, size);
			// A null from update becomes an empty array, so callers can tell buffered input from
			// failure, which returns null.
			return out == null ? new byte[0] : out;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(useClass + ".encryptChunk[" + encryptorContextStr + "]", e);
		}
		return null;
	}

	public void close()
	{
		cipher = null;
	}

	public boolean isChunkEncryptor()
	{
		return true;
	}

	public boolean isSampleEncryptor()
	{
		return false;
	}

	public void setEncryptorContextStr(String encryptorContext)
	{
		this.encryptorContextStr = encryptorContext == null ? "" : encryptorContext;
	}
}
