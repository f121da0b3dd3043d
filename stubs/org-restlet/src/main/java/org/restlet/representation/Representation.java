// Stands in for Restlet's org.restlet.representation.Representation (small replacement, see stubs/org-restlet).
package org.restlet.representation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.restlet.data.Disposition;
import org.restlet.data.MediaType;
import org.restlet.data.Reference;

/** A body: its media type and content, written to a stream. */
public abstract class Representation
{
	private MediaType mediaType;
	private Disposition disposition;
	private Reference locationRef;

	protected Representation()
	{
	}

	protected Representation(MediaType mediaType)
	{
		this.mediaType = mediaType;
	}

	public MediaType getMediaType()
	{
		return mediaType;
	}

	public void setMediaType(MediaType mediaType)
	{
		this.mediaType = mediaType;
	}

	public Disposition getDisposition()
	{
		return disposition;
	}

	public void setDisposition(Disposition disposition)
	{
		this.disposition = disposition;
	}

	public Reference getLocationRef()
	{
		return locationRef;
	}

	/** Writes the content. */
	public abstract void write(OutputStream outputStream) throws IOException;

	/**
	 * Writes the whole body into memory on each call to build the stream; in Restlet this method
	 * is abstract and each subclass supplies its own.
	 */
	public InputStream getStream() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	/** The content as UTF-8 text. */
	public String getText() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
