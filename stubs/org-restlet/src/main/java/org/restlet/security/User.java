// Stands in for Restlet's org.restlet.security.User (small replacement, see stubs/org-restlet).
package org.restlet.security;

/** The user a call authenticated as. */
public class User
{
	private final String identifier;

	public User(String identifier)
	{
		this.identifier = identifier;
	}

	/** The login name. */
	public String getName()
	{
		return identifier;
	}

	@Override
	public String toString()
	{
		return identifier;
	}
}
