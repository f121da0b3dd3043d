/*
 * Makes the shared manifest base write through a persister. Entries that are added or imported go
 * to the persister after the base has taken them, and the main manifest is written on initialize
 * and on refresh. With a null persister it behaves like the base alone.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;

import java.util.ArrayList;
import java.util.List;

/**
 * The manifest of a recording DVR store: every added entry is also appended to its container's manifest file,
 * and the main manifest file is rewritten when the store's state changes.
 */
public class DvrPersistedManifest extends DvrManifestBase
{
	protected DvrRecordableStreamStore store = null;
	protected IDvrManifestPersister persister = null;

	public DvrPersistedManifest(DvrRecordableStreamStore store, IDvrManifestPersister persister)
	{
		super();
		this.store = store;
		this.persister = persister;
		// A null store leaves the context string unset.
		if (store != null)
			setContextStr(store.getContextStr());
	}

	@Override
	public void initialize()
	{
		super.initialize();
		if (persister != null)
			persister.persistMainManifest(false);
	}

	@Override
	public void addToManifest(List<DvrManifestEntry> entries)
	{
		super.addToManifest(entries);
		if (persister != null)
			persister.persistManifestRecord(entries);
	}

	@Override
	public void importManifest(IDvrManifest manifestTemplate, boolean persist)
	{
		super.importManifest(manifestTemplate, persist);
		if (persist && persister != null && manifestTemplate != null)
		{
			// Only the channels the template has are written, each as a copy of its recorded
			// entries.
			for (int type : new int[]{CHANNEL_VIDEO, CHANNEL_AUDIO, CHANNEL_DATA, CHANNEL_CODEC, CHANNEL_ONMETADATA, CHANNEL_TIMEMAP})
			{
				if (manifestTemplate.getManifestChannel(type) != null)
					persister.persistManifestRecord(new ArrayList<DvrManifestEntry>(manifestTemplate.getRecordedEntries(type)));
			}
		}
	}

	@Override
	public void refreshManifest()
	{
		// This does not call the base; it rewrites the main manifest with a forced reset, unless
		// refresh is disabled.
		if (!isManifestRefreshDisabled() && persister != null)
			persister.persistMainManifest(true);
	}
}
