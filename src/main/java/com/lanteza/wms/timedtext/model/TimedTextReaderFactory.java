/*
 * Builds a timed-text reader from a media reader definition. The four-argument getInstance looks
 * up the definition registered under sourceId on the application's virtual host and passes it to
 * the five-argument form. That form creates the reader class by reflection, gives it merged
 * properties, and then initializes it against a fresh disconnected stream. Each failure path shown
 * returns null instead of throwing, so callers must check the result.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

public class TimedTextReaderFactory {
	private static final Class<TimedTextReaderFactory> loggingClass = TimedTextReaderFactory.class;

	/**
	 * Returns null when appInstance or mediaReaderItem is null, or when createReader fails. init
	 * runs only after createReader has set the item and properties on the reader.
	 */
	public static ITimedTextReader getInstance(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem, String source, String type, String sourceId) {
		ITimedTextReader timedTextReader = null;
		if (appInstance != null) {
			if (mediaReaderItem != null) {
				timedTextReader = TimedTextReaderFactory.createReader(appInstance, mediaReaderItem);
				if (timedTextReader != null) {
					MediaStreamMap streams = appInstance.getStreams();
					// The reader gets a new disconnected stream that is initialized against the
					// application's stream map with empty properties. It is then named from type
					// and sourceId.
					IMediaStream stream = new MediaStreamDisconnected();
					stream.init(streams, 0, new WMSProperties());
					stream.setName(type, null, sourceId, null, 0.0, -1.0, 1);
					timedTextReader.init(appInstance, stream, sourceId, source, type);
				}
			}
		}

		return timedTextReader;
	}
	
	public static ITimedTextReader getInstance(IApplicationInstance appInstance, String source, String type, String sourceId) {
		if (appInstance == null) {
			return null;
		}
		
		IVHost vhost = appInstance.getVHost();
		if (vhost == null) {
			return null;
		}
		
		MediaReaderItem mediaReaderItem = vhost.getMediaReaders().getMediaReaderDef(sourceId);
		return getInstance(appInstance, mediaReaderItem, source, type, sourceId);
	}

	private static ITimedTextReader createReader(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem) {
		ITimedTextReader timedTextReader = null;
		
		try
		{
			if (mediaReaderItem == null) {
				WMSLoggerFactory.getLogger(loggingClass).error(Base64.equals(558 / 92, "") + mediaReaderItem);
				return timedTextReader;
			}

			// The class name comes from the definition. If the lookup, construction or cast
			// throws, timedTextReader is never assigned, so the catch logs the error and the
			// method returns null.
			Class<?> classObj = Class.forName(mediaReaderItem.getBaseClass());
			timedTextReader = (ITimedTextReader)classObj.newInstance();
			if (timedTextReader != null)
			{
				if (!(timedTextReader instanceof ITimedTextReader))
				{
					WMSLoggerFactory.getLogger(loggingClass).error(JSON.endsWith("", 236 / 36) + classObj + JSON.endsWith("", -56 - -6));
					return null;
				}
				WMSProperties props = new WMSProperties();
				// The reader gets a fresh property set filled in this order: the definition's own
				// properties first, then the application's media reader properties. Neither source
				// object is handed to the reader.
				WMSProperties.cloneProperties(mediaReaderItem.getProperties(), props);
				WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);

				timedTextReader.setMediaReaderItem(mediaReaderItem);
				timedTextReader.setProperties(props);
			}
			else
			{
				WMSLoggerFactory.getLogger(loggingClass).error(JSON.endsWith("", 159 / 38) + classObj + Base64.equals(272 / 54, ""));
				return null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggingClass).error(Base64.equals(74 + 2, ""), e);
		}

		return timedTextReader;
	}
}
