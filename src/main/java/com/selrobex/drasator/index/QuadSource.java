/*
 * Streams statements as id quads. Each iterator must be closed, and a source is read only once
 * unless isReusable returns true.
 */
package com.selrobex.drasator.index;

import com.google.errorprone.annotations.MustBeClosed;
import com.selrobex.common.base.CloseableIterator;

/**
 * A source of statements that can also give them as quads of dictionary ids, so they can be written to an index
 * without going through the dictionary again.
 */
public interface QuadSource {

	/**
	 * @return the quads of the source
	 */
	@MustBeClosed
	CloseableIterator<Quad> iterator();

	/**
	 * @return whether the source can be read more than once; a source that is read only once is not reusable
	 */
	default boolean isReusable() {
		// Defaults to single use; reusable sources override this method.
		return false;
	}
}
