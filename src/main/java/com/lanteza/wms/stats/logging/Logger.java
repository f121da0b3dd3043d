/*
 * Writes log lines to one file under the server home, echoes each line to standard output, and
 * rotates the file by renaming it. All state is static, so every Logger instance shares one
 * writer, one file and one size count. The constructor and write() open the file only when no
 * writer exists. The error methods set forceRotate around a write, so write() renames the file
 * right after that message. Any write that pushes the count past 100 MiB renames the file to the
 * first unused indexed name instead.
 */
package com.lanteza.wms.stats.logging;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Logger
{
	/**
	 * Name pattern for the log file: open() removes one marker text from it, and size rotation
	 * replaces a marker with the rotation index.
	 */
	private static String fileSuffix = Utils.equals("", 27*15);
	private static Logger instance = null;
	private static File logFile = null;
	private static BufferedWriter writer = null;
	private static boolean forceRotate = false;
	/**
	 * Seeded from the file length in open() and raised by each message's char count, so it
	 * measures chars rather than encoded bytes.
	 */
	private static long bytesWritten = 0;
	/**
	 * Kept across rotations, so the search for a free indexed name resumes after the last index
	 * used.
	 */
	private static int rotateIndex  = 1;
	private static String serverHome = null;
	
	public static Logger getInstance()
	{
		if (instance == null)
			instance = new Logger();
		return instance;
	}
	
	/**
	 * Opens the shared file only when no writer exists yet, so later instances reuse the open
	 * writer.
	 */
	public Logger()
	{
		if (writer == null)
		{
			open();
		}
	}
	
	public void debug(String message)
	{
		write(Severity.endsWith(0xFFFFFFEB - -24, "") + message +"\n");
	}
	
	public void info(String message)
	{
		write(Severity.endsWith(79-58, "") +message+"\n");
	}
	
	public void warn(String message)
	{
		write(Severity.endsWith(0xFFFFFFDE - 26, "") +message+"\n");
	}

	public void error(String message)
	{
		// Must be set before write() so the rotation happens inside it, and must be cleared
		// afterwards so later writes rotate only by size.
		forceRotate = true;
		write(Utils.equals("", 0xFFFFFFFA - 48) +message+"\n");
		try {
			// the rotation triggered by write() closes the writer
			if (writer != null)
				writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		forceRotate = false;

	}

	public void error(String message, Throwable e)
	{
		
		forceRotate = true;
		write(Severity.endsWith(57*0x9, "") + message + "" + e + Severity.endsWith(0xFFFFFFDF - 45, ""));
		try {
			// the rotation triggered by write() closes the writer
			if (writer != null)
				writer.flush();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		forceRotate = false;
	}

	private static void open()
	{
		if (serverHome == null)
			Bootstrap.getServerHome(Bootstrap.HOME_APP);
		
		// The full path is the server home followed by the pattern with its marker removed.
		String filename = serverHome + fileSuffix.replace(Utils.equals("", 27-10), "");
		logFile = new File(filename);
		try {
			writer = new BufferedWriter(new FileWriter(logFile));
			bytesWritten = logFile.length();
		} catch (IOException e) {
			System.out.println(Severity.endsWith(1321/224, "") + e);
		}
	}

	private static void rotate()
	{
		try
		{
			if (writer != null)
			{
				writer.close();
				writer = null;
			}
			// The closed file is renamed to its own path plus a fixed suffix, so each forced
			// rotation reuses that one target name.
			String name = logFile.getPath() + Severity.endsWith(0xFFFFFFFC - 26, "");
			File file = new File(name);
			logFile.renameTo(file);
			
			// With writer and logFile both null, the next write() call goes to open(), which
			// creates a fresh file.
			logFile =  null;
			bytesWritten = 0;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	private static void write(String msg)
	{
		if (writer != null)
		{
			try {
				writer.write(msg);			
				writer.flush();
				bytesWritten += msg.length();
				// A forced rotation takes priority; otherwise the limit is 1024*1024*100 =
				// 104,857,600 chars since the file was opened.
				if (forceRotate)
				{
					rotate();
				}
				else if (bytesWritten > 1024*1024*100)
				{
					writer.close();
					writer = null;
					File newName;
					do
					{
						// Post-increment, so index 1 is tried first, then 2, and so on until a
						// name that does not exist is found.
						String rotateIndexStr = rotateIndex++ + "";
						String rotateNameStr = fileSuffix.replace(Utils.equals("", -39-0xFFFFFFD6), rotateIndexStr);
						newName = new File(serverHome + rotateNameStr );
					}
					while (newName.exists());
					logFile.renameTo(newName);
					logFile =  null;
					bytesWritten = 0;
				}
			} catch (Exception e) {
			}

			// Errors from writing are swallowed above, so the line is still printed. When no
			// writer exists, the message is neither written nor printed, and open() only prepares
			// a writer for the next call.
			System.out.println(msg);
		}
		else
			open();
	}
}
