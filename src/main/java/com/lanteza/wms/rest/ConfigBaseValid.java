/*
 * Marks a type for a bean validation check by ConfigBaseValidator; runtime retention is what lets
 * the validation framework find it on the class.
 */
package com.lanteza.wms.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/** Bean validation constraint: the configuration object checks itself (ConfigBase.isValid). */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
@Constraint(validatedBy = ConfigBaseValidator.class)
public @interface ConfigBaseValid
{
	// Bean validation requires every constraint annotation to declare message, groups and payload.
	String message() default "";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
