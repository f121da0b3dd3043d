// Stands in for Restlet's org.restlet.routing.TemplateRoute (small replacement, see stubs/org-restlet).
package org.restlet.routing;

import java.util.HashMap;
import java.util.Map;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;

/** A route whose URI template is matched against the request's remaining path; the template's variables become request attributes. */
public class TemplateRoute extends Route
{
	private final Template template;

	public TemplateRoute(Context context, Template template, Restlet next)
	{
		super(context, next);
		this.template = template;
	}

	public Template getTemplate()
	{
		return template;
	}

	/** Equals matches score above starts-with ones; longer matches above shorter ones. */
	@Override
	public int score(Request request)
	{
		int matched = template.match(request.getRemainingPath());
		if (matched < 0)
			return -1;
		// Restlet scores by the share of the remaining path matched instead.
		return (template.getMatchingMode() == Template.MODE_EQUALS ? 1000000 : 0) + matched;
	}

	@Override
	protected int beforeHandle(Request request, Response response)
	{
		Map<String, String> variables = new HashMap<String, String>();
		int matched = template.parse(request.getRemainingPath(), variables);
		if (matched < 0)
			return STOP;
		request.getAttributes().putAll(variables);
		request.addMatchedLength(matched);
		return CONTINUE;
	}
}
