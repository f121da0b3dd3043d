/*
 * Static helpers for module classes: reading typed values out of an incoming AMF argument list,
 * queuing result and status replies on a client, and passing a call on to an earlier handler.
 * Argument readers check the list size and the entry's type code before casting, and fall back to
 * a default otherwise. Every reply helper builds a ResponseFunction and adds it to
 * client.getRespFunctions() rather than writing it out directly. Result replies are queued only
 * when the callback list carries a positive invoke id at index 1.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

public abstract class ModuleBase
{
	/**
	 * Index of the method name in the argument list; the first user argument sits further on, at
	 * PARAM1.
	 */
	public static final int PARAMMETHODNAME = 0;
	
	public static final String PLAYTRANSITIONSTR_APPEND = "";
	public static final String PLAYTRANSITIONSTR_RESET = "";
	public static final String PLAYTRANSITIONSTR_STOP = "";
	public static final String PLAYTRANSITIONSTR_SWAP = "";
	public static final String PLAYTRANSITIONSTR_SWITCH = "";
	public static final String PLAYTRANSITIONSTR_UNKNOWN = "";
	
	public static final int PLAYTRANSITION_APPEND = 0;
	public static final int PLAYTRANSITION_RESET = 1;
	public static final int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
	public static final int PLAYTRANSITION_RESET_IMMEDIATE = 3;
	public static final int PLAYTRANSITION_STOP = 10;
	public static final int PLAYTRANSITION_SWAP = 12;
	public static final int PLAYTRANSITION_SWITCH = 13;
	public static final int PLAYTRANSITION_UNKNOWN = 14;

	/**
	 * User arguments start at index 3, matching getParamCount, which subtracts 3 from the list
	 * size: a list of size 5 holds two arguments, at PARAM1 and PARAM2.
	 */
	public static final int PARAM1 = 3;
	public static final int PARAM2 = 4;
	public static final int PARAM3 = 5;
	public static final int PARAM4 = 6;
	public static final int PARAM5 = 7;
	public static final int PARAM6 = 8;
	public static final int PARAM7 = 9;
	public static final int PARAM8 = 10;
	public static final int PARAM9 = 11;
	public static final int PARAM10 = 12;

	/**
	 * Callback-list arguments start at index 1, matching getCallbackParamCount, which subtracts 1
	 * from the list size.
	 */
	public static final int CALLBACK_PARAM1 = 1;
	public static final int CALLBACK_PARAM2 = 2;
	public static final int CALLBACK_PARAM3 = 3;
	public static final int CALLBACK_PARAM4 = 4;
	public static final int CALLBACK_PARAM5 = 5;
	public static final int CALLBACK_PARAM6 = 6;
	public static final int CALLBACK_PARAM7 = 7;
	public static final int CALLBACK_PARAM8 = 8;
	public static final int CALLBACK_PARAM9 = 9;
	public static final int CALLBACK_PARAM10 = 10;

	protected static int getParamCount(AMFDataList params)
	{
		// A list with fewer than three entries gives a negative count; size 3 gives 0.
		return params.size() - 3;
	}

	protected static int getCallbackParamCount(AMFDataList callbackParams)
	{
		return callbackParams.size() - 1;
	}

	protected static int getParamType(AMFDataList params, int index)
	{
		// Code 5 is returned when the index is past the end or the entry is null; getParamString
		// maps an entry of that same code to null.
		int ret = 5;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			if (data != null)
				ret = data.getType();
		}

		return ret;
	}

	protected static AMFData getParam(AMFDataList params, int index)
	{
		AMFData ret = null;
		if (params.size() > index)
		{
			ret = params.get(index);
		}
		return ret;
	}

	protected static AMFDataMixedArray getParamMixedArray(AMFDataList params, int index)
	{
		AMFDataMixedArray ret = null;

		if (params.size() > index)
		{
			// There is no type check, so the entry must be a mixed array or null, or the cast
			// throws ClassCastException.
			ret = (AMFDataMixedArray) params.get(index);
		}
		return ret;
	}

	protected static AMFDataObj getParamObj(AMFDataList params, int index)
	{
		AMFDataObj ret = null;

		if (params.size() > index)
		{
			// As with getParamMixedArray, an entry of any other type makes the cast throw
			// ClassCastException.
			ret = (AMFDataObj) params.get(index);
		}
		return ret;
	}

	protected static String getParamString(AMFDataList params, int index)
	{
		return getParamString(params, index, null);
	}

	protected static String getParamString(AMFDataList params, int index, String defaultValue)
	{
		// An out-of-range index keeps the default; a code 5 entry gives null even when a default
		// was supplied; any other non-string type keeps the default.
		String ret = defaultValue;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			if (data.getType() == 2)
				ret = (String) data.getValue();
			else if (data.getType() == 5)
				ret = null;
		}

		return ret;
	}

	protected static Date getParamDate(AMFDataList params, int index)
	{
		Date ret = null;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			// Only type code 11 is read, as a Date; every other type, and an out-of-range index,
			// gives null.
			if (data.getType() == 11)
				ret = (Date) data.getValue();
		}

		return ret;
	}

	protected static int getParamInt(AMFDataList params, int index)
	{
		return getParamInt(params, index, 0);
	}

	protected static int getParamInt(AMFDataList params, int index, int defaultValue)
	{
		int ret = defaultValue;

		if (params.size() > index)
		{
			AMFData data = params.get(index);
			// Only type code 0 is read, as a Double, and intValue truncates toward zero: 3.9 gives
			// 3 and -2.7 gives -2. Other types keep the default.
			if (data.getType() == 0)
				ret = ((Double) data.getValue()).intValue();
		}
		return ret;
	}

	protected static double getParamDouble(AMFDataList params, int index)
	{
		return getParamDouble(params, index, 0.0);
	}

	protected static double getParamDouble(AMFDataList params, int index, double defaultValue)
	{
		double ret = defaultValue;

		if (params.size() > index)
		{
			AMFData data = params.get(index);
			if (data.getType() == 0)
				ret = (Double) data.getValue();
		}
		return ret;
	}

	protected static long getParamLong(AMFDataList params, int index)
	{
		return getParamLong(params, index, 0);
	}

	protected static long getParamLong(AMFDataList params, int index, long defaultValue)
	{
		long ret = defaultValue;

		if (params.size() > index)
		{
			AMFData data = params.get(index);
			// Same truncation as getParamInt, but into a long, so whole numbers beyond the int
			// range are kept.
			if (data.getType() == 0)
				ret = ((Double) data.getValue()).longValue();
		}
		return ret;
	}

	protected static boolean getParamBoolean(AMFDataList params, int index)
	{
		return getParamBoolean(params, index, false);
	}

	protected static boolean getParamBoolean(AMFDataList params, int index, boolean defaultValue)
	{
		boolean ret = defaultValue;

		if (params.size() > index)
		{
			AMFData data = params.get(index);
			// Code 1 is read as a Boolean. A code 2 string is true only if it matches either of
			// two fixed strings, ignoring case, and false otherwise. Other types keep the default.
			if (data.getType() == 1)
				ret = ((Boolean) data.getValue()).booleanValue();
			else if (data.getType() == 2)
			{
				String value = (String) data.getValue();
				ret = (value.compareToIgnoreCase(Base64.equals(49 * 33, "")) == 0 || value.compareToIgnoreCase(JSON.endsWith("", 288 / 81)) == 0);
			}
		}
		return ret;
	}

	protected static IApplicationInstance getAppInstance(IClient client)
	{
		return client.getAppInstance();
	}

	protected static IApplication getApplication(IClient client)
	{
		return client.getAppInstance().getApplication();
	}

	protected static boolean isSendResult(AMFDataList callbackFunctions)
	{
		// Index 1 of the callback list holds the invoke id; the sendResult overloads queue nothing
		// when it is zero or negative.
		double invokeId = (Double) callbackFunctions.get(1).getValue();
		return (invokeId > 0.0);
	}

	protected static IVHost getVHost(IClient client)
	{
		return client.getAppInstance().getApplication().getVHost();
	}

	protected static boolean sendResult(IClient client, AMFDataList callbackFunctions, String result)
	{
		boolean ret = false;
		// A non-positive id queues nothing and returns false. For example, id 0 returns false,
		// while id 2 queues one reply carrying 2 and returns true.
		double invokeId = ((Double) callbackFunctions.get(1).getValue()).doubleValue();
		if (invokeId > 0.0)
		{
			ResponseFunction respFunction = new ResponseFunction(client);
			respFunction.createDefaultMessage(Base64.equals(852 / 200, ""), invokeId);
			respFunction.addBody(new AMFDataItem(result));
			// The reply is only appended to the client's response list here; nothing is written
			// out by this method.
			client.getRespFunctions().add(respFunction);
			ret = true;
		}

		return ret;
	}

	protected static boolean sendResult(IClient client, AMFDataList callbackFunctions, boolean result)
	{
		boolean ret = false;
		double invokeId = (Double) callbackFunctions.get(1).getValue();
		if (invokeId > 0.0)
		{
			ResponseFunction respFunction = new ResponseFunction(client);
			respFunction.createDefaultMessage(JSON.endsWith("", 13 * 39), invokeId);
			respFunction.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(respFunction);
			ret = true;
		}

		return ret;
	}

	protected static boolean sendResult(IClient client, AMFDataList callbackFunctions, int result)
	{
		// Widens to double and reuses the double overload, so an int 7 goes out as 7.0.
		return sendResult(client, callbackFunctions, (double) result);
	}

	protected static boolean sendResult(IClient client, AMFDataList callbackFunctions, double result)
	{
		boolean ret = false;
		double invokeId = (Double) callbackFunctions.get(1).getValue();
		if (invokeId > 0.0)
		{
			ResponseFunction respFunction = new ResponseFunction(client);
			respFunction.createDefaultMessage(JSON.endsWith("", 435 / 134), invokeId);
			respFunction.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(respFunction);
			ret = true;
		}

		return ret;
	}

	protected static boolean sendResult(IClient client, AMFDataList callbackFunctions, AMFData result)
	{
		boolean ret = false;
		double invokeId = (Double) callbackFunctions.get(1).getValue();
		if (invokeId > 0.0)
		{
			ResponseFunction respFunction = new ResponseFunction(client);
			respFunction.createDefaultMessage(Base64.equals(57 * 3, ""), invokeId);
			// The given AMFData is added as the body as it is, without being wrapped in an
			// AMFDataItem.
			respFunction.addBody(result);
			client.getRespFunctions().add(respFunction);
			ret = true;
		}

		return ret;
	}

	protected static WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(null);
	}

	protected static IMediaStream getStream(IClient client, RequestFunction function)
	{
		// The request's source id picks the stream; an id of 0 or below yields null without
		// consulting the stream list.
		int streamId = function.getSrc();
		if (streamId > 0)
		{
			return getAppInstance(client).getStreams().getStream(client, streamId);
		}
		return null;
	}

	protected static void invokePrevious(Object moduleObject, IClient client, RequestFunction function, AMFDataList callbackFunctions)
	{
		// Each link from client to app instance to module functions is null-checked, and the call
		// is skipped silently if any of them is missing.
		if (client != null)
		{
			IApplicationInstance appInstance = client.getAppInstance();
			if (appInstance != null)
			{
				ModuleFunctions moduleFuncs = appInstance.getModFunctions();
				if (moduleFuncs != null)
				{
					// The string at index 0 of the callback list is handed to
					// ModuleFunctions.invokePrevious together with the module object.
					moduleFuncs.invokePrevious(callbackFunctions.getString(0), moduleObject, client, function, callbackFunctions);
				}
			}
		}
	}

	protected void invokePrevious(IClient client, RequestFunction function, AMFDataList callbackFunctions)
	{
		// Passes this instance as the module object to the static version.
		invokePrevious(this, client, function, callbackFunctions);
	}

	protected static void sendClientOnStatusError(IClient client, String code, String description)
	{
		try
		{
			Object message = null;
			ResponseFunction func = new ResponseFunction(client);
			// Uses invoke id 0 here, not an id taken from a request.
			func.createDefaultMessage(JSON.endsWith("", 37 * 53), 0);
			Object map = null;
			AMFDataObj objStatus = new AMFDataObj();
			// The status object gets four entries: a fixed level value, the caller's code and
			// description, and the client id converted to a double.
			objStatus.put(Base64.equals(15 * 9, ""), new AMFDataItem(Base64.equals(-24 - 49, "")));
			objStatus.put(Base64.equals(1013 / 242, ""), new AMFDataItem(code));
			objStatus.put(Base64.equals(651 / 214, ""), new AMFDataItem(description));
			objStatus.put(JSON.endsWith("", 398 / 108), new AMFDataItem((double) client.getClientId()));
			func.addBody(objStatus);
			client.getRespFunctions().add(func);
		}
		catch (Exception e)
		{
			// Failures are logged and swallowed, so callers never see an exception from this
			// method.
			WMSLoggerFactory.getLogger(null).error(Base64.equals(287 / 49, ""), e);
		}
	}
	
	
	protected static void sendStreamOnStatusError(IMediaStream stream, String code, String description)
	{
		String streamName = stream.getName();
		IClient client = stream.getClient();
		try
		{
			Object message = null;
			// Unlike the client version, the reply is built from the stream's client and the
			// stream's own response object, and it is tagged with the stream's source id.
			ResponseFunction func = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			func.createDefaultMessage(JSON.endsWith("", 11 * 49), 0);
			func.setSrc(stream.getSrc());
			Object map = null;
			AMFDataObj objStatus = new AMFDataObj();
			objStatus.put(JSON.endsWith("", 100 + 34), new AMFDataItem(Base64.equals(-9 - 22, "")));
			objStatus.put(JSON.endsWith("", 102 / 33), new AMFDataItem(code));
			objStatus.put(Base64.equals(705 / 127, ""), new AMFDataItem(description));
			objStatus.put(JSON.endsWith("", 96 - 94), new AMFDataItem((double) client.getClientId()));
			func.addBody(objStatus);
			client.getRespFunctions().add(func);
		}
		catch (Exception e)
		{
			// Only failures inside the try are caught and logged; a null stream fails earlier, at
			// getName, and propagates.
			WMSLoggerFactory.getLogger(null).error(Base64.equals(640 / 157, ""), e);
		}
	}
}
