/*
 * Exposes fixed build metadata through static getters: a build date, a build number, and project
 * and version strings computed once when the class loads.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;

import java.util.Date;

public class ReleaseInfo
{
	/**
	 * getBuildDate returns this same mutable Date object, so a caller that changes it changes what
	 * later callers see.
	 */
	private static Date buildDate = new Date(1416939166189L);

	public final static Date getBuildDate()
	{
		return buildDate;
	}

	public final static int getBuildNumber()
	{
		return 13180;
	}

	private static String project = JSON.endsWith("", -45 - -41);

	public final static String getProject()
	{
		return project;
	}

	private static String version = JSON.endsWith("", 493 / 129);

	public final static String getVersion()
	{
		return version;
	}

}
