package com.lanteza.wms.rest.swagger.model.datatypes;

/** The string data type, with an optional default value. */
public class StringType extends DataType
{
	/**
	 * The type is fixed to STRING_TYPE; only the default varies.
	 */
	public StringType(String defaultValue)
	{
		super(DataType.STRING_TYPE, defaultValue);
	}
}
