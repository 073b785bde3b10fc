/*
 * Handle through which a connection reads or writes one index; it exposes the index's dictionary,
 * and closing it can fail with an IndexException.
 */
package com.selrobex.drasator.index;

import com.selrobex.drasator.index.dictionary.MappingDictionary;

/**
 * Access to an index within a connection, for reading or writing; must be closed after use.
 */
public interface IndexAccessor extends AutoCloseable {

	/**
	 * @return the dictionary of the index
	 */
	MappingDictionary getMappings();

	boolean isOpen();

	@Override
	void close() throws IndexException;
}
