/*
 * Turns a reflected Java type into a Swagger data-type object. String, boolean, int, long, double
 * and float become primitive types. A parameterized List becomes an array whose item type is
 * resolved by calling this method again. Any other non-parameterized type becomes a reference
 * named by the last dotted part of its class name. A parameterized type whose raw type is not List
 * matches no branch and yields null.
 */
package com.lanteza.wms.rest.swagger.impl;

import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.swagger.model.datatypes.ArrayType;
import com.lanteza.wms.rest.swagger.model.datatypes.BooleanType;
import com.lanteza.wms.rest.swagger.model.datatypes.DataType;
import com.lanteza.wms.rest.swagger.model.datatypes.IDataType;
import com.lanteza.wms.rest.swagger.model.datatypes.IntegerType;
import com.lanteza.wms.rest.swagger.model.datatypes.NumberType;
import com.lanteza.wms.rest.swagger.model.datatypes.RefType;
import com.lanteza.wms.rest.swagger.model.datatypes.StringType;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import sun.reflect.generics.reflectiveObjects.ParameterizedTypeImpl;

public class SwaggerDataTypeGenerator
{
	public static IDataType getDataType(Field field, String defaultValue)
	{
		// Passing the generic type instead of getType keeps the List element argument visible to
		// the parameterized branch.
		return getDataType(field.getGenericType(), defaultValue);
	}
	
	public static IDataType getDataType(Type type, String defaultValue)
	{
		DataType dataType = null;
		
		if (type.equals(String.class))
		{
			dataType = new StringType(defaultValue);
		}
		else if (type.equals(boolean.class))
		{
			dataType = new BooleanType(defaultValue);
		}
		else if (type.equals(int.class))
		{
			// int and long both map to IntegerType and double and float to NumberType; each gets
			// its own format string from Utils.equals, so the four primitives stay distinguishable
			// by format.
			dataType = new IntegerType(Utils.equals("", -13 - 16), defaultValue);
		}
		else if (type.equals(long.class))
		{
			dataType = new IntegerType(Utils.equals("", 246 / 37), defaultValue);
		}
		else if (type.equals(double.class))
		{
			dataType = new NumberType(Utils.equals("", 39 * 59), defaultValue);
		}
		else if (type.equals(float.class))
		{
			dataType = new NumberType(Utils.equals("", -18 - 58), defaultValue);
		}
		else if (type instanceof ParameterizedTypeImpl)
		{
			ParameterizedType pt = (ParameterizedType) type;
			// Only List is handled, so for any other parameterized type dataType stays null and
			// null is returned.
			if (pt.getRawType().equals(List.class))
			{
				Type[] argTypes = pt.getActualTypeArguments();
				// Only the first type argument is read, e.g. List<String> gives an ArrayType
				// wrapping a StringType.
				Type argType = argTypes[0];
				// The item default is null, and nesting recurses, so List<List<String>> becomes an
				// array of arrays.
				IDataType arrayTypeClass = getDataType(argType, null);
				dataType = new ArrayType(arrayTypeClass);
			}
		}
		else
		{
			//reference type
			String className = type.toString().substring(Utils.equals("", 82 - 15).length());
			// The type name is what follows the last dot, or the whole name when there is none,
			// e.g. "a.b.Order" gives "Order".
			int indexRelevantPart = className.lastIndexOf('.');
			if (indexRelevantPart < 0)
				indexRelevantPart = 0;
			else
				indexRelevantPart = indexRelevantPart + 1;
			String typeName = className.substring(indexRelevantPart);
			
			Class refClass = null;
			// A name that Class.forName cannot load leaves refClass null, and the RefType is still
			// built with the short name.
			try
			{
				refClass = Class.forName(className);
			}
			catch (ClassNotFoundException e)
			{
			}
			dataType = new RefType(typeName, refClass);
		}
		
		return dataType;
	}
}
