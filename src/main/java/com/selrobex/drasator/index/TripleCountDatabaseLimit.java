package com.selrobex.drasator.index;

import com.selrobex.drasator.DrasatorLicenseException;

/**
 * A database-specific limit on the number of triples that can be added to a database.
 */
public class TripleCountDatabaseLimit implements TripleCountLimit {

	private final long limit;

	public TripleCountDatabaseLimit(long theLimit) {
		limit = theLimit;
	}

	@Override
	public long getDatabaseLimit() {
		return limit;
	}

	@Override
	public long getServerLimit() {
		// No server-wide limit applies here.
		return Long.MAX_VALUE;
	}

	@Override
	public void ensureLimit(long currentCount, long updateCount) throws DrasatorLicenseException {
		// This throws only when the update adds triples. Removals or empty updates pass even if
		// the database is already over the limit: limit 100, current 120, update -5 passes, while
		// current 95 plus update 10 gives 105 and throws.
		if ((currentCount + updateCount) > limit && updateCount > 0) {
			throw new DrasatorLicenseException("Database size exceeds the database limit allowed by the license: " + limit);
		}
	}
}
