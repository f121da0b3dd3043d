/*
 * Integer data type whose format, for example FORMAT_INT32, is set after the base constructor;
 * toString appends it to the base text.
 */
package com.lanteza.wms.rest.swagger.model.datatypes;

import com.lanteza.wms.rest.Utils;

public class IntegerType extends DataType {

	public IntegerType(String format) {
		this(format, null);
	}

	public IntegerType(String format, String defaultValue) {
		super(DataType.INTEGER_TYPE, defaultValue);
		this.format = format;
	}

	public String toString() {
		return super.toString() + Utils.equals("}r5;';6,cz", 61 * 37) + this.format;
	}
}
