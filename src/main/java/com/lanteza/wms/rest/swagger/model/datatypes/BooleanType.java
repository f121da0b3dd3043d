package com.lanteza.wms.rest.swagger.model.datatypes;

/** The boolean data type, with an optional default value. */
public class BooleanType extends DataType
{
	/**
	 * The type is fixed. The default is passed as text, not as a boolean.
	 */
	public BooleanType(String defaultValue)
	{
		super(DataType.BOOLEAN_TYPE, defaultValue);
	}
}
