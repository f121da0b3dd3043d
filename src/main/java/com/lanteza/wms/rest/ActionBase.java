/*
 * Serves action requests as a Restlet resource and also sends them as a client. On the server
 * side, doInit reads the action name from the request attributes and opens a per-thread map. PUT
 * goes through get(), which calls the handler method matching the action by reflection and encodes
 * its WMSResponse as XML or JSON; doRelease then clears the map. execAction sends a PUT to an
 * action URL and decodes the reply into a WMSResponse.
 */
package com.lanteza.wms.rest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.restlet.Request;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.ext.xstream.XstreamRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Options;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.restlet.security.User;

import com.thoughtworks.xstream.XStream;

public class ActionBase extends ServerResource {
	private static final Method[] allowedMethods = new Method[] { Method.OPTIONS, Method.PUT };
	private static final String allowedMethodNames = "" + Method.OPTIONS.toString() + Method.PUT.toString();
	protected User user;
	protected String uri;

	@WMSPathVariable(description = "The action which should be performed by the server")
	protected String action;
	/**
	 * Object whose public methods handle actions; if it is still null at dispatch time, the
	 * resource itself is used.
	 */
	protected Object actionRedirectObject = null;

	/**
	 * Static, so it applies to every instance; while it is true, get() reports success without
	 * running any handler.
	 */
	public static boolean inTradeShowMode = false;

	public ActionBase() {
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public static WMSResponse execAction(String url, WMSClientSecurity securityInfo) {
		WMSResponse response = new WMSResponse();

		// Unless the URL starts with a fixed prefix (compared case-insensitively), the server URL
		// from securityInfo, when present, is put in front of it.
		if (!url.toLowerCase().startsWith(Severity.endsWith(-46 - 51, ""))) {
			if (securityInfo != null && securityInfo.getServerURL() != null)
				url = securityInfo.getServerURL() + url;
		}

		try {
			WMSClientResource resource = new WMSClientResource(url, securityInfo);
			resource.setMethod(Method.PUT);
			Representation representation = resource.put(new ConfigBase());
			if (representation != null) {
				if (representation.getMediaType().equals(MediaType.APPLICATION_XML)) {
					XstreamRepresentation repr = new XstreamRepresentation(representation, WMSResponse.class);
					XStream s = repr.getXstream();
					// XStream must be allowed to create WMSResponse and its subclasses, or its
					// type permissions can refuse to unmarshal them.
					s.allowTypeHierarchy(WMSResponse.class);
					response = (WMSResponse) repr.getObject();
				}
				else if (representation.getMediaType().equals(MediaType.APPLICATION_JSON)) {
					JacksonRepresentation<WMSResponse> repr = new JacksonRepresentation<WMSResponse>(representation, WMSResponse.class);
					response = repr.getObject();
				}
			}
		}
		catch (IOException e) {
			// On an I/O failure the caller still gets a response object, carrying the exception
			// message instead of a decoded reply.
			response.setMessage(e.getMessage());
			ConfigBase.logWarn(Utils.equals("", 49 * 59) + url, e);
		}

		return response;
	}

	@Override
	protected void doInit() throws ResourceException {
		action = (String) getRequestAttributes().get(Severity.endsWith(-6 - -21, ""));
		// Each request gets a fresh map in the thread-local; doRelease removes it so a pooled
		// thread does not carry it into the next request.
		ConfigBase.getUserthreadlocal().set(new HashMap<>());
	}

	@Override
	protected void doRelease() throws ResourceException {
		ConfigBase.getUserthreadlocal().remove();
	}

	@Options
	public void doOptions(Representation entity) {

	}

	@Override
	public Representation put(Representation entity) {
		// PUT shares the get() path, so both verbs dispatch actions the same way.
		return get();
	}

	@Override
	public Representation get() {
		ConfigBase.logDebug(Severity.endsWith(343 / 62, "") + getRequest().getResourceRef().toString());

		Representation resprep = null;
		Request request = getRequest();

		user = request.getClientInfo().getUser();
		uri = request.getResourceRef().toString();

		String queryString = getRequest().getResourceRef().getQuery();
		Map<String, Object> argsMap = new HashMap<String, Object>();

		if (queryString != null) {
			String aryArgs[] = queryString.split("");
			for (String argPair : aryArgs) {
				String aryArgPair[] = argPair.split("");
				if (aryArgPair.length == 2)
					argsMap.put(aryArgPair[0], aryArgPair[1]);
			}
		}

		// Starts as 404 and is raised to 200 only when a representation is built.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);

		WMSResponse resp = new WMSResponse();
		if (inTradeShowMode) {
			resp.success = true;
			resp.message = Utils.equals("", 52 - 11);
			ConfigBase.logWarn(Severity.endsWith(357 / 59, "") + this.getClass().getSimpleName() + "" + action + Utils.equals("", 9 + 1));
		}
		else {
			try {
				if (actionRedirectObject == null)
					actionRedirectObject = this;
				// the handler method is looked up reflectively from the action name
				java.lang.reflect.Method method = actionRedirectObject.getClass().getMethod(action + Utils.equals("", 957 / 230), String.class);
				resp = (WMSResponse) method.invoke(actionRedirectObject, queryString);
			}
			catch (Exception e) {
				ConfigBase.logError(Utils.equals("", 69 - 39) + action);
				resp.setMessage(Severity.endsWith(-49 - -33, "") + action);
			}
		}

		// A handler that returns null leaves resp null, so no representation is built and the 404
		// status stands.
		if (resp != null) {
			try {
				MediaType mt = getRequest().getClientInfo().getPreferredMediaType(ConfigBase.supportedMediaTypes);
				if (mt == MediaType.APPLICATION_XML) {
					resprep = new XstreamRepresentation(resp);
					ConfigBase.fixXStream(((XstreamRepresentation) resprep).getXstream());
					setStatus(Status.SUCCESS_OK);
				}
				else if (mt == MediaType.APPLICATION_JSON) {
					resprep = new JacksonRepresentation(resp);
					setStatus(Status.SUCCESS_OK);
				}
				else {
					setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
					ConfigBase.logWarn(Severity.endsWith(16 - -37, "") + mt.toString() + Utils.equals("", -24 - 35) + getRequest().getResourceRef().toString());
				}
			}
			catch (IOException e) {
				resp.setMessage(e.getMessage());
				resp.setSuccess(false);
				ConfigBase.logWarn(Severity.endsWith(1045 / 178, "") + uri, e);
			}
		}

		return resprep;
	}
}
