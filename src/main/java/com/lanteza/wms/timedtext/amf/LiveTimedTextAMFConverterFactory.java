/*
 * Creates a timed text AMF converter from a class name. It loads the class, instantiates it
 * through its no-argument constructor and calls init with the timed text context. An unknown name,
 * a missing constructor or a class that is not an ITimedTextAMFConverter is logged as an error and
 * yields null. If init throws, the already created converter is still returned.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class LiveTimedTextAMFConverterFactory 
{
    private static final Class<LiveTimedTextAMFConverterFactory> loggerClass = LiveTimedTextAMFConverterFactory.class;

    public static ITimedTextAMFConverter createInstance(ITimedTextContext ctx, String converterName) {
        ITimedTextAMFConverter instance = null;
        
        try
        {
            Class<?> sct = Class.forName(converterName);

            if (sct == null)
                WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(63 + 8, "") + converterName);
            else
            {
                // The cast fails for classes that do not implement ITimedTextAMFConverter, and the
                // catch block below handles it.
                instance =  (ITimedTextAMFConverter)sct.newInstance();
                if (instance == null)
                    WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(32 - -48, "") + converterName);
                else
                    instance.init(ctx);

            }            
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 122 - 121), e);
        }
        return instance;
    }
   
}
