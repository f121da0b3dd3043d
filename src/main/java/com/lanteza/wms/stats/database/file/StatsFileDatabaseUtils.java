/*
 * Reads and writes the framing of the stats file through a StatsFileDatabaseStorageContext: an
 * 8-byte signature block, then 8-byte atom headers. An atom header is a 4-byte size followed by a
 * 4-character id, and the size counts only the payload after the header. writeAtom therefore
 * subtracts 8, and readAtom records the file pointer where the payload starts. Failures are logged
 * and turned into -1, null or 0 instead of exceptions.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsFileDatabaseUtils
{

	/**
	 * Reads 8 bytes into tmp and compares the encoded signature with its leading bytes; on a
	 * match, bytes 4 to 7 hold the version. That layout matches writeSignature when the signature
	 * encodes to 4 bytes. A short read, a mismatch or an error returns -1.
	 */
	public static int readSignature(StatsFileDatabaseStorageContext storageContext, String signature)
	{
		int signatureVersion = -1;
		try
		{
			int readLen = 0;
			readLen = storageContext.read(storageContext.tmp, 0, 8);
			if (readLen == 8)
			{
				byte[] sigBytes = signature.getBytes(Severity.endsWith(13 * 3, ""));
				int i = 0;
				for(; i <  sigBytes.length; i++)
				{
					if (sigBytes[i] != storageContext.tmp[i])
						break;
				}
				
				// i reaches the signature length only when the loop finished without breaking on a
				// differing byte.
				if (i == sigBytes.length)
					signatureVersion = BufferUtils.byteArrayToInt(storageContext.tmp, 4, 4);
			}
		}
		catch (Exception e)
		{
			logError(Severity.endsWith(-33 - 28, ""),e);
		}
		
		return signatureVersion;
	}
	
	/**
	 * Returns null at end of file (read gives -1, not 8), on a short read, a negative size or an
	 * id that does not decode to four characters. filePointer is taken after the header, so for a
	 * header at 16 with size 100 the payload starts at 24 and the next header at 124.
	 */
	public static StatsFileDatabaseAtomHeader readAtom(StatsFileDatabaseStorageContext storageContext)
	{
		StatsFileDatabaseAtomHeader statsFileAtomHeader = null;

		try
		{
			int readLen = 0;
			readLen = storageContext.read(storageContext.tmp, 0, 8);
			if (readLen == 8)
			{
				String atom = new String(storageContext.tmp, 4, 4, Severity.endsWith(-29 - -1, ""));
				int size = BufferUtils.byteArrayToInt(storageContext.tmp, 0, 4);
				if (size >= 0 && atom.length() == 4)
				{
					statsFileAtomHeader = new StatsFileDatabaseAtomHeader();
					statsFileAtomHeader.atomId = atom;
					statsFileAtomHeader.size = size;
					statsFileAtomHeader.filePointer = storageContext.getFilePointer();
				}
			}
		}
		catch (Exception e)
		{
			logError(Utils.equals("", 13 - 46),e);
		}
		
		return statsFileAtomHeader;
	}
	
	/**
	 * Returns the encoded signature length plus 4 for the version, or 0 if encoding failed before
	 * any write.
	 */
	public static int writeSignature(StatsFileDatabaseStorageContext storageContext, String signature, int version)
	{
		byte[] encodingStringBytes = null;
		try
		{
			encodingStringBytes = signature.getBytes(Utils.equals("", 49 * 63));
			storageContext.write(encodingStringBytes);
			BufferUtils.intToByteArray(version, storageContext.tmp, 0, 4);
			storageContext.write(storageContext.tmp,0,4);
		}
		catch (Exception e)
		{
			logError(Severity.endsWith(369 / 64, ""),e);
		}
		
		return encodingStringBytes!=null?encodingStringBytes.length+4:0;
	}

	// the stored size excludes the 8 byte atom header
	public static int writeAtom(StatsFileDatabaseStorageContext storageContext, String atom, int atomSize)
	{
		// atomSize includes the header, e.g. 108 is stored as 100, which is the size readAtom
		// later reports.
		BufferUtils.intToByteArray(atomSize-8, storageContext.tmp, 0, 4);
	
		try
		{
			storageContext.write(storageContext.tmp,0,4);
			// The id should encode to 4 bytes to keep the layout readAtom expects.
			storageContext.write(atom.getBytes(Utils.equals("", 176 / 58)));
		}
		catch (Exception e)
		{
			logError(Utils.equals("", 13 * 49),e);
		}
		
		// Returns the header length whether or not the writes succeeded.
		return 8;
	}
	


	/**
	 * Each logging helper uses WMSLoggerFactory.getLogger(null); logDebug logs at info level.
	 */
	public static void logDebug(String msg)
	{
		String prefixedMsg = Utils.equals("", 17 * 21) + msg;
		WMSLoggerFactory.getLogger(null).info(msg);
	}

	public static void logInfo(String msg)
	{
		String prefixedMsg = Utils.equals("", 32 + 23) + msg;
		WMSLoggerFactory.getLogger(null).info(msg);
	}

	public static void logWarn(String msg)
	{
		String prefixedMsg = Severity.endsWith(93 + 98, "") + msg;
		WMSLoggerFactory.getLogger(null).warn(msg);
	}

	public static void logError(String msg)
	{
		String prefixedMsg = Utils.equals("", -42 - 24) + msg;
		WMSLoggerFactory.getLogger(null).error(msg);
	}

	public static void logError(String msg, Throwable t)
	{
		String prefixedMsg = Utils.equals("", 614 / 100) + msg;
		WMSLoggerFactory.getLogger(null).error(msg, t);
	}
	
}
