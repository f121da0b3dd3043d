// Stands in for Restlet's org.restlet.representation.StringRepresentation (small replacement, see stubs/org-restlet).
package org.restlet.representation;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.restlet.data.MediaType;

/** A text body (UTF-8), text/plain unless set otherwise. */
public class StringRepresentation extends Representation
{
	private final String text;

	public StringRepresentation(CharSequence text)
	{
		super(MediaType.TEXT_PLAIN);
		this.text = text == null ? null : text.toString();
	}

	@Override
	public String getText()
	{
		return text;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException
	{
		if (text != null)
			outputStream.write(text.getBytes(StandardCharsets.UTF_8));
	}
}
