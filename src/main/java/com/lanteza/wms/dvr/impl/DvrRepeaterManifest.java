package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;

/**
 * The manifest of an edge (repeater) DVR store: entries arrive from the origin and are kept in memory only.
 */
public class DvrRepeaterManifest extends DvrManifestBase
{
	protected DvrRepeaterStreamStore store = null;

	/**
	 * Takes the store's context string. A null store leaves the base value unchanged.
	 */
	public DvrRepeaterManifest(DvrRepeaterStreamStore store)
	{
		super();
		this.store = store;
		if (store != null)
			setContextStr(store.getContextStr());
	}
}
