package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A query parameter that takes one of the comma separated values. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface WMSEnumQueryParameter
{
	// Comma separated list of the allowed values.
	String values() default "";

	String description() default "";

	boolean required() default false;
}
