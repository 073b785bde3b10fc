package com.selrobex.drasator.util.backup;

import java.io.File;
import java.io.IOException;
import java.util.List;

import shadow.com.google.common.google.common.annotations.Beta;
import shadow.com.google.common.google.common.io.ByteSink;
import shadow.com.google.common.google.common.io.ByteSource;

/**
 * <p>Represents a backup, which is a set of known files and a method to retrieve the data for each key.</p>
 */
public interface Backup {
	/**
	 * Retrieve the data for the supplied key.  Every key which is in the set returned by {@link #keys()} must have data.
	 * @param theKey     the key to lookup
	 * @return           the data for the given key
	 */
	ByteSource get(String theKey);

	/**
	 * The list of known keys in the database backup.
	 * @return     a list of known keys
	 */
	List<String> keys();

	/**
	 * Dispose of the data for this backup.  Once this is called, the backup will no longer be accessible.
	 *
	 * @throws IOException    if there is an IO error in disposing
	 */
	void dispose() throws IOException;


	/**
	 * <p>A sink to write backup data to.</p>
	 */
	static interface BackupSink {
		/**
		 * Create a sink to write the data to.
		 * @param theKey     the key to use to lookup the data
		 * @return           the byte sink to write the data to
		 * @throws IOException    if the sink cannot be created
		 */
		@Beta
		ByteSink get(String theKey) throws IOException;

		/**
		 * Create a backup from the files written to this sink.
		 * This method can only be called once
		 */
		Backup createBackup() throws IOException;


		/**
		 * Return the file where the data is written
		 */
		File getTarget();

		/**
		 * Return the persisted location of the backup
		 */
		String getTargetLocation();

	}
}
