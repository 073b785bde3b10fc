package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Iterator;

/**
 * Groups solutions: computes the groups (or the distinct solutions) of the solutions of an iterator.
 *
 * @param <I> the type of the iterator over the solutions
 */
interface GroupifyAlgorithm<I extends Iterator<Solution>> {

	/**
	 * @param theArg the solutions
	 * @return the grouped solutions
	 * @throws OperatorException if the solutions cannot be read or grouped
	 */
	ResettableIterator<Solution> groupify(I theArg) throws OperatorException;
}
