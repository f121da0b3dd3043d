package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A field filled from the URI template variable of the same (or the given) name. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface WMSPathVariable
{
	// Empty means the variable has the field's own name.
	String name() default "";

	String description() default "";

	String values() default "";
}
