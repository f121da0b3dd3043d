// Stands in for Restlet's org.restlet.representation.OutputRepresentation (small replacement, see stubs/org-restlet).
package org.restlet.representation;

import org.restlet.data.MediaType;

/** A body that subclasses write straight to the output stream (write(OutputStream)). */
public abstract class OutputRepresentation extends Representation
{
	public OutputRepresentation(MediaType mediaType)
	{
		super(mediaType);
	}
}
