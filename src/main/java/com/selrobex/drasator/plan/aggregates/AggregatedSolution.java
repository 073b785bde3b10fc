/*
 * Wraps a solution together with aggregates that each target a variable index in it.
 * evaluateAggregates feeds each input row to every aggregate. finalizeAggregates then writes each
 * aggregate's result into the wrapped solution. getAggregatedFactory builds the solution factory
 * whose variable set holds both the group-by variables and the aggregate targets.
 */
package com.selrobex.drasator.plan.aggregates;

import com.carrotsearch.hppc.ObjectIntHashMap;
import com.carrotsearch.hppc.ObjectIntMap;
import com.carrotsearch.hppc.cursors.IntCursor;
import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.carrotsearch.hppc.cursors.ObjectIntCursor;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.DelegatingSolution;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

import shadow.com.google.common.google.common.collect.ImmutableSet;

public final class AggregatedSolution extends DelegatingSolution {

	/**
	 * Keys are aggregates; values are the variable index each result is written to.
	 */
	private final ObjectIntMap<Aggregate> mAggregates;

	private boolean mAggregated = false;

	private AggregatedSolution(final ObjectIntMap<Aggregate> theAggregates, final Solution theSolution) {
		super(theSolution);
		mAggregates = theAggregates;
	}

    /**
     * Each aggregate in the given map is replaced by its copy() before wrapping.
     */
    public static AggregatedSolution createCopy(final ObjectIntMap<Aggregate> theAggregates, final Solution theSolution) {
        return new AggregatedSolution(copy(theAggregates), theSolution);
    }

    private static ObjectIntMap<Aggregate> copy(final ObjectIntMap<Aggregate> theAggregates) {
        ObjectIntMap<Aggregate> aAggCopy = new ObjectIntHashMap<>(theAggregates.size());

        for (ObjectIntCursor<Aggregate> c : theAggregates) {
            aAggCopy.put(c.key.copy(), c.value);
        }
        return aAggCopy;
    }

	@Override
	public Solution copy() {
		return new AggregatedSolution(copy(mAggregates), delegate().copy());
	}

	/**
	 * Ignored, so the multiplicity of the wrapped solution cannot be changed through this wrapper.
	 */
	@Override
	public void setMultiplicity(final long theMult) {
		//no op
	}

	public void evaluateAggregates(final ValueSolution theSolution) {
		for (ObjectCursor<Aggregate> c : mAggregates.keys()) {
			c.value.evaluate(theSolution);
		}
	}

	public void finalizeAggregates(final MappingDictionary theDictionary) {
		// Guarded by mAggregated, so results are written at most once; an aggregate that reports
		// an error sets its variable with null.
		if (!mAggregated) {
			final Solution aSolution = delegate();
			mAggregated = true;
			for (ObjectIntCursor<Aggregate> c : mAggregates) {
				ValueOrError aResult = c.key.get();
				aSolution.setValue(c.value, aResult.isError() ? null : aResult.value(), theDictionary);
			}
		}
	}

	public ObjectIntMap<Aggregate> getAggregates() {
		return mAggregates;
	}

	@Override
	public String toString() {
		return super.toString() + "; " + mAggregates;
	}

    public static SolutionFactory getAggregatedFactory(final SolutionFactory theInternalFactory, final int[] theGroupByVars, final ObjectIntMap<Aggregate> theAggregates) {
        ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();
        for (int aGroupByVar : theGroupByVars) {
            aBuilder.add(aGroupByVar);
        }

        // Group-by variables and aggregate targets go into one set, so an index used in both
        // appears once.
        for (IntCursor c : theAggregates.values()) {
            aBuilder.add(c.value);
        }

        return theInternalFactory.variables(aBuilder.build());
    }
}
