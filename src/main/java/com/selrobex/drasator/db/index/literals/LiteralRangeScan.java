/*
 * Runs a literal range lookup as a query-plan service node: it finds the literal index entries
 * between an optional lower and upper bound and binds each entry's ID to one result variable. The
 * bounds and result variable are also written into the node's body as scans over a shared
 * blank-node subject, so the plan sees them as ordinary patterns. At evaluation the index supplies
 * a sorted range, and an iterator drops entries that an exclusive bound rules out. Cardinality
 * estimates come from the same index and bounds, and the nested builder rebuilds an equal node
 * from the stored bounds.
 */
package com.selrobex.drasator.db.index.literals;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.util.Comparator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

public final class LiteralRangeScan extends PlanNodeBodyServiceQuery {

	public static final String NAME = "LiteralRangeScan";

	/**
	 * Predicate IRIs for the body's scans, one for each bound kind (inclusive or exclusive, lower
	 * or upper) and one for the result variable.
	 */
	public static final IRI LITERAL_RANGE = Values.iri("tag:drasator:index:literals");
	public static final IRI LOWER_BOUND_EXCL = Values.iri("tag:drasator:index:lowerExcl");
	public static final IRI UPPER_BOUND_EXCL = Values.iri("tag:drasator:index:upperExcl");
	public static final IRI LOWER_BOUND_INCL = Values.iri("tag:drasator:index:lowerIncl");
	public static final IRI UPPER_BOUND_INCL = Values.iri("tag:drasator:index:UpperIncl");
	public static final IRI RESULT = Values.iri("tag:drasator:index:result");
	
	/**
	 * A null bound means that side of the range is open; the bound's term may also be a variable,
	 * which evaluation treats as open too.
	 */
	private final RangeBound mLowerBound;
	private final RangeBound mUpperBound;
	private final int mResultVar;

	
	private LiteralRangeScan(final RangeBound lb, final RangeBound ub, final int resultVar) {
		super(LITERAL_RANGE, scopeOf(lb, ub, resultVar));
		
		mLowerBound = lb;
		mUpperBound = ub;
		mResultVar = resultVar;
	}

	/**
	 * Builds the body scope: one scan per non-null bound, whose predicate records the bound kind,
	 * then a final scan that always binds the result variable.
	 */
	private static ScopeNode scopeOf(final RangeBound lb, final RangeBound ub, final int resultVar) {

		// One blank node is the subject of every scan, so together they describe a single range
		// request.
		final QueryTerm subject = Expressions.constant(Values.bnode());
		ScopeNode.ScopeNodeBuilder builder = PlanNodes.scope();
		
		if (lb != null) {
			builder = builder.addScan(PlanNodes.scan(
					  subject
					, lb.isInclusive() ? Expressions.constant(LOWER_BOUND_INCL) : Expressions.constant(LOWER_BOUND_EXCL)
					, lb.getBound()));
		}
		
		if (ub != null) {
			builder = builder.addScan(PlanNodes.scan(
					  subject
					, ub.isInclusive() ? Expressions.constant(UPPER_BOUND_INCL) : Expressions.constant(UPPER_BOUND_EXCL)
					, ub.getBound()));
		}
		
		return builder.addScan(PlanNodes.scan(
				  subject
				, Expressions.constant(RESULT)
				, Expressions.variable(resultVar)
				)).build();
	}
	
	static LiteralRangeScan create(final RangeBound lb, final RangeBound ub, final int resultVar) {
		return new LiteralRangeScan(lb, ub, resultVar);
	}
	
	@Override
	public PlanNodeBodyServiceQueryBuilder toBuilder() {
		return new LiteralRangeScanBuilder(mLowerBound, mUpperBound, mResultVar).body(body());
	}
	
	@Override
	public SolutionIterator<?> evaluate(final ExecutionContext theContext, final Operator theOp, final PlanVarInfo theVarInfo) throws OperatorException {
		
		// Evaluation needs a connection that exposes the literal index; otherwise it fails with an
		// OperatorException.
		ConnectableLiteralIndexConnection conn = theContext.getConnection().as(ConnectableLiteralIndexConnection.class).orElseThrow(() -> new OperatorException("Literal index is disabled"));
		LiteralIndex literalIndex = conn.getLiteralIndex();
		
		// Refuses to run on a DIRTY index because its entries may not match the data.
		if (literalIndex.getState() == LiteralIndexState.DIRTY) {
			throw new OperatorException("The literal index is not up-to-date, results may not be correct");
		}
		
		final SolutionFactory<?> factory = theContext.getSolutionFactory().variables(getAssuredVars());
		// Both are null when the bound is absent or not a constant; the range is then open on that
		// side and that side is not filtered.
		final Literal lb = asLiteral(mLowerBound);
		final Literal ub = asLiteral(mUpperBound);
		
		try {
			
			Comparator<Literal> comparator = LiteralComparator.asLiteralComparator(true);
			// The filtering below tests only the leading entries against lb and only the final
			// entry against ub, so it relies on the range arriving in ascending comparator order.
			final CloseableIterator<LiteralEntry> literals = literalIndex.range(lb, ub);
			return new SolutionIterator<Solution>() {
				// A single Solution is reused and overwritten for every result, so a caller must
				// read it before advancing.
				private Solution mNext = factory.newSolution();
				// One-entry lookahead: an entry is emitted only once a later entry arrives, so the
				// last entry of the range can be held back for the upper-bound test.
				private LiteralEntry mLast = null;
				private boolean mReady = false;
				// Each predicate filters only for an exclusive bound; an inclusive or open bound
				// passes everything.
				private Predicate<Literal> mLowerPredicate = lb != null && !mLowerBound.isInclusive()
					  ? l -> comparator.compare(l, lb) > 0 /* lower exclusive */
					  : l -> true; // if null or inclusive then nothing to filter;
					  private Predicate<Literal> mUpperPredicate = ub != null && !mUpperBound.isInclusive()
					  ? l -> comparator.compare(l, ub) < 0 /* upper exclusive */
					  : l -> true; // if null or inclusive then nothing to filter
				@Override
				public SortType getSortType() {
					return SortType.UNSORTED;
				}

				@Override
				public void close() throws RuntimeException {
					literals.close();
				}

				@Override
				public boolean hasNext() {
					if (mReady) {
						return true;
					}
					while (true) {
						// Once the range is exhausted, the buffered entry is emitted only if the
						// upper predicate accepts it, which drops a final entry equal to an
						// exclusive upper bound.
						if (!literals.hasNext()) {
							if (mLast != null && mUpperPredicate.test(mLast.getLiteral())) {
								mNext.set(mResultVar, mLast.getID());
								mLast = null;
								mReady = true;
								return true;
							} 
							else {
								mLast = null;
								return false;
							}
						}

						LiteralEntry entry = literals.next();

						Literal literal = entry.getLiteral();
						// Skips entries at or below an exclusive lower bound; these can only occur
						// at the start of the sorted range.
						if (!mLowerPredicate.test(literal)) {
							continue;
						}
						// After one entry passes, every later entry is larger, so the lower test
						// is switched off.
						mLowerPredicate = l -> true; // just do it once
						
						// Emits the previously buffered entry and buffers the current one. For the
						// exclusive range (a, c) over entries a, b, c: a is skipped, b is
						// buffered, c arrives so b is emitted and c is buffered, then at the end c
						// fails the upper test and iteration stops.
						if (mLast != null) {
							mNext.set(mResultVar, mLast.getID());
							mLast = entry;
							mReady = true;
							return true;
						}
						
						mLast = entry;
					}
				}

				@Override
				public Solution next() {
					if (!hasNext()) {
						throw new NoSuchElementException();
					}
					// Clears the flag so the next hasNext call advances instead of returning the
					// same solution again.
					mReady = false;
					return mNext;
				}
			};
		}
		catch (IndexException e) {
			// Index failures while opening the range are rethrown as OperatorException.
			throw new OperatorException(e);
		}
	}

	@Override
	public String toString() {
		return String.format("LiteralRangeScan[%s, %s) -> %s", lowerBoundStr(), upperBoundStr(), mResultVar);
	}

	@Override
	public String explain(PlanVarInfo varInfo, QueryTermRenderer renderer) {
		return String.format("LiteralRangeScan[%s, %s) -> %s", lowerBoundStr(), upperBoundStr(), varInfo.getName(mResultVar));
	}
	
	/**
	 * An open lower bound renders as "-inf" and an open upper bound as "inf".
	 */
	private String lowerBoundStr() {
		return mLowerBound == null ? "-inf" : mLowerBound.getBound().toString();
	}
	
	private String upperBoundStr() {
		return mUpperBound == null ? "inf" : mUpperBound.getBound().toString();
	}

	private Literal asLiteral(RangeBound bound) {
		// A constant bound's value is cast to Literal; a variable bound yields null and is treated
		// as open.
		return bound != null && bound.getBound().isConstant() ? (Literal) bound.getBound().getValue().value() : null;
	}

	@Override
	public Cardinality estimateCardinality(ConnectableConnection conn, Options theOptions) {
		
		// Fails with an OperatorException when the connection has no literal index.
		ConnectableLiteralIndexConnection idxConn = conn.as(ConnectableLiteralIndexConnection.class).orElseThrow(() -> new OperatorException("Literal index is not enabled"));
		LiteralIndex literalIndex = idxConn.getLiteralIndex();
		
		// Estimates over the same constant bounds that evaluation would use, open on any side
		// where the bound is null or a variable.
		return literalIndex.estimate(asLiteral(mLowerBound), asLiteral(mUpperBound));
	}
	
	@Override
	public Cardinality estimateJoinCardinality(ConnectableConnection conn, Options options, PlanNode joined) {
		if (joined instanceof ScanNode) {
			ScanNode scan = (ScanNode) joined;
			// Only a scan whose object is this node's result variable takes the range estimate;
			// other joins fall back to the parent's estimate.
			if (mResultVar == scan.getObject().getName()) {
				/*
				 * join on the newly bound object -- in this case a good
				 * estimate is simply the range cardinality
				 *
				 * any additional estimate here will take into consideration
				 * the join cardinality and its a bit more complex to estimate
				 */
				return estimateCardinality(conn, options);
			}
		}

		return super.estimateJoinCardinality(conn, options, joined);
	}
	
	
	/**
	 * Holds the bounds and result variable so that build() can recreate the node; toBuilder() sets
	 * its body.
	 */
	private final static class LiteralRangeScanBuilder extends PlanNodeBodyServiceQueryBuilder {
		private final RangeBound mLowerBound;
		private final RangeBound mUpperBound;
		private final int mResultVar;
		
		LiteralRangeScanBuilder(RangeBound theLowerBound, RangeBound theUpperBound, int theResultVar) {
			mLowerBound = theLowerBound;
			mUpperBound = theUpperBound;
			mResultVar = theResultVar;
		}
		
		@Override
		public PlanNodeBodyServiceQuery build() {
			return new LiteralRangeScan(mLowerBound, mUpperBound, mResultVar);
		}
	}
	
}
