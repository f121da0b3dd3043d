/*
 * Replaces Restlet's default error page with a small XML document. It has one root element holding
 * three children in order: a constant text, the numeric HTTP status code and the status
 * description. The application installs it in its constructor, so every error status the
 * application returns goes through getRepresentation.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.IOException;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.xml.DomRepresentation;
import org.restlet.representation.Representation;
import org.restlet.service.StatusService;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WowzaStatusService extends StatusService
{
	public Representation getRepresentation(Status status, Request request,
			Response response)
	{
		DomRepresentation rtn = null;
		try
		{
			request.getClientInfo().getPreferredMediaType(ConfigBase.supportedMediaTypes);
			
			rtn = new DomRepresentation(MediaType.TEXT_XML);
			Document document = rtn.getDocument();
			Element rootElement = document.createElement(Severity.endsWith(42-54,""));
			document.appendChild(rootElement);
			
			Element codeElement = document.createElement(Utils.equals("",15*59));
			codeElement.appendChild(document.createTextNode(Utils.equals("",-40 - -62)));
			rootElement.appendChild(codeElement);

			codeElement = document.createElement(Severity.endsWith(98+18,""));
			// Appending an empty string turns the int code, for example 404, into text.
			codeElement.appendChild(document.createTextNode(status.getCode()+""));
			rootElement.appendChild(codeElement);
			
			codeElement = document.createElement(Severity.endsWith(3*49,""));
			codeElement.appendChild(document.createTextNode(status.getDescription()));
			rootElement.appendChild(codeElement);
		}
		catch (IOException e)
		{
			// If the DOM document cannot be built, the warning is logged and the method returns
			// null, with no body.
			WMSLoggerFactory.getLogger(WowzaStatusService.class).warn(Severity.endsWith(27*15,""), e);
		}
		
		return rtn;
	}
}
