/*
 * Answers a triple pattern over property assertions for each solution of its argument operator.
 * Subject, predicate, object and optional context are taken from constants or from the incoming
 * row, positions unbound there become fresh scan variables, and an unbound predicate is expanded
 * into one scan per candidate property. Each scan is planned as an index scan over the active
 * graph and run under the operator's own execution context. Its rows are merged back into the
 * incoming solution, and the per-predicate streams are flattened into one iterator.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.TermType;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopedDataset;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutablePlan;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.SingleTrackerExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractUnaryOperator;
import com.selrobex.drasator.plan.eval.operator.impl.Solutions;
import com.selrobex.drasator.plan.filter.Expressions;
import com.drasator.stark.IRI;
import com.drasator.stark.vocabs.RDF;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.collect.Sets;

class PropertyOp extends AbstractReasoningOperator {

	/**
	 * Child context made from the parent with a memory tracker registered for this operator; every
	 * scan plan is made executable through it.
	 */
	private final ExecutionContext mOpContext;

	PropertyOp(final KnowledgeBase theKB,
			   final BlackoutReasonerState theState,
			   final ExecutionContext theExecutionContext,
			   final List<QueryTerm> theTerms,
			   final QueryTerm theContextVar,
			   final ScopedDataset theScopedDataset,
			   final Operator theArg,
			   final SortType theSortType,
			   final TermType theOpType) {
		super(theKB, theState, theExecutionContext, theTerms, theContextVar, theScopedDataset, theArg, theSortType, theOpType);

		mOpContext = SingleTrackerExecutionContext.create(theExecutionContext, theExecutionContext.registerMemoryTracker(this));
	}

	@Override
	public AbstractUnaryOperator copyForArgument(final Operator theArg) {
		// Rebuilds the operator with the same subject, predicate, object and context terms,
		// changing only the argument operator.
		return new PropertyOp(mKB, mReasonerState, mExecutionContext, Arrays.asList(mSubject, mPredicate, mObject), mContext, mActiveGraph, theArg, mSortType, mOpType);
	}

	@Override
	protected SolutionIterator<?> getSolutions(final Solution theArgumentSolution) {
		// Argument Variable
		final long aSubjectIndex = (mSubject.isConstant()) ? mSubject.getIndex() : theArgumentSolution.get(mSubject.getName());
		// An index of 0 from the argument solution means the variable is unbound in that row; the
		// checks below rely on this.
		final long aPredicateIndex = (mPredicate.isConstant()) ? mPredicate.getIndex() : theArgumentSolution.get(mPredicate.getName());
		final long aObjectIndex = (mObject.isConstant()) ? mObject.getIndex() : theArgumentSolution.get(mObject.getName());
		final long aContextIndex = (mContext == null) ? -1L : (mContext.isConstant()) ? mContext.getIndex() : theArgumentSolution.get(mContext.getName());

		final IndexReader aReader = getReader();

		// Fresh variables are numbered from 1 in subject, object, context order: with the subject
		// bound and the object unbound, the object becomes variable 1 and a context variable
		// becomes variable 2. They exist only inside the scan and are mapped back by name.
		int aVarCounter = 1;
		// If we didn't get an assignment from the argument solution, use a new variable
		final QueryTerm aSubject = (aSubjectIndex != 0) ? Expressions.constant(getMappings().getValue(aSubjectIndex), aSubjectIndex) : Expressions.variable(aVarCounter++);
		final QueryTerm aObject = (aObjectIndex != 0) ? Expressions.constant(getMappings().getValue(aObjectIndex), aObjectIndex) : Expressions.variable(aVarCounter++);

		// If the context is -1, then the context wasn't part of this property spec
		// if the context has a value is was specified in this property
		// If it's a zero, then it's a context that hasn't been assigned yet (but is specified)
		final QueryTerm aContext = (aContextIndex == -1L) ? null : (aContextIndex != 0) ? Expressions.constant(getMappings().getValue(aContextIndex), aContextIndex) : Expressions.variable(aVarCounter);

		final Stream<QueryTerm> aBoundPredicates = getBoundPredicates(aPredicateIndex);

		// Stream.map is lazy, so a scan for a candidate predicate is only planned and run when the
		// flattened iterator reaches it.
		final Stream<Stream<Solution>> aSolutionStream = aBoundPredicates.map((thePredicate) -> getSolutions(aReader, aSubject, thePredicate, aObject, aContext, theArgumentSolution));

		return SolutionIterator.flatten(aSolutionStream);
	}

	private Stream<Solution> getSolutions(final IndexReader theReader,
										  final QueryTerm theSubject,
										  final QueryTerm thePredicate,
										  final QueryTerm theObject,
										  final QueryTerm theContext,
										  final Solution theArgumentSolution) {
		// Picks an index order with no sort requirement and no statistics; the last argument is
		// true when the reader does not hold multiple contexts.
		final IndexOrder anOrder = PlanUtil.selectOrder(theReader.getOrders(),
											   theSubject,
											   thePredicate,
											   theObject,
											   theContext,
											   SortType.UNSORTED,
											   PlanUtil.NO_INFO,
											   !Indexes.multipleContexts(theReader, mOpContext.getMonitor()));

		final Plan aPlan =
				Plan.create(PlanNodes.scan().subject(theSubject)
						.predicate(thePredicate)
						.object(theObject)
						.context(theContext)
						.order(anOrder)
						.build(),
						mActiveGraph.getQueryDataset());

		final ExecutablePlan aExecutable = mOpContext.executable(aPlan, true);

		// Checks that the scan, run through the derived context, still reports to the parent's
		// monitor.
		assert mExecutionContext.getMonitor() == aExecutable.getExecutionContext().getMonitor();

		final SolutionIterator<? extends Solution> aSolutions = aExecutable.executeChild();

		return Streams.stream(aSolutions)
				.map((theSolution) -> {
					// Every row keeps all bindings of the argument solution and takes its
					// multiplicity from both the argument solution and the scan row.
					final Solution aResult = createNewSolution();
					Solutions.copy(aResult, theArgumentSolution);
					// An argument row with multiplicity 2 joined with a scan row of multiplicity 3
					// gives a result of multiplicity 6.
					aResult.setMultiplicity(theArgumentSolution.getMultiplicity() * theSolution.getMultiplicity());

					// Only positions the argument left unbound are written back: the predicate
					// from the candidate being scanned, and subject, object and context from the
					// scan's fresh variables under the operator's own variable names.
					if (mPredicate.isVariable()) {
						aResult.set(mPredicate.getName(), thePredicate.getIndex());
					}
					if (theSubject.isVariable()) {
						aResult.set(mSubject.getName(), theSolution.get(theSubject.getName()));
					}
					if (theObject.isVariable()) {
						aResult.set(mObject.getName(), theSolution.get(theObject.getName()));
					}
					if (theContext != null && theContext.isVariable()) {
						aResult.set(mContext.getName(), theSolution.get(theContext.getName()));
					}

					return aResult;
				})
				.onClose(aSolutions::close);
	}

	// A bound predicate yields just that constant; otherwise all known properties of the KB are tried
	private Stream<QueryTerm> getBoundPredicates(final long thePredicateIndex) {
		if (thePredicateIndex != 0) {
			return Collections.<QueryTerm>singleton(Expressions.constant(getMappings().getValue(thePredicateIndex), thePredicateIndex)).stream();
		}
		else {
			// A set, so an IRI reported in more than one property category yields a single scan.
			final Set<IRI> aURIs = Sets.newHashSet();

			// For any other operator type the set stays empty, and an unbound predicate then
			// produces no solutions.
			if (mOpType.equals(TermType.FACT_PROPERTY_ASSERTION)) {
				aURIs.addAll(ReasoningOperatorUtils.getObjectProperties(mKB));
				aURIs.addAll(ReasoningOperatorUtils.getDataProperties(mKB));
				aURIs.addAll(ReasoningOperatorUtils.getAnnotationProperties(mKB));
				aURIs.add(RDF.TYPE);
			}

			// Adding each IRI to the mappings gives it the index that the scan and the bound
			// predicate in each result use.
			return aURIs.stream().map((theURI) -> Expressions.constant(theURI, getMappings().add(theURI)));
		}
	}

}
