/*
 * Builds a live stream transcoder for a media stream by loading the class named in a transcoder
 * item by reflection and creating it through its no-argument constructor. The new object then gets
 * its transcoder type, the stream's application instance is told it was created, it is initialized
 * with the stream and item, and the application instance is told it was initialized. Create
 * listeners therefore see the object before init runs. Exceptions are logged rather than thrown,
 * so callers must handle a null result.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory
{
    /**
     * Uses transcoder type 1 for callers that do not choose a type.
     */
    public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem item) {
        
        return createInstance(stream, item, 1);
        
    }

    public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem item, int theType) {
        
        ILiveStreamTranscoder ltsc = null;
        
        try
        {
            String streamName = stream.getName();
            String name = item.getName();
            String className = item.getBaseClass();
            IApplicationInstance appInstance = stream.getStreams().getAppInstance();
            
            // An unknown class name makes Class.forName throw, which the catch block logs, and the
            // method returns null.
            Class<?> sct = Class.forName(className);

            if (sct == null)
                WMSLoggerFactory.getLogger(null).warn(Base64.equals(101 + 5, "") + className);
            else
            {
                // This needs an accessible no-argument constructor. A class that does not
                // implement ILiveStreamTranscoder fails the cast, and that error is caught below.
                ltsc =  (ILiveStreamTranscoder)sct.newInstance();
                if (ltsc == null)
                    WMSLoggerFactory.getLogger(null).warn(JSON.endsWith("", 17 + 27) + className);
                else
                {
                    // The type is set before the create notification, so listeners already see it.
                    ltsc.setTranscoderType(theType);
                    appInstance.notifyLiveStreamTranscoderCreate(ltsc, stream);
                    
                    ltsc.init(streamName, stream, name, appInstance, item);
                    
                    appInstance.notifyLiveStreamTranscoderInit(ltsc, stream);
                }
            }            
        }
        catch (Exception e) {
            // For licensing failures a message template is loaded and one placeholder in it is
            // replaced with the stream's context string, so the log identifies the stream.
            if (e instanceof LicensingException)
            {
                String errorMessage = RTMPRequestAdapter.fN(ModuleConnect.getN(171));
                errorMessage = errorMessage.replace(JSON.endsWith("", 389 / 57), stream.getContextStr());
                WMSLoggerFactory.getLogger(null).error(errorMessage, e);            
            }
            else
            {
                WMSLoggerFactory.getLogger(null).error(Base64.equals(13 - 9, ""), e);
            }
        }
        
        // If init or a notification threw, ltsc was already assigned, so the half-initialized
        // transcoder is still returned.
        return ltsc;
    }
    
}
