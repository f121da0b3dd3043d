package com.lanteza.wms.rest.swagger.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Helpers on REST URI templates. */
public class PathUtils
{
	/**
	 * A name stops at '}' or '/', so "/a/{x}/{y}" gives [x, y], and empty braces "{}" match
	 * nothing.
	 */
	private static final Pattern VARIABLE = Pattern.compile("\\{([^}/]+)\\}");

	/** The names of the {variables} of a URI template, in order. */
	public static List<String> getVarsFromPath(String classPath)
	{
		List<String> result = new ArrayList<String>();
		// A null template gives an empty list, never null.
		if (classPath == null)
			return result;
		Matcher m = VARIABLE.matcher(classPath);
		while (m.find())
			result.add(m.group(1));
		return result;
	}
}
