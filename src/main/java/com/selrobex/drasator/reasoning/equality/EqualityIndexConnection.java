/*
 * Tuples are ordered by id, so the two iterator overloads return ranges that start at a given
 * tuple and, for the second, stop at another. getCanonical and getEquivalents answer point lookups
 * and may fail with IndexException.
 */
package com.selrobex.drasator.reasoning.equality;

import com.selrobex.common.collect.SkippingIterable;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.drasator.index.IndexException;

/**
 * A connection to the {@link EqualityIndex}: the tuples (id, canonical) of the resources which have an
 * equivalent (owl:sameAs) resource, sorted by id.
 */
public interface EqualityIndexConnection extends SkippingIterable<EqualityTuple>, AutoCloseable {

	/**
	 * The id of the canonical resource of the set of the given resource
	 */
	long getCanonical(final long theID) throws IndexException;

	/**
	 * The ids of all the resources equivalent to the given one, itself included
	 */
	CloseableLongIterator getEquivalents(final long theID) throws IndexException;

	/**
	 * The tuples from the given one on
	 */
	SkippingIterator<EqualityTuple> iterator(final EqualityTuple theBegin);

	/**
	 * The tuples from the first to the second given one
	 */
	SkippingIterator<EqualityTuple> iterator(final EqualityTuple theBegin, final EqualityTuple theEnd);

	/**
	 * The number of tuples
	 */
	long size();

	/**
	 * Redeclared without the checked Exception of AutoCloseable.close, so closing needs no catch.
	 */
	@Override
	void close();
}
