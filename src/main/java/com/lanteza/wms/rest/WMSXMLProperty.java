/*
 * Runtime retention lets reflection read root, name and defaultValue, each of which defaults to
 * empty.
 */
package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A Property element (Name/Value) under the root element. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface WMSXMLProperty
{
	String root() default "";

	String name() default "";

	String defaultValue() default "";
}
