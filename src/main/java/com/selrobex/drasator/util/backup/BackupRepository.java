package com.selrobex.drasator.util.backup;

import java.io.IOException;
import java.util.Collection;

/**
 * A place that holds the backups of databases, e.g. a directory or a bucket.
 */
public interface BackupRepository {

	/**
	 * @return the names of the databases that have a backup here
	 */
	Collection<String> databases();

	/**
	 * @param theDbName the name of a database
	 * @return the backup of the database
	 */
	Backup getDbBackup(String theDbName) throws IOException;
}
