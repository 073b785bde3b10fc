package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.plan.eval.operator.Solution;

/**
 * A {@link GroupifyAlgorithm} over solutions sorted by a variable, whose groups come sorted the same way.
 *
 * @param <I> the type of the iterator over the solutions
 */
interface SortedGroupifyAlgorithm<I extends SkippingIterator<Solution>> extends GroupifyAlgorithm<I> {
}
