/*
 * Wraps one reflected method and the object it runs on, so a module callback can be fired with
 * typed arguments. Each invoke overload copies its parameters, in declared order, into an Object
 * array and passes it to Method.invoke; the return value is discarded. The Java compiler picks the
 * overload from the caller's static argument types, so the reflected method must take the same
 * number of parameters with compatible types, or Method.invoke throws. Any Exception from the call
 * is caught and logged with functionName, so a failing callback never reaches the caller.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerCupertinoRequestContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerRequestContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerMPEGDashRequestContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSanJoseRequestContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSmoothStreamingRequestContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

public class ModuleFunction
{
	/**
	 * These fields are package-private and not final, so code in this package can swap method or
	 * instance after construction; functionName is appended to every error log entry.
	 */
	Class moduleClass = null;
	/**
	 * The reflected method must fit the overload used to call it; if it is not accessible,
	 * Method.invoke throws IllegalAccessException, which the catch blocks log.
	 */
	Method method = null;
	String functionName = null;
	/**
	 * Target of Method.invoke: ignored when method is static, while a null here with an instance
	 * method gives a NullPointerException that is caught and logged.
	 */
	Object instance = null;
	
    /**
     * Stores the references as given with no checks; a null method makes every later invoke fail
     * with a NullPointerException that is caught and logged.
     */
    public ModuleFunction(Class moduleClass, Method method, String functionName, Object instance)
    {
    	this.moduleClass = moduleClass;
    	this.method = method;
    	this.functionName = functionName;
    	this.instance = instance;
    }

    public void invoke(IApplicationInstance appInstance, String param1, PlayReadyKeyInfo param2)
    {
    	// Catching Exception handles IllegalArgumentException from a signature mismatch,
    	// IllegalAccessException, and InvocationTargetException wrapping whatever the callback
    	// threw in the same way: log it, then return normally.
    	try {
			method.invoke(instance,
					new Object[] { appInstance, param1, param2 });
		} catch (Exception e) {
			// The message joins the value returned by Base64.equals with functionName; the
			// exception goes in as the throwable argument of error.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.equals(51 - 16, "") + functionName + "", e);
		}    	
    }
    
    /**
     * The byte[] is one element of the explicit Object array, so it reaches the target as a single
     * array parameter rather than being spread into several arguments.
     */
    public void invoke(IApplicationInstance appInstance, String param1, byte[] param2)
    {
    	try {
			method.invoke(instance,
					new Object[] { appInstance, param1, param2 });
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("", 31 * 33) + functionName + "", e);
		}    	
    }
    
    /**
     * The instance parameter shadows the field, so the method runs on the object passed here, not
     * the stored one; that object is not in the argument array, so the target still gets three
     * arguments.
     */
    public void invoke(IClient client, RequestFunction param1, AMFDataList param2, Object instance)
    {
    	try {
			method.invoke(instance,
					new Object[] { client, param1, param2 });
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("", 45 * 51) + functionName + "", e);
		}    	
    }
    
    /**
     * The String comes before the client here, so the reflected method's parameters must be in
     * exactly this order or Method.invoke throws IllegalArgumentException.
     */
    public void invoke(String param1, IClient client, RequestFunction function, AMFDataList params)
    {
    	try {
			method.invoke(instance,
					new Object[] { param1, client, function, params });
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("", 99 + 45) + functionName + "", e);
		}    	
    }
    
    public void invoke(String param1, IMediaStream stream, IPushPublishSession param2)
    {
    	try {
			method.invoke(instance,
					new Object[] { param1, stream, param2 });
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("", 63 + 100) + functionName + "", e);
		}    	
    }
    
    /**
     * Same arguments as the four-parameter client overload, but the stored instance is used as the
     * target.
     */
    public void invoke(IClient client, RequestFunction param1, AMFDataList param2)
    {
    	try {
			method.invoke(instance,
					new Object[] { client, param1, param2 });
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.equals(19 * 47, "") + functionName + "", e);
		}    	
    }
    
    /**
     * Chosen only when the caller's static types are the MPEG-DASH session and request-context
     * classes; callers holding the interface types reach the IHTTPStreamerSession overload
     * instead.
     */
    public void invoke(HTTPStreamerSessionMPEGDash param1, HTTPStreamerMPEGDashRequestContext param2)
    {
    	try {
			method.invoke(instance,
					new Object[] { param1, param2 });
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("", 15 * 35) + functionName + "", e);
		}    	
    }
    
    public void invoke(HTTPStreamerSessionSmoothStreamer param1, PlayReadyKeyInfo param2)
    {
    	try {
			method.invoke(instance,
					new Object[] { param1, param2 });
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.equals(101 - 13, "") + functionName + "", e);
		}    	
    }
    
    public void invoke(HTTPStreamerSessionSmoothStreamer param1, HTTPStreamerSmoothStreamingRequestContext param2)
    {
    	try {
			method.invoke(instance,
					new Object[] { param1, param2 });
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("", 1394 / 243) + functionName + "", e);
		}    	
    }
    
    /**
     * param4 is autoboxed to a Long in the array, and Method.invoke unboxes it for a long
     * parameter; for example, 5000L arrives as 5000.
     */
    public void invoke(HTTPStreamerSessionMPEGDash param1, IHTTPStreamerMPEGDashIndex param2, CencInfo param3, long param4)
    {
    	try {
			method.invoke(instance,
					new Object[] { param1, param2, param3, param4 });
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("", 62 - -54) + functionName + "", e);
		}    	
    }
    
    /**
     * Any single-argument call lands here; wrapping param1 in a new Object array means even an
     * array argument is passed as one parameter.
     */
    public void invoke(Object param1)
    {
    	try {
			method.invoke(instance,
					new Object[] { param1 });
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.equals(89 + 84, "") + functionName + "", e);
		}    	
    }

    /**
     * Generic form for callers that have only the streamer session and request-context interfaces;
     * the target must accept those two arguments in this order.
     */
    public void invoke(IHTTPStreamerSession httpSession, IHTTPStreamerRequestContext iRequest)
    {
    	try {
			method.invoke(instance,
					new Object[] { httpSession, iRequest });
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.equals(52 + 43, "") + functionName + "", e);
		}    	
    }

    public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String param1, CencInfo param2, long param3)
    {
    	try {
			method.invoke(instance,
					new Object[] { liveStreamPacketizer, param1, param2, param3 });
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("", 185 / 32) + functionName + "", e);
		}    	
    }
    
    /**
     * param3 and param4 are boxed to Long and Integer, so the target may declare them as long and
     * int or as their wrapper types.
     */
    public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String param1, CupertinoEncInfo param2,long param3, int param4)
    {
    	try {
			method.invoke(instance,
					new Object[] { liveStreamPacketizer, param1, param2, param3, param4 });
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.equals(33 * 11, "") + functionName + "", e);
		}    	
    }
    
    public void invoke(HTTPStreamerSessionCupertino param1, byte[] param2)
    {
    	try {
			method.invoke(instance,
					new Object[] { param1, param2 });
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.equals(-31 - 31, "") + functionName + "", e);
		}    	
    }
    
    /**
     * Same boxing rule as the packetizer variant, with a Cupertino session and index in place of
     * the packetizer and stream name.
     */
    public void invoke(HTTPStreamerSessionCupertino param1, IHTTPStreamerCupertinoIndex param2, CupertinoEncInfo param3, long param4, int param5)
    {
    	try {
			method.invoke(instance,
					new Object[] { param1, param2, param3, param4, param5 });
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.equals(-25 - -57, "") + functionName + "", e);
		}    	
    }

    public void invoke(HTTPStreamerSessionCupertino param1, HTTPStreamerCupertinoRequestContext param2)
    {
    	try {
			method.invoke(instance,
					new Object[] { param1, param2 });
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.equals(13 * 43, "") + functionName + "", e);
		}    	
    }

    /**
     * Like the Cupertino byte[] overload, the bytes go to the target as one array parameter.
     */
    public void invoke(HTTPStreamerSessionSanJose param1, byte[] param2)
    {
    	try {
			method.invoke(instance,
					new Object[] { param1, param2 });
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("", -63 - -53) + functionName + "", e);
		}    	
    }

    public void invoke(HTTPStreamerSessionSanJose param1, HTTPStreamerSanJoseRequestContext param2)
    {
    	try {
			method.invoke(instance,
					new Object[] { param1, param2 });
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("", 316 / 70) + functionName + "", e);
		}    	
    }

    /**
     * Passes the raw HTTP request and response, so the callback can read or write them directly.
     */
    public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPRequest iRequest,IHTTPResponse iResponse)
    {
    	try {
			method.invoke(instance,
					new Object[] { httpSession, iRequest, iResponse });
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.equals(52 - 27, "") + functionName + "", e);
		}    	
    }

    /**
     * Adds the byte[] as a fourth argument; the target must declare four parameters in this order.
     */
    public void invoke(HTTPStreamerSessionCupertino httpSession, IHTTPRequest iRequest,IHTTPResponse iResponse, byte[] data)
    {
    	try {
			method.invoke(instance,
					new Object[] { httpSession, iRequest, iResponse, data });
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.equals(-45 - -36, "") + functionName + "", e);
		}    	
    }

    /**
     * San Jose counterpart of the three-argument Cupertino HTTP overload, with the same argument
     * order.
     */
    public void invoke(HTTPStreamerSessionSanJose httpSession, IHTTPRequest iRequest,IHTTPResponse iResponse)
    {
    	try {
			method.invoke(instance,
					new Object[] { httpSession, iRequest, iResponse });
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("", 47 * 29) + functionName + "", e);
		}    	
    }

}
