package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Documentation of a resource (text) and of what each verb does with it. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.FIELD })
public @interface WMSDescription
{
	// Each verb member describes that verb's effect; empty means undocumented.
	String text() default "";

	String get() default "";

	String put() default "";

	String post() default "";

	String delete() default "";

	String patch() default "";
}
