/*
 * Bundles the state shared by the steps of one translation. The builder and the filtered set are
 * held by reference, so whatever one step adds to them is seen by later steps and by the creator
 * of the context.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.carrotsearch.hppc.LongSet;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanVarInfo;

/**
 * What the translation of rewritten queries to plan nodes shares: the variables of the plan (new ones are
 * added to it), the dictionary of the index (constants of the rewritings are added to it) and the values
 * that are not individuals, which the translated scans filter out.
 */
final class RewritingToPlanNodeContext {

	private final PlanVarInfo.Builder mPlanVarInfoBuilder;

	private final IndexReader mReader;

	private final LongSet mFilteredValues;

	/**
	 * Starts a builder from the given variables so that new variables can be added to it.
	 */
	RewritingToPlanNodeContext(final PlanVarInfo thePlanVarInfo, final IndexReader theReader, final LongSet theFilteredValues) {
		this(thePlanVarInfo.toBuilder(), theReader, theFilteredValues);
	}

	RewritingToPlanNodeContext(final PlanVarInfo.Builder thePlanVarInfoBuilder, final IndexReader theReader, final LongSet theFilteredValues) {
		mPlanVarInfoBuilder = thePlanVarInfoBuilder;
		mReader = theReader;
		mFilteredValues = theFilteredValues;
	}

	PlanVarInfo.Builder getPlanVarInfoBuilder() {
		return mPlanVarInfoBuilder;
	}

	/**
	 * Read from the reader on each call rather than stored.
	 */
	MappingDictionary getDictionary() {
		return mReader.getMappings();
	}

	IndexReader getReader() {
		return mReader;
	}

	LongSet getFilteredValues() {
		return mFilteredValues;
	}
}
