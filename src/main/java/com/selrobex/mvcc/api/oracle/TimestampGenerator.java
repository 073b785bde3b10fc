package com.selrobex.mvcc.api.oracle;

import java.io.IOException;

/**
 * Generates the timestamps of transactions: each one greater than every one before it, also across restarts.
 */
public interface TimestampGenerator {

	/**
	 * @return a new timestamp
	 * @throws IOException if the generator's state cannot be persisted
	 */
	long nextTimestamp() throws IOException;

	/**
	 * @return the last timestamp generated, or one less than the next one
	 */
	long lastGeneratedTimestamp();

	/**
	 * Move the generator forward so that the next timestamp is greater than the given one; a timestamp at or below
	 * the last generated one changes nothing.
	 *
	 * @param theTimestamp a timestamp already used elsewhere
	 * @throws IOException if the generator's state cannot be persisted
	 */
	void updateGeneratedTimestamp(long theTimestamp) throws IOException;
}
