/*
 * Loads a timed text AMF converter class by name, creates it with its no-argument constructor and
 * hands it the timed text context through init. Any exception on the way is logged as an error and
 * not rethrown. Callers get null when the class cannot be loaded, created or cast, and get the
 * object itself when only init failed.
 */
package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class TimedTextAMFConverterFactory 
{
    private static final Class<TimedTextAMFConverterFactory> loggerClass = TimedTextAMFConverterFactory.class;

    public static ITimedTextAMFConverter createInstance(ITimedTextContext ctx, String converterName) {
        ITimedTextAMFConverter instance = null;
        
        try
        {
            Class<?> sct = Class.forName(converterName);

            if (sct == null)
                WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(47 * 29, "") + converterName);
            else
            {
                // A ClassCastException or a missing public constructor is thrown here and caught
                // below.
                instance =  (ITimedTextAMFConverter)sct.newInstance();
                if (instance == null)
                    WMSLoggerFactory.getLogger(loggerClass).warn(Base64.equals(3 * 31, "") + converterName);
                else
                    instance.init(ctx);

            }            
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals(689 / 140, ""), e);
        }
        return instance;
    }
   
}
