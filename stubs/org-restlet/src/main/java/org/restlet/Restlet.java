// Stands in for Restlet's org.restlet.Restlet (small replacement, see stubs/org-restlet).
package org.restlet;

/** Something that handles calls. */
public abstract class Restlet
{
	private Context context;

	public Restlet()
	{
		this(null);
	}

	public Restlet(Context context)
	{
		this.context = context;
	}

	public Context getContext()
	{
		return context;
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

	/** Handles a call; the base does nothing. */
	public void handle(Request request, Response response)
	{
	}
}
