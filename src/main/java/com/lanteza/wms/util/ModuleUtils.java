package com.lanteza.wms.util;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.IModuleOnConnect;
import com.lanteza.wms.module.IModuleOnStream;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

/**
 * Loads modules into an application instance and splits stream names from their extension prefix.
 */
public class ModuleUtils
{
	// event handlers of the module interfaces are never callable by clients
	private static final Set<String> EVENT_HANDLERS = new HashSet<String>();
	/**
	 * Filled once from the three module interfaces. A module method sharing a name with any of
	 * their methods is never registered as client-callable, even when its signature matches.
	 */
	static
	{
		for (Class<?> iface : new Class<?>[]{IModuleOnApp.class, IModuleOnConnect.class, IModuleOnStream.class})
		{
			for (Method method : iface.getMethods())
				EVENT_HANDLERS.add(method.getName());
		}
	}

	/**
	 * The parameter types are compared by identity, so a method declared with a subtype or
	 * supertype of these three does not qualify.
	 */
	private static boolean isClientCall(Method method)
	{
		Class<?>[] params = method.getParameterTypes();
		return params.length == 3 && params[0] == IClient.class && params[1] == RequestFunction.class && params[2] == AMFDataList.class;
	}

	/**
	 * Creates the module and registers its public methods with the instance's module functions: the event
	 * handlers by their special names, and every method taking (IClient, RequestFunction, AMFDataList) as a
	 * function clients may call.
	 *
	 * @return the module instance, or null if the class could not be loaded
	 */
	public static Object addModuleToApp(IApplicationInstance appInstance, String moduleName, String moduleClass)
	{
		Object instance = null;
		try
		{
			Class<?> cls = Class.forName(moduleClass);
			// The class needs an accessible no-argument constructor; otherwise the catch below
			// logs and the method returns null.
			instance = cls.getDeclaredConstructor().newInstance();
			ModuleFunctions modFunctions = appInstance.getModFunctions();
			for (Method method : cls.getMethods())
			{
				// Methods inherited from Object are never registered.
				if (method.getDeclaringClass() == Object.class || !Modifier.isPublic(method.getModifiers()))
					continue;
				String name = method.getName();
				ModuleFunction function = new ModuleFunction(cls, method, name, instance);
				// Special names are registered whatever their signature; all other names need the
				// client-call signature.
				if (modFunctions.isSpecial(name))
					modFunctions.addSpecial(name, function);
				else if (isClientCall(method) && !EVENT_HANDLERS.contains(name))
					modFunctions.add(name, function);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error("ModuleUtils.addModuleToApp: " + moduleName + " (" + moduleClass + ")", e);
			// Functions registered before a failure stay registered; only the returned instance is
			// reset to null.
			instance = null;
		}
		return instance;
	}

	/**
	 * Registers a component module: its class is created per component instance when first called
	 * (clients call "component.instance.function").
	 */
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String moduleComponent, String moduleName, String moduleClass)
	{
		try
		{
			Class<?> cls = Class.forName(moduleClass);
			ModuleFunctions modFunctions = appInstance.getModFunctions();
			// The component class is registered before its methods are scanned, so it stays
			// registered if scanning throws.
			modFunctions.addComponentClass(moduleComponent, moduleClass);
			for (Method method : cls.getMethods())
			{
				if (method.getDeclaringClass() == Object.class || !isClientCall(method) || EVENT_HANDLERS.contains(method.getName()))
					continue;
				// The instance is null here; the object to call on is supplied per component
				// instance.
				modFunctions.addComponentFunction(moduleComponent, method.getName(), new ModuleFunction(cls, method, method.getName(), null));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error("ModuleUtils.addComponentModuleToApp: " + moduleName + " (" + moduleClass + ")", e);
		}
	}

	/**
	 * Splits "ext:name" into {name, ext}; a name without such a prefix gets the default extension.
	 */
	public static String[] decodeStreamExtension(String streamName, String defaultExt)
	{
		// A null name keeps the default extension, so callers always get a two-element array.
		if (streamName == null)
			return new String[]{null, defaultExt};
		int colon = streamName.indexOf(':');
		// A colon at index 0 is not a prefix, so ":name" is returned whole with the default
		// extension.
		if (colon > 0)
		{
			String prefix = streamName.substring(0, colon);
			// The prefix counts as an extension only if it is at most 8 characters with no '/' or
			// '.'. For example "MP4:clip" gives {"clip", "mp4"}, while "a.b:clip" stays whole.
			boolean isExt = prefix.length() <= 8 && prefix.indexOf('/') < 0 && prefix.indexOf('.') < 0;
			if (isExt)
				return new String[]{streamName.substring(colon + 1), prefix.toLowerCase()};
		}
		return new String[]{streamName, defaultExt};
	}
}
