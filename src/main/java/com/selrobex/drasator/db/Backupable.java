package com.selrobex.drasator.db;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.util.backup.Backup;

/**
 * Something whose data can be backed up.
 */
public interface Backupable {

	/**
	 * Write a backup to the sink
	 *
	 * @return where the backup was written
	 */
	String backup(Backup.BackupSink theSink, Options theOptions, Liveness theAlive) throws DrasatorException;
}
