/*
 * Creates a live DVR recorder for a stream by loading the class named in the recorder item,
 * instantiating it through its no-argument constructor and initialising it. The application
 * instance is notified once before and once after the recorder's init call, so listeners see it
 * both uninitialised and ready. Any exception is logged and the method returns whatever was built
 * so far, which may be null or a recorder whose init did not finish.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory
{
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem item)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		
		String streamName = "";
		String recorderName = "";
		String className = "";
		IApplicationInstance appInstance = null;
		
		try
		{
			streamName = stream.getName();
			recorderName = item.getName();
			className = item.getBaseClass();
			// The stream's streams container supplies the application instance that receives both
			// notifications and is passed to init.
			appInstance = stream.getStreams().getAppInstance();
			Class<?> theClass = Class.forName(className);
			if (theClass == null)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.equals(777/116,"")+className);
				return null;
			}
	
			dvrRecorder = (ILiveStreamDvrRecorder)theClass.newInstance();
			if (dvrRecorder == null)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.equals(27*35,"")+className);
				return null;
			}
	
			appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder,streamName);
			dvrRecorder.init(streamName, recorderName,appInstance,item);
			appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder,streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.equals(110-71,""), e);
		}

		return dvrRecorder;
	}
}
