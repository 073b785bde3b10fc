/*
 * Static factories for the grouping strategies: each call builds a new algorithm object, which the
 * caller then applies to an operator's solutions. Sorted variants take the variable the input is
 * sorted on, so a group or a run of duplicates can be closed as soon as that variable's value
 * changes. Unsorted variants must remember every solution or group seen. The distinct variants are
 * lazy and the group variants eager, and every variant receives the operation tracker passed in.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.memory.structure.OperationTracker;

/**
 * The {@link GroupifyAlgorithm}s of the grouping operators.
 */
final class GroupifyAlgorithms {

	/**
	 * Holds only static methods; the constructor throws so that not even reflection can make an
	 * instance.
	 */
	private GroupifyAlgorithms() {
		throw new AssertionError();
	}

	/**
	 * @return the distinct solutions of solutions sorted by the given variable, computed lazily: equal solutions
	 * share their value of the sort variable, so the filter is emptied whenever that value changes
	 */
	static GroupifyAlgorithm<Operator> sortedDistinct(final DistinctSolutionsFilterFactory theFilterFactory,
	                                                  final int theSortKey,
	                                                  final OperationTracker theTracker) {
		return new LazySortedGroupify<>(theFilterFactory, theSortKey, theTracker);
	}

	/**
	 * @return the distinct solutions of unsorted solutions, computed lazily with a filter of all the solutions seen
	 */
	static GroupifyAlgorithm<Operator> unsortedDistinct(final DistinctSolutionsFilterFactory theFilterFactory,
	                                                    final OperationTracker theTracker) {
		return new LazyUnsortedGroupify<>(theFilterFactory, theTracker);
	}

	/**
	 * @return the distinct values of the only variable of solutions sorted by it
	 */
	static GroupifyAlgorithm<Operator> sortedSingleVarDistinct(final int theSortKey,
	                                                           final SolutionFactory<?> theSolutionFactory,
	                                                           final OperationTracker theTracker) {
		// Takes a solution factory where the other distinct variants take a filter factory. The
		// input must have a single variable and be sorted on theSortKey.
		return new LazySingleSortedGroupify<>(theSortKey, theSolutionFactory, theTracker);
	}

	/**
	 * @return the groups of solutions sorted by one of the group variables, built one group at a time
	 */
	static <B extends SolutionSequence.ResettableBuilder> GroupifyAlgorithm<Operator> sortedGroup(final SolutionSequence.BuilderFactory<B> theGroupBuilderFactory,
	                                                                                             final int theSortKey,
	                                                                                             final OperationTracker theTracker) {
		// Here the group builder type B must be a SolutionSequence.ResettableBuilder, while
		// unsortedGroup accepts any SolutionSequence.Builder.
		return new EagerSortedGroupify<>(theGroupBuilderFactory, theSortKey, theTracker);
	}

	/**
	 * @return the groups of unsorted solutions, all built before the first is given
	 */
	static <B extends SolutionSequence.Builder> GroupifyAlgorithm<Operator> unsortedGroup(final SolutionSequence.BuilderFactory<B> theGroupBuilderFactory,
	                                                                                     final OperationTracker theTracker) {
		return new EagerUnsortedGroupify<>(theGroupBuilderFactory, theTracker);
	}
}
