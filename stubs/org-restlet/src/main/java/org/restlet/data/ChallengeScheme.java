// Stands in for Restlet's org.restlet.data.ChallengeScheme (small replacement, see stubs/org-restlet).
package org.restlet.data;

public final class ChallengeScheme
{
	public static final ChallengeScheme HTTP_BASIC = new ChallengeScheme("Basic");
	public static final ChallengeScheme HTTP_DIGEST = new ChallengeScheme("Digest");

	private final String technicalName;

	private ChallengeScheme(String technicalName)
	{
		this.technicalName = technicalName;
	}

	/** The scheme name as it stands in the Authorization and WWW-Authenticate headers. */
	public String getTechnicalName()
	{
		return technicalName;
	}

	@Override
	public String toString()
	{
		return technicalName;
	}
}
