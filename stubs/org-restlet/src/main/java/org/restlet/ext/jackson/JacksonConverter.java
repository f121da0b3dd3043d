// Stands in for Restlet's org.restlet.ext.jackson.JacksonConverter (small replacement, see stubs/org-restlet).
package org.restlet.ext.jackson;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

/** Makes Jackson representations; registered with the Engine's converters. */
public class JacksonConverter
{
	protected <T> JacksonRepresentation<T> create(MediaType mediaType, T source)
	{
		return new JacksonRepresentation<T>(mediaType, source);
	}

	protected <T> JacksonRepresentation<T> create(Representation source, Class<T> objectClass)
	{
		return new JacksonRepresentation<T>(source, objectClass);
	}
}
