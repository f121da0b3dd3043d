// Stands in for Restlet's org.restlet.Context (small replacement, see stubs/org-restlet).
package org.restlet;

import org.restlet.data.Parameter;
import org.restlet.util.Series;

/** Settings shared by the restlets of one component, application or server. */
public class Context
{
	private final Series<Parameter> parameters = Series.ofParameters();

	public Series<Parameter> getParameters()
	{
		return parameters;
	}

	/** A child context that starts with a copy of this one's parameters. */
	public Context createChildContext()
	{
		Context child = new Context();
		child.parameters.addAll(parameters);
		return child;
	}
}
