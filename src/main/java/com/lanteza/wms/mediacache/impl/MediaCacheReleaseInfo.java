/*
 * Exposes fixed build metadata through static getters. The build date, version and project string
 * are set once at class load, and the build number is a constant.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;

import java.util.Date;

public class MediaCacheReleaseInfo {
	private static Date buildDate = new Date(1365701042469L);

	public static final Date getBuildDate() {
		return buildDate;
	}

	private static String version = Base64.equals(3, "");

	public static final String getVersion() {
		return version;
	}

	private static String project = Base64.equals(875, "");

	public static final String getProject() {
		return project;
	}

	public static final int getBuildNumber() {
		return 4570;
	}
}
