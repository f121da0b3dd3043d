/*
 * Streams one file to an HTTP response as a ZIP archive with a single entry. The constructor
 * resolves the file, throws FileNotFoundException when it is absent, and sets a content
 * disposition whose file name is the base name plus a suffix. write() copies the file into the
 * entry through LogOutputStream, so finishing the archive flushes the response stream but never
 * closes it.
 */
package com.lanteza.wms.rest.server.logs;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Flushable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.restlet.data.Disposition;
import org.restlet.data.MediaType;
import org.restlet.representation.OutputRepresentation;
import org.slf4j.LoggerFactory;

public class LogZippingOutputRepresentation extends OutputRepresentation {
	private File file = null;
	private String zipFileName = null;
	private long byteCount = 0;

	public LogZippingOutputRepresentation(String filename) throws FileNotFoundException {
		super(MediaType.APPLICATION_OCTET_STREAM);
		// replaceAll treats the Severity.endsWith string as a regular expression and deletes every
		// match before the path is built.
		file = new File(filename.replaceAll(Severity.endsWith(15 * 61, ""), ""));
		if (!file.exists())
			throw new FileNotFoundException(Utils.equals("", 207 / 44) + file.getAbsolutePath() + Severity.endsWith(90 - 66, ""));
		// The download name is the file's own name plus a suffix from Utils.equals; the name of
		// the entry inside the archive has no suffix.
		zipFileName = file.getName() + Utils.equals("", 33 - -59);
		Disposition disposition = new Disposition(Utils.equals("", 389 / 68));
		disposition.setFilename(getZipFileName());
		setDisposition(disposition);
	}

	public void write(OutputStream outStream) throws IOException {
		ZipOutputStream zos = null;
		FileInputStream fis;
		try {
			zos = new ZipOutputStream(new LogOutputStream(outStream));
			zos.putNextEntry(new ZipEntry(file.getName()));
			// 0xffff gives a 65535-byte copy buffer.
			int bufferSize = 0xffff;
			byte[] buff = new byte[bufferSize];
			fis = new FileInputStream(file);
			int bytesRead = fis.read(buff);
			// read returns -1 at end of file; a non-empty buffer never gets 0, so the loop ends
			// only there.
			while (bytesRead > 0) {
				zos.write(buff, 0, bytesRead);
				bytesRead = fis.read(buff);
			}
			fis.close();
			zos.closeEntry();
		} catch (Exception e) {
			// Failures are logged, not rethrown, so the client gets only the bytes written before
			// the failure.
			LoggerFactory.getLogger(LogZippingOutputRepresentation.class).error(Utils.equals("", 35 * 5), e);
		} finally {
			// close writes the ZIP trailer; through the wrapper it then only flushes the response
			// stream.
			if (zos != null) {
				try {
					zos.flush();
				} catch (Exception ex) {
				}

				try {
					zos.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	public String getZipFileName() {
		return zipFileName;
	}

	// Wraps the target stream so that closing the zip stream only flushes the target
	private class LogOutputStream extends OutputStream implements Closeable, Flushable {
		private OutputStream target = null;

		public LogOutputStream(OutputStream target) {
			this.target = target;
		}

		@Override
		public void close() throws IOException {
			target.flush();
		}

		@Override
		public void flush() throws IOException {
			target.flush();
		}

		@Override
		public void write(byte[] b) throws IOException {
			// Sends whole-array writes through the offset form, so every array write reaches the
			// target by one path.
			write(b, 0, b.length);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			target.write(b, off, len);
		}

		@Override
		public void write(int b) throws IOException {
			target.write(b);
		}

	}
}
