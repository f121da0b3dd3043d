/*
 * Passes the @ConfigBaseValid check to the object's own isValid.
 */
package com.lanteza.wms.rest;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/** Validator of @ConfigBaseValid: asks the object itself. */
public class ConfigBaseValidator implements ConstraintValidator<ConfigBaseValid, ConfigBase>
{
	@Override
	public boolean isValid(ConfigBase value, ConstraintValidatorContext context)
	{
		// Null counts as valid, so absence is left to other constraints.
		return value == null || value.isValid(context);
	}
}
