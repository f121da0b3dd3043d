// Stands in for Restlet's org.restlet.routing.VirtualHost (small replacement, see stubs/org-restlet).
package org.restlet.routing;

import org.restlet.Context;

/** The host of a component: applications are attached to it by path prefix. */
public class VirtualHost extends Router
{
	public VirtualHost(Context context)
	{
		super(context);
		setDefaultMatchingMode(Template.MODE_STARTS_WITH);
	}
}
