package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;

/**
 * A manifest held only in memory: the one the manifest reader fills from disk and the one a repeater edge
 * deserializes from the origin, before either is imported into a store's own manifest.
 */
public class DvrInternalManifest extends DvrManifestBase
{
	/**
	 * Initializes itself at construction, so it can be filled right away without a separate
	 * initialize call.
	 */
	public DvrInternalManifest()
	{
		super();
		initialize();
	}
}
