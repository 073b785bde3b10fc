/*
 * Turns each statement from a StatementIterator into a solution by writing its subject, predicate
 * and object into three variable slots of one shared Solution. hasNext and close pass straight
 * through to the statement iterator, and the sort type is always UNSORTED. Before binding, each
 * object goes through a ValueInliner: a value it can inline is replaced by the value extracted
 * back from that encoding.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.ValueInliner;
import com.selrobex.drasator.index.dictionary.ValueInlinerFactory;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

/**
 * Adapts statements to solutions, binding subject, predicate and object to the given variables.
 */
public class StatementToSolutionIterator implements SolutionIterator<Solution> {

	/**
	 * Where to store additional terms
	 */
	private final MappingDictionary mDict;

	/**
	 * Solution to return
	 */
	private final Solution mSoln;

	/**
	 * Statement source
	 */
	private final StatementIterator mStmts;

	/**
	 * Spo variable offsets
	 */
	private final int[] mSpoVars;

	/**
	 * value inliner
	 */
	private final ValueInliner inliner = ValueInlinerFactory.create();

	/**
	 * theSPG gives the slot indices for subject, predicate and object, in that order, so it needs
	 * at least three entries.
	 */
	public StatementToSolutionIterator(final MappingDictionary theDict, final Solution theSolution,
                                       final StatementIterator theStmts, final int[] theSPG) {
		mDict = theDict;
		mSoln = theSolution;
		mStmts = theStmts;
		mSpoVars = theSPG;
	}

	@Override
	public SortType getSortType() {
		return SortType.UNSORTED;
	}

	@Override
	public void close() throws RuntimeException {
		mStmts.close();
	}

	@Override
	public boolean hasNext() {
		return mStmts.hasNext();
	}

	/**
	 * The same Solution object is overwritten and returned on every call, so a caller must copy it
	 * before calling next again.
	 */
	@Override
	public Solution next() {
		final Statement stmt = mStmts.next();

		mSoln.setValue(mSpoVars[0], stmt.subject(), mDict);
		mSoln.setValue(mSpoVars[1], stmt.predicate(), mDict);

		// Inlining and then extracting gives the canonical form of an inlinable object. Otherwise
		// the statement's own object is bound.
		final long inline = inliner.inline(stmt.object());
		final Value canonical = ValueInliner.isInlined(inline) ? inliner.extract(inline) : stmt.object();
		mSoln.setValue(mSpoVars[2], canonical, mDict);

		return mSoln;
	}
}
