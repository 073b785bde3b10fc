package com.selrobex.drasator.security.index;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.security.DrasatorSecurityException;

/**
 * Migrates the contents of the security index from one version of its layout to the next.
 */
interface SecurityIndexMigrator {

	/**
	 * The version of the index this migrator reads
	 */
	int getFromVersion();

	/**
	 * The version of the index after the migration
	 */
	int getToVersion();

	/**
	 * Rewrite the index from {@link #getFromVersion()} to {@link #getToVersion()}
	 */
	void migrate(IndexConnection theConnection, CancelCheck theCheck) throws DrasatorSecurityException;
}
