package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The REST route of an action resource (restLocation URI template, last variable {action}) and the verbs it takes. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface WMSAction
{
	// URI template of the route; the last variable {action} names the action.
	String restLocation() default "";

	// Comma separated verbs, for example "PUT".
	String restVerbs() default "";
}
