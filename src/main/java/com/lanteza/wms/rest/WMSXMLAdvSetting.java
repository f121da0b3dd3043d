package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** An advanced setting: a Property of the named section, with an optional default by type. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface WMSXMLAdvSetting
{
	// Name of the section holding the Property element.
	String sectionName() default "";

	String name() default "";

	boolean hasDefault() default false;

	boolean defaultBoolean() default false;

	int defaultInt() default 0;

	long defaultLong() default 0L;

	String defaultString() default "";

	// documented and hidden control only whether the setting appears in documentation or listings.
	boolean documented() default true;

	boolean hidden() default false;
}
