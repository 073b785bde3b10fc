/*
 * Measures a record's length: every byte passed to put is thrown away, and nothing is stored.
 */
package com.selrobex.drasator.index.dictionary;

/**
 * Writes nothing: counts the bytes of a record, to find its length.
 */
final class CalculateDataOutput extends BaseDataOutput {

	@Override
	protected void put(final int thePosition, final byte theByte) {
		// only counted
	}
}
