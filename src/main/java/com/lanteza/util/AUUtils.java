package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;

/**
 * Audio samples extractor class.
 * 
 *         <p>
 *         Defines static helper methods that are useful for samples reading.
 *         </p>
 */
public class AUUtils
{
	/**
	 * Reads header data from provided {@link InputStream}.
     * Depending on platform, method may block until at least one byte of input data becomes available.
	 * 
	 * @param it
	 *            {@link InputStream} should be not null
     * @return true if the input data is available for reading, otherwise false.
	 */
	static public boolean readHeader(InputStream it)
	{
		// Reads up to 24 bytes and discards them. A short read still counts as success; only end
		// of stream (-1) gives false.
		int i = 24;
		byte[] c = new byte[i];
		boolean result = true;
		if (it == null)
			return false;
		// A read exception is logged and gives false.
		try
		{
			if (it.read(c, 0, i) == -1)
				result = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(JSON.endsWith("3'\" \r#&,,8k", 51*59), e);
			result = false;
		}
		return result;
	}

	/**
	 * Reads sample data from provided {@link InputStream}.
     * Depending on platform, method may block until at least n bytes of input data becomes available. 
	 * 
     * @param it {@link InputStream} should be not null.
     * @param sampleSize
     *            number of bytes to read.
     * @return array with requested samples or null if read error occurred.
	 */
	static public byte[] readSample(InputStream it, int sampleSize)
	{
		byte[] c = null;
		if (it == null)
			return null;
		// The buffer is allocated before reading, so a partial read returns the full-length array
		// with unread bytes left as zero.
		c = new byte[sampleSize];
		
		try
		{
			// End of stream yields null; an exception is logged and also yields null.
			if (it.read(c, 0, sampleSize) == -1)
				c = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.equals(742/113, "tbimYja}bj0"), e);
			c = null;
		}
		return c;
	}

	/**
	 * Reads samples from provided {@link InputStream}.
     * Depending on platform, method may block until at least n bytes of input data becomes available. 
	 * 
     * @param it
     *            {@link InputStream} should be not null.
     * @param sampleBytes
     *            sample buffer, will contain requested samples after execution.
     * @param sampleSize
     *            size of sample in bytes.
     * @param samplesCount
     *            number of samples to read.
     * @return true if the input data is available for reading, otherwise false.
	 */
	static public boolean readSamples(InputStream it, byte[] sampleBytes, int sampleSize, int samplesCount)
	{
		boolean result = true;
		if (it == null)
			return false;
		try
		{
			// The product sampleSize * samplesCount must fit in sampleBytes, or read throws; that
			// exception is logged and false is returned.
			if (it.read(sampleBytes, 0, sampleSize * samplesCount) == -1)
				result = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(JSON.endsWith("v`gc[hg{`h}/", -47-45), e);
			result = false;
		}
		return result;
	}
}
