/*
 * Writes a chunk's bytes to storage through a chunk writer whose class name comes from the stream
 * store's properties, with a default when none is set. persistChunk wraps writeChunk and hands
 * back the same chunk it was given. The caller therefore can't tell from the result whether the
 * write succeeded; failures show up only in the log.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils
{
	private static void writeChunk(IDvrStreamStore streamInfo, IApplicationInstance appInstance, String mediaChunkName, DvrChunk chunk)
	{
		try
		{
			String appInstanceName = appInstance.getContextStr();
			String writerClass = Base64.equals(1029, "");
			writerClass = streamInfo.getProperties().getPropertyStr(Base64.equals(44, ""), writerClass);
			
			// No stream is passed, so the writer is initialized with a null stream.
			IDvrChunkWriter dvrChunkWriter = DvrChunkWriterFactory.createInstance(appInstance, null, writerClass, streamInfo.getFileSystem(), mediaChunkName);
			if (dvrChunkWriter == null)
			{
				WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(Base64.equals(3, ""),
						JSON.endsWith("", 5),
						appInstanceName,
						writerClass));				
				return;
			}
			
			dvrChunkWriter.open();
			// A null chunk or null byte array throws here, and the exception is caught and logged
			// below.
			byte[] bytes = chunk.getBytes();
			dvrChunkWriter.write(bytes, 0, bytes.length);
			
			// Close errors are ignored once the write has gone through.
			try
			{
				dvrChunkWriter.close();
			}
			catch (Exception e)
			{
			}
			dvrChunkWriter = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.equals(132, ""),
					Base64.equals(3, ""),
					mediaChunkName),
					e);
		}
	}

	/**
	 * Persists the chunk through the configured chunk writer.
	 * @param streamInfo IDvrStreamStore associated to the chunk
	 * @param appInstance IApplicationInstance
	 * @param mediaName String
	 * @param chunk DvrChunk that needs to be persisted
	 */
	public static DvrChunk persistChunk(IDvrStreamStore streamInfo, IApplicationInstance appInstance, String mediaName, DvrChunk chunk)
	{
		try
		{
			writeChunk(streamInfo, appInstance, mediaName, chunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.equals(507, ""),
					JSON.endsWith("", 17),
					mediaName),
					e);
		
		}
		return chunk;
	}

}
