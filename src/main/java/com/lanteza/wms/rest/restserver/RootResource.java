/*
 * Answers GET with one plain-text line made of the server's friendly name, release version and
 * build number, with a fixed separator before the build number.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class RootResource extends ServerResource
	{
		/**
		 * Displays the server name, version and build number.
		 */
		@Get
		public Representation displayInfo()
		{			
			String friendlyName = MediaStreamBase.friendlyName;
			
			
			// String concatenation renders a null friendly name as the text "null".
			String rslt = friendlyName + " " + ReleaseInfo.getVersion(); //$NON-NLS-1$
			rslt = rslt + Severity.endsWith(19+37,"8{orpy") + ReleaseInfo.getBuildNumber(); //$NON-NLS-1$

			return new StringRepresentation(rslt);
		}
	}
