/*
 * Exposes one directory on disk as a store of named files: each name is resolved against an
 * absolute root, and file objects come from the supplied DiskFile.Factory. The first getTemporary
 * call creates a temporary directory in the system temp location, and all directories it returns
 * share that directory. close deletes it, after which getTemporary throws.
 */
package com.selrobex.common.io.disk;

import com.selrobex.common.io.Files2;
import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.impl.AbstractDirectory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.io.MoreFiles;

public class DiskDirectory extends AbstractDirectory {

	private final Path mRootDir;

	private final DiskFile.Factory mFileFactory;

	private Path mTempDir;

	private boolean mDeletedTempDirOnClose = false;

	public DiskDirectory(final Path theDirectory, DiskFile.Factory theFileFactory) throws IOException {
		mRootDir = theDirectory.toAbsolutePath();
		// An existing non-directory at the root path is deleted and replaced by an empty
		// directory; a missing path is created together with any missing parents.
		if (Files.exists(mRootDir)) {
			if (!Files.isDirectory(mRootDir)) {
				Files.delete(mRootDir);
				Files.createDirectory(mRootDir);
			}
		}
		else {
			Files.createDirectories(mRootDir);
		}

		mFileFactory = theFileFactory;
	}

	@Override
	public String toString() {
		return mRootDir.toString();
	}

	@Override
	public void close() throws IOException {
		// Checked again under the lock so that concurrent close calls delete the temporary
		// directory only once.
		if (mTempDir != null) {
			synchronized (this) {
				if (mTempDir != null) {
					Files2.deleteRecursively(mTempDir);
					mTempDir = null;
					mDeletedTempDirOnClose = true;
				}
			}
		}
	}

	@Override
	public void deleteFile(final String theName) throws IOException {
		Files.delete(get(theName));
	}

	public boolean deleteFileIfExists(String theName) throws IOException {
		return Files.deleteIfExists(get(theName));
	}

	@Override
	public boolean fileExists(String theName) {
		return Files.exists(get(theName));
	}

	@Override
	public DiskFile getFile(final String theName, final IOFile.Mode theMode) throws IOException {
		return mFileFactory.create(get(theName), theMode, this);
	}

	@Override
	public List<String> getFileNames() throws IOException {
		// Lists only the root's direct entries and returns their last name segment rather than
		// full paths.
		return MoreFiles.listFiles(mRootDir).stream().map(entry -> entry.getFileName().toString()).collect(Collectors.toList());
	}

	private Path get(String theName) {
		return mRootDir.resolve(theName);
	}

	@Override
	public void moveFilePersistently(final String theOrigin, final String theDestination) throws IOException {
		Files2.movePersistently(get(theOrigin), get(theDestination));
	}

	@Override
	public void copyFile(final String theOrigin, final String theDestination) throws IOException {
		// Without copy options, Files.copy fails if the destination already exists.
		Files.copy(get(theOrigin), get(theDestination));
	}

	public Path getRootDir() {
		return mRootDir;
	}

	public DiskFile.Factory getFileFactory() {
		return mFileFactory;
	}

	@Override
	public DiskDirectory getTemporary() throws IOException {
		// The closed flag is checked only under the lock, and only while no temporary directory
		// exists.
		if (mTempDir == null) {
			synchronized (this) {
				if (mDeletedTempDirOnClose) {
					throw new IllegalStateException("The directory is closed");
				}

				if (mTempDir == null) {
					mTempDir = Files.createTempDirectory("tempDir");
				}
			}
		}

		// Each call wraps the shared temp path in a new DiskDirectory; that wrapper starts with no
		// temporary directory of its own, so closing it leaves the shared one in place.
		return new DiskDirectory(mTempDir, mFileFactory);
	}

	@Override
	public void clearFiles() throws IOException {
		Files2.deleteDirectoryContents(mRootDir);
	}
}
