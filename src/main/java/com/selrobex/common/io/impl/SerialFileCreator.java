package com.selrobex.common.io.impl;

import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.disk.DiskFile;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.primitives.Longs;

/**
 * Creates serially numbered files in a directory.
 *
 */
final class SerialFileCreator {

	private static final Logger LOGGER = LoggerFactory.getLogger(SerialFileCreator.class);

	/**
	 * The directory containing the serial files.
	 */
	private final DiskDirectory mDirectory;

	/**
	 * The base filename for each serial file. The current counter is added to the end of this name.
	 */
	private final String mFilename;

	/**
	 * The current counter for the serial files.
	 */
	private final AtomicLong mCurrentID;

	/**
	 * The mode of the DiskFile instances created
	 *
	 * @see IOFile.Mode
	 */
	private final IOFile.Mode mFileMode;

	/**
	 * The requested size for new files. Currently unused.
	 */
	private final long mFilesize;

	/**
	 * Instantiate a SerialFileCreator with directory containing the files <code>theDirectory</code> and the filename
	 * <code>theFilename</code>. The mDirectory will be scanned for any files that match the given file name.
	 *
	 * @param theDirectory the mDirectory where the serial files will be stored.
	 * @param theFilename  the filename for each of the serial files. A number will be appended to the end of the filename during construction.
	 * @param theMode      how to treat any existing files in the mDirectory. See {@link com.selrobex.common.io.impl.SerialFileCreator.DirectoryMode}
	 * @throws IOException if there is a problem scanning the files in <code>theDirectory</code>.
	 */
	public SerialFileCreator(DiskDirectory theDirectory, String theFilename, DirectoryMode theMode, IOFile.Mode theFileMode, long theFilesize) throws IOException {
		mDirectory = theDirectory;
		mFilename = theFilename;
		mFileMode = theFileMode;
		mFilesize = theFilesize;

		// A counter of -1 means the directory held no matching file; current() and next() both
		// move it to 0.
		mCurrentID = new AtomicLong(readDirectory(theMode));
	}

	public DiskDirectory getDirectory() {
		return mDirectory;
	}

	/**
	 * Returns the file with the current counter.
	 */
	@VisibleForTesting
	public IOFile current() throws IOException {
		// If there was no file in the directory, set it to 0 and remove any stale file with that name
		if (mCurrentID.compareAndSet(-1, 0)) {
			// compareAndSet lets only one caller leave the -1 state, so the stale file 0 is
			// deleted at most once.
			String name = toFilename(0);
			mDirectory.deleteFileIfExists(name);
		}

		return get(mCurrentID.get());
	}

	/**
	 * Deletes the file in path specified
	 */
	public void delete(long theID) throws IOException {
		mDirectory.deleteFile(toFilename(theID));
	}

	public DiskFile get(long theID) throws IOException {
		return mDirectory.getFile(toFilename(theID), mFileMode);
	}

	/**
	 * Get the next IOFile in the serial sequence. Any existing file with that name is deleted first.
	 */
	public DiskFile next() throws IOException {
		// incrementAndGet gives each caller its own ID; from -1 the first call yields 0.
		long nextID = mCurrentID.incrementAndGet();

		String next = toFilename(nextID);
		// A leftover file with the new number is removed so the caller starts from an empty file.
		mDirectory.deleteFileIfExists(next);

		return get(nextID);
	}

	public DiskFile[] getFiles() throws IOException {

		List<String> filenames = filenames();

		DiskFile[] files = new DiskFile[filenames.size()];

		for (int i = 0; i < files.length; i++) {
			files[i] = mDirectory.getFile(filenames.get(i), mFileMode);
		}

		// Sorting is numeric, so "name.10" comes after "name.9".
		Arrays.sort(files, NUMBERED_EXTENSION_COMP);

		return files;
	}

	/**
	 * Rereads the state of the mCurrentID as if the factory had just been instantiated.
	 */
	public void reload(DirectoryMode theMode) throws IOException {
		mCurrentID.set(readDirectory(theMode));
	}

	/**
	 * The mode of action to take when an existing mDirectory is encountered.
	 */
	public static enum DirectoryMode {
		/**
		 * Delete any existing files that match the filename.
		 */
		CLEAR,
		/**
		 * Keep only the last file of any file matching the filename.
		 */
		KEEP_LAST,
		/**
		 * Keep only the first files that are in order. For example, if the first 5 files are in order, keep them and delete any others after this sequence.
		 */
		KEEP_FIRSTS_ORDERED,
		/**
		 * Keep all of the existing files.
		 */
		KEEP_ALL
	}

	private static class NumberedExtension implements Predicate<String> {
		private final Pattern pattern;

		public NumberedExtension(String filename) {
			// The base name is quoted so its dots are literal, and the whole name must match:
			// "log.12" matches, "log.12.bak" and "log.x" do not.
			pattern = Pattern.compile(Pattern.quote(filename) + "\\.\\d+");
		}

		@Override
		public boolean test(String theFilename) {
			return pattern.matcher(theFilename).matches();
		}
	}

	private List<String> filenames() throws IOException {

		Predicate<String> predicate = new NumberedExtension(mFilename);

		// retrieve all our files that match our filename
		return mDirectory.getFileNames()
				.stream()
				.filter(predicate)
				.sorted(NUMBERED_EXTENSION_COMP_STRING)
				.collect(Collectors.toList());
	}

	private String toFilename(long theID) {
		return mFilename + "." + theID;
	}

	private static long toID(String theFilename) {
		// The ID is the text after the last dot; matched names have only digits there, but a
		// number beyond the long range throws NumberFormatException.
		return Long.parseLong(theFilename.substring(theFilename.lastIndexOf('.') + 1));
	}

	/**
	 * Reads the current mDirectory and returns the state of the counter based on what is in the mDirectory.
	 *
	 * @return the last counter in the mDirectory based on the files.
	 */
	private long readDirectory(DirectoryMode theMode) throws IOException {
		List<String> files = filenames();

		LOGGER.debug("Found " + files.size() + " valid serial files in " + mDirectory);

		// No files, set currentID number to -1
		if (files.size() == 0) {
			// An empty directory gives -1 whatever the mode.
			return -1;
		}

		switch (theMode) {
			case CLEAR: {
				delete(files);

				// CLEAR deletes every matching file and falls through to return -1.
				break;
			}
			case KEEP_LAST: {
				// Keep the last file in the mDirectory
				delete(files.subList(0, files.size() - 1));

				// With files 2, 5 and 7, files 2 and 5 are deleted and the counter resumes at 7.
				return toID(files.get(files.size() - 1));
			}
			case KEEP_FIRSTS_ORDERED: {
				// Find the first file not in sequence
				int i = 0;

				// Files are sorted by ID, so this counts the leading files whose ID equals their
				// index: IDs 0, 1, 2, 4, 5 give i = 3, delete 4 and 5, and return 2. If the first
				// ID is not 0, every file is deleted and -1 is returned.
				for (; i < files.size() && toID(files.get(i)) == i; i++) {
					;
				}

				delete(files.subList(i, files.size()));

				// If there was at least one file in order, set the current ID to the last index.
				if (i > 0) {
					return i - 1;
				}

				break;
			}
			case KEEP_ALL: {
				// Gaps are kept; the counter continues after the highest ID.
				return toID(files.get(files.size() - 1));
			}
			default: {
				break;
			}
		}

		return -1;
	}

	/**
	 * Deletes each of the FileNames provided.
	 */
	private void delete(Collection<String> theFiles) throws IOException {
		LOGGER.debug("Deleting " + theFiles.size() + " serial files from " + mDirectory);

		for (String file : theFiles) {
			mDirectory.deleteFile(file);
		}
	}

	/**
	 * Returns the ID of the file
	 */
	public static long getID(IOFile f) {
		return toID(f.getName());
	}

	/**
	 * Comparator to compare files with a num extension by their numbers.
	 */
	private final static Comparator<IOFile> NUMBERED_EXTENSION_COMP = new Comparator<IOFile>() {
		@Override
		public int compare(IOFile f1, IOFile f2) {
			return Longs.compare(getID(f1), getID(f2));
		}
	};

	/**
	 * Comparator to compare file names with a num extension by their numbers.
	 */
	private final static Comparator<String> NUMBERED_EXTENSION_COMP_STRING = new Comparator<String>() {
		@Override
		public int compare(String f1, String f2) {
			// Only called on names that passed NumberedExtension, so toID always finds a numeric
			// suffix.
			return Longs.compare(toID(f1), toID(f2));
		}
	};

	@Override
	public String toString() {
		// ".N" stands for the serial number appended to each file.
		return mDirectory + File.separator + mFilename + ".N";
	}
}
