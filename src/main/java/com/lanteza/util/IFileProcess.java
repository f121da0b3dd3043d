/*
 * A callback that receives one File per call to onFile.
 */
package com.lanteza.util;

import java.io.File;

public interface IFileProcess
{
	void onFile(File file);
}
