package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A field kept at the xpath of the XML file ({variables} replaced from the key map). */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface WMSXMLVariable
{
	String xpath() default "";

	// When canRemove is true, the element may be removed from the file.
	boolean canRemove() default false;
}
