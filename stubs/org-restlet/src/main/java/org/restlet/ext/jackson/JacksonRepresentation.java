// Stands in for Restlet's org.restlet.ext.jackson.JacksonRepresentation (small replacement, see stubs/org-restlet).
package org.restlet.ext.jackson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

/** A JSON body written from an object, or an object read from a JSON body, by Jackson. */
public class JacksonRepresentation<T> extends Representation
{
	private T object;
	private final Class<T> objectClass;
	private final Representation source;
	private ObjectMapper objectMapper;

	@SuppressWarnings("unchecked")
	public JacksonRepresentation(MediaType mediaType, T object)
	{
		super(mediaType);
		this.object = object;
		this.objectClass = object == null ? null : (Class<T>)object.getClass();
		this.source = null;
	}

	public JacksonRepresentation(T object)
	{
		this(MediaType.APPLICATION_JSON, object);
	}

	/** Reads an object of the class from the source body (on getObject). */
	public JacksonRepresentation(Representation source, Class<T> objectClass)
	{
		super(source.getMediaType());
		this.objectClass = objectClass;
		this.source = source;
	}

	public ObjectMapper getObjectMapper()
	{
		if (objectMapper == null)
		{
			objectMapper = new ObjectMapper();
			objectMapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
		}
		return objectMapper;
	}

	public void setObjectMapper(ObjectMapper objectMapper)
	{
		this.objectMapper = objectMapper;
	}

	public T getObject() throws IOException
	{
		if (object == null && source != null)
		{
			try (InputStream in = source.getStream())
			{
				object = getObjectMapper().readValue(in, objectClass);
			}
		}
		return object;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException
	{
		if (source != null && object == null)
			source.write(outputStream);
		else
			getObjectMapper().writer().without(JsonGenerator.Feature.AUTO_CLOSE_TARGET).writeValue(outputStream, object);
	}
}
