/*
 * Factory of the chain inserters for solution hash tables. head builds the chain of an empty slot,
 * and insert takes the slot's current head; a non-null result becomes the new head, and null
 * leaves the chain unchanged. The variants differ in what counts as a repeat: nothing, an equal
 * solution, equal key values, or, for GROUP BY, the same group, where the solution is folded into
 * that group's aggregated solution.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.carrotsearch.hppc.ObjectIntMap;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.AggregatedSolution;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.filter.ValueSolution;

/**
 * The {@link SolutionInserter}s.
 */
final class SolutionInserters {

	private SolutionInserters() {
		throw new AssertionError();
	}

	/**
	 * @return an inserter inserting every solution
	 */
	static <T extends Solution> SimpleInserter<T> simple() {
		return new SimpleInserter<>();
	}

	/**
	 * @return an inserter inserting a solution only if no equal solution is in the chain
	 */
	static <T extends Solution> SolutionInserter<T, T> duplicateFree() {
		return new SolutionInserter<T, T>() {
			@Override
			public T head(final T theSolution) {
				return theSolution;
			}

			@Override
			public T insert(final T theSolution, final T theExisting) {
				// The whole chain is scanned with equals, so an insert takes time in proportion to
				// the chain length, and a repeat is found wherever it sits.
				for (Solution aNext = theExisting; aNext != null; aNext = aNext.getNext()) {
					if (aNext.equals(theSolution)) {
						return null;
					}
				}

				theSolution.setNext(theExisting);
				return theSolution;
			}
		};
	}

	/**
	 * @param theKey the key variables; with no key variable the whole solutions are compared
	 * @return an inserter inserting a solution only if no solution of the chain has the same values of the key
	 * variables
	 */
	static <T extends Solution> SolutionInserter<T, T> uniqueOnKeyCheck(final int[] theKey) {
		return new SolutionInserter<T, T>() {
			private boolean sameKey(final Solution theFirst, final Solution theSecond) {
				if (theKey.length == 0) {
					// With no key variables, this inserter behaves like duplicateFree.
					return theFirst.equals(theSecond);
				}

				for (int aVar : theKey) {
					// A solution that differs from a chained one only outside the key still counts
					// as a repeat and is dropped.
					if (theFirst.get(aVar) != theSecond.get(aVar)) {
						return false;
					}
				}
				return true;
			}

			@Override
			public T head(final T theSolution) {
				return theSolution;
			}

			@Override
			public T insert(final T theSolution, final T theExisting) {
				for (Solution aNext = theExisting; aNext != null; aNext = aNext.getNext()) {
					if (sameKey(aNext, theSolution)) {
						return null;
					}
				}

				theSolution.setNext(theExisting);
				return theSolution;
			}
		};
	}

	/**
	 * An inserter for GROUP BY: the chain holds one aggregated solution per group, to which each solution of the
	 * group is added; a solution of an existing group adds no solution to the chain (the insert gives null).
	 *
	 * @param theGroupByVars  the variables of the groups
	 * @param theAggregates   the aggregates, with the variables they are bound to
	 * @param theDictionary   the dictionary of the values
	 * @param theSolutionFactory creates the solutions of the groups
	 * @return the inserter
	 */
	static SolutionInserter<Solution, Solution> aggregate(final int[] theGroupByVars,
	                                                      final ObjectIntMap<Aggregate> theAggregates,
	                                                      final MappingDictionary theDictionary,
	                                                      final SolutionFactory<?> theSolutionFactory) {
		// One group factory and one ValueSolution serve every group that this inserter creates;
		// the ValueSolution is repointed before each evaluation.
		final SolutionFactory<?> aGroupFactory = AggregatedSolution.getAggregatedFactory(theSolutionFactory, theGroupByVars, theAggregates);
		final ValueSolution aValueSolution = new ValueSolution(theDictionary);

		return new SolutionInserter<Solution, Solution>() {
			private AggregatedSolution newGroup(final Solution theSolution) {
				final Solution aGroup = aGroupFactory.newSolution();
				for (int aVar : theGroupByVars) {
					// Only the group variables are copied from the first solution of a group; its
					// other variables are not kept in the group.
					aGroup.set(aVar, theSolution.get(aVar));
				}

				return AggregatedSolution.createCopy(theAggregates, aGroup);
			}

			private void aggregate(final AggregatedSolution theGroup, final Solution theSolution) {
				// The shared ValueSolution is pointed at this input row, so the aggregates read
				// that row's values through the dictionary it was built with.
				aValueSolution.setSolution(theSolution);
				theGroup.evaluateAggregates(aValueSolution);
			}

			private boolean sameGroup(final Solution theFirst, final Solution theSecond) {
				for (int aVar : theGroupByVars) {
					if (theFirst.get(aVar) != theSecond.get(aVar)) {
						return false;
					}
				}
				return true;
			}

			@Override
			public Solution head(final Solution theSolution) {
				final AggregatedSolution aGroup = newGroup(theSolution);
				// The first solution of a group is aggregated at once, so a group with one input
				// row already holds its results.
				aggregate(aGroup, theSolution);
				return aGroup;
			}

			@Override
			public Solution insert(final Solution theSolution, final Solution theExisting) {
				for (Solution aNext = theExisting; aNext != null; aNext = aNext.getNext()) {
					// Matching is on the group variables only; with no group variables, every
					// solution joins the first group in the chain.
					if (sameGroup(aNext, theSolution)) {
						// the solution is added to its group: no new solution in the chain
						aggregate((AggregatedSolution) aNext, theSolution);
						return null;
					}
				}

				// A new group, with its first solution already aggregated by head, is pushed onto
				// the front of the chain.
				final Solution aGroup = head(theSolution);
				aGroup.setNext(theExisting);
				return aGroup;
			}
		};
	}
}
