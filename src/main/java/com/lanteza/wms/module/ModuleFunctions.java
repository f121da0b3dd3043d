/*
 * Keeps registries of module callbacks and routes server events to them. Ordinary functions are
 * stored per name in a list kept in registration order: invoke calls the newest one, and
 * invokePrevious walks back one step from a given instance, so handlers can be chained. Special
 * functions are keyed by a fixed set of hook names whose lists the constructor creates; each
 * public on* hook looks up one of those names and calls every registered handler with that hook's
 * own argument shape. Components map a name to a class that invokeComponent instantiates on demand
 * per instance name. All maps are plain HashMaps with no locking.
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
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleFunctions
{
	/**
	 * Pairs an instance name with the object that invokeComponent created for it by reflection.
	 */
	class ComponentInstance
	{
		public String name = null;
		public Object instance = null;
		ComponentInstance(String name, Object instance)
		{
			this.name = name;
			this.instance = instance;
		}
	}
	
	/**
	 * One registered component: the class name to instantiate, its functions keyed by function
	 * name, and its live instances keyed by instance name. The maps are raw, so every read is
	 * cast.
	 */
	class ComponentItem
	{
		public String   name = null;
		public String   classStr = null;
		/**
		 * Holds one ModuleFunction per function name; a later addComponentFunction with the same
		 * name replaces the earlier entry.
		 */
		public Map 		functions = new HashMap();
		/**
		 * Filled on demand by invokeComponent, never by the constructor; an entry is dropped again
		 * only by the remove step in invokeComponent.
		 */
		public Map 		instances = new HashMap();
		ComponentItem(String name, String classStr)
		{
			this.name = name;
			this.classStr = classStr;
		}
	}
	
	/**
	 * Each key maps to a list that add creates and fills in the same call, so any list found here
	 * has at least one element. That is why get can read the last index without a size check.
	 */
	private Map<String, List<ModuleFunction>> functionsByName = new HashMap<String, List<ModuleFunction>>();

	/**
	 * Keys are fixed by the constructor and never added later, because addSpecial ignores unknown
	 * names. A list here may be empty.
	 */
	private Map<String, List<ModuleFunction>> specialFunctionsByName = new HashMap<String, List<ModuleFunction>>();

	/**
	 * Component name to ComponentItem; only addComponentClass adds entries, and the first class
	 * registered under a name is kept.
	 */
	private Map componentItems = new HashMap();
	
	/**
	 * The hook names recognised as special, built when the class loads. The constructor gives each
	 * one an empty list; a name repeated here would still map to a single list.
	 */
	public static final String SPECIALFUNCTIONS[] = {
		Base64.equals(1063/171, ""),
		Base64.equals(415/109, ""),
		JSON.endsWith("", 120+79),
		JSON.endsWith("", 37*41),
		JSON.endsWith("", 63*37),
		JSON.endsWith("", 111+39),
		Base64.equals(26+17, ""),
		JSON.endsWith("", 49 - -19),
		Base64.equals(759/171, ""),
		Base64.equals(-5 - -24, ""),
		JSON.endsWith("", 41*57),
		Base64.equals(88+3, ""),
		Base64.equals(-48 - -41, ""),
		Base64.equals(32+109, ""),
		JSON.endsWith("", 1313/202),
		Base64.equals(8+29, ""),
		Base64.equals(-12 - -10, ""),
		Base64.equals(1407/219, ""),
		JSON.endsWith("", 5*9),
		JSON.endsWith("", 82-55),
		JSON.endsWith("", 434/143),
		Base64.equals(16 - -63, ""),
		Base64.equals(60-19, ""),
		Base64.equals(11*55, ""),
		JSON.endsWith("", 59*31),
		JSON.endsWith("", 836/230),
		JSON.endsWith("", 21-14),
		JSON.endsWith("", 831/203),
		JSON.endsWith("", 731/137),
		JSON.endsWith("", 409/63),
		Base64.equals(1106/202, ""),
		JSON.endsWith("", 29*35),
		Base64.equals(106+102, ""),
		JSON.endsWith("", 43*3),
		JSON.endsWith("", 19*43),
		JSON.endsWith("", 3+92),
		Base64.equals(122-111, ""),
		JSON.endsWith("", 867/183),
		JSON.endsWith("", 39*13),
		JSON.endsWith("", 13+74),
		Base64.equals(-29-38, ""),
		JSON.endsWith("", 1017/217),
		JSON.endsWith("", 41*61)
	};
	
	/**
	 * Every special name must have a list before any hook fires, because the invokeSpecial helpers
	 * iterate the looked-up list without a null check.
	 */
	public ModuleFunctions()
	{
		for(int i=0;i<SPECIALFUNCTIONS.length;i++)
			specialFunctionsByName.put(SPECIALFUNCTIONS[i],new ArrayList<ModuleFunction>());
	}
	
	/**
	 * Registering the same name twice keeps both functions, newest last. For example, add("f", a)
	 * then add("f", b) gives [a, b]: get("f") returns b, and invokePrevious from b's instance
	 * calls a.
	 */
	public void add(String name, ModuleFunction function)
	{
		List<ModuleFunction> list = functionsByName.get(name);
		if (list == null)
		{
			list = new ArrayList<ModuleFunction>();
			functionsByName.put(name, list);
		}

		list.add(function);
	}

	/**
	 * A name that is not in the special set has no list, so the function is dropped silently.
	 */
	public void addSpecial(String name, ModuleFunction function)
	{
		List<ModuleFunction> list = specialFunctionsByName.get(name);
		if (list != null)
			list.add(function);
	}
	/**
	 * Counts distinct names, not functions; two functions added under one name count as 1.
	 */
	public int size()
	{
		return functionsByName.size();
	}
	
	/**
	 * Returns the most recently added function for the name, or null if the name was never added.
	 */
	public ModuleFunction get(String name)
	{
		ModuleFunction func = null;

		List<ModuleFunction> list = functionsByName.get(name);
		if (list != null)
			func = list.get(list.size() - 1);

		return func;
	}

	/**
	 * The index is zero-based in registration order. An index outside the list throws
	 * IndexOutOfBoundsException from the list rather than returning null.
	 */
	public ModuleFunction get(String name, int index)
	{
		ModuleFunction func = null;

		List<ModuleFunction> list = functionsByName.get(name);
		if (list != null)
			func = list.get(index);

		return func;
	}

	/**
	 * Matches by reference identity of the bound instance, not equals, and returns the first
	 * match. It gives -1 when the name is unknown or no function is bound to that instance.
	 */
	public int getIndex(String name, Object instance)
	{
		int result = -1;

		List<ModuleFunction> list = functionsByName.get(name);
		if (list != null)
		{
			int counter = 0;
			for (ModuleFunction func : list)
			{
				if (func.instance == instance)
				{
					result = counter;
					break;
				}
				counter++;
			}
		}

		return result;
	}

	public boolean exists(String name)
	{
		return functionsByName.containsKey(name);
	}

	/**
	 * Calls the function registered just before the caller's own. With a list of [a, b, c] and c's
	 * instance, idx is 2 and b runs. When the caller is first (idx 0) or not found (-1), nothing
	 * runs and false is returned.
	 */
	public boolean invokePrevious(String name, Object instance, IClient client, RequestFunction function, AMFDataList parameters)
	{
		boolean invoked = false;

		int idx = getIndex(name, instance);
		if (idx > 0)
		{
			ModuleFunction func = get(name, idx - 1);
			if (func != null)
			{
				func.invoke(client, function, parameters);
				invoked = true;
			}
		}

		return invoked;
	}

	/**
	 * Only the newest function for the name runs; earlier ones are reached only through
	 * invokePrevious.
	 */
	public boolean invoke(String name, IClient client, RequestFunction function, AMFDataList parameters)
	{
		ModuleFunction func = get(name);
		if (func != null)
		{
			func.invoke(client, function, parameters);
			return true;
		}

		return false;
	}

	/**
	 * The name must split into exactly three parts: component, instance and function. Any other
	 * count returns false. String.split treats the separator as a regular expression.
	 */
	public boolean invokeComponent(String name, IClient client, RequestFunction function, AMFDataList parameters)
	{
		String[] items = name.split(JSON.endsWith("", 25*9));
		if (items.length == 3)
		{
			String componentName = items[0];
			String componentInstanceName = items[1];
			String componentFunctionName = items[2];
			ComponentItem componentItem = (ComponentItem)componentItems.get(componentName);
			if (componentItem != null)
			{
				ComponentInstance cInstance = (ComponentInstance)componentItem.instances.get(componentInstanceName);
				// The first call for an instance name creates the object, and later calls with the
				// same instance name reuse it. That gives per-instance state across calls.
				if (cInstance == null)
				{
					try
					{
						Class classObject = Class.forName(componentItem.classStr);
						if (classObject != null)
						{
							// Uses the class's no-argument constructor. If loading or construction
							// throws, the exception is caught below and cInstance stays null.
							Object inst = classObject.newInstance();
							cInstance = new ComponentInstance(componentInstanceName, inst);
							componentItem.instances.put(componentInstanceName, cInstance);
						}
					}
					catch(Exception e)
					{
						// The error is logged with the configured class name, and the method then
						// goes on to the function lookup.
						WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.endsWith("", 652/117) + componentItem.classStr + Base64.equals(124+95, ""), e);
					}
				}
				// The function is looked up by function name alone and is shared across all
				// instances of the component. An unknown name returns false, but an instance
				// created above stays cached.
				ModuleFunction componentFunction = (ModuleFunction)componentItem.functions.get(componentFunctionName);
				if (componentFunction != null)
				{
					componentFunction.invoke(client, function, parameters, cInstance.instance);
					// After one particular function name runs, the cached instance is removed, so
					// the next call with that instance name builds a fresh object.
					if (componentFunctionName.equals(Base64.equals(47*19, "")))
						componentItem.instances.remove(componentInstanceName);
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * All invokeSpecial helpers follow this pattern: look up the list, call each non-null function
	 * in registration order, and return true if at least one ran. The name must be a special name,
	 * because a missing list is not checked. This form puts a string first, before the client call
	 * arguments.
	 */
	private final boolean invokeSpecialWithString(String name, String param1, IClient client, RequestFunction function, AMFDataList parameters)
	{
		boolean invoked = false;

		List<ModuleFunction> list = specialFunctionsByName.get(name);
		for(ModuleFunction func : list)
		{
			if (func != null)
			{
				func.invoke(param1, client, function, parameters);
				invoked = true;
			}
		}
		
		return invoked;
	}

	/**
	 * Passes the client together with the request function and its AMF parameters, unlike the
	 * single-argument onDisconnect-style hooks.
	 */
	private final boolean invokeSpecialWithClient(String name, IClient param1, RequestFunction function, AMFDataList parameters)
	{
		boolean invoked = false;

		List<ModuleFunction> list = specialFunctionsByName.get(name);
		for(ModuleFunction func : list)
		{
			if (func != null)
			{
				func.invoke(param1, function, parameters);
				invoked = true;
			}
		}
		
		return invoked;
	}

	/**
	 * Protocol-neutral form: the generic streamer session and request context are passed through
	 * unchanged.
	 */
	private final boolean invokeSpecialStreamerSession(String name, IHTTPStreamerSession httpstreamersession, IHTTPStreamerRequestContext requestContext)
	{
		boolean invoked = false;

		List<ModuleFunction> list = specialFunctionsByName.get(name);
		for(ModuleFunction func : list)
		{
			if (func != null)
			{
				func.invoke(httpstreamersession, requestContext);
				invoked = true;
			}
		}
		
		return invoked;
	}

	/**
	 * Passes the Cupertino session, the HTTP request and response, and the raw key bytes, in that
	 * order.
	 */
	private final boolean invokeSpecialCupertinoRequestBytes(String name, HTTPStreamerSessionCupertino httpstreamersession, IHTTPRequest req, IHTTPResponse resp, byte[] data)
	{
		boolean invoked = false;

		List<ModuleFunction> list = specialFunctionsByName.get(name);
		for(ModuleFunction func : list)
		{
			if (func != null)
			{
				func.invoke(httpstreamersession, req, resp, data);
				invoked = true;
			}
		}
		
		return invoked;
	}

	/**
	 * Same as the bytes form above, but without a data array.
	 */
	private final boolean invokeSpecialCupertinoRequest(String name, HTTPStreamerSessionCupertino httpstreamersession, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean invoked = false;

		List<ModuleFunction> list = specialFunctionsByName.get(name);
		for(ModuleFunction func : list)
		{
			if (func != null)
			{
				func.invoke(httpstreamersession, req, resp);
				invoked = true;
			}
		}
		
		return invoked;
	}
	/**
	 * Passes the Cupertino session with its typed request context.
	 */
	private final boolean invokeSpecialCupertinoContext(String name, HTTPStreamerSessionCupertino httpstreamersession, HTTPStreamerCupertinoRequestContext context)
	{
		boolean invoked = false;

		List<ModuleFunction> list = specialFunctionsByName.get(name);
		for(ModuleFunction func : list)
		{
			if (func != null)
			{
				func.invoke(httpstreamersession, context);
				invoked = true;
			}
		}
		
		return invoked;
	}
	/**
	 * Passes the San Jose session with the HTTP request and response.
	 */
	private final boolean invokeSpecialSanJoseRequest(String name, HTTPStreamerSessionSanJose httpstreamersession, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean invoked = false;

		List<ModuleFunction> list = specialFunctionsByName.get(name);
		for(ModuleFunction func : list)
		{
			if (func != null)
			{
				func.invoke(httpstreamersession, req, resp);
				invoked = true;
			}
		}
		
		return invoked;
	}

	/**
	 * Passes the San Jose session with its typed request context.
	 */
	private final boolean invokeSpecialSanJoseContext(String name, HTTPStreamerSessionSanJose httpstreamersession, HTTPStreamerSanJoseRequestContext context)
	{
		boolean invoked = false;

		List<ModuleFunction> list = specialFunctionsByName.get(name);
		for(ModuleFunction func : list)
		{
			if (func != null)
			{
				func.invoke(httpstreamersession, context);
				invoked = true;
			}
		}
		
		return invoked;
	}

	/**
	 * Passes the Cupertino session and a byte array; used when VOD key data is created.
	 */
	private final boolean invokeSpecialCupertinoBytes(String name, HTTPStreamerSessionCupertino httpstreamersession, byte[] bb)
	{
		boolean invoked = false;

		List<ModuleFunction> list = specialFunctionsByName.get(name);
		for(ModuleFunction func : list)
		{
			if (func != null)
			{
				func.invoke(httpstreamersession, bb);
				invoked = true;
			}
		}
		
		return invoked;
	}
	
	/**
	 * Passes the per-chunk Cupertino encryption data: index, encryption info, the long value and
	 * the chunk id, in the caller's order.
	 */
	private final boolean invokeSpecialCupertinoChunk(String name, HTTPStreamerSessionCupertino httpstreamersession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo m, long b, int chunkId)
	{
		boolean invoked = false;

		List<ModuleFunction> list = specialFunctionsByName.get(name);
		for(ModuleFunction func : list)
		{
			if (func != null)
			{
				func.invoke(httpstreamersession, index,m,b,chunkId);
				invoked = true;
			}
		}
		
		return invoked;
	}

	/**
	 * Passes the San Jose session and a byte array.
	 */
	private final boolean invokeSpecialSanJoseBytes(String name, HTTPStreamerSessionSanJose httpstreamersession, byte[] bb)
	{
		boolean invoked = false;

		List<ModuleFunction> list = specialFunctionsByName.get(name);
		for(ModuleFunction func : list)
		{
			if (func != null)
			{
				func.invoke(httpstreamersession, bb);
				invoked = true;
			}
		}
		
		return invoked;
	}

	/**
	 * Shared by the Cupertino and San Jose live key hooks; handlers are told apart only by the
	 * special name the hook passes in.
	 */
	private final boolean invokeSpecialInstanceBytes(String name, IApplicationInstance appinstance, String name1, byte[] bb)
	{
		boolean invoked = false;

		List<ModuleFunction> list = specialFunctionsByName.get(name);
		for(ModuleFunction func : list)
		{
			if (func != null)
			{
				func.invoke(appinstance, name1, bb);
				invoked = true;
			}
		}
		
		return invoked;
	}

	/**
	 * Live counterpart of the Cupertino chunk form: the packetizer and stream name take the place
	 * of the session and index.
	 */
	private final boolean invokeSpecialPacketizerChunk(String name, ILiveStreamPacketizer packetizer, String playingStreamName, CupertinoEncInfo m,  long b, int chunkId)
	{
		boolean invoked = false;

		List<ModuleFunction> list = specialFunctionsByName.get(name);
		for(ModuleFunction func : list)
		{
			if (func != null)
			{
				func.invoke(packetizer, playingStreamName, m, b, chunkId);
				invoked = true;
			}
		}
		
		return invoked;
	}

	/**
	 * Passes the Smooth Streaming session with its PlayReady key info.
	 */
	private final boolean invokeSpecialSmoothPlayReady(String name, HTTPStreamerSessionSmoothStreamer httpstreamersession, PlayReadyKeyInfo ki)
	{
		boolean invoked = false;

		List<ModuleFunction> list = specialFunctionsByName.get(name);
		for(ModuleFunction func : list)
		{
			if (func != null)
			{
				func.invoke(httpstreamersession, ki);
				invoked = true;
			}
		}
		
		return invoked;
	}

	
	
	/**
	 * Passes the Smooth Streaming session with its typed request context.
	 */
	private final boolean invokeSpecialSmoothContext(String name, HTTPStreamerSessionSmoothStreamer httpstreamersession, HTTPStreamerSmoothStreamingRequestContext context)
	{
		boolean invoked = false;

		List<ModuleFunction> list = specialFunctionsByName.get(name);
		for(ModuleFunction func : list)
		{
			if (func != null)
			{
				func.invoke(httpstreamersession, context);
				invoked = true;
			}
		}
		
		return invoked;
	}
	
	/**
	 * DASH VOD chunk form, with CencInfo and a long value but no chunk id.
	 */
	private final boolean invokeSpecialDashChunk(String name, HTTPStreamerSessionMPEGDash httpstreamersession, IHTTPStreamerMPEGDashIndex index, CencInfo m, long b)
	{
		boolean invoked = false;

		List<ModuleFunction> list = specialFunctionsByName.get(name);
		for(ModuleFunction func : list)
		{
			if (func != null)
			{
				func.invoke(httpstreamersession, index, m, b);
				invoked = true;
			}
		}
		
		return invoked;
	}

	
	/**
	 * Passes the MPEG-DASH session with its typed request context.
	 */
	private final boolean invokeSpecialDashContext(String name, HTTPStreamerSessionMPEGDash httpstreamersession, HTTPStreamerMPEGDashRequestContext context)
	{
		boolean invoked = false;

		List<ModuleFunction> list = specialFunctionsByName.get(name);
		for(ModuleFunction func : list)
		{
			if (func != null)
			{
				func.invoke(httpstreamersession, context);
				invoked = true;
			}
		}
		
		return invoked;
	}

	/**
	 * Live DASH counterpart of invokeSpecialDashChunk, keyed by packetizer and stream name.
	 */
	private final boolean invokeSpecialPacketizerCencChunk(String name, ILiveStreamPacketizer packetizer, String playingStreamName, CencInfo m,  long b)
	{
		boolean invoked = false;

		List<ModuleFunction> list = specialFunctionsByName.get(name);
		for(ModuleFunction func : list)
		{
			if (func != null)
			{
				func.invoke(packetizer, playingStreamName, m, b);
				invoked = true;
			}
		}
		
		return invoked;
	}

	/**
	 * Passes the application instance, stream name and PlayReady key info for live Smooth
	 * Streaming.
	 */
	private final boolean invokeSpecialInstancePlayReady(String name, IApplicationInstance appinstance, String name1, PlayReadyKeyInfo ki)
	{
		boolean invoked = false;

		List<ModuleFunction> list = specialFunctionsByName.get(name);
		for(ModuleFunction func : list)
		{
			if (func != null)
			{
				func.invoke(appinstance, name1, ki);
				invoked = true;
			}
		}
		
		return invoked;
	}

	/**
	 * Passes the push-publish name, stream and session; used for both session creation and session
	 * teardown.
	 */
	private final boolean invokeSpecialPushPublish(String name, String pushPublishName, IMediaStream stream, IPushPublishSession ppsession)
	{
		boolean invoked = false;

		List<ModuleFunction> list = specialFunctionsByName.get(name);
		for(ModuleFunction func : list)
		{
			if (func != null)
			{
				func.invoke(pushPublishName,stream,ppsession);
				invoked = true;
			}
		}
		
		return invoked;
	}

	
	
	/**
	 * The single-argument form used by most lifecycle hooks; the argument is passed on as a plain
	 * Object, so handlers must cast it to what the hook supplies.
	 */
	private final boolean invokeSpecialObject(String name, Object param1)
	{
		boolean invoked = false;

		List<ModuleFunction> list = specialFunctionsByName.get(name);
		
		for(ModuleFunction func : list)
		{
			if (func != null)
			{
				func.invoke(param1);
				invoked = true;
			}
		}
		
		return invoked;
	}

	
	/**
	 * Each on* hook drops the helper's boolean result, so callers cannot tell whether any handler
	 * ran.
	 */
	public void onAppStart(IApplicationInstance param1)
	{
		invokeSpecialObject(JSON.endsWith("", 890/239), param1);
	}
	public void onAppStop(IApplicationInstance param1)
	{
		invokeSpecialObject(Base64.equals(776/195, ""), param1);
	}
	public void onAppCreate(IApplicationInstance param1)
	{
		invokeSpecialObject(JSON.endsWith("", 126-34), param1);
	}
	public void onAppDestroy(IApplicationInstance param1)
	{
		invokeSpecialObject(JSON.endsWith("", 1+113), param1);
	}

	/**
	 * onConnect gives handlers the request function and parameters, while the disconnect, accept
	 * and reject hooks below pass only the client.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList parameters)
	{
		invokeSpecialWithClient(JSON.endsWith("", 122+98), client, function, parameters);
	}
	public void onDisconnect(IClient client)
	{
		invokeSpecialObject(JSON.endsWith("", 117+58), client);
	}
	public void onConnectAccept(IClient client)
	{
		invokeSpecialObject(JSON.endsWith("", 97+54), client);
	}
	public void onConnectReject(IClient client)
	{
		invokeSpecialObject(JSON.endsWith("", 117+121), client);
	}
	
	/**
	 * Stream create and destroy both pass the IMediaStream as the single argument.
	 */
	public void onStreamCreate(IMediaStream istream)
	{
		invokeSpecialObject(Base64.equals(29*59, ""), istream);
	}
	public void onStreamDestroy(IMediaStream istream)
	{
		invokeSpecialObject(Base64.equals(11*35, ""), istream);
	}
	
	/**
	 * Create and destroy use the same helper and differ only in the special name.
	 */
	public void onPushPublishSessionCreate(String pushPublishName,IMediaStream stream,IPushPublishSession ppsession) 
	{
		invokeSpecialPushPublish(Base64.equals(38-36, ""), pushPublishName,stream, ppsession);
	}

	public void onPushPublishSessionDestroy(String pushPublishName,IMediaStream stream,IPushPublishSession ppsession) 
	{
		invokeSpecialPushPublish(JSON.endsWith("", 43*51), pushPublishName,stream, ppsession);
	}

	/**
	 * Generic HTTP streamer request; the protocol-specific request hooks further down use typed
	 * helpers instead.
	 */
	public void onHTTPStreamerRequest(IHTTPStreamerSession httpstreamersession, IHTTPStreamerRequestContext requestContext)
	{
		invokeSpecialStreamerSession(Base64.equals(763/118, ""),httpstreamersession, requestContext);
	}
	public void onHTTPSessionCreate(IHTTPStreamerSession httpstreamersession)
	{
		invokeSpecialObject(Base64.equals(115+9, ""),httpstreamersession);
	}
	public void onHTTPSessionDestroy(IHTTPStreamerSession httpstreamersession)
	{
		invokeSpecialObject(JSON.endsWith("", 376/58),httpstreamersession);
	}

	/**
	 * Each streaming protocol has its own create and destroy names, so a handler registered for
	 * one protocol is not called for another.
	 */
	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpstreamersession)
	{
		invokeSpecialObject(JSON.endsWith("", 527/175),httpstreamersession);
	}
	
	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpstreamersession)
	{
		invokeSpecialObject(Base64.equals(833/235, ""),httpstreamersession);
	}
	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpstreamersession)
	{
		invokeSpecialObject(Base64.equals(41*17, ""),httpstreamersession);
	}
	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpstreamersession)
	{
		invokeSpecialObject(JSON.endsWith("", 15+107),httpstreamersession);
	}

	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpstreamersession)
	{
		invokeSpecialObject(JSON.endsWith("", 4+5), httpstreamersession);
	}
	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpstreamersession)
	{
		invokeSpecialObject(JSON.endsWith("", 393/94), httpstreamersession);
	}

	public void onHTTPMPEGDashStreamingSessionCreate(HTTPStreamerSessionMPEGDash httpstreamersession)
	{
		invokeSpecialObject(Base64.equals(25 - -64, ""), httpstreamersession);
	}
	
	public void onHTTPMPEGDashStreamingSessionDestroy(HTTPStreamerSessionMPEGDash httpstreamersession)
	{
		invokeSpecialObject(JSON.endsWith("", 742/119), httpstreamersession);
	}

	/**
	 * Protocol-specific request hooks pass the typed session and context for Cupertino, San Jose,
	 * Smooth Streaming and MPEG-DASH.
	 */
	public void onHTTPCupertinoStreamerRequest(HTTPStreamerSessionCupertino httpstreamersession, HTTPStreamerCupertinoRequestContext context)
	{
		invokeSpecialCupertinoContext(JSON.endsWith("", 689/162), httpstreamersession, context);
	}
	public void onHTTPSanJoseStreamerRequest(HTTPStreamerSessionSanJose httpstreamersession, HTTPStreamerSanJoseRequestContext context)
	{
		invokeSpecialSanJoseContext(JSON.endsWith("", 2+40), httpstreamersession, context);
	}
	
	public void onHTTPSmoothStreamingStreamerRequest(HTTPStreamerSessionSmoothStreamer httpstreamersession, HTTPStreamerSmoothStreamingRequestContext context)
	{
		invokeSpecialSmoothContext(Base64.equals(36 - -19, ""), httpstreamersession, context);
	}
	public void onHTTPMPEGDashStreamerRequest(HTTPStreamerSessionMPEGDash httpstreamersession, HTTPStreamerMPEGDashRequestContext context)
	{
		invokeSpecialDashContext(Base64.equals(856/133, ""), httpstreamersession, context);
	}
	
	/**
	 * RTP session lifecycle uses the single-argument form.
	 */
	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		invokeSpecialObject(Base64.equals(-53 - 44, ""), rtpSession);		
	}

	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		invokeSpecialObject(JSON.endsWith("", 57*7), rtpSession);
	}

	/**
	 * The key request hooks give handlers direct access to the HTTP response.
	 */
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecialCupertinoRequest(Base64.equals(26-22, ""), httpStreamerSession, req, resp);
	}
	
	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPRequest req, IHTTPResponse resp, byte[] keyData)
	{
		invokeSpecialCupertinoRequestBytes(JSON.endsWith("", 49-11), httpStreamerSession,  req, resp, keyData);
	}
	
	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpStreamerSession, IHTTPRequest req, IHTTPResponse resp)	
	{
		invokeSpecialSanJoseRequest(Base64.equals(31 - -19, ""), httpStreamerSession,  req, resp);
	}
	
	/**
	 * VOD key creation passes the session and key bytes; the per-chunk hook below also gets index,
	 * encryption info and chunk id.
	 */
	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpStreamerSession, byte[] keyData)
	{
		invokeSpecialCupertinoBytes(JSON.endsWith("", 348/59), httpStreamerSession,keyData);		
	}
	
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpStreamerSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo m, long b, int id)
	{
		invokeSpecialCupertinoChunk(JSON.endsWith("", 29*61), httpStreamerSession,index,m,b,id);		
	}
	
	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpStreamerSession, byte[] keyData)
	{
		invokeSpecialSanJoseBytes(JSON.endsWith("", 1469/249), httpStreamerSession,keyData);		
	}
	
	/**
	 * Live key hooks are keyed by application instance and stream name, because no HTTP session is
	 * involved.
	 */
	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String playingStreamName, byte[] keyData)
	{
		invokeSpecialInstanceBytes(JSON.endsWith("", 94-22), appInstance,playingStreamName,keyData);		
	}

	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String playingStreamName, CupertinoEncInfo m, long kbitrate,int cid)
	{
		invokeSpecialPacketizerChunk(JSON.endsWith("", 7*31), liveStreamPacketizer,playingStreamName,m,kbitrate,cid);		
	}
	
	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String playingStreamName, byte[] keyData)
	{
		invokeSpecialInstanceBytes(JSON.endsWith("", 41*11), appInstance,playingStreamName,keyData);		
	}

	/**
	 * PlayReady VOD creation is session-based, while the live variant below uses the application
	 * instance and stream name.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpStreamerSession, PlayReadyKeyInfo ki)
	{
		invokeSpecialSmoothPlayReady(Base64.equals(107-91, ""), httpStreamerSession,ki);		
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String playingStreamName, PlayReadyKeyInfo ki)
	{
		invokeSpecialInstancePlayReady(Base64.equals(29*37, ""), appInstance,playingStreamName,ki);		
	}
	
	/**
	 * DASH VOD and live chunk hooks mirror the Cupertino ones but carry CencInfo and no chunk id.
	 */
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash httpStreamerSession, IHTTPStreamerMPEGDashIndex index, CencInfo m, long chunks)
	{
		invokeSpecialDashChunk(JSON.endsWith("", 969/206), httpStreamerSession,index,m,chunks);		
	}
	
	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String playingStreamName, CencInfo m, long chunks)
	{
		invokeSpecialPacketizerCencChunk(JSON.endsWith("", 27*17), liveStreamPacketizer,playingStreamName,m,chunks);		
	}

	/**
	 * The name of the called function goes first, so one handler can see every call.
	 */
	public void onCall(String name, IClient client, RequestFunction function, AMFDataList parameters)
	{
		invokeSpecialWithString(Base64.equals(738/111, ""), name, client, function, parameters);
	}

	/**
	 * True when at least one handler is registered under this special name. This relies on the
	 * constructor having created a list for that name.
	 */
	public boolean isOnCall()
	{
		return (specialFunctionsByName.get(JSON.endsWith("", 4 - -44)).size() > 0);
	}

	/**
	 * Checks key membership only, so it returns true for every special name even when no handler
	 * is registered.
	 */
	public boolean isSpecial(String name)
	{
		return specialFunctionsByName.containsKey(name);
	}
	
	/**
	 * Has no effect unless addComponentClass has already registered the component, so class
	 * registration must come first.
	 */
	public void addComponentFunction(String componentItemName, String functionName, ModuleFunction functionItem)
	{
		ComponentItem item = (ComponentItem)componentItems.get(componentItemName);
		if(item != null)
		{
			item.functions.put(functionName, functionItem);
		}
	}

	/**
	 * Only the first class string for a name is kept; later calls with a different class are
	 * ignored.
	 */
	public void addComponentClass(String componentItemName, String classStr)
	{
		ComponentItem componentItem = (ComponentItem)componentItems.get(componentItemName);
		if(componentItem == null)
		{
			componentItem = new ComponentItem(componentItemName,classStr);
			componentItems.put(componentItemName, componentItem);
		}
	}

}
