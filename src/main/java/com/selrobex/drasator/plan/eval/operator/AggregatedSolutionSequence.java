/*
 * Declares a solution sequence for aggregated results, plus a builder whose build step returns a
 * SolutionSequence and a helper that inverts an integer-to-aggregate map.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.carrotsearch.hppc.ObjectIntHashMap;
import com.carrotsearch.hppc.ObjectIntMap;
import com.selrobex.drasator.plan.aggregates.Aggregate;

import java.util.Map;

public interface AggregatedSolutionSequence extends SolutionSequence {

	/**
	 * Flips the provided map.
	 */
	static ObjectIntMap<Aggregate> aggregates(Map<Integer, Aggregate> theAggregates) {
		ObjectIntMap<Aggregate> aResult = new ObjectIntHashMap<>(theAggregates.size());
		// If two keys share an equal aggregate, the later put in iteration order wins, so the
		// result can be smaller than the input.
		theAggregates.forEach((theKey, theValue) -> aResult.put(theValue, theKey));
		return aResult;
	}

	interface AggregatedFactory extends BuilderFactory<AggregatedBuilder> {}
	interface AggregatedBuilder extends ResettableBuilder {
		@Override
		SolutionSequence build() throws OperatorException;
	}
}
