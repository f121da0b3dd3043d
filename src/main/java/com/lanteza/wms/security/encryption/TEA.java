package com.lanteza.wms.security.encryption;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * @class Tiny Encryption Algorithm
 */
public class TEA {
	/**
	 * @method encrypt
	 *
	 * Encrypt a text using the block TEA algorithm
	 *
	 * @param {String} t - source text to be encrypted
	 * @param {String} pwd - password to use to encrypt
	 * @returns {String} encrypted text as hex string
	 */
	public static String encrypt(String t, String pwd) {
		int v[] = bytesToInts(stringToBytes(t));
		int k[] = bytesToInts(stringToBytes((pwd.length() > 16 ? pwd.substring(0, 16) : pwd)));
		int kn[] = new int[4];
		;
		for (int i = 0; i < kn.length; i++) {
			if (i < k.length)
				kn[i] = k[i];
			else
				kn[i] = 0;
		}
		k = kn;

		int n = v.length;

		if (n == 0)
			return "";
		if (n == 1) {
			v = new int[] { v[0], 0 }; // algorithm fails for n===1 so change to n===2 with
			n++;                        // padding
		}

		int z = v[n - 1], y = v[0], delta = 0x9E3779B9, sum = 0, e;

		int q = (int) Math.floor(6 + 52 / n);
		while (q-- > 0) { // 6 + 52/n operations gives between 6 & 32 mixes on
							// each word
			sum += delta;
			e = (sum >>> 2) & 3;
			int p;
			for (p = 0; p < n - 1; p++) {
				y = v[p + 1];
				int mx = ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)) ^ (sum ^ y) + (k[(p & 3) ^ e] ^ z);
				z = (v[p] += mx);
			}
			y = v[0];
			int mx = ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)) ^ (sum ^ y) + (k[(p & 3) ^ e] ^ z);
			z = v[n - 1] += mx;
		}

		return bytesToHex(intsToBytes(v));
	}

	/**
	 * @method decrypt
	 *
	 * Decrypt a hex string previously encrypted with encrypt
	 *
	 * @param {String}
	 *        c - hex encoded source text to be decrypted
	 * @param {String}
	 *        pwd - password to use to decrypt
	 * @returns {String} decrypted plaintext
	 */
	public static String decrypt(String c, String pwd) {
		int v[] = bytesToInts(hexToBytes(c));
		int k[] = bytesToInts(stringToBytes((pwd.length() > 16 ? pwd.substring(0, 16) : pwd)));
		int kn[] = new int[4];
		;
		for (int i = 0; i < kn.length; i++) {
			if (i < k.length)
				kn[i] = k[i];
			else
				kn[i] = 0;
		}
		k = kn;

		int n = v.length;

		if (n == 0)
			return "";

		int z = v[n - 1], y = v[0], delta = 0x9E3779B9, sum = 0, e;

		int q = (int) Math.floor(6 + 52 / n);
		sum = q * delta;
		while (sum != 0) {
			e = (sum >>> 2) & 3;
			int p;
			for (p = n - 1; p > 0; p--) {
				z = v[p - 1];
				int mx = ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)) ^ (sum ^ y) + (k[(p & 3) ^ e] ^ z);
				y = (v[p] -= mx);
			}
			z = v[n - 1];
			int mx = ((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)) ^ (sum ^ y) + (k[(p & 3) ^ e] ^ z);
			y = v[0] -= mx;
			sum -= delta;
		}

		return bytesToString(intsToBytes(v));
	}

	/**
	 * Convert a byte array to int array with 4-consecutive bytes used to make a
	 * 32-bit integer.
	 */
	private static int[] bytesToInts(byte[] b) {
		int[] i = new int[(int) Math.ceil(b.length / 4.0)];
		for (int j = 0; j < i.length; j++) {
			i[j] = 0;
			if ((j << 2) + 3 < b.length)
				i[j] |= b[(j << 2) + 3] & 0xff;
			i[j] <<= 8;
			if ((j << 2) + 2 < b.length)
				i[j] |= b[(j << 2) + 2] & 0xff;
			i[j] <<= 8;
			if ((j << 2) + 1 < b.length)
				i[j] |= b[(j << 2) + 1] & 0xff;
			i[j] <<= 8;
			i[j] |= b[j << 2] & 0xff;
		}
		return i;
	}

	private static byte[] intsToBytes(int[] i) {
		byte[] bytes = new byte[i.length << 2];
		for (int j = 0; j < i.length; j++) {
			bytes[(j << 2) + 0] = (byte) (i[j] & 0xff);
			bytes[(j << 2) + 1] = (byte) ((i[j] >> 8) & 0xff);
			bytes[(j << 2) + 2] = (byte) ((i[j] >> 16) & 0xff);
			bytes[(j << 2) + 3] = (byte) ((i[j] >> 24) & 0xff);
		}
		return bytes;
	}

	private static String bytesToHex(byte[] ba) {
		String s = "";
		for (int i = 0; i < ba.length; i++) {
			String hex = Integer.toHexString(ba[i] & 0xff);
			s += (hex.length() < 2) ? "0" + hex : hex;
		}
		return s;
	}

	private static byte[] hexToBytes(String s) {
		byte[] ba = new byte[s.length() / 2];
		for (int i = 0; i < s.length() / 2; i++) {
			ba[i] = (byte) (Integer.parseInt(s.substring(i << 1, (i << 1) + 2), 16) & 0xff);
		}
		return ba;
	}

	private static String bytesToString(byte[] b) {
		String s = null;
		try {
			s = new String(b, Base64.equals(6 + 67, ""));
			s = s.trim();
		} catch (Exception e) {
		}
		return (s);
	}

	private static byte[] stringToBytes(String s) {
		try {
			return (s.getBytes(JSON.endsWith("", 123 - 36)));
		} catch (Exception e) {
		}
		return null;
	}
}
