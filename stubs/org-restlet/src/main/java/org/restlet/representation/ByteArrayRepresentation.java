// Stands in for Restlet's org.restlet.representation.ByteArrayRepresentation (small replacement, see stubs/org-restlet).
package org.restlet.representation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.restlet.data.MediaType;

/** A body held in memory, e.g. the entity of an incoming request or of a client response. */
public class ByteArrayRepresentation extends Representation
{
	private final byte[] bytes;

	public ByteArrayRepresentation(byte[] bytes, MediaType mediaType)
	{
		super(mediaType);
		this.bytes = bytes;
	}

	@Override
	public InputStream getStream() throws IOException
	{
		return new ByteArrayInputStream(bytes);
	}

	@Override
	public void write(OutputStream outputStream) throws IOException
	{
		outputStream.write(bytes);
	}
}
