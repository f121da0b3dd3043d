// Stands in for Restlet's org.restlet.routing.Route (small replacement, see stubs/org-restlet).
package org.restlet.routing;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Restlet;

/** A filter of a router leading to one target; score tells how well it matches a request (negative: not at all). */
public abstract class Route extends Filter
{
	protected Route(Context context, Restlet next)
	{
		super(context, next);
	}

	/**
	 * Restlet's score also takes the response and gives a float from 0 to 1.
	 */
	public abstract int score(Request request);
}
