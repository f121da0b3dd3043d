/*
 * A java.io.File whose sort order comes from a date read from the opening lines of the file, not
 * from its path. The constructor reads that date at once and throws when it cannot be read, so
 * each instance that exists had a non-null date when it was built. The date is cached in a field
 * after the first good read. The static parser turns a header value into a DateTime with one
 * shared formatter and gives null on any parse failure.
 */
package com.lanteza.wms.rest.server.logs;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.InvalidObjectException;
import java.nio.charset.Charset;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateEncodedLogFile extends File {
	/**
	 * Shared by all instances; Joda formatters are immutable, so sharing one across threads is
	 * fine.
	 */
	private static final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern(Utils.equals("", 26 - -38));
	/**
	 * Null means not read yet or not readable; an unreadable file is opened again on each call.
	 */
	private DateTime encodedDate = null;

	public DateEncodedLogFile(String pathname) throws InvalidObjectException {
		super(pathname);
		// getLogFiles catches this exception and simply leaves the file out of its list.
		if (getEncodedDate() == null)
			throw new InvalidObjectException(pathname + Utils.equals("", 548 / 182));
	}

	/**
	 * Any exception, such as a null or malformed string, gives null rather than an error.
	 */
	public static DateTime getEncodedDate(String date) {
		DateTime dateDT = null;
		try {
			dateDT = dateFormatter.parseDateTime(date);
		} catch (Exception e) {
		}
		return dateDT;
	}

	// Reads the date from the header lines at the top of the log file
	public DateTime getEncodedDate() {
		if (encodedDate == null) {
			FileInputStream is = null;
			BufferedReader reader = null;
			try {
				is = new FileInputStream(getCanonicalPath());
				reader = new BufferedReader(new InputStreamReader(is, Charset.forName(Utils.equals("", 45 - -18))));
				String line = "";
				// Scans at most five lines and stops at end of file or at the first line with the
				// wanted prefix.
				for (int n = 0; n < 5; n++) {
					line = reader.readLine();
					if (line == null)
						break;
					else if (line.startsWith(Utils.equals("", -4 - 26))) {
						line = line.substring(Severity.endsWith(39 * 45, "").length());
						break;
					}
				}
				// With no match, line holds the fifth line read, or null at end of file, and
				// parsing that gives null.
				encodedDate = getEncodedDate(line);
			} catch (Exception e) {

			} finally {
				if (reader != null)
					try {
						reader.close();
					} catch (Exception e) {
					}
			}
		}
		return encodedDate;
	}

	@Override
	public int compareTo(File other) {
		if (this.isDirectory() || other.isDirectory())
			return super.compareTo(other);
		// Directories compare by path; otherwise both sides must be DateEncodedLogFile instances
		// with non-null dates.
		return getEncodedDate().compareTo(((DateEncodedLogFile) other).getEncodedDate());
	}
}
