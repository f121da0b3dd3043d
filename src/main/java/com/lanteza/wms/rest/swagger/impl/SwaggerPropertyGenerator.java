/*
 * Copies each attribute of the field's data type onto a new PropertyObject. When
 * SwaggerDataTypeGenerator resolves no data type, the method returns null, so callers must skip
 * that field.
 */
package com.lanteza.wms.rest.swagger.impl;

import com.lanteza.wms.rest.swagger.model.datatypes.IDataType;
import com.lanteza.wms.rest.swagger.model.submodels.PropertyObject;

import java.lang.reflect.Field;

/** Makes the model property of a field: its data type (from SwaggerDataTypeGenerator) as a PropertyObject. */
public class SwaggerPropertyGenerator
{
	public static PropertyObject getProperty(Field field, String defaultValue)
	{
		IDataType dataType = SwaggerDataTypeGenerator.getDataType(field, defaultValue);
		if (dataType == null)
			return null;

		PropertyObject property = new PropertyObject();
		property.setType(dataType.getType());
		property.setRef(dataType.getRef());
		property.getRefClass(dataType.getRefClass());
		property.setDefaultValue(dataType.getDefaultValue());
		property.setFormat(dataType.getFormat());
		property.setEnumValues(dataType.getEnumValues());
		property.setMinimum(dataType.getMinimum());
		property.setMaximum(dataType.getMaximum());
		property.setItems(dataType.getItems());
		property.setUniqueItems(dataType.isUniqueItems());
		return property;
	}
}
