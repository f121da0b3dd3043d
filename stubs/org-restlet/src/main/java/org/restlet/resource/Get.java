// Stands in for Restlet's org.restlet.resource.Get (small replacement, see stubs/org-restlet).
package org.restlet.resource;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the method of a ServerResource that handles GET calls. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Get
{
	String value() default "";
}
