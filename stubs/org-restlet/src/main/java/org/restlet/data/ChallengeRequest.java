// Stands in for Restlet's org.restlet.data.ChallengeRequest (small replacement, see stubs/org-restlet).
package org.restlet.data;

import java.util.LinkedHashMap;
import java.util.Map;

/** A WWW-Authenticate challenge. */
public class ChallengeRequest
{
	private final ChallengeScheme scheme;
	private final String realm;
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	public ChallengeRequest(ChallengeScheme scheme, String realm)
	{
		this.scheme = scheme;
		this.realm = realm;
	}

	public ChallengeScheme getScheme()
	{
		return scheme;
	}

	public String getRealm()
	{
		return realm;
	}

	/** Adds a parameter, written quoted unless it is "algorithm" or "stale". */
	public void setParameter(String name, String value)
	{
		parameters.put(name, value);
	}

	public String toHeaderValue()
	{
		StringBuilder sb = new StringBuilder(scheme.getTechnicalName());
		sb.append(" realm=\"").append(realm == null ? "" : realm.replace("\"", "")).append('"');
		for (Map.Entry<String, String> e : parameters.entrySet())
		{
			sb.append(", ").append(e.getKey()).append('=');
			if (e.getKey().equals("algorithm") || e.getKey().equals("stale"))
				sb.append(e.getValue());
			else
				sb.append('"').append(e.getValue()).append('"');
		}
		return sb.toString();
	}
}
