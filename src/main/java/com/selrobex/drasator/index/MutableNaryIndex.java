package com.selrobex.drasator.index;

import java.io.IOException;

import com.selrobex.common.base.Options;

/**
 * An {@link NaryIndex} that can be changed and persisted.
 */
public interface MutableNaryIndex<T extends SupportsContext> extends NaryIndex<T> {

	/**
	 * @return an updater of the index
	 * @see IndexUpdateOptions
	 */
	IndexUpdater<T> update(Options theOptions) throws IOException;

	/**
	 * Remove all the entries
	 */
	void clear() throws IndexException;

	/**
	 * Write the index to its storage
	 */
	void persist() throws IndexException;
}
