/*
 * Produces the RC4 keystream and XORs it into the buffer in place. setKey builds and shuffles the
 * 256-byte permutation and resets both indices, so it must run before encrypt; each later call
 * continues the same keystream.
 */
package com.lanteza.wms.request;

/**
 * The RC4 stream cipher; encrypting and decrypting are the same operation, done in place.
 */
public class RC4 implements IRTMPEncrypt
{
	private final byte[] state = new byte[256];
	private int x = 0;
	private int y = 0;

	public void setKey(byte[] key, int off, int len)
	{
		for (int i = 0; i < 256; i++)
			state[i] = (byte)i;
		int j = 0;
		for (int i = 0; i < 256; i++)
		{
			// The key repeats cyclically: with a 5-byte key, state index 7 mixes in key byte 2.
			j = (j + (state[i] & 0xff) + (key[off + (i % len)] & 0xff)) & 0xff;
			byte t = state[i];
			state[i] = state[j];
			state[j] = t;
		}
		x = 0;
		y = 0;
	}

	public void encrypt(byte[] data, int off, int len)
	{
		for (int k = 0; k < len; k++)
		{
			x = (x + 1) & 0xff;
			y = (y + (state[x] & 0xff)) & 0xff;
			byte t = state[x];
			state[x] = state[y];
			state[y] = t;
			// The permutation and indices carry over between calls, so bytes must be passed in
			// stream order.
			data[off + k] ^= state[((state[x] & 0xff) + (state[y] & 0xff)) & 0xff];
		}
	}
}
