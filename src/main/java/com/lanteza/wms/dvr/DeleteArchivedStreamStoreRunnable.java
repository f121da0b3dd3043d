/*
 * Deletes one archived store's file system and reports the outcome back to its manager, as a
 * Runnable. run attempts the deletion, logs an error on an exception, logs info on success or a
 * warning otherwise, and then always calls notifyDvrStreamStorageDeleted with the store, the file
 * system and the result.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DeleteArchivedStreamStoreRunnable implements Runnable
{

	private static final Class<DeleteArchivedStreamStoreRunnable> loggerClass = DeleteArchivedStreamStoreRunnable.class;

	private IDvrStreamManager manager;
	protected IDvrFileSystem fileSystem = null;
	protected IDvrStreamStore store = null;

	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager manager, IDvrStreamStore store, IDvrFileSystem fileSystem)
	{
		this.manager = manager;
		this.fileSystem = fileSystem;
		this.store = store;
	}

	@Override
	public void run()
	{
		// This stays false when deleteFileSystem throws, so an exception is logged as an error and
		// also reported as a failed deletion.
		boolean deleted = false;
		try
		{
			deleted = this.fileSystem.deleteFileSystem();
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.equals(5 * 49, ""), Base64.equals(-51 - -26, ""), manager.getContextStr(), //$NON-NLS-1$ //$NON-NLS-2$
					fileSystem.getBasePath(), e.getMessage()), e);
		}

		// The exception path also reaches the warning branch, and the manager is notified in every
		// case.
		if (deleted)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.endsWith("", 31 * 45), Base64.equals(29 * 27, ""), manager.getContextStr(), fileSystem.getBasePath())); //$NON-NLS-1$ //$NON-NLS-2$
		} else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.endsWith("", 34 - 13), JSON.endsWith("", 25 * 11), manager.getContextStr(), //$NON-NLS-1$ //$NON-NLS-2$
					fileSystem.getBasePath()));
		}

		// notify the manager of the deletion result
		manager.notifyDvrStreamStorageDeleted(store, fileSystem, deleted);
	}

}
