/*
 * Shared base for iterators that walk an RDF list held in the index and emit solutions for a list
 * function. The constructor resolves the IDs of rdf:first, rdf:rest and rdf:nil through the
 * context's mappings and sets the starting head. Subclasses then advance mCurrHead with objectsOf
 * inside computeNext and write their results into the single mSolution. squeeze is a separate
 * helper that drains an upstream iterator into copied solutions.
 */
package com.selrobex.drasator.plan.eval.service.list;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Streams;
import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.drasator.stark.Value;
import com.drasator.stark.vocabs.RDF;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.collect.AbstractIterator;

public abstract class ListFunctionIterator extends AbstractIterator<Solution> implements SolutionIterator<Solution> {
	protected final ExecutionContext mContext;

	protected final SortType mSortType;

	protected final QueryTerm mList;

	protected final long mFirst;
	protected final long mRest;
	protected final long mNil;

	/**
	 * ID of the list node to read next; once it equals mNil the walk is over.
	 */
	protected long mCurrHead;

	/**
	 * Built once by the supplier and reused, so a subclass that fills it on every step overwrites
	 * what it returned before.
	 */
	protected final Solution mSolution;

	protected final List<QueryTerm> mParams;

	public ListFunctionIterator(ExecutionContext theContext, SortType theSortType, QueryTerm theList, List<QueryTerm> theParams, Supplier<Solution> theSolutionInitializer) {
		mContext = theContext;
		mSortType = theSortType;
		mList = theList;
		mParams = theParams;
		mFirst = mContext.getMappings().add(RDF.FIRST);
		mRest = mContext.getMappings().add(RDF.REST);
		mNil = mContext.getMappings().add(RDF.NIL);
		// A variable list term has no node to start from, so the head begins at nil; a constant
		// one starts at its value's ID.
		mCurrHead = theList.isVariable() ? mNil : mContext.getMappings().getID(theList.getValue().value());
		mSolution = theSolutionInitializer.get();
	}

	@Override
	public SortType getSortType() {
		return mSortType;
	}

	@Override
	public void close() throws RuntimeException {

	}

	protected Value list() {
		return mList.getValue().value();
	}

	protected CloseableLongIterator objectsOf(long theSubject, long theProp) {
		// Yields the object IDs of local-context quads with the given subject and predicate;
		// callers close the result, as LengthIterator does with try-with-resources.
		CloseableIterator<Quad> aQuads = Indexes.find(mContext.getMonitor(), mContext.getReader(), theSubject, theProp, 0, QuadContexts.LOCAL);
		return LongIterators.fromIterator(aQuads, Quad::getZ);
	}

	static Set<Integer> extractVars(Collection<QueryTerm> theTerms) {
		// Constant terms are dropped, and repeated names collapse into one entry of the set.
		return theTerms.stream()
				.filter(QueryTerm::isVariable)
				.map(QueryTerm::getName)
				.collect(Collectors.toSet());
	}

	/**
	 * If upstream is producing unstable solutions, we need to copy it.
	 *
	 * @param theUpstream the upstream solution iterator.
	 * @return a solution iterator whose values are stable under iteration.
	 */
	static SolutionIterator<Solution> squeeze(SolutionIterator<Solution> theUpstream) {
		try {
			// The whole upstream is read into memory before anything is returned, and each
			// solution is copied so later reuse of an upstream object cannot change the stored
			// values.
			List<Solution> elements = Streams.stream(theUpstream)
					.map(Solution::copy)
					.collect(Collectors.toList());

			return SolutionIterator.of(elements.stream());
		}
		catch (Exception e) {
			// Any failure while draining is passed on to the caller.
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			// Checked exceptions are wrapped so the method needs no throws clause.
			throw new RuntimeException(e);
		}
	}
}
