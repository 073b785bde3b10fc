package com.drasator.starrocks;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.util.backup.BackupOptions;

import java.util.Collection;
import java.util.concurrent.CancellationException;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * Every entry point is static synchronized on this class, so a running backup also blocks any
 * restore until it returns.
 */
public final class RocksBackUp {

	// All calls into the native backup and restore code are synchronized.

	/**
	 * Runs a backup for the database and all the databases named graphs (all the named graphs managed by the Drasator layer).
	 * On success, the list of underlying dbs used in the process will be returned.
	 *
	 * @param kernel      native kernel
	 * @param theOptions  the options used for the operation
	 * @param progress    the progress listener implementation to use
	 * @throws CancellationException if the operation is cancelled
	 */
	public static synchronized Collection<String> backUpAll(NativeStorageKernel kernel, Options theOptions, NativeProgressListener progress) {
		final String aOptions = theOptions.toJsonString();

		String[] reply;

		try {
			// A ProgressException from native becomes the unchecked CancellationException named in
			// the Javadoc. Other exceptions propagate unchanged.
			reply = backupInternal(kernel.nativeAddress, aOptions, progress);
		} catch (ProgressException e) {
			throw new CancellationException("BackupAll was cancelled");
		}
		// The native reply must be a non-null array. An empty array gives an empty mutable list.
		return Lists.newArrayList(reply);
	}

	private static native String[] backupInternal(long kernelAddress, String options, NativeProgressListener progress) throws ProgressException;

	/**
	 *
	 * @param theSourceDir backup source dir,
	 * @param theTargetDir directory where data to restore,
	 * @param theTargetDrasatorHomeDir target directory where 'system' db resides
	 * @return back up log
	 */
	public static synchronized Collection<String> restore(String theSourceDir, String theTargetDir, String theTargetDrasatorHomeDir) {
		// Builds the same option set that the Options overload expects, but only the operation,
		// the file scheme and the three directories are set.
		Options options = Options.create();
		options.set(BackupOptions.BACKUP_OPERATION, "restore");
		options.set(BackupOptions.BACKUP_SCHEME, "file");
		options.set(BackupOptions.BACKUP_FILE_DIR_HOME, theTargetDrasatorHomeDir);
		options.set(BackupOptions.BACKUP_FILE_DIR_DATA, theTargetDir);
		options.set(BackupOptions.BACKUP_FILE_DIR_BACKUP, theSourceDir);

		final String aOptions = options.toJsonString();

		String[] reply;

		try {
			// No progress listener is passed, so Java cannot cancel a restore. The catch only
			// covers a ProgressException raised by native itself.
			reply = restoreInternal(aOptions);
		} catch (ProgressException e) {
			throw new CancellationException("Restore was canceled");
		}
		return Lists.newArrayList(reply);
	}	

	/**
	 *
	 * @param theBackupId id of backup to restore
	 * @param theSourceDir backup source dir,
	 * @param theTargetDir directory where data to restore,
	 * @param theTargetDrasatorHomeDir target directory where 'system' db resides
	 * @return back up log
	 */
	public static synchronized Collection<String> restoreFromBackup(int theBackupId, String theSourceDir, String theTargetDir, String theTargetDrasatorHomeDir) {
		Options options = Options.create();
		options.set(BackupOptions.BACKUP_OPERATION, "restore");
		options.set(BackupOptions.BACKUP_SCHEME, "file");
		options.set(BackupOptions.BACKUP_FILE_DIR_HOME, theTargetDrasatorHomeDir);
		options.set(BackupOptions.BACKUP_FILE_DIR_DATA, theTargetDir);
		options.set(BackupOptions.BACKUP_FILE_DIR_BACKUP, theSourceDir);
		options.set(BackupOptions.BACKUP_RESTORE_ID, theBackupId);

		// a valid backupId should not be less than 1 
		if (theBackupId < 1) {
			throw new DrasatorException("Invalid backup id provided");
		}

		final String aOptions = options.toJsonString();

		String[] reply;

		try {
			reply = restoreInternal(aOptions);
		} catch (ProgressException e) {
			throw new CancellationException("Restore was canceled");
		}
		return Lists.newArrayList(reply);
	}	

	/**
	 * Restores Starrocks DB from a backup.
	 *
	 * @param theOptions the options used to restore
	 */
	public static synchronized Collection<String> restore(Options theOptions) {
		// The caller must supply the operation, scheme and directory keys that the other restore
		// overloads set themselves.
		final String aOptions = theOptions.toJsonString();

		String[] reply;
		try {
			reply = restoreInternal(aOptions);
		} catch (ProgressException e) {
			throw new CancellationException("Restore was canceled");
		}
		return Lists.newArrayList(reply);
	}

	private static native String[] restoreInternal(String options) throws ProgressException;
}
