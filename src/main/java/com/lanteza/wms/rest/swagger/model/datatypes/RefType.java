package com.lanteza.wms.rest.swagger.model.datatypes;

/** A reference ($ref) to the model of another class. */
public class RefType extends DataType
{
	/**
	 * Unlike the other types, the type name comes from the caller, together with the referenced
	 * class.
	 */
	public RefType(String typeName, Class<?> refClass)
	{
		super(typeName, refClass);
	}
}
