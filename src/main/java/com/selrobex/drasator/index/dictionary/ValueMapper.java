/*
 * Declares how values map to long ids: add assigns an id or returns the existing one, getID only
 * looks one up, and persist writes what was added.
 */
package com.selrobex.drasator.index.dictionary;

import java.io.IOException;

import com.drasator.stark.Value;

/**
 * Maps values to the long ids stored in the indexes.
 */
public interface ValueMapper {

	/**
	 * @return the id of the value, adding the value if it has none yet
	 */
	long add(Value theValue);

	/**
	 * @return the id of the value, or -3 if it has none
	 */
	long getID(Value theValue);

	/**
	 * @return the value of the id; only mappers that can map back give it
	 */
	default Value getValue(final long theID) {
		// This is the default for mappers that only map forward, so getValue works only where a
		// mapper overrides it.
		throw new UnsupportedOperationException("This mapper cannot map ids back to values");
	}

	/**
	 * @return the number of values
	 */
	long size();

	/**
	 * Write the values added to the storage
	 */
	void persist() throws IOException;
}
