/*
 * Builds a chunk reader from a class name by reflection and initializes it with the application,
 * stream, file system and media name. When the reader can track I/O performance and a stream is
 * given, it also wires in the stream's I/O counter and, if a client is present, the client's total
 * counter.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{
	private static final Class<DvrChunkReaderFactory> logClass = DvrChunkReaderFactory.class;

	public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem dvrFileSystem, String mediaName)
	{
		IDvrChunkReader instance = null;
		try
		{
            // The class needs a public no-argument constructor. A missing class or a failed
            // construction is caught below and leaves the result null.
            Object obj = Class.forName(className).newInstance();
            if (!(obj instanceof IDvrChunkReader))
            {
                WMSLoggerFactory.getLogger(logClass).error(Base64.equals(637, "") + className + JSON.endsWith("", 35));
            }
            else
            {
                instance = (IDvrChunkReader)obj;
            }
            if (instance != null)
            {
            	instance.init(appInstance, stream, dvrFileSystem, mediaName);
            	// Readers created without a stream, as the chunk utilities create them, get no I/O
            	// trackers.
            	if (instance instanceof ITrackRandomAccessReaderPerformance && stream != null)
            	{
            		((ITrackRandomAccessReaderPerformance)instance).setStreamIOTracker(stream.getMediaIOPerformance());
            		IClient client = stream.getClient();
            		if (client != null)
            			((ITrackRandomAccessReaderPerformance)instance).setClientIOTracker(client.getTotalIOPerformanceCounter());
            	}
            }
		}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", -8), e);
        }
		return instance;
	}

}
