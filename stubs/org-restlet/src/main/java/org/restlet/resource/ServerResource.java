// Stands in for Restlet's org.restlet.resource.ServerResource (small replacement, see stubs/org-restlet).
package org.restlet.resource;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Parameter;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.util.Series;

/**
 * A resource instance made for one call. handle() runs doInit, then the method annotated for the verb (@Get, @Post,
 * @Options) or else get(), post(entity), put(entity), delete(), and sets its result as the response entity, then doRelease.
 * The verbs' default methods answer 405.
 */
public abstract class ServerResource
{
	private transient Context context;
	private transient Request request;
	private transient Response response;

	public void init(Context context, Request request, Response response)
	{
		this.context = context;
		this.request = request;
		this.response = response;
	}

	public Context getContext()
	{
		return context;
	}

	public Request getRequest()
	{
		return request;
	}

	public void setRequest(Request request)
	{
		this.request = request;
	}

	public Response getResponse()
	{
		return response;
	}

	/** The query parameters of the request (decoded). */
	public Series<Parameter> getQuery()
	{
		Series<Parameter> result = Series.ofParameters();
		String query = request == null ? null : request.getResourceRef().getQuery();
		if (query == null || query.isEmpty())
			return result;
		for (String pair : query.split("&"))
		{
			if (pair.isEmpty())
				continue;
			int idx = pair.indexOf('=');
			String name = idx < 0 ? pair : pair.substring(0, idx);
			String value = idx < 0 ? null : pair.substring(idx + 1);
			try
			{
				name = URLDecoder.decode(name, "UTF-8");
				value = value == null ? null : URLDecoder.decode(value, "UTF-8");
			}
			catch (UnsupportedEncodingException | IllegalArgumentException e)
			{
				// keep the raw text
			}
			result.add(name, value);
		}
		return result;
	}

	/** The attributes of the request, among them the URI template variables (still URL encoded). */
	public Map<String, Object> getRequestAttributes()
	{
		return request == null ? null : request.getAttributes();
	}

	public Status getStatus()
	{
		return response == null ? null : response.getStatus();
	}

	public void setStatus(Status status)
	{
		if (response != null)
			response.setStatus(status);
	}

	public void setStatus(Status status, String description)
	{
		setStatus(new Status(status, description));
	}

	protected void doInit() throws ResourceException
	{
	}

	protected void doRelease() throws ResourceException
	{
	}

	public Representation get()
	{
		setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		return null;
	}

	public Representation post(Representation entity)
	{
		setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		return null;
	}

	public Representation put(Representation entity)
	{
		setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		return null;
	}

	public Representation delete()
	{
		setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
		return null;
	}

	/**
	 * Returns the first annotated method found, walking from the subclass upward, and ignores the
	 * annotation's value; Restlet uses that value to choose among annotated methods by media type.
	 */
	private Method findAnnotated(Class<? extends Annotation> annotation)
	{
		for (Class<?> c = getClass(); c != null && c != ServerResource.class; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.isAnnotationPresent(annotation) && m.getParameterCount() <= 1)
					return m;
		return null;
	}

	private Object invokeAnnotated(Method m) throws ReflectiveOperationException
	{
		m.setAccessible(true);
		if (m.getParameterCount() == 0)
			return m.invoke(this);
		// The entity is passed as it is, so the parameter must accept a Representation; Restlet
		// would convert it to the parameter's type through its converter service.
		return m.invoke(this, request.getEntity());
	}

	/** Handles the call this resource was made for. */
	public void handle()
	{
		try
		{
			doInit();
			Object result;
			String verb = request.getMethod().getName();
			Method annotated = null;
			if (verb.equals("GET") || verb.equals("HEAD"))
				annotated = findAnnotated(Get.class);
			else if (verb.equals("POST"))
				annotated = findAnnotated(Post.class);
			else if (verb.equals("OPTIONS"))
				annotated = findAnnotated(Options.class);

			if (annotated != null)
				result = invokeAnnotated(annotated);
			else if (verb.equals("GET") || verb.equals("HEAD"))
				result = get();
			else if (verb.equals("POST"))
				result = post(request.getEntity());
			else if (verb.equals("PUT"))
				result = put(request.getEntity());
			else if (verb.equals("DELETE"))
				result = delete();
			else
			{
				setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
				result = null;
			}

			// Other results become text/plain through toString, where Restlet would convert them
			// with its converter service.
			if (result instanceof Representation)
				response.setEntity((Representation)result);
			else if (result != null)
				response.setEntity(new StringRepresentation(result.toString()));
		}
		catch (InvocationTargetException e)
		{
			Throwable cause = e.getCause();
			if (cause instanceof ResourceException)
				setStatus(((ResourceException)cause).getStatus());
			else
				setStatus(Status.SERVER_ERROR_INTERNAL, String.valueOf(cause));
		}
		catch (ResourceException e)
		{
			setStatus(e.getStatus());
		}
		catch (ReflectiveOperationException | RuntimeException e)
		{
			setStatus(Status.SERVER_ERROR_INTERNAL, String.valueOf(e));
		}
		finally
		{
			try
			{
				doRelease();
			}
			catch (RuntimeException e)
			{
				// the response is already made
			}
		}
	}
}
