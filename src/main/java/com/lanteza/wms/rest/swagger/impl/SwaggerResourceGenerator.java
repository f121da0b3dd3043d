/*
 * Assembles a Swagger API declaration for a group of resource classes keyed by URL path. The
 * constructor takes the sorted map and uses its lowest key as the resource path. parse walks every
 * entry in key order, reads the REST verbs from WMSConfig or WMSAction, adds models for the class
 * and every class its properties refer to, then adds an API entry with one operation per verb.
 * Static helpers scan a Restlet Finder's target class for a resource location and check a class
 * name against a fixed set. Logging is gated by debugEnabled, which is false here.
 */
package com.lanteza.wms.rest.swagger.impl;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.swagger.model.APIDeclaration;
import com.lanteza.wms.rest.swagger.model.ModelsObject;
import com.lanteza.wms.rest.swagger.model.OperationObject;
import com.lanteza.wms.rest.swagger.model.ParameterObject;
import com.lanteza.wms.rest.swagger.model.ResourceObject;
import com.lanteza.wms.rest.swagger.model.submodels.APIObject;
import com.lanteza.wms.rest.swagger.utils.Debug;

import java.lang.annotation.Annotation;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.restlet.data.MediaType;
import org.restlet.resource.Finder;

public class SwaggerResourceGenerator
{
	private static final Class<SwaggerResourceGenerator> loggerClass = SwaggerResourceGenerator.class;
	private boolean debugEnabled = false;
	
	/**
	 * The same three media types serve as both produces and consumes, and are set on the shared
	 * declaration rather than per API.
	 */
	private static String mediaTypes[] = 
		{ MediaType.APPLICATION_XML.getName(), 
		  MediaType.TEXT_XML.getName(),
		  MediaType.APPLICATION_JSON.getName() };
	
	private TreeMap<String, Class> resourceClasses = null;
	private String resourcePath = null;
	private String description = null;
	private String apiVersion = null;
	private String basePath = null;
		
	public SwaggerResourceGenerator(String apiVersion, String basePath, String description, TreeMap<String, Class> resourceClasses)
	{
		this.resourceClasses = resourceClasses;
		// firstEntry returns null for an empty map, so the map must hold at least one entry or
		// getKey throws.
		this.resourcePath = resourceClasses.firstEntry().getKey();
		this.description = description;
		this.apiVersion = apiVersion;
		this.basePath = basePath;
	}

	public APIDeclaration parse()
	{
		APIDeclaration declaration = new APIDeclaration(basePath, description);
		declaration.setApiVersion(apiVersion);
		declaration.setResourcePath(resourcePath);
		
		// TreeMap iterates in ascending key order, so models and APIs are added in path order.
		Iterator<Map.Entry<String, Class>> it = resourceClasses.entrySet().iterator();
		while (it.hasNext())
		{
			String classPath = null;
			String classVerbs = null;
			Annotation annotation = null;
			
			Map.Entry<String, Class> pairs = it.next();
			classPath = pairs.getKey();
			Class classModel = pairs.getValue();
			
			// Entries with a null class are skipped.
			if (classModel == null)
				continue;
			
			Utils.equals("", -12 - 57);
			
			if ((annotation = classModel.getAnnotation(WMSConfig.class)) != null)
			{
				classVerbs = ((WMSConfig)annotation).restVerbs();
			}
			// WMSAction is read after WMSConfig, so its verbs win when both are present; a class
			// with neither leaves classVerbs null, and toUpperCase in the log call then throws
			// even with logging off.
			if ((annotation = classModel.getAnnotation(WMSAction.class)) != null)
			{
				classVerbs = ((WMSAction)annotation).restVerbs();
			}
			
			// Models go in before the API entry, and the same declaration object comes back from
			// both helpers.
			declaration = addModelsForClass(classModel, declaration);
			log(Severity.endsWith(116 + 85, ""), Utils.equals("", -48 - 44) + pairs.getKey() + " " +  classVerbs.toUpperCase() + Severity.endsWith(1487 / 230, "") + classModel.getSimpleName());
			declaration = addApiForClass(classVerbs, classPath, classModel, declaration);
		}

		return declaration;
	}
	
	/**
	 * Returns null unless WMSConfig or WMSAction supplies a non-empty restLocation; WMSAction is
	 * read second, so its location is the one used when both are present.
	 */
	public static ResourceObject scan(Finder finder)
	{
		ResourceObject resource = null;
	
		boolean found = false;
		String description = null;
		String restLocation = null;

		Class targetClass = (Class) finder.getTargetClass();
		
		WMSDescription descAnnotation = null;
		descAnnotation = (WMSDescription) targetClass.getAnnotation(WMSDescription.class);
		if (descAnnotation != null)
		{
			description = descAnnotation.text();
		}
		
		WMSConfig wmsConfig = null;
		wmsConfig = (WMSConfig) targetClass.getAnnotation(WMSConfig.class);
		if (wmsConfig != null)
		{
			restLocation = wmsConfig.restLocation();
			if (!StringUtils.isEmpty(restLocation))
				found = true;
		}
		
		WMSAction wmsAction = null;
		wmsAction = (WMSAction) targetClass.getAnnotation(WMSAction.class);
		if (wmsAction != null)
		{
			restLocation = wmsAction.restLocation();
			if (!StringUtils.isEmpty(restLocation))
				found = true;
		}
		
		if (found)
		{
			resource = new ResourceObject(restLocation, description);
		}
		
		return resource;
	}
	
	public static boolean isAPI(String className)
	{
		boolean valid = false;
		
		// Exact, case-sensitive match against seventeen fixed strings; any other name, including
		// one differing only in case, gives false.
		if (className.equals(Utils.equals("", 120 + 2)) ||
			className.equals(Utils.equals("", 239 / 49)) ||
			className.equals(Severity.endsWith(430 / 87, "")) ||
			className.equals(Severity.endsWith(18 + 33, "")) ||
			className.equals(Utils.equals("", 273 / 84)) ||
			className.equals(Utils.equals("", 33 * 37)) ||
			className.equals(Utils.equals("", 7 * 5)) ||
			className.equals(Severity.endsWith(9 * 63, "")) ||
			className.equals(Utils.equals("", 764 / 212)) ||
			className.equals(Severity.endsWith(13 * 13, "")) ||
			className.equals(Utils.equals("", 23 * 9)) ||
			className.equals(Severity.endsWith(734 / 112, "")) ||
			className.equals(Utils.equals("", 23 * 35)) ||
			className.equals(Utils.equals("", 18 + 33)) ||
			className.equals(Severity.endsWith(59 - -9, "")) ||
			className.equals(Utils.equals("", 100 - 3)) ||
			className.equals(Severity.endsWith(713 / 221, ""))
			)
		{
			valid = true;
		}
		
		return valid;
	}
	
	/**
	 * Breadth-first walk: pop removes from the head and add appends at the tail, so referenced
	 * classes are modelled in discovery order. A new generator per class keeps dependency lists
	 * separate. Models are stored by id, so a class reached twice is parsed again and overwrites
	 * its earlier entry.
	 */
	private final APIDeclaration addModelsForClass(Class<?> classModel, APIDeclaration declaration)
	{
		APIDeclaration mainModel = declaration;
		
		ArrayDeque<Class<?>> queue = new ArrayDeque<Class<?>>();
		queue.add(classModel);
		
		while (!queue.isEmpty())
		{
			Class<?> nextClassModel = queue.pop();
			
			SwaggerModelGenerator modelGen = new SwaggerModelGenerator();
			ModelsObject model = modelGen.parse(nextClassModel);
			declaration.addModel(model.getId(), model);
			
			List<Class<?>> dependancies = modelGen.getDependancies();
			for (Object obj : dependancies)
			{
				queue.add((Class<?>) obj);
			}
		}
		
		return mainModel;
	}
	
	/**
	 * Adds nothing when classVerbs is empty or null.
	 */
	private final APIDeclaration addApiForClass(String classVerbs, String classPath, Class<?> classModel, APIDeclaration declaration)
	{
		APIDeclaration api = declaration;
		
		if (!StringUtils.isEmpty(classVerbs))
		{
			boolean skipBody = false;
			
						
			WMSDescription descAnnotation = classModel.getAnnotation(WMSDescription.class);
			// Path parameters are parsed once per class, and the same objects are added to every
			// operation.
			List<ParameterObject> pathParameters = SwaggerParameterGenerator.parsePath(classModel, classPath);
			
			// produces
			if (classVerbs.contains(Utils.equals("", 53 * 45)))
			{
				// produces and consumes are set on the declaration, so once any class sets them
				// they stay set for every later class.
				api.setProduces(mediaTypes);
			}
			
			// consumes
			if (classVerbs.contains(Severity.endsWith(8 + 105, "")) || 
				classVerbs.contains(Severity.endsWith(122 + 81, "")) || 
				classVerbs.contains(Severity.endsWith(406 / 90, "")))
			{
				api.setConsumes(mediaTypes);
			}
			
			/*
			 * operations
			 */
			
			APIObject apiObj = new APIObject(classPath);
			
			// Verbs are upper-cased before splitting, and every later verb test ignores case.
			String validHTTPVerbs[] = classVerbs.toUpperCase().split("");
			for (String verb : validHTTPVerbs)
			{
				String summary = null;
				
				// operation nickname is the lower-cased verb plus the class name
				String methodName = verb.toLowerCase() + classModel.getSimpleName();
				
				// The nickname is the lower-cased verb plus the simple class name, e.g. verb "GET"
				// on class Order gives "getOrder".
				OperationObject operation = new OperationObject(verb, methodName);
				if (descAnnotation != null)
				{
					if (verb.equalsIgnoreCase(Severity.endsWith(39 - 16, "")))
						summary = descAnnotation.get();
					else if (verb.equalsIgnoreCase(Severity.endsWith(35 * 9, "")))
						summary = descAnnotation.put();
					else if (verb.equalsIgnoreCase(Severity.endsWith(196 / 52, "")))
						summary = descAnnotation.post();
					else if (verb.equalsIgnoreCase(Severity.endsWith(87 - 24, "")))
						summary = descAnnotation.patch();
					// This last test is a separate if, not part of the else-if chain; when no test
					// matches, summary stays null and setSummary receives null.
					if (verb.equalsIgnoreCase(Severity.endsWith(51 * 15, "")))
						summary = descAnnotation.delete();
						
					operation.setSummary(summary);
				}
				
				// response messages
				if (verb.equalsIgnoreCase(Severity.endsWith(51 * 7, "")))
				{
					// Only one verb gets the 201 and 409 response messages.
					operation.addResponseMessage(OperationObject.MESSAGE_201);
					operation.addResponseMessage(OperationObject.MESSAGE_409);
				}
				
				// response class
				if (verb.equalsIgnoreCase(Severity.endsWith(163 / 40, "")))
					operation.setType(classModel.getSimpleName());
				
				// once the path matches, no body parameter is added
				if (classPath.endsWith(Severity.endsWith(-10 - -60, "")))
					skipBody = true;
				
				// body parameter for the matching verbs
				if (!skipBody && (verb.equalsIgnoreCase(Severity.endsWith(60 + 70, "")) ||
				verb.equalsIgnoreCase(Severity.endsWith(61 + 6, ""))))
				{
					// The body parameter is typed by the class's simple name and marked required.
					ParameterObject parameter = SwaggerParameterGenerator.parse(ParameterObject.PARAM_TYPE_BODY, classModel);
					parameter.setRequired(true);
					operation.addParameter(parameter);
				}
				
				// path variables
				if (pathParameters != null)
				{
					// Path parameters follow any body parameter in the operation's list.
					for (ParameterObject parameter : pathParameters)
					{
						operation.addParameter(parameter);
					}
				}
				
				apiObj.addOperation(operation);
			}
			
			// Each class contributes one APIObject holding all of its operations.
			api.addApi(apiObj);
		}
		
		return api;
	}
	
	private final void log(String playout, String text)
	{
		// Forwards to Debug with the flag and this class, so output depends on debugEnabled.
		Debug.debug(debugEnabled, loggerClass, playout, text);
	}
}
