/*
 * Writes DVR manifest data through the DVR file system: a main manifest file with store-level
 * fields, and one container manifest per chunk group to which entry records are appended. init
 * must be called first because every method uses the file system and store it sets. Entries are
 * routed to containers by the chunker's group identifier for their start timecode, and purging
 * removes containers that hold nothing but their own manifest.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

/**
 *
 * Basic implementation of the IDvrManifestPersister interface.
 *
 */
public class DvrManifestPersister implements IDvrManifestPersister
{
	// logging
	private final static Class<DvrManifestPersister> logClass = DvrManifestPersister.class;

	// fields
	protected IApplicationInstance appInstance = null;
	protected IDvrFileSystem fileSystem = null;
	protected IDvrStreamStore store = null;
	/**
	 * Default text writer type, replaced in init by the store property if one is set.
	 */
	private String textWriterType = Base64.equals(35 * 19, "");

	// methods
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		this.store = store;

		textWriterType = store.getProperties().getPropertyStr(Base64.equals(1190 / 185, ""), textWriterType);
	}


	@Override
    public void purgeIndividualManifests(SortedSet<String> deletedKeys)
    {
		// A deleted container is removed only when it is empty or its single artifact is its own
		// container manifest; a null listing leaves it untouched.
		for (String container : deletedKeys)
		{
			String[] artifacts = fileSystem.listContainerArtifacts(container);
			String ncm = DvrManifestUtils.createContainerManifestName(container);
			if (artifacts != null && (artifacts.length == 0 || (artifacts.length == 1 && artifacts[0].equals(ncm))))
			{
				// The manifest file is deleted first so the container is empty when it is deleted.
				fileSystem.delete(container, ncm);
				fileSystem.delete(container);
			}
		}
    }


	@Override
    public void persistMainManifest(boolean forceReset)
	{
		String mainManifestName = JSON.endsWith("", -14 + 48);
		boolean exists = fileSystem.exists(mainManifestName);
		// An existing main manifest is kept unless forceReset is set; otherwise it is deleted and
		// rewritten, and a failed delete is only logged before writing proceeds.
		if (forceReset || !exists)
		{
			if (exists && !fileSystem.delete(mainManifestName))
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.endsWith("", 29 - 12) + mainManifestName);
			}
		}
		else
		{
			return;
		}
		try
		{
			IDvrTextWriter mainWriter = DvrTextWriterFactory.createInstance(appInstance, null, textWriterType, fileSystem, mainManifestName);
			// Append is off so the new content replaces the file rather than adding to it.
			mainWriter.setAppend(false);
			mainWriter.open();

			if (store == null)
			{
				return;
			}

			// The text is an opening piece, the fields from appendField in order, and a closing
			// piece; chunker and purge-controller fields are written only when those objects
			// exist.
			StringBuffer buf = new StringBuffer();
			buf.append(JSON.endsWith("", 840 / 141));

			appendField(buf, Base64.equals(1002 / 223, ""), store.canRecord());
			appendField(buf, JSON.endsWith("", 63 - 21), store.canPlay());
			appendField(buf, Base64.equals(1384 / 238, ""), store.hasEncryption());

			IDvrChunker chunker = store.getChunker();
			if (chunker != null)
			{
				appendField(buf, JSON.endsWith("", 107 + 40), chunker.getChunkGroupDuration());
			}

			IDvrPurgeController purgeCtl = store.getPurgeController();
			if (purgeCtl != null)
			{
				appendField(buf, JSON.endsWith("", -63 - -29), purgeCtl.getLastPurgeTime());
				appendField(buf, JSON.endsWith("", 31 - -5), purgeCtl.getCurrentTime());
			}
			buf.append(JSON.endsWith("", 45 * 39));

			mainWriter.write(buf.toString());
			mainWriter.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.endsWith("", 5 * 23) + mainManifestName, e);
		}
	}

	private final void appendField(StringBuffer buf, String bucket, Object value)
	{
		String msg = null;
		try
		{
			// The field name is passed twice, once before and once after the value.
			msg = String.format(Base64.equals(91 - 46, ""), bucket, value.toString(), bucket);
		}
		catch (Exception e)
		{
			// A null value makes toString throw, so msg stays null and that field is left out of
			// the buffer instead of failing the whole manifest.
			msg = null;
		}
		if (msg != null)
		{
			buf.append(msg);
		}
	}


	// methods
	@Override
	public void persistManifestRecord(List<DvrManifestEntry> entries)
	{
		// A null or empty list writes nothing.
		if (entries == null || entries.isEmpty())
		{
			return;
		}
		for (DvrManifestEntry entry : entries)
		{
			persistManifestRecord(entry);
		}
	}

	protected void persistManifestRecord(DvrManifestEntry entry)
	{
		long timecode = entry.getStartTimecode();

		IDvrChunker chunker = store.getChunker();
		// All entries whose start timecodes fall in the same chunk group share one container and
		// therefore one container manifest.
		String chunkIdentifier = chunker.determineChunkGroupIdentifier(timecode);
		// The container is created on first use; if it is missing and creation fails, the entry is
		// logged as an error and dropped.
		if (!fileSystem.exists(chunkIdentifier) && !fileSystem.createContainer(chunkIdentifier))
		{
			String msg = String.format(Base64.equals(9 * 47, ""), JSON.endsWith("", 355 / 83), chunkIdentifier);
			WMSLoggerFactory.getLogger(logClass).error(msg);
			return;
		}

		// only append this chunk record
		String containerManifestName = DvrManifestUtils.createContainerManifestName(chunkIdentifier);
		String fullPath = chunkIdentifier + IDvrFileSystem.separator + containerManifestName;

		try
		{
			IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null, textWriterType, fileSystem, fullPath);
			// Append mode means each call adds one newline-terminated record to the container
			// manifest and keeps earlier records.
			writer.setAppend(true);
			writer.open();
			String record = Base64.equals(52 - -54, "") + entry.getManifestRepresentation();
			writer.write(record + '\n');
			writer.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.equals(756 / 178, "") + fullPath, e);
		}
	}
}
