// Stands in for Restlet's org.restlet.data.ChallengeResponse (small replacement, see stubs/org-restlet).
package org.restlet.data;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/** The credentials of an Authorization header: Basic (identifier and secret) or Digest (its parameters). */
public class ChallengeResponse
{
	private final ChallengeScheme scheme;
	private String identifier;
	private char[] secret;
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	public ChallengeResponse(ChallengeScheme scheme)
	{
		this.scheme = scheme;
	}

	/** Parses an Authorization header value; null if its scheme is neither Basic nor Digest. */
	public static ChallengeResponse parse(String header)
	{
		String value = header.trim();
		int idx = value.indexOf(' ');
		String schemeName = idx < 0 ? value : value.substring(0, idx);
		String rest = idx < 0 ? "" : value.substring(idx + 1).trim();

		if (schemeName.equalsIgnoreCase("Basic"))
		{
			ChallengeResponse result = new ChallengeResponse(ChallengeScheme.HTTP_BASIC);
			try
			{
				String decoded = new String(Base64.getDecoder().decode(rest), StandardCharsets.UTF_8);
				int colon = decoded.indexOf(':');
				result.identifier = colon < 0 ? decoded : decoded.substring(0, colon);
				result.secret = (colon < 0 ? "" : decoded.substring(colon + 1)).toCharArray();
			}
			catch (IllegalArgumentException e)
			{
				return null;
			}
			return result;
		}
		if (schemeName.equalsIgnoreCase("Digest"))
		{
			ChallengeResponse result = new ChallengeResponse(ChallengeScheme.HTTP_DIGEST);
			result.parameters.putAll(parseParameters(rest));
			result.identifier = result.parameters.get("username");
			return result;
		}
		return null;
	}

	/** Parses name=value and name="value" pairs separated by commas. */
	public static Map<String, String> parseParameters(String text)
	{
		Map<String, String> result = new LinkedHashMap<String, String>();
		int i = 0;
		int n = text.length();
		while (i < n)
		{
			while (i < n && (text.charAt(i) == ',' || Character.isWhitespace(text.charAt(i))))
				i++;
			int eq = text.indexOf('=', i);
			if (eq < 0)
				break;
			String name = text.substring(i, eq).trim().toLowerCase();
			i = eq + 1;
			StringBuilder value = new StringBuilder();
			if (i < n && text.charAt(i) == '"')
			{
				i++;
				while (i < n && text.charAt(i) != '"')
				{
					if (text.charAt(i) == '\\' && i + 1 < n)
						i++;
					value.append(text.charAt(i));
					i++;
				}
				i++;
			}
			else
			{
				while (i < n && text.charAt(i) != ',')
					value.append(text.charAt(i++));
			}
			result.put(name, value.toString().trim());
		}
		return result;
	}

	public ChallengeScheme getScheme()
	{
		return scheme;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public char[] getSecret()
	{
		return secret;
	}

	/** A Digest parameter (lower-case name), e.g. "nonce", "response", "uri". */
	public String getParameter(String name)
	{
		return parameters.get(name);
	}
}
