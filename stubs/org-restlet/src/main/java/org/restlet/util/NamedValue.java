// Stands in for Restlet's org.restlet.util.NamedValue (small replacement, see stubs/org-restlet).
package org.restlet.util;

public interface NamedValue<V>
{
	String getName();

	V getValue();
}
