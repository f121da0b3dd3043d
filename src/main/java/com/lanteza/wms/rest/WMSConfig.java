package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The REST route of a configuration resource (restLocation URI template), the verbs it takes ("GET,PUT") and the XML file it is kept in. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface WMSConfig
{
	// URI template of the route.
	String restLocation() default "";

	String restVerbs() default "";

	// Name of the XML file the configuration is read from and written to.
	String xmlFilename() default "";
}
