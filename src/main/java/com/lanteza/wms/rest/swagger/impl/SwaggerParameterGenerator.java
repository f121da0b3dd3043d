/*
 * Builds Swagger parameter objects for a resource class. parse makes a bare parameter of a given
 * kind. parsePath walks the class's fields and turns each one into a query parameter, an enum
 * query parameter or a path parameter matched against the variables in the class's URL path. Path
 * parameters take their type from SwaggerDataTypeGenerator. Their enum values come from the
 * annotation, or from suffixed method names of the class or a related class. A field whose value
 * cannot be read yields no parameter rather than an exception.
 */
package com.lanteza.wms.rest.swagger.impl;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSEnumQueryParameter;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSQueryParameter;
import com.lanteza.wms.rest.swagger.model.ParameterObject;
import com.lanteza.wms.rest.swagger.model.datatypes.DataType;
import com.lanteza.wms.rest.swagger.model.datatypes.IDataType;
import com.lanteza.wms.rest.swagger.model.datatypes.IntegerType;
import com.lanteza.wms.rest.swagger.utils.ClassUtils;
import com.lanteza.wms.rest.swagger.utils.PathUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SwaggerParameterGenerator
{
	/**
	 * Only the body kind gets a type, the class's simple name; any other kind carries just its
	 * kind.
	 */
	public static ParameterObject parse(String paramType, Class<?> paramClass)
	{
		ParameterObject parameter = new ParameterObject(paramType);
		
		if (paramType.equals(ParameterObject.PARAM_TYPE_BODY))
			parameter.setType(paramClass.getSimpleName());
		
		return parameter;
	}
	
	
	// collect suffixed method names declared by the class, falling back to a related class
	private static List<String> getMethodNamesForClass(Class<?> classModel)
	{
		List<String> methodsForClass = new ArrayList<String>();
		
		Method[] methods = classModel.getDeclaredMethods();
		methodsForClass = getSuffixedMethodNames(methods);
		
		// The related class is tried only when the class itself has no suffixed methods;
		// getSuffixedMethodNames never returns null, so the null test never fires.
		if (methodsForClass == null || methodsForClass.isEmpty())
		{
			// The related class name is the canonical name with as many trailing characters cut as
			// the Severity.endsWith string has, plus a second such string; a canonical name
			// shorter than the cut makes substring throw.
			String classNameOffender = classModel.getCanonicalName().substring(0, classModel.getCanonicalName().length() - Severity.endsWith(41 - 15, "").length());
			
			try
			{				
				String className = classNameOffender + Severity.endsWith(75 + 91, "");
				Class<?> classModelFixed = Class.forName(className);
				
				methods = classModelFixed.getDeclaredMethods();
				methodsForClass = getSuffixedMethodNames(methods);
			}
			catch (ClassNotFoundException e){};
		}
		
		// If the related class is missing, the empty list from the first pass is returned.
		return methodsForClass;
	}
	
	/**
	 * Returns an empty list when the class is null, the path is empty, the path has no variables
	 * or the class has no fields; so query parameters are produced only for paths with at least
	 * one variable.
	 */
	public static List<ParameterObject> parsePath(Class<?> classModel, String classPath)
	{
		List<ParameterObject> params = new ArrayList<ParameterObject>();
		
		if (classModel == null || StringUtils.isEmpty(classPath))
			return params;
		
		List<String> classPathVariables = PathUtils.getVarsFromPath(classPath);
		List<Field> fields = ClassUtils.getFields(classModel);
		if (classPathVariables.isEmpty() || fields.isEmpty())
			return params;

		// WMSQueryParameter takes precedence over WMSEnumQueryParameter; every other field is
		// tried as a path parameter, and those matching no path variable give null and are
		// dropped.
		for (Field field : fields)
		{
			WMSQueryParameter queryParameter = field.getAnnotation(WMSQueryParameter.class);
			if (queryParameter != null)
			{
				ParameterObject queryParam = parseQueryParameter(field, queryParameter);
				if (queryParam != null)
					params.add(queryParam);
			}
			else
			{
				WMSEnumQueryParameter enumQueryParameter = field.getAnnotation(WMSEnumQueryParameter.class);
				if (enumQueryParameter != null)
				{
					ParameterObject enumQueryParam = parseEnumQueryParameter(field, enumQueryParameter);
					if (enumQueryParam != null)
						params.add(enumQueryParam);
				}
				else
				{
					ParameterObject param = parsePathParameter(classModel, field, classPathVariables);
					if (param != null)
						params.add(param);
				}
			}
		}
		
		return params;
	}
	
	/**
	 * The parameter name is the value of the static field itself, read with get(null); a
	 * non-public field raises IllegalAccessException and yields null.
	 */
	private static ParameterObject parseQueryParameter(Field field, WMSQueryParameter queryParameter)
	{
		ParameterObject parameter = null;
		
		try
		{
			String queryVar = (String) field.get(null);
			parameter = new ParameterObject(ParameterObject.PARAM_TYPE_QUERY, queryVar);
			parameter.setRequired(queryParameter.required());
			parameter.setType(DataType.STRING_TYPE); // default to type string
			parameter.setDescription(queryParameter.description());
			
			// A default is set only for a non-empty annotation value; the type is always string.
			if (!StringUtils.isEmpty(queryParameter.value()))
			{
				parameter.setDefaultValue(queryParameter.value());
			}
		}
		catch (IllegalArgumentException e)
		{
			parameter = null;
		}
		catch (IllegalAccessException e)
		{
			parameter = null;
		}
		
		return parameter;
	}
	
	private static ParameterObject parseEnumQueryParameter(Field field, WMSEnumQueryParameter enumQueryParameter)
	{
		ParameterObject parameter = null;
		
		try
		{
			String queryVar = (String) field.get(null);
			parameter = new ParameterObject(ParameterObject.PARAM_TYPE_QUERY, queryVar);
			parameter.setRequired(enumQueryParameter.required());
			parameter.setType(DataType.STRING_TYPE); // default to type string
			parameter.setDescription(enumQueryParameter.description());
			
			// Both the enum list and the default come from the same split, with the first element
			// as the default.
			if (!StringUtils.isEmpty(enumQueryParameter.values()))
			{
				String[] enums = enumQueryParameter.values().split("");
				parameter.setEnumValues(Arrays.asList(enums));
				parameter.setDefaultValue(enums[0]);
			}
		}
		catch (IllegalArgumentException e)
		{
			parameter = null;
		}
		catch (IllegalAccessException e)
		{
			parameter = null;
		}
		
		return parameter;
	}

	/**
	 * Returns null unless the annotation name, or the field name when that name is empty, equals
	 * one of the path's variables.
	 */
	private static ParameterObject parsePathParameter(Class<?> classModel, Field field, List<String> classPathVariables)
	{
		ParameterObject parameter = null;
		
		String variableName = field.getName();
		WMSPathVariable pathVariable = field.getAnnotation(WMSPathVariable.class);

		if (pathVariable != null && !StringUtils.isEmpty(pathVariable.name()))
			variableName = pathVariable.name();				
		
		for(Object obj : classPathVariables)
		{
			String variableNameOfPath = (String) obj;
			
			if (!variableNameOfPath.equals(variableName))
				continue;
			
			parameter = new ParameterObject(ParameterObject.PARAM_TYPE_PATH, variableNameOfPath);
			parameter.setRequired(true);
			
			String jsonDataType = DataType.STRING_TYPE;
			// The type comes from the field's generic type with no default value.
			IDataType dataType = SwaggerDataTypeGenerator.getDataType(field, null);
			parameter.setType(dataType.getType());
			
			if (dataType.equals(DataType.INTEGER_TYPE) || dataType.equals(DataType.NUMBER_TYPE))
				parameter.setFormat(((IntegerType)dataType).getFormat());
			

			// Annotation enum values take precedence; method-name enums are tried only for classes
			// whose simple name has a given suffix and for one given variable name, and are left
			// unset when that list is empty.
			if (pathVariable != null && !StringUtils.isEmpty(pathVariable.values()))
			{
				String[] enums = pathVariable.values().split("");
				parameter.setEnumValues(Arrays.asList(enums));
				parameter.setDefaultValue(enums[0]);
			}
			else if (classModel.getSimpleName().endsWith(Severity.endsWith(535 / 171, "")))
			{
				if (variableNameOfPath.equals(Severity.endsWith(53 * 19, "")))
				{
					List<String> methodsForClass = getMethodNamesForClass(classModel);
					if (!methodsForClass.isEmpty())
						parameter.setEnumValues(methodsForClass);
				}
				
			}
			
			
			// The description comes only from WMSPathVariable; without it the parameter has none.
			if (pathVariable != null && !StringUtils.isEmpty(pathVariable.description()))
			{
				parameter.setDescription(pathVariable.description());
			}
			
			// These fixed defaults run after the enum step, so for these three variable names they
			// replace the default taken from the first annotation enum value.
			if (variableNameOfPath.equals(Severity.endsWith(506 / 149, "")))
				parameter.setDefaultValue(Severity.endsWith(1064 / 170, ""));
			else if (variableNameOfPath.equals(Severity.endsWith(1325 / 221, "")))
				parameter.setDefaultValue(Severity.endsWith(112 + 121, ""));
			else if (variableNameOfPath.equals(Utils.equals("", 575 / 116)))
				parameter.setDefaultValue(Severity.endsWith(33 * 63, ""));
			
			// Only the first matching path variable is used, so a repeated variable name gives one
			// parameter.
			break;
		}
		
		return parameter;
	}
	
	/**
	 * Keeps names ending in one Severity.endsWith suffix and trims each by the length of a
	 * Utils.equals string; null input gives an empty list, never null.
	 */
	private static List<String> getSuffixedMethodNames(Method[] methods)
	{
		List<String> methodsForClass = new ArrayList<String>();
		if (methods != null)
		{
			for (Method method : methods)
			{
				String name = method.getName();
				if(name.endsWith(Severity.endsWith(59 - -28, "")))
					methodsForClass.add(name.substring(0, name.length() - Utils.equals("", -7 - -26).length()));
			}
		}
		
		return methodsForClass;
	}
}
