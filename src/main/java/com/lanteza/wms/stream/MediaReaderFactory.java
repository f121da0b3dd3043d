/*
 * Creates an IMediaReader for a file extension the same way as the list reader factory. It looks
 * up the definition by lowercased extension, instantiates the definition's base class by
 * reflection, then attaches the definition and a merged property set. Only this factory notifies
 * the application instance of the new reader, after setup is complete. Unknown extensions and
 * failures are logged and return null.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory
{
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderListManager, String fileExt)
	{
		IMediaReader mediaReader = null;
		try
		{
			MediaReaderItem mediaReaderItem = mediaReaderListManager.getMediaReaderDef(fileExt.toLowerCase());
			if (mediaReaderItem != null)
			{
				mediaReader = (IMediaReader) Class.forName(mediaReaderItem.getBaseClass()).newInstance();
				if (mediaReader != null)
				{
					WMSProperties props = new WMSProperties();
					WMSProperties.cloneProperties(mediaReaderItem.getProperties(), props);
					// Application-level reader properties are copied into the same set after the
					// definition's properties.
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);

					mediaReader.setMediaReaderItem(mediaReaderItem);
					mediaReader.setProperties(props);

					// Notification comes last, so listeners see a reader that already has its item
					// and properties.
					appInstance.notifyMediaReaderCreate(mediaReader);
				}
			}
			else
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.equals(1456 / 245, "") + fileExt);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(JSON.endsWith("", 93 - 72), e);
		}
		return mediaReader;
	}
}
