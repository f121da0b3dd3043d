package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A list of elements at xpath, each keyed by the value at keyxpath under the key name. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface WMSXMLList
{
	// keyxpath is read relative to each element matched by xpath.
	String xpath() default "";

	String keyxpath() default "";

	String keyName() default "";
}
