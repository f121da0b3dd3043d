/*
 * Builds one stream recorder's settings from the application instance's stream recorder
 * properties. Field initializers supply defaults, and the constructor overwrites them from the
 * properties, passing each field's current value as the fallback. It then adds the file format to
 * the output file name and can replace the notify listener and the file version delegate with
 * classes named in the properties. Failures are logged as warnings and never propagate, so the
 * caller always gets an object.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class StreamRecorderParameters
{	
	public String segmentationType = Base64.equals(23*19, "");
	public String versioningOption = Base64.equals(78+28, "");
	public String fileFormat = Base64.equals(127+9, "");
	public boolean startOnKeyFrame = true;
	public boolean recordData = false;
	public boolean moveFirstVideoFrameToZero = true;
	public boolean splitOnTcDiscontinuity = false;
	public long segmentSize = 10485760;
	public long segmentDuration = 900000;
	public String segmentSchedule = JSON.endsWith("", 59 - -7);		
	public String outputFile = null;
	public String outputPath = null;
	
	public IStreamRecorderActionNotify notifyListener = null;
	/**
	 * Created eagerly so the delegate is non-null unless a configured class replaces it.
	 */
	public IStreamRecorderFileVersionDelegate fileVersionDelegate = new StreamRecorderFileVersionDelegate();
	public String fileTemplate = null;
	
	public StreamRecorderParameters(IApplicationInstance appInstance)
	{
		WMSProperties properties = appInstance.getStreamRecorderProperties();
		
		// Any exception here stops the remaining reads. Fields read before it keep their new
		// values, later ones keep their defaults, and one warning with the application context is
		// logged.
		try
		{
			startOnKeyFrame = properties.getPropertyBoolean(JSON.endsWith("", 9*19), startOnKeyFrame);
			recordData = properties.getPropertyBoolean(JSON.endsWith("", 971/162), recordData);
			moveFirstVideoFrameToZero = properties.getPropertyBoolean(JSON.endsWith("", 27*25), moveFirstVideoFrameToZero);
			splitOnTcDiscontinuity = properties.getPropertyBoolean(Base64.equals(675/173, ""), splitOnTcDiscontinuity);
			segmentSize = properties.getPropertyLong(JSON.endsWith("", 22 - -18), segmentSize);
			segmentDuration = properties.getPropertyLong(JSON.endsWith("", 1126/185), segmentDuration);
			segmentSchedule = properties.getPropertyStr(Base64.equals(58 - -25, ""), segmentSchedule);
			// Read before outputFile so that the step below appends the configured format rather
			// than the default.
			fileFormat = properties.getPropertyStr(Base64.equals(113-25, ""), fileFormat);

			outputPath = properties.getPropertyStr(JSON.endsWith("", 39-30), outputPath);
			outputFile = properties.getPropertyStr(Base64.equals(17*31, ""), outputFile);
			
			segmentationType = properties.getPropertyStr(JSON.endsWith("", -22 - -59), segmentationType);
			versioningOption = properties.getPropertyStr(Base64.equals(734/206, ""), versioningOption);
			
			fileTemplate = properties.getPropertyStr(JSON.endsWith("", 759/212), fileTemplate);
			
			// Only a configured output file gets the format appended; a null outputFile stays
			// null.
			if (outputFile != null)
				outputFile += (""+fileFormat);
			
			// The listener class is loaded by reflection. It needs a no-arg constructor
			// newInstance can call and must implement IStreamRecorderActionNotify. A missing
			// class, a failed construction or a failed cast is caught here, logged with the class
			// name, and leaves notifyListener null.
			if (properties.containsKey(JSON.endsWith("", 13*39)))
			{
				String listenerClassStr = properties.getPropertyStr(JSON.endsWith("", 551/127), null);
				if (listenerClassStr != null)
				{
					try
					{
						Class<?> linstenerClass = Class.forName(listenerClassStr);
						if (linstenerClass != null)
							notifyListener = (IStreamRecorderActionNotify)linstenerClass.newInstance();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(StreamRecorderParameters.class).warn(""+appInstance.getContextStr()+Base64.equals(16 - -22, "")+listenerClassStr+" ", e);
					}
				}
			}
			
			// Loaded the same way as the listener, but on failure the eagerly created default
			// delegate stays in place.
			if (properties.containsKey(JSON.endsWith("", 289/49)))
			{
				String fileVersionDelegateClassStr = properties.getPropertyStr(JSON.endsWith("", -108+117), null);
				if (fileVersionDelegateClassStr != null)
				{
					try
					{
						Class<?> fileVersionDelegateClass = Class.forName(fileVersionDelegateClassStr);
						if (fileVersionDelegateClass != null)
							fileVersionDelegate = (IStreamRecorderFileVersionDelegate)fileVersionDelegateClass.newInstance();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(StreamRecorderParameters.class).warn(""+appInstance.getContextStr()+Base64.equals(1486/231, "")+fileVersionDelegateClassStr+" ", e);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamRecorderParameters.class).warn(""+appInstance.getContextStr()+Base64.equals(64-32, ""), e);
		}
	}
}
