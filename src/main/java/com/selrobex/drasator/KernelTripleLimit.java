/*
 * Enforces the license caps on triple counts for a single database and for the whole server. The
 * create method reads both caps from the kernel's license and returns the lightest checker that
 * covers them. That is UNLIMITED, a database-only limit, or this class, which also adds up the
 * sizes of every database the kernel holds.
 */
package com.selrobex.drasator;

import com.selrobex.common.base.Numbers;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.TripleCountDatabaseLimit;
import com.selrobex.drasator.index.TripleCountLimit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Kernel implementation of db limit</p>
 */
public class KernelTripleLimit implements TripleCountLimit {

	private static final Logger LOGGER = LoggerFactory.getLogger(KernelTripleLimit.class);

	private final long dbLimit;
	private final long serverLimit;

	private final DrasatorKernel kernel;

	private KernelTripleLimit(DrasatorKernel kernel, long dbLimit, long serverLimit) {
		this.kernel = kernel;
		this.dbLimit = dbLimit;
		this.serverLimit = serverLimit;
	}

	@Override
	public long getDatabaseLimit() {
		return dbLimit;
	}

	@Override
	public long getServerLimit() {
		return serverLimit;
	}

	/**
	 * Rejects an update that would push this database past its cap, or the server past its cap. A
	 * negative updateCount shrinks the data, so it is never blocked. Example: dbLimit 1000,
	 * currentCount 900, updateCount 150 gives 1050, which is over 1000, so the call throws.
	 */
	@Override
	public void ensureLimit(long currentCount, long updateCount) throws DrasatorLicenseException {
		
		if (updateCount < 0) {
			return;
		}

		if (currentCount + updateCount > dbLimit) {
			throw new DrasatorLicenseException("Database size exceeds the database limit allowed by the license: "
					+ Numbers.readable(dbLimit));
		}

		// The SIZE option of each database, including the one being updated, is summed. This is
		// why the server check adds updateCount to the total rather than currentCount.
		long serverCount = kernel.getDatabases().stream()
				.mapToLong(db -> db.getOption(IndexOptions.SIZE))
				.sum();

		if (serverCount + updateCount > serverLimit) {
			throw new DrasatorLicenseException("Database size exceeds the server limit allowed by the license: "
					+ Numbers.readable(serverLimit));
		}
	}

	public static TripleCountLimit create(DrasatorKernel kernel) {

		DrasatorLicense license = kernel.getLicense();

		long dbLimit = license.getDataOrDefault(LICENSE_DB_KEY).longValue();
		long serverLimit = license.getDataOrDefault(LICENSE_SERVER_KEY).longValue();

		// Long.MAX_VALUE marks a cap as absent. When the server cap is absent, the per-database
		// check is enough, and the cross-database sum is skipped.
		if (serverLimit == Long.MAX_VALUE) {
			if (dbLimit == Long.MAX_VALUE) {
				return UNLIMITED;
			} else {
				return new TripleCountDatabaseLimit(dbLimit);
			}
		} else {
			return new KernelTripleLimit(kernel, dbLimit, serverLimit);
		}
	}
}
