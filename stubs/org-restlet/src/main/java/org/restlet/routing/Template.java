// Stands in for Restlet's org.restlet.routing.Template (small replacement, see stubs/org-restlet).
package org.restlet.routing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A URI template such as /v2/servers/{serverName}; a {name} variable matches one path segment. */
public class Template
{
	public static final int MODE_STARTS_WITH = 1;
	public static final int MODE_EQUALS = 2;

	private final String pattern;
	private int matchingMode;
	private final List<String> variableNames = new ArrayList<String>();
	private final Pattern regex;

	public Template(String pattern, int matchingMode)
	{
		this.pattern = pattern == null ? "" : pattern;
		this.matchingMode = matchingMode;

		StringBuilder sb = new StringBuilder();
		Matcher m = Pattern.compile("\\{([^}]*)\\}").matcher(this.pattern);
		int last = 0;
		while (m.find())
		{
			sb.append(Pattern.quote(this.pattern.substring(last, m.start())));
			sb.append("([^/?]+)");
			variableNames.add(m.group(1));
			last = m.end();
		}
		sb.append(Pattern.quote(this.pattern.substring(last)));
		this.regex = Pattern.compile(sb.toString());
	}

	public String getPattern()
	{
		return pattern;
	}

	public int getMatchingMode()
	{
		return matchingMode;
	}

	public void setMatchingMode(int matchingMode)
	{
		this.matchingMode = matchingMode;
	}

	public List<String> getVariableNames()
	{
		return variableNames;
	}

	/** The length of the path the template matches, or -1. A trailing slash is tolerated in equals mode. */
	public int match(String path)
	{
		return parse(path, null);
	}

	/** Like match, and puts the variables (still URL encoded) into the map. */
	public int parse(String path, Map<String, String> variables)
	{
		Matcher m = regex.matcher(path);
		boolean found;
		if (matchingMode == MODE_EQUALS)
		{
			found = m.matches();
			// Tolerating a trailing slash is this stub's own; Restlet's equals mode needs the
			// whole path to match.
			if (!found && path.endsWith("/") && path.length() > 1)
			{
				m = regex.matcher(path.substring(0, path.length() - 1));
				found = m.matches();
			}
		}
		else
			found = m.lookingAt();
		if (!found)
			return -1;
		if (variables != null)
			for (int i = 0; i < variableNames.size(); i++)
				variables.put(variableNames.get(i), m.group(i + 1));
		return matchingMode == MODE_EQUALS ? path.length() : m.end();
	}
}
