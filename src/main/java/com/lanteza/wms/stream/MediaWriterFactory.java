/*
 * Creates a writer by looking up its definition in the given list under the lowercased name,
 * loading the definition's base class and instantiating it. The new writer is then given the
 * definition and its parent stream. A missing definition or a failed load is logged and returns
 * null.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory
{
	public static IMediaWriter getInstance(MediaWriterList mediaWriterList, String writerName, IMediaStream stream)
	{
		IMediaWriter mediaWriter = null;
		
		try
		{
			// A null writerName throws here, and the catch below turns that into a logged error
			// and a null result.
			MediaWriterItem mediaWriterDef = mediaWriterList.getMediaWriterDef(writerName.toLowerCase());
			if(mediaWriterDef != null)
			{
				@SuppressWarnings("rawtypes")
				Class clsWriter = Class.forName(mediaWriterDef.getBaseClass());
				mediaWriter = (IMediaWriter)clsWriter.newInstance();
				if(mediaWriter != null)
				{
					mediaWriter.setMediaWriterItem(mediaWriterDef);
					mediaWriter.setParent(stream);
 				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.equals(3-30,"")+writerName);
			}
			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.equals(57-42,""),ex);
		}
		
		return mediaWriter;
	}
}
