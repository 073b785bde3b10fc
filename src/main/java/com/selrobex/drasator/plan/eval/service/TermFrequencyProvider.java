package com.selrobex.drasator.plan.eval.service;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.stream.Stream;

/**
 * Gives the number of occurrences of terms (predicates, classes or graphs), exactly or from the statistics.
 */
public interface TermFrequencyProvider {

	/**
	 * @param theTermVar      the variable bound to the terms
	 * @param theFrequencyVar the variable bound to their frequencies
	 * @param theContext      the context of the execution
	 * @return a solution for each term, with its frequency
	 */
	Stream<Solution> getFrequencies(int theTermVar, int theFrequencyVar, ExecutionContext theContext);

	/**
	 * @param theTerm    the id of a term
	 * @param theContext the context of the execution
	 * @return the frequency of the term
	 */
	long getFrequency(long theTerm, ExecutionContext theContext);
}
