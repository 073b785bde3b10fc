package com.selrobex.drasator.util.backup;

import com.selrobex.drasator.DrasatorException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.io.MoreFiles;

/**
 * <p>A backup repository stored in a local directory.</p>
 */
public class FileBackupRepository implements BackupRepository {
	private static final Logger LOGGER = LoggerFactory.getLogger(FileBackupRepository.class);

	private final File mDirectory;

	/**
	 * Create a backup repository over a directory.  This directory forms the foundation of the backups and there should
	 * be a directory for each database inside of it.  Inside of the database directory, each backup should have a directory
	 * whose name is a timestamp.  The timestamps are parsed with the
	 * {@code "yyyy-MM-dd.H"} format, falling back to {@code "yyyy-MM-dd"}.
	 * @param theDirectory the repository directory
	 */
	public FileBackupRepository(File theDirectory) {
		// Rejects a missing path or a plain file up front with DrasatorException.
		if (!theDirectory.exists()) {
			throw new DrasatorException("The directory does not exist");
		}
		else if(!theDirectory.isDirectory()) {
			throw new DrasatorException("The path to the repository is not a directory");
		}

		mDirectory = theDirectory;
	}

	/**
	 * Only subdirectories are reported as databases; plain files at the top level are ignored.
	 */
	@Override
	public Collection<String> databases() {
		List<Path> aList;
		try {
			aList = MoreFiles.listFiles(mDirectory.toPath());
		}
		catch (IOException theE) {
			throw new DrasatorException(theE);
		}
		List<String> aDbNames = new ArrayList<String>(aList.size());
		for (Path aF : aList) {
			if (Files.isDirectory(aF)) {
				aDbNames.add(aF.getFileName().toString());
			}
		}
		return aDbNames;
	}

	/**
	 * Picks the subdirectory with the latest parsable timestamp. With "<=", a tie goes to the
	 * entry listed later, and Files.list gives no fixed order. Names that parse under neither
	 * format are logged and skipped.
	 */
	@Override
	public Backup getDbBackup(String theDbName) throws IOException {
		Path aDbDir = new File(mDirectory, theDbName).toPath();
		try {
			if (Files.isDirectory(aDbDir)) {
				Path aLatest = null;
				Date aLatestDate = null;

				// try-with-resources closes the directory stream and releases its handle.
				try (Stream<Path> files = Files.list(aDbDir)) {
					for (Path f : (Iterable<Path>) files::iterator) {
						// A new formatter per entry. parse(String) needs only a leading match, so
						// text after the date is ignored.
						SimpleDateFormat aFormat = new SimpleDateFormat("yyyy-MM-dd.H");
						Date aDate = null;
						try {
							aDate = aFormat.parse(f.getFileName().toString());
						}
						catch (ParseException pEx) {
							SimpleDateFormat aShortFormat = new SimpleDateFormat("yyyy-MM-dd");
							try {
								aDate = aShortFormat.parse(f.getFileName().toString());
							}
							catch (ParseException pFinalEx) {
								LOGGER.warn("There is a malformed backup subdirectory {}", f);
							}
						}

						if (aDate != null && (aLatestDate == null || aLatestDate.getTime() <= aDate.getTime())) {
							aLatestDate = aDate;
							aLatest = f;
						}
					}
				}
				if (aLatest != null) {
					return Backups.fromDirectory(aLatest.toFile());
				}
				else {
					throw new DrasatorException("The backup repository is not properly formatted");
				}
			}
			else {
				throw new DrasatorException("The backup location is not properly formatted.");
			}
		}
		catch (FileNotFoundException aNotFoundEx) {
			// The FileNotFoundException is not kept as the cause; only the database name is
			// reported.
			throw new DrasatorException(String.format("File back up directory not found: %s", theDbName));
		}
	}
}
