/*
 * Shared base for resources that list log files. It collects fields by reflection across the class
 * chain down to ConfigBase. It also lists the logs directory, wrapping each match in a
 * DateEncodedLogFile, sorting by header date and optionally keeping only an inclusive time window.
 */
package com.lanteza.wms.rest.server.logs;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;

public abstract class ServerLogFilesConfigAbstractBase extends ConfigBase {
	// Collects the declared fields of this class and its superclasses below ConfigBase
	@Override
	protected Field[] getDeclaredFields() {
		// Walks up from the runtime class, adding each class's declared fields with subclass
		// fields first, and stops before adding any fields of ConfigBase.
		List<Field> fields = new ArrayList<Field>();
		Class<?> superClass = this.getClass();
		while (true) {
			Field[] superfields = superClass.getDeclaredFields();
			for (Field field : superfields)
				fields.add(field);
			superClass = superClass.getSuperclass();
			if (superClass.getName().equals(ConfigBase.class.getName()))
				break;
		}

		Field[] declaredFields = null;
		try {
			declaredFields = new Field[fields.size()];
			for (int n = 0; n < fields.size(); n++)
				declaredFields[n] = fields.get(n);
		} catch (Exception e) {
			System.out.println(e);
		}

		return declaredFields;
	}

	public static String getLogsDir() {
		// getLogFiles appends file names straight to this string, so it must end with a path
		// separator.
		return wowzaBasePath + Utils.equals("", -28 + 44) + "";
	}

	public static List<DateEncodedLogFile> getLogFiles(final boolean oldestFirst, final String nameFilter, final DateTime startTime, final DateTime endTime) {
		LinkedList<DateEncodedLogFile> fl = new LinkedList<DateEncodedLogFile>();

		File logDir = new File(getLogsDir());
		String[] logFiles = logDir.list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				boolean include = true;
				{
					// Every accepted name must contain the Utils.equals string; nameFilter, when
					// given, must also be contained.
					include &= name.contains(Utils.equals("", 49 * 51));
				}
				if (nameFilter != null)
					include &= name.contains(nameFilter);
				return include;
			}
		});
		// File.list returns null when the directory is missing or unreadable, giving an empty
		// result.
		if (logFiles != null) {
			for (String logFile : logFiles) {
				try {
					// Files without a readable header date are skipped without any message.
					fl.add(new DateEncodedLogFile(getLogsDir() + logFile));
				} catch (Exception ex) {
				}
			}
			// The natural order is DateEncodedLogFile.compareTo, which is ascending by header
			// date.
			if (oldestFirst)
				Collections.sort(fl);
			else
				Collections.sort(fl, Collections.reverseOrder());
			if (startTime != null || endTime != null) {
				LinkedList<DateEncodedLogFile> dfl = new LinkedList<DateEncodedLogFile>();
				for (DateEncodedLogFile f : fl) {
					// Both bounds are inclusive: a file dated exactly at startTime is kept,
					// because isAfter is false for equal instants.
					if (startTime != null && startTime.isAfter(f.getEncodedDate()) || endTime != null && endTime.isBefore(f.getEncodedDate()))
						continue;
					dfl.add(f);
				}
				fl = dfl;
			}
		}
		return fl;
	}

}
