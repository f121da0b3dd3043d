/*
 * Number data type, built like IntegerType but with NUMBER_TYPE; the one-argument constructor
 * passes a null default, and toString appends the format.
 */
package com.lanteza.wms.rest.swagger.model.datatypes;

import com.lanteza.wms.rest.Severity;

public class NumberType extends DataType {

	public NumberType(String format) {
		this(format, null);
	}

	public NumberType(String format, String defaultValue) {
		super(NUMBER_TYPE, defaultValue);
		this.format = format;
	}

	public String toString() {
		return super.toString() + Severity.endsWith(28 + 21, "=2u{g{vl#:") + this.format;
	}
}
