/*
 * Finds log files and replays a disk log. DiskTxLogDataInput.process splits the stream into
 * entries and passes each one to an entry processor. The first entry is read as the header, and
 * its format decodes every later entry into a record for the LogHandler. getHeader stops after
 * that first entry.
 */
package com.selrobex.tx.api.logging.impl.disk;

import com.selrobex.common.io.IoSupplier;
import com.selrobex.tx.api.logging.LogFormat;
import com.selrobex.tx.api.logging.LogFormats;
import com.selrobex.tx.api.logging.LogHandler;
import com.selrobex.tx.api.logging.LogHeader;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public final class DiskTxLogs {
	private static final String ROTATED_RECORDS_NAME = "rotated";
	private static final String RECORDS_NAME = "records";
	private static final String TX_EXT = ".log";


	private DiskTxLogs() {
		throw new AssertionError();
	}

	public static Path getActualLogFile(Path theLocation) {
		// A directory gets the standard records file inside it; any other path, including one that
		// does not exist yet, is used as given.
		return Files.isDirectory(theLocation) ? theLocation.resolve(RECORDS_NAME + TX_EXT) : theLocation;
	}


	public static Path getActualRotatedLogFile(Path theLocation) {
		// The name joins both constants, so the rotated file sits beside the records file in the
		// same directory.
		return Files.isDirectory(theLocation) ? theLocation.resolve(ROTATED_RECORDS_NAME + RECORDS_NAME + TX_EXT) : theLocation;
	}

	public static void read(final Path diskTxLogFile, final LogHandler logHandler) throws IOException {
		read(() -> Files.newInputStream(getActualLogFile(diskTxLogFile)), logHandler);
	}

	public static void read(final IoSupplier<InputStream> diskTxLogInputSupplier, final LogHandler logHandler) throws IOException {
		// try-with-resources closes the stream even if the handler or a decode step throws.
		try (InputStream diskTxLogInput = diskTxLogInputSupplier.get()) {
			DiskTxLogDataInput.process(diskTxLogInput, new DiskTxLogEntryProcessor(logHandler));
		}
	}

	private static class DiskTxLogEntryProcessor implements DiskTxLogDataInput.EntryProcessor {
		private final LogHandler logHandler;
		private LogHeader<?> header;
		private LogFormat format;

		private DiskTxLogEntryProcessor(final LogHandler logHandler) {
			this.logHandler = logHandler;
		}

		@Override
		public <T extends InputStream & DataInput> boolean process(T logEntry) throws IOException {
			// The header is null only before the first entry, which fixes the format for the rest
			// of the stream.
			if (header == null) {
				header = LogFormats.readHeader(logEntry);
				format = header.getFormat();
			}
			else {
				logHandler.handleRecord(format.readFrom(logEntry));
			}
			// Returning true keeps the entries coming, unlike HeaderReader below.
			return true;
		}
	}

	public static LogHeader<? extends LogFormat> getHeader(Path logFile) throws IOException {
		try (InputStream aInput = Files.newInputStream(logFile)) {
			HeaderReader headerReader = new HeaderReader();
			DiskTxLogDataInput.process(aInput, headerReader);
			// The field stays null if process never hands over an entry.
			return headerReader.header;
		}
	}

	private static class HeaderReader implements DiskTxLogDataInput.EntryProcessor {
		LogHeader<?> header;

		@Override
		public <T extends InputStream & DataInput> boolean process(T logEntry) throws IOException {
			header = LogFormats.readHeader(logEntry);
			return false; // only read 1st record
		}
	}
}
