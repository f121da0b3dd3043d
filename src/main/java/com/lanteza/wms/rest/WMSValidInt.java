package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Bounds of an int field (or of a String holding an int). */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface WMSValidInt
{
	// The defaults span the whole int range, so an unset side leaves that bound open.
	int min() default Integer.MIN_VALUE;

	int max() default Integer.MAX_VALUE;
}
