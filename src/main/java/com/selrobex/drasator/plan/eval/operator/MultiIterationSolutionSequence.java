/*
 * Solution sequence that can be iterated many times; its builder and builder-factory types are
 * narrowed so that building returns this kind of sequence.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.common.collect.ResettableIterators;

/**
 * A sequence of solutions that can be iterated any number of times.
 */
public interface MultiIterationSolutionSequence extends SolutionSequence {

	/**
	 * @return a new iterator over the solutions, which can be started over
	 */
	default ResettableIterator<Solution> newIterator() {
		// Wraps this sequence, as an Iterable, in a resettable iterator; the second argument is an
		// action that does nothing.
		return ResettableIterators.fromIterable(this, () -> {});
	}

	/**
	 * Builder of a {@link MultiIterationSolutionSequence}.
	 */
	interface Builder extends SolutionSequence.Builder {

		/**
		 * Covariant override: a builder of this type must return a multi-iteration sequence.
		 */
		@Override
		MultiIterationSolutionSequence build() throws OperatorException;
	}

	/**
	 * Creates builders of {@link MultiIterationSolutionSequence}s.
	 *
	 * @param <E> the type of the builders
	 */
	@FunctionalInterface
	interface BuilderFactory<E extends Builder> extends SolutionSequence.BuilderFactory<E> {
	}
}
