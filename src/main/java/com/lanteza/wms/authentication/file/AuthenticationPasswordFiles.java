/*
 * A single process-wide registry that hands out one AuthenticationPasswordFile per file. Entries
 * are created on first request and are never removed.
 */
package com.lanteza.wms.authentication.file;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** The password files in use, one AuthenticationPasswordFile per file (by canonical path). */
public class AuthenticationPasswordFiles
{
	private static final AuthenticationPasswordFiles instance = new AuthenticationPasswordFiles();

	private final Map<String, AuthenticationPasswordFile> passwordFiles = new HashMap<String, AuthenticationPasswordFile>();

	public static AuthenticationPasswordFiles getInstance()
	{
		return instance;
	}

	/**
	 * Synchronized, so two threads asking for the same file get the same object.
	 */
	public synchronized AuthenticationPasswordFile getPasswordFile(File file)
	{
		if (file == null)
			return null;
		String key;
		try
		{
			// Keys by canonical path, so different spellings of one file share one entry. If
			// resolving fails, the absolute path is used instead.
			key = file.getCanonicalPath();
		}
		catch (IOException e)
		{
			key = file.getAbsolutePath();
		}
		AuthenticationPasswordFile passwordFile = passwordFiles.get(key);
		if (passwordFile == null)
		{
			passwordFile = new AuthenticationPasswordFile(file);
			passwordFiles.put(key, passwordFile);
		}
		return passwordFile;
	}
}
