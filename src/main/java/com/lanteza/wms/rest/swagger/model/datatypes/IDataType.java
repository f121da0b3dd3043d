package com.lanteza.wms.rest.swagger.model.datatypes;

import java.util.List;

/**
 * A Swagger data type. Bounds and defaults are held as strings, so numeric limits travel as text.
 */
public interface IDataType
{
	String getDefaultValue();
	List<String> getEnumValues();
	String getFormat();
	IDataType getItems();
	String getMaximum();
	String getMinimum();
	String getRef();
	Class<?> getRefClass();
	/**
	 * This takes the referenced class and returns nothing, so it acts as the setter of
	 * getRefClass.
	 */
	void getRefClass(Class<?> refClass);
	String getType();
	boolean isUniqueItems();
	void setDefaultValue(String defaultValue);
	void setEnumValues(List<String> enumValues);
	void setFormat(String format);
	void setItems(IDataType items);
	void setMaximum(String maximum);
	void setMinimum(String minimum);
	void setRef(String ref);
	void setType(String type);
	void setUniqueItems(boolean uniqueItems);
}
