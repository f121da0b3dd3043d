// Stands in for Restlet's org.restlet.resource.Finder (small replacement, see stubs/org-restlet).
package org.restlet.resource;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Status;

/** Creates a new instance of the target resource class for each call and lets it handle the call. */
public class Finder extends Restlet
{
	private final Class<? extends ServerResource> targetClass;

	public Finder(Context context, Class<? extends ServerResource> targetClass)
	{
		super(context);
		this.targetClass = targetClass;
	}

	public Class<? extends ServerResource> getTargetClass()
	{
		return targetClass;
	}

	@Override
	public void handle(Request request, Response response)
	{
		ServerResource resource;
		try
		{
			resource = targetClass.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException | RuntimeException e)
		{
			response.setStatus(Status.SERVER_ERROR_INTERNAL, "cannot create " + targetClass.getName() + ": " + e);
			return;
		}
		resource.init(getContext(), request, response);
		resource.handle();
	}
}
