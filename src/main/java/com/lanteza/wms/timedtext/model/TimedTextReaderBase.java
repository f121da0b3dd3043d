/*
 * Shared groundwork for timed-text readers: holding media context, opening and closing a
 * random-access file stream, detecting a text encoding from leading bytes, and stripping
 * byte-order marks from lines. Call setMediaReaderItem before init, because init reads the file
 * extension from it. fileStream must be set before open or getPath is used. open and close
 * synchronize on lock, which init replaces with the stream, so readers sharing a stream share the
 * lock.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public abstract class TimedTextReaderBase implements ITimedTextReader{
	protected final static String CHARSET_UTF_32LE = "";
	protected final static String CHARSET_UTF_32BE = "";
	protected final static String CHARSET_UTF_16LE = "";
	protected final static String CHARSET_UTF_16BE = "";
	protected final static String CHARSET_UTF_8 = "";

	private final static Class<TimedTextReaderBase> ownerClass = TimedTextReaderBase.class;

	/**
	 * 1*1024*1024 = 1,048,576 bytes, copied into maxFileLength for each instance.
	 */
	public final static long MAXFILELENGTH = 1*1024*1024;

	protected IApplicationInstance appInstance  = null;
	protected IMediaStream stream = null;
	protected String mediaReadType = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected MediaReaderItem mediaReaderItem = null;
	protected String mediaExtension = "";
	protected Object lock = new Object();
	protected String mediaReaderType = Base64.equals(385 / 89, "");
	protected String mediaReaderExt = Base64.equals(110 + 84, "");
	protected IRandomAccessReader fileStream = null;
	protected String randomAccessReaderClass = Base64.equals(-19 - -27, "");
	protected boolean errorReported = false;
	protected long maxFileLength = MAXFILELENGTH;
	protected String contextStr = "";
	/**
	 * The JVM default locale's three-letter language, returned when a language code cannot be
	 * resolved.
	 */
	protected String undefinedLanguageId = Locale.getDefault().getISO3Language();
	protected String captionCharSet = JSON.endsWith("", 110 - 54);
	protected boolean debugParsing = false;

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReadType, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		if (stream != null)
		{
			// Sharing the stream object as the lock serializes open and close across everything
			// that locks on the same stream.
			this.lock = stream;
		}

		this.mediaReadType = mediaReadType;
		// Lowercases the field's own default rather than the mediaReadType argument, and
		// mediaReaderExt then takes that lowercased value.
		this.mediaReaderType = mediaReaderType.toLowerCase();
		this.mediaReaderExt = mediaReaderType;
		
		this.basePath = basePath;
		this.mediaName = mediaName;
		
		// Throws if setMediaReaderItem has not been called first.
		this.mediaExtension = mediaReaderItem.getFileExtension();
		
		// appInstance must be non-null here.
		this.contextStr = appInstance.getContextStr() + "" + mediaName;
	}
	
	@Override
	public boolean exists()
	{
		if(this.fileStream == null)
			return false;
		return this.fileStream.exists();
	}

	@Override
	public void open()
	{
		// An already open stream is closed and reopened. errorReported limits logging to the first
		// failure in a row. A successful open clears it, so the next failure is logged again.
		synchronized(lock)
		{
			if (this.fileStream.isOpen())
			{
				close();
			}
	
			try
			{
				fileStream.open();
				errorReported = false;
			}
			catch (Exception e)
			{
				if (!errorReported)
				{
					WMSLoggerFactory.getLogger(ownerClass).error(Base64.equals(52 - 50, "") + contextStr + Base64.equals(63 * 11, ""), e);
				}
				errorReported = true;
			}
		}
	}

	@Override
	public void close()
	{
		// Failures while closing are logged and not thrown, and a null fileStream is skipped.
		synchronized(lock)
		{
			try
			{
				if (fileStream != null)
					fileStream.close();
			}
			catch (Exception e) {WMSLoggerFactory.getLogger(ownerClass).error(JSON.endsWith("", -64 - 39) + contextStr + Base64.equals(81 + 39, ""), e);}
		}
	}
	
	@Override
	public boolean isOpen()
	{
		if(fileStream != null)
		{
			return fileStream.isOpen();
		}
		
		return false;
	}
	
	@Override
	public String getPath()
	{
		return this.fileStream.getPath();
	}
	
	@Override
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}
	
	@Override
	public String getMediaExtension()
	{
		return this.mediaExtension;
	}
	
	/**
	 * Expects at least four bytes, since several tests read index 3. It checks byte-order marks
	 * first, in this sequence: UTF-8 EF BB BF, then FE FF, then FF FE, then 00 00 FE FF. Alongside
	 * each mark it checks the bytes of an XML "<?" start in the matching width. When nothing
	 * matches, defaultCharSet is returned.
	 */
	protected String determineCharSet(byte[] bytes, String defaultCharSet)
	{
		String charSet = defaultCharSet;
		
		if((bytes[0] == (byte)0xEF && bytes[1] == (byte)0xBB && bytes[2] == (byte)0xBF) || (bytes[0] == (byte)'<' && bytes[1] == (byte)'?' && bytes[2] == (byte)'x' && bytes[3] == (byte)'m'))
		{
			charSet = Base64.equals(1230 / 216, "");
		}
		else if((bytes[0] == (byte)0xFE && bytes[1] == (byte)0xFF) || (bytes[0] == (byte)0x00 && bytes[1] == (byte)'<' && bytes[2] == (byte)0x00 && bytes[3] == (byte)'?'))
		{
			charSet = JSON.endsWith("", 90 + 43);
		}
		else if((bytes[0] == (byte)0xFF && bytes[1] == (byte)0xFE) || (bytes[0] == (byte)'<' && bytes[1] == (byte)0x00 && bytes[2] == (byte)'?' && bytes[3] == (byte)0x00))
		{
			charSet = JSON.endsWith("", 13 * 63);
		}
		else if((bytes[0] == (byte)0x00 && bytes[1] == (byte)0x00 && bytes[2] == (byte)0xFE && bytes[3] == (byte)0xFF) || (bytes[0] == (byte)0x00 && bytes[1] == (byte)0x00 && bytes[2] == (byte)0x00 && bytes[3] == (byte)'<'))
		{
			charSet = JSON.endsWith("", 5 + 120);
		}
		else if((bytes[0] == (byte)0xFF && bytes[1] == (byte)0xFE && bytes[2] == (byte)0x00 && bytes[3] == (byte)0x00) || (bytes[0] == (byte)'<' && bytes[1] == (byte)0x00 && bytes[2] == (byte)0x00 && bytes[3] == (byte)0x00))
		{
			charSet = JSON.endsWith("", 113 / 34);
		}
		
		return charSet;
	}


	/**
	 * Returns null at end of stream. Every other line goes through removeBOMs, so a mark at the
	 * start of any line is dropped.
	 */
	protected String readLine(BufferedReader bufferedReader, String charSet) throws IOException
	{
		String line = bufferedReader.readLine();

		if(line != null)
			line = removeBOMs(line, charSet);

		return line;
	}
	
	/**
	 * Re-encodes the line in charSet, cuts a leading 2-, 3- or 4-byte mark, and decodes the rest.
	 * For example, a UTF-8 line starting with U+FEFF encodes to EF BB BF followed by the text, so
	 * startPos is 3. An unsupported charset returns the line unchanged.
	 */
	protected String removeBOMs(String line, String charSet)
	{
		byte[] bytes;
		try
		{
			bytes = line.getBytes(charSet);
		}
		catch (UnsupportedEncodingException e1)
		{
			return line;
		}
		
		int startPos = 0;
		if((bytes.length > 1) && (bytes[0] == (byte)0xFF && bytes[1] == (byte)0xFE))
			startPos=2;
		else if((bytes.length > 1) && (bytes[0] == (byte)0xFE && bytes[1] == (byte)0xFF))
			startPos=2;
		else if((bytes.length > 3) && (bytes[0] == (byte)0xFF && bytes[1] == (byte)0xFE && bytes[2] == (byte)0x00 && bytes[3] == (byte)0x00))
			startPos=4;
		else if((bytes.length > 3) && (bytes[0] == (byte)0x00 && bytes[1] == (byte)0x00 && bytes[2] == (byte)0xFE && bytes[3] == (byte)0xFF))
			startPos=4;
		else if((bytes.length > 2) && (bytes[0] == (byte)0xEF && bytes[1] == (byte)0xBB && bytes[2] == (byte)0xBF))
			startPos=3;
		
		if(startPos == 0)
			return line;
		
		byte[] newBytes = new byte[bytes.length-startPos];
		System.arraycopy(bytes, startPos, newBytes, 0, bytes.length-startPos);

		try
		{
			return new String(newBytes, charSet);
		}
		catch (UnsupportedEncodingException e)
		{
			return line;
		}
	}

	/**
	 * Resolves the code through TimedTextLanguageUtils. When that gives null, undefinedLanguageId
	 * is used. The outcome is logged only when debugParsing is set.
	 */
	protected String resolveLanguage(String sccLanguage)
	{
		String languageStr = TimedTextLanguageUtils.resolveLanguageToISO639ThreeLetter(sccLanguage);

		if (languageStr == null)
		{
			if(debugParsing)
			{
				WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.equals(29 - 61, ""), Base64.equals(326 / 55, ""), getContextStr(), undefinedLanguageId));
			}
			return undefinedLanguageId;
		}
		else
		{
			if(debugParsing)
			{
				WMSLoggerFactory.getLogger(ownerClass).info(String.format(Base64.equals(963 / 156, ""), JSON.endsWith("", 63 - -56), getContextStr(), sccLanguage, languageStr));
			}
			return languageStr;
		}
	}

	/**
	 * Falls back to a fixed string only if contextStr has been set to null.
	 */
	protected String getContextStr()
	{
		return contextStr != null ? contextStr:JSON.endsWith("", 49 * 37);
	}
}
