/*
 * Declares the storage that a DVR store's files live in. It offers create, list, size, rename,
 * exists and delete operations over a base path, its containers and their artifacts; some of these
 * take a base path alongside the path.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

public interface IDvrFileSystem
{
	public static final String separator = "/";

	boolean createContainer(String path);
	boolean createFileSystem();
	boolean delete(String path);
	boolean delete(String basePath, String path);
	boolean deleteFileSystem();
	boolean doesFileSystemExist();
	boolean doesStreamContainerExist(String streamContainer);
	boolean exists(String path);
	boolean exists(String basePath, String path);
	String getBasePath();
	long getSize(String path);
	String getStreamContainer();
	void init(IApplicationInstance appInstance, String basePath, String streamContainer);
	String[] listContainerArtifacts(String path);
	String[] listContainers();
	boolean rename(String path, String newPath);
}
