package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A field exchanged in JSON under the name, with an optional default. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface WMSJSONVariable
{
	String name() default "";

	// Only when hasDefault is true do the default members say what to use.
	boolean hasDefault() default false;

	boolean defaultBoolean() default false;

	int defaultInt() default 0;
}
