package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Length bounds (-1: none) and a pattern of a String field. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface WMSValidString
{
	int min() default -1;

	int max() default -1;

	// Empty means no pattern.
	String regexp() default "";
}
