// Stands in for Restlet's org.restlet.ext.xstream.XstreamRepresentation (small replacement, see stubs/org-restlet).
package org.restlet.ext.xstream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.io.xml.DomDriver;

/**
 * An XML body written from an object, or an object read from an XML body, by XStream (annotations of the object's
 * class processed). Reading needs the types allowed on getXstream() (allowTypeHierarchy) first.
 */
public class XstreamRepresentation<T> extends Representation
{
	private T object;
	private final Class<T> targetClass;
	private final Representation source;
	private XStream xstream;

	@SuppressWarnings("unchecked")
	public XstreamRepresentation(T object) throws IOException
	{
		super(MediaType.APPLICATION_XML);
		this.object = object;
		this.targetClass = object == null ? null : (Class<T>)object.getClass();
		this.source = null;
	}

	/** Reads an object of the class from the source body (on getObject). */
	public XstreamRepresentation(Representation source, Class<T> targetClass)
	{
		super(source.getMediaType());
		this.targetClass = targetClass;
		this.source = source;
	}

	public XStream getXstream()
	{
		if (xstream == null)
		{
			xstream = new XStream(new DomDriver("UTF-8"));
			if (targetClass != null)
				xstream.processAnnotations(targetClass);
		}
		return xstream;
	}

	@SuppressWarnings("unchecked")
	public T getObject() throws IOException
	{
		if (object == null && source != null)
		{
			try (InputStream in = source.getStream())
			{
				object = (T)getXstream().fromXML(in);
			}
			catch (XStreamException e)
			{
				throw new IOException("cannot read " + targetClass + " from XML: " + e.getMessage(), e);
			}
		}
		return object;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException
	{
		if (source != null && object == null)
		{
			source.write(outputStream);
			return;
		}
		Writer writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		getXstream().toXML(object, writer);
		writer.flush();
	}
}
