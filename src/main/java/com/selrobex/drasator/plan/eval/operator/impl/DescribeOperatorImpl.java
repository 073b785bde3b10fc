/*
 * Turns each value bound by the argument operator into the statements that a DESCRIBE strategy
 * returns for it, and emits each statement as a subject, predicate, object and context solution.
 * computeNext runs a nested loop: for each argument solution it visits every argument variable in
 * order, describes any bound resource, and drains the resulting statements. When edge properties
 * are enabled, each statement is followed by the quads the index holds under that statement's id.
 * A single Solution instance is overwritten for every result. performReset and close release
 * whichever iterators are open.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.QueryMappingDictionary;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.describe.DescribeStrategy;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.plan.eval.operator.DescribeOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.query.DefaultQueryFactory;
import com.selrobex.drasator.query.QueryFactory;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.Datasets;

import shadow.com.google.common.google.common.collect.ImmutableSet;

final class DescribeOperatorImpl extends AbstractUnaryOperator implements DescribeOperator {

	private final QueryFactory mQueryFactory;
	private final Dataset mQueryDataset;
	/**
	 * Statements for the value being described now; it starts empty so the first computeNext call
	 * falls through and pulls an argument solution.
	 */
	private CloseableIterator<Statement> mDescribeStatements = CloseableIterator.empty();
	/**
	 * Reused for every emitted row, so a caller holding a previous result sees it overwritten by
	 * the next call.
	 */
	private final Solution mSolution;

	/**
	 * Variable ids of the argument in getVars order, and every one of them is tried for each
	 * argument solution.
	 */
	private final int[] mArgVars;
	private Solution mArgSolution;
	/**
	 * Position of the next variable to describe in mArgSolution; a value equal to mArgVars.length
	 * means the current argument solution is used up.
	 */
	private int mIndex;
	private final DescribeStrategy mStrategy;

	private final int mSubject;
	private final int mPredicate;
	private final int mObject;
	private final int mContext;
	/**
	 * Quads read from the index for the statement emitted last, used only when
	 * mEdgePropertiesEnabled is set.
	 */
	private CloseableIterator<Quad> mEdgeProperties = CloseableIterator.empty();
	private final boolean mEdgePropertiesEnabled;


	DescribeOperatorImpl(final ExecutionContext theExecutionContext,
	                            final Operator theArg,
	                            final DescribeStrategy theStrategy,
	                            final int theSubj,
	                            final int thePred,
	                            final int theObj,
	                            final int theContext) {
		super(theExecutionContext, theArg);
		QueryDataset aDataset = theExecutionContext.getCachedActiveGraph().getQueryDataset();
		mQueryFactory = new DefaultQueryFactory(
			theExecutionContext.getConnection(),
			theExecutionContext.getServiceRegistry(),
			theExecutionContext.getOptions(),
			theExecutionContext.getMemoryContext(),
			() -> ExecutionMonitor.cancellable("Describe query", theExecutionContext.getMonitor()));
		// Rebuilds the active graph's default and named graphs as a Dataset, so strategy queries
		// run against the same graphs as the enclosing query.
		mQueryDataset = Datasets.builder()
		                        .defaultGraphs(aDataset.getDefaultGraphs())
		                        .namedGraphs(aDataset.getNamedGraphs())
		                        .build();

		mStrategy = theStrategy;
		mSubject = theSubj;
		mPredicate = thePred;
		mObject = theObj;
		mContext = theContext;
		// The context variable is bound into the solution only when theContext is non-negative.
		mSolution = theExecutionContext.getSolutionFactory()
		                               .variables(theContext >= 0 ? ImmutableSet.of(theSubj, thePred, theObj, theContext) :
		                                          ImmutableSet.of(theSubj, thePred, theObj))
		                               .newSolution();
		mArgVars = theArg.getVars()
		                 .stream()
		                 .mapToInt(i -> i)
		                 .toArray();
		// Starting at the end forces the first computeNext to fetch an argument solution before
		// describing anything.
		mIndex = mArgVars.length;
		mEdgePropertiesEnabled = theExecutionContext.getOptions().get(DatabaseOptions.EDGE_PROPERTIES.asOption());
	}

	@Override
	public AbstractUnaryOperator copyForArgument(final Operator theArg) {
		return new DescribeOperatorImpl(mExecutionContext, theArg, mStrategy, mSubject, mPredicate, mObject, mContext);
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		checkCanceled();
		while (true) {
			// The pending quads for the last statement are drained first, so each statement is
			// followed directly by its edge properties.
			if (mEdgePropertiesEnabled){
				if (mEdgeProperties.hasNext()) {
					return setSolution(mEdgeProperties.next());
				}
				mEdgeProperties.close();
			}

			if (mDescribeStatements.hasNext()) {

				if (mEdgePropertiesEnabled){
					Statement aStmt = mDescribeStatements.next();
					// The statement's id is the lookup key in the first index position, and the
					// next two positions are passed as 0.
					long aStmtId = getExecutionContext().getMappings().getID(aStmt);
					IndexReader aReader = getExecutionContext().getReader();
					// A default-graph statement is searched with NO_CONTEXT; otherwise its context
					// is added to the mappings, which may create an id, and used.
					QuadContexts aContexts =  (aStmt.context()!= Values.DEFAULT_GRAPH) ? QuadContexts.of(getExecutionContext().getMappings().add(aStmt.context())) : QuadContexts.NO_CONTEXT;

					mEdgeProperties = Indexes.find(getExecutionContext().getMonitor(), aReader, aStmtId, 0l, 0l, aContexts);
					// The statement is returned before its properties; the next call drains
					// mEdgeProperties.
					return setSolution(aStmt);
				}else{
					return setSolution(mDescribeStatements.next());
				}
			}
			else {
				mDescribeStatements.close();
			}

			if (mIndex < mArgVars.length) {
				// For example, with argument vars [3, 7], where 3 is bound to id 12 and 7 is
				// unbound (0), id 12 is described, index 1 is skipped, and then the next argument
				// solution is read.
				final long valId = mArgSolution.get(mArgVars[mIndex++]);
				if (valId != 0) {
					mDescribeStatements = describe(valId);
				}
			}
			else if (mArg.hasNext()) {
				mArgSolution = mArg.next();
				mIndex = 0;
			}
			else {
				return endOfData();
			}
		}
	}

	private CloseableIterator<Statement> describe(final long theValId) throws OperatorException {
		final Value aVal = getMappings().getValue(theValId);
		// Only resources are described; any other value, such as a literal, yields no statements.
		if (aVal instanceof Resource) {
			try {
				return CloseableIterator.toCloseable(mStrategy.describe(mQueryFactory, mQueryDataset, (Resource) aVal));
			}
			catch (DrasatorException e) {
				throw new OperatorException("Unexpected error thrown while evaluating a DESCRIBE operator", e);
			}
		}
		else {
			return CloseableIterator.empty();
		}
	}

	/**
	 * Every term goes through add, because described statements can hold values that are not yet
	 * in the query's dictionary; a default-graph context becomes -1.
	 */
	private Solution setSolution(final Statement theNext) throws OperatorException {
		final MappingDictionary aDictionary = getMappings();
		assert aDictionary instanceof QueryMappingDictionary: "DESCRIBE operators can generate new constants too, must use a query-local dictionary";
		mSolution.set(mSubject, aDictionary.add(theNext.subject()));
		mSolution.set(mPredicate, aDictionary.add(theNext.predicate()));
		mSolution.set(mObject, aDictionary.add(theNext.object()));
		mSolution.set(mContext,
		              theNext.context() != Values.DEFAULT_GRAPH ? aDictionary.add(theNext.context()) : -1L);
		return mSolution;
	}

	/**
	 * Quad positions are already ids, so they are copied without any dictionary lookup.
	 */
	private Solution setSolution(final Quad theNext) throws OperatorException {
		final MappingDictionary aDictionary = getMappings();
		assert aDictionary instanceof QueryMappingDictionary: "DESCRIBE operators can generate new constants too, must use a query-local dictionary";
		mSolution.set(mSubject, theNext.getX());
		mSolution.set(mPredicate, theNext.getY());
		mSolution.set(mObject, theNext.getZ());
		mSolution.set(mContext, theNext.getContext());
		return mSolution;
	}

	@Override
	public void accept(final OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	protected void performReset() throws OperatorException {
		super.performReset();
		// The index is set back to the end so that the next call fetches a fresh argument
		// solution, and both iterators are closed and replaced with empty ones.
		mIndex = mArgVars.length;
		mDescribeStatements.close();
		mDescribeStatements = CloseableIterator.empty();
		if (mEdgePropertiesEnabled) {
			mEdgeProperties.close();
			mEdgeProperties = CloseableIterator.empty();
		}
	}

	@Override
	public final void close() throws OperatorException {
		if (mEdgePropertiesEnabled) {
			mEdgeProperties.close();
		}
		mDescribeStatements.close();
		super.close();
	}
}
