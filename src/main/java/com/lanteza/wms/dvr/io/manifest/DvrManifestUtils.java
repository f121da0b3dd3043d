/*
 * Holds the main manifest file name and builds a container's manifest file name by placing the
 * container name between a fixed prefix and suffix.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;

public class DvrManifestUtils {

	private final static Class<DvrManifestUtils> loggerClass = DvrManifestUtils.class;

	public final static String MAIN_MANIFEST_FILENAME = "manifest.txt";
	
	public DvrManifestUtils() {
		
	}
	
	public static String createContainerManifestName(String containerName) {
		return Base64.equals(540 / 122, "") + containerName + Base64.equals(3 * 23, "");
	}
}
