/*
 * Builds a scan whose index iterator is wrapped by a filter, so the base scan only ever sees
 * elements that pass the predicate.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.drasator.index.SupportsContext;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A {@link Scan} that only keeps the index elements passing a filter, e.g. those whose positions
 * sharing a variable hold the same value. Skipping skips in the index and then moves on to the
 * first element passing the filter.
 *
 * @param <T> the type of the index elements
 */
abstract class GenericFilteredScan<T extends SupportsContext> extends Scan<T> {

	/**
	 * @param theIterSupplier the supplier of the iterator over the index
	 * @param theFilter       the test of the elements to keep
	 * @param theSoln         the solution where the results are put
	 */
	GenericFilteredScan(final Supplier<SkippingIterator<T>> theIterSupplier,
	                    final Predicate<? super T> theFilter,
	                    final Solution theSoln) {
		// The wrapping happens inside the supplier, not once here. Each iterator the base scan
		// obtains from it, for example when starting over, is a new index iterator already
		// filtered by theFilter.
		super(() -> SkippingIterators.filter(theIterSupplier.get(), theFilter), theSoln);
	}
}
