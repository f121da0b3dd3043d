// Stands in for Restlet's org.restlet.routing.Router (small replacement, see stubs/org-restlet).
package org.restlet.routing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Status;
import org.restlet.resource.Finder;
import org.restlet.resource.ServerResource;

/** Hands each call to the route that matches best (an equals match over a starts-with one, then the longest); 404 when none does. */
public class Router extends Restlet
{
	private final List<Route> routes = new CopyOnWriteArrayList<Route>();
	private int defaultMatchingMode = Template.MODE_EQUALS;

	public Router(Context context)
	{
		super(context);
	}

	public void setDefaultMatchingMode(int defaultMatchingMode)
	{
		this.defaultMatchingMode = defaultMatchingMode;
	}

	public List<Route> getRoutes()
	{
		return routes;
	}

	/** Routes the template to a new instance of the resource class per call. */
	@SuppressWarnings("unchecked")
	public TemplateRoute attach(String pathTemplate, Class<?> targetClass)
	{
		return attach(pathTemplate, new Finder(getContext(), (Class<? extends ServerResource>)targetClass));
	}

	public TemplateRoute attach(String pathTemplate, Restlet target)
	{
		return attach(pathTemplate, target, defaultMatchingMode);
	}

	public TemplateRoute attach(String pathTemplate, Restlet target, int matchingMode)
	{
		TemplateRoute route = new TemplateRoute(getContext(), new Template(pathTemplate, matchingMode), target);
		routes.add(route);
		return route;
	}

	/** A route that takes every call no other route matches. */
	public TemplateRoute attach(Restlet target)
	{
		return attach("", target, Template.MODE_STARTS_WITH);
	}

	@Override
	public void handle(Request request, Response response)
	{
		Route best = null;
		int bestScore = -1;
		// This stub always routes by best match; Restlet's Router also offers first-match and
		// other modes through setRoutingMode.
		for (Route route : routes)
		{
			int score = route.score(request);
			if (score > bestScore)
			{
				best = route;
				bestScore = score;
			}
		}
		if (best == null)
		{
			response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return;
		}
		best.handle(request, response);
	}
}
