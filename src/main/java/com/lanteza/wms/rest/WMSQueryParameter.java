/*
 * Runtime retention keeps the members readable through reflection on the annotated field.
 */
package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A field filled from a query parameter. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface WMSQueryParameter
{
	// Because this member is named value, the annotation can be written as
	// @WMSQueryParameter("x").
	String value() default "";

	String description() default "";

	boolean required() default false;
}
