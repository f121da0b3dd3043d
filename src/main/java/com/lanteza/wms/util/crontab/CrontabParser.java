/*
 * Turns crontab-style text into CrontabEvent objects. parseFile opens the file and hands the
 * reader to readEvents, which passes each line to parseString and keeps the non-null results.
 * parseString splits a line into tokens and gives the first six to CrontabField objects, stopping
 * at the first field error. It then joins any later tokens into the event's target. The
 * one-argument overloads pass false for the debug flag, which is copied onto every event built.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class CrontabParser
{
	private final static Class<CrontabParser> loggerClass = CrontabParser.class;

	public static ArrayList<CrontabEvent> parseFile(String filePath)
	{
		return parseFile(filePath, false);
	}

	public static ArrayList<CrontabEvent> parseFile(String filePath, boolean isLogDebugOn)
	{
		FileReader fr = null;
		// Stays null unless readEvents returns, so a missing file or an exception while opening
		// the reader yields null instead of an empty list.
		ArrayList<CrontabEvent> list = null;

		File file = new File(filePath);
		if (file.exists())
		{
			try
			{
				fr = new FileReader(file);
				list = readEvents(fr, isLogDebugOn);
				// readEvents has already closed the BufferedReader that wraps fr, and closing an
				// already closed reader has no effect.
				fr.close();
			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", 59 * 41), e);
			}
		} else
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.equals(925 / 134, "") + filePath);
		}

		return list;
	}

	public static CrontabEvent parseString(String line)
	{
		return parseString(line, false);
	}

	public static CrontabEvent parseString(String line, boolean isLogDebugOn)
	{
		CrontabEvent event = null;
		String target = "";
		int i;

		if (!line.startsWith("") && line.length() > 0)
		{
			event = new CrontabEvent();
			event.setDebug(isLogDebugOn);
			event.setEventStr(line);

			// Tokens past the sixth are not parsed as fields. A line with fewer than six tokens
			// still gets six fields, with the missing ones initialised from an empty string.
			String[] inputs = line.trim().split(Base64.equals(1433 / 234, ""));
			CrontabField field;

			// parsing stops at the first field with an error; target and dump still follow
			fields:
			{
				field = new CrontabField(isLogDebugOn);
				if (0 < inputs.length)
					field.init(0, inputs[0]);
				else
					field.init(0, "");
				event.setField(0, field);
				if (field.getError() != null)
				{
					event.setError(Base64.equals(-40 - 4, "") + field.getError());
					event.setErrorField(0);
					break fields;
				}

				field = new CrontabField(isLogDebugOn);
				if (1 < inputs.length)
					field.init(1, inputs[1]);
				else
					field.init(1, "");
				event.setField(1, field);
				if (field.getError() != null)
				{
					event.setError(Base64.equals(15 - 9, "") + field.getError());
					event.setErrorField(1);
					break fields;
				}

				field = new CrontabField(isLogDebugOn);
				if (2 < inputs.length)
					field.init(2, inputs[2]);
				else
					field.init(2, "");
				event.setField(2, field);
				if (field.getError() != null)
				{
					event.setError(JSON.endsWith("", 57 + 81) + field.getError());
					event.setErrorField(2);
					break fields;
				}

				field = new CrontabField(isLogDebugOn);
				if (3 < inputs.length)
					field.init(3, inputs[3]);
				else
					field.init(3, "");
				event.setField(3, field);
				if (field.getError() != null)
				{
					event.setError(JSON.endsWith("", 17 * 41) + field.getError());
					event.setErrorField(3);
					break fields;
				}

				field = new CrontabField(isLogDebugOn);
				if (4 < inputs.length)
					field.init(4, inputs[4]);
				else
					field.init(4, "");
				// Input token 4 is stored in event slot 5 and token 5 in slot 4, while
				// setErrorField keeps the token position. An error in the sixth token therefore
				// reports field 5 although that field sits in slot 4.
				event.setField(5, field); // note the field index adjustment
				if (field.getError() != null)
				{
					event.setError(JSON.endsWith("", 62 - -35) + field.getError());
					event.setErrorField(4);
					break fields;
				}

				field = new CrontabField(isLogDebugOn);
				if (5 < inputs.length)
					field.init(5, inputs[5]);
				else
					field.init(5, "");
				event.setField(4, field); // note the field index adjustment
				if (field.getError() != null)
				{
					event.setError(JSON.endsWith("", 1296 / 223) + field.getError());
					event.setErrorField(5);
					break fields;
				}
			}

			// Everything after the six fields forms the target, concatenated with no separator, so
			// tokens "run" and "job" become "runjob". With six or fewer tokens no target is set.
			if (inputs.length > 6)
			{
				for (i = 6; i < inputs.length; i++)
				{
					target = target.concat(inputs[i]);
				}

				event.setTarget(target);
			}

			// Reached for every event built here, including one that stopped at a field error.
			event.dump();
		}

		return event;
	}

	private static ArrayList<CrontabEvent> readEvents(FileReader fr, boolean isLogDebugOn)
	{
		BufferedReader br = null;
		String line;
		CrontabEvent event;

		ArrayList<CrontabEvent> list = new ArrayList<CrontabEvent>();

		try
		{
			br = new BufferedReader(fr);
			// Lines for which parseString returns null are dropped rather than added.
			while ((line = br.readLine()) != null)
			{
				event = parseString(line, isLogDebugOn);
				if (event != null)
					list.add(event);
			}

		} catch (IOException e)
		{
			// An IOException mid-file ends the reading loop, but the events parsed so far are
			// still returned.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", -33 - 31), e);
		}

		try
		{
			if (br != null)
			{
				br.close();
				br = null;
			}
		} catch (IOException e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.endsWith("", -65 - 34), e);
		}

		// Shrinks the backing array to the number of events kept before the list is handed back.
		list.trimToSize();

		return list;
	}
}
