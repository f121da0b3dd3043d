// Stands in for Restlet's org.restlet.data.Disposition (small replacement, see stubs/org-restlet).
package org.restlet.data;

public class Disposition
{
	public static final String TYPE_ATTACHMENT = "attachment";
	public static final String TYPE_INLINE = "inline";

	private String type;
	private String filename;

	public Disposition(String type)
	{
		this.type = type;
	}

	public String getType()
	{
		return type;
	}

	public String getFilename()
	{
		return filename;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	/** The Content-Disposition header value. */
	@Override
	public String toString()
	{
		String result = (type == null || type.isEmpty()) ? TYPE_ATTACHMENT : type;
		if (filename != null && !filename.isEmpty())
			result += "; filename=\"" + filename.replace("\"", "") + "\"";
		return result;
	}
}
