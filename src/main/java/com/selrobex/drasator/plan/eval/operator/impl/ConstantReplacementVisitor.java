/*
 * Rewrites an executable operator tree so that marker constants take values recorded with map.
 * Callers record pairs, call replace, and call reset before reuse; reset clears both the mapping
 * and the expression replacer's flags. Each visit leaves its subtree's result in mOperator. That
 * result is the original operator after reset when nothing changed, a rebuilt copy when a term,
 * expression or child changed, or null when the subtree is unsupported. The mapping grows from the
 * empty object to a Singleton on the first add, then to a hash-backed General.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.ObjectLongHashMap;
import com.carrotsearch.hppc.ObjectLongMap;
import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.operator.BinaryOperator;
import com.selrobex.drasator.plan.eval.operator.BindJoinOperator;
import com.selrobex.drasator.plan.eval.operator.BindOperator;
import com.selrobex.drasator.plan.eval.operator.BindsVariables;
import com.selrobex.drasator.plan.eval.operator.FilterOperator;
import com.selrobex.drasator.plan.eval.operator.GroupByOperator;
import com.selrobex.drasator.plan.eval.operator.JoinOperator;
import com.selrobex.drasator.plan.eval.operator.MinusOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.ProjectionOperator;
import com.selrobex.drasator.plan.eval.operator.PropertyPathOperator;
import com.selrobex.drasator.plan.eval.operator.ScanOperator;
import com.selrobex.drasator.plan.eval.operator.SingletonOperator;
import com.selrobex.drasator.plan.eval.operator.StringRenderer;
import com.selrobex.drasator.plan.eval.operator.UnaryOperator;
import com.selrobex.drasator.plan.eval.vector.BatchOperator;
import com.selrobex.drasator.plan.eval.vector.BatchToSolutionOp;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableMap;

/**
 * Operator-tree visitor that replaces marker constants with concrete values encoded by the operator framework {@link MappingDictionary}.
 * 
 */

public class ConstantReplacementVisitor extends TransformingOperatorVisitor implements OperatorConstantReplacer {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConstantReplacementVisitor.class);

	/**
	 * Shared empty mapping: it maps nothing, and its add returns a new Singleton, so the first
	 * recorded pair replaces this object.
	 */
	private final Mapping mEmpty = new Mapping() {
		@Override
		public MarkerConstant map(final MarkerConstant theConstant) {
			return null;
		}

		@Override
		public Mapping add(final MarkerConstant theVar, final long theValue) {
			return new Singleton(theVar, theValue);
		}

		@Override
		public void forEach(final BiConsumer<MarkerConstant, Long> consumer) {
			// intentionally blank
		}
	};

	/**
	 * A mapping from a set of query terms to replace with values given by the encoded dictionary {@link #mDictionary}.
	 */
	private Mapping mTermToConstant = mEmpty;

	/**
	 * The current dictionary encoding used.
	 */
	private final MappingDictionary mDictionary;

	/**
	 * The expression replacement transformer used to facilitate the rewrite of terms to actual values.
	 */
	private final ExpressionReplacer mExprReplacer = new ExpressionReplacer();

	/**
	 * Create a new {@link ConstantReplacementVisitor} associated with the given {@link MappingDictionary}.
	 * 
	 * @param theDictionary   the current dictionary
	 */
	public ConstantReplacementVisitor(final MappingDictionary theDictionary) {
		mDictionary = theDictionary;
	}

	/* (non-Javadoc)
	 * @see com.selrobex.drasator.plan.eval.operator.impl.OperatorConstantReplacer#map(com.selrobex.drasator.plan.eval.operator.impl.MarkerConstant, long)
	 */
	@Override
	public ConstantReplacementVisitor map(final MarkerConstant theOld, final long theNewValue) {
		// The field must be reassigned because add can return a different Mapping object, as when
		// empty becomes Singleton or Singleton becomes General.
		mTermToConstant = mTermToConstant.add(theOld, theNewValue);
		return this;
	}

	/* (non-Javadoc)
	 * @see com.selrobex.drasator.plan.eval.operator.impl.OperatorConstantReplacer#reset()
	 */
	@Override
	public ConstantReplacementVisitor reset() {
		mTermToConstant = mEmpty;
		mExprReplacer.reset();
		return this;
	}

	/* (non-Javadoc)
	 * @see com.selrobex.drasator.plan.eval.operator.impl.OperatorConstantReplacer#replace(com.selrobex.drasator.plan.eval.operator.Operator)
	 */
	@Override
	public Operator replace(final Operator theRoot) {
		try {
			Operator result = transform(theRoot, this);
			// A null result means some subtree could not be rewritten and was closed on the way;
			// callers must handle null rather than an operator.
			if (result == null && LOGGER.isTraceEnabled()) {
				LOGGER.trace("Unable to replace constants in the executable operator{}{}", System.lineSeparator(), StringRenderer.toString(theRoot));
			}
			return result;
		} catch (Throwable e) {
			// With assertions disabled this goes on to close theRoot, passing any close failures
			// to e.addSuppressed, and rethrows the original error.
			assert false : "unexpected error during constant replacement: " + e.getMessage();
			AutoCloser.close(e::addSuppressed, theRoot);
			throw e;
		}
	}

	@Override
	protected void defaultVisit(final Operator theOp) {
		// A null mOperator is the failure signal, and the parent visits check it before using
		// their child result.
		theOp.close();
		mOperator = null;
	}

	@Override
	protected void defaultVisit(final BatchOperator theOp) {
		LOGGER.trace("Constant replacement is not supported for BatchOperators.");
		theOp.close();
		mOperator = null;
	}

	/**
	 * Non-marker terms and unmapped markers come back as the same instance, so the visits detect a
	 * change by identity (==) rather than equals.
	 */
	private QueryTerm replace(final QueryTerm theQueryTerm) {
		if (theQueryTerm instanceof MarkerConstant) {
			MarkerConstant aNew = mTermToConstant.map((MarkerConstant)theQueryTerm);
			if (aNew != null) {
				return aNew;
			}
		}
		return theQueryTerm;
	}

	@Override
	public void visit(final ScanOperator theOp) {
		QueryTerm aFirst = replace(theOp.getSubject());
		QueryTerm aSecond = replace(theOp.getPredicate());
		QueryTerm aThird = replace(theOp.getObject());
		QueryTerm aContext = replace(theOp.getContext());

		// If all four terms are the identical objects, the scan is reused after a reset instead of
		// being copied.
		if (aFirst == theOp.getSubject() && aSecond == theOp.getPredicate() && aThird == theOp.getObject() && aContext == theOp.getContext()) {
			theOp.reset();
			mOperator = theOp;
		}
		else {
			// Each scan kind is rebuilt from the terms it uses: IndexScan takes all four,
			// BinaryIndexScan drops the object, UnaryIndexScan keeps subject and context,
			// ContextIndexScan keeps only the context.
			if (theOp instanceof IndexScan) {
				mOperator = ((IndexScan) theOp).copyForTerms(aFirst, aSecond, aThird, aContext);
			}
			else if (theOp instanceof BinaryIndexScan) {
				mOperator = ((BinaryIndexScan) theOp).copyForTerms(aFirst, aSecond, aContext);
			}
			else if (theOp instanceof UnaryIndexScan) {
				mOperator = ((UnaryIndexScan) theOp).copyForTerm(aFirst, aContext);
			}
			else if (theOp instanceof ContextIndexScan) {
				mOperator = ((ContextIndexScan) theOp).copyForTerms(aContext);
			}
			else {
				mOperator = null;
			}

			assert mOperator != null;
			Preconditions.checkState(mOperator != theOp, "Term replacement should have yielded a different scan object");

			// The copy replaces the original scan, so the original is closed here.
			theOp.close();
		}
	}

	@Override
	public void visit(PropertyPathOperator theOp) {
		// TODO: we don't support replacement of marker constants in property paths yet
		mOperator = null;
		theOp.close();
	}

	@Override
	public void visit(final BindOperator theOp) {
		// The child is rewritten first, and the bindings are processed only if it succeeded.
		theOp.getArg().accept(this);
		if (mOperator != null) {
			ImmutableMap<Integer, Expression> aBindings = theOp.getBindings();
			ImmutableMap.Builder<Integer, Expression> aNewBindings = ImmutableMap.builder();
			boolean aReplace = false;

			for (Map.Entry<Integer, Expression> aEntry : aBindings.entrySet()) {
				// The replacer's flag is shared across calls, so it is read into aReplace and
				// cleared after each binding to keep one expression's state from leaking into the
				// next.
				Expression aExpr = mExprReplacer.replaceIn(aEntry.getValue());

				if (aExpr == null) {
					// The rewritten child is closed because no BindOp will take ownership of it.
					mOperator.close();
					mOperator = null;
					return;
				}
				aReplace |= mExprReplacer.replacedConstant();
				mExprReplacer.resetReplacedConstant();

				aNewBindings.put(aEntry.getKey(), aExpr);
			}

			// Reuse needs both the identical child and no binding changed; otherwise a new BindOp
			// takes the rebuilt bindings.
			if (mOperator == theOp.getArg() && !aReplace) {
				theOp.reset();
				mOperator = theOp;
			}
			else {
				mOperator = new BindOp(theOp.getExecutionContext(), mOperator, aNewBindings.build(), theOp.getSortType());
				// The old BindOp is closed without its child, which now belongs to the new
				// operator.
				theOp.closeNonRecursively();
			}
		}
	}

	@Override
	public void visit(final GroupByOperator theOp) {
		theOp.getArg().accept(this);
		if (mOperator != null) {
			if (mOperator != theOp.getArg()) {
				// Group-by carries no expressions here, so only a changed child forces a copy.
				mOperator = theOp.copyForArgument(mOperator);
				theOp.closeNonRecursively();
			}
			else {
				theOp.reset();
				mOperator = theOp;
			}
		}
	}

	@Override
	public void visit(final FilterOperator theOp) {
		theOp.getArg().accept(this);
		if (mOperator != null) {
			Expression constraint = mExprReplacer.replaceIn(theOp.getConstraint());
			if (constraint == null) {
				mOperator.close();
				mOperator = null;
				return;
			}

			// The reuse test reads the flag set by the replaceIn call just above for this filter's
			// constraint.
			if (mOperator == theOp.getArg() && !mExprReplacer.replacedConstant()) {
				mOperator = theOp;
				mOperator.reset();
			}
			else {
				mOperator = new FilterOp(theOp.getExecutionContext(), mOperator, constraint);
				theOp.closeNonRecursively();
				// The flag is cleared so the next visit starts without this filter's replacement
				// recorded.
				mExprReplacer.resetReplacedConstant();
			}
		}
	}

	private ProjectionOperator replaceInProjection(final ProjectionOperator theOp) {
		// The projection's expressions are flattened into one element list. Only marker sources
		// are looked up. If none changes, theOp itself is returned, so the identity check in visit
		// still detects no change.
		List<ProjectionElement> aElements = new ArrayList<>(theOp.getProjection().size());
			boolean aReplaced = false;
		for (ProjectionExpression aExpr : theOp.getProjection()) {
			for (ProjectionElement aElement : aExpr) {
				if (aElement.getProjectionSource() instanceof MarkerConstant) {
					QueryTerm aOldConstant = aElement.getProjectionSource();
					QueryTerm aNewConstant = replace(aOldConstant);
					if (aNewConstant != aOldConstant) {
						aElements.add(ProjectionElement.of(
								((MarkerConstant)aNewConstant),
								aElement.getProjectionTarget()));
						aReplaced = true;
					}
					else {
						aElements.add(aElement);
					}
				}
				else {
					aElements.add(aElement);
				}
			}
		}
		// The new projection still points at the old child; visit swaps in the rewritten child
		// through copyForArgument when it changed.
		return aReplaced
				? new SingleProjectionOp(theOp.getExecutionContext(), theOp.getArg(), Projection.project(new ProjectionExpression(aElements)), theOp.getSortType())
				: theOp;
	}

	@Override
	public void visit(final ProjectionOperator theOp) {
		// Multiplexed projections are not rewritten; they are closed and the result is null.
		if (theOp.getProjection().isMultiplexed()) {
			defaultVisit(theOp);
			return;
		}
		theOp.getArg().accept(this);
		if (mOperator != null) {
			final ProjectionOperator replaced = replaceInProjection(theOp);
				if (mOperator != theOp.getArg()) {
				mOperator = replaced.copyForArgument(mOperator);
			}
				else {
					mOperator = replaced;
					mOperator.reset();
				}
			}
	}

	@Override
	public void visit(final SingletonOperator theOp) {
		// A singleton holds no terms, so it is always reused after a reset.
		theOp.reset();
		mOperator = theOp;
	}

	@Override
	protected void unaryVisit(final UnaryOperator theOp) {
		// Unary and binary operators that bind variables are not rewritten by the generic path;
		// they fail through defaultVisit.
		if (theOp instanceof BindsVariables) {
			defaultVisit(theOp);
		}
		else {
			super.unaryVisit(theOp);
		}
	}

	@Override
	protected void binaryVisit(final BinaryOperator theOp) {
		if (theOp instanceof BindsVariables) {
			defaultVisit(theOp);
		}
		else {
			super.binaryVisit(theOp);
		}
	}

	@Override
	public void visit(final JoinOperator theOp) {
		// The condition is rewritten before either child, and its flag is captured and cleared so
		// that the child visits start clean.
		Expression condition = theOp.getCondition() != null ? mExprReplacer.replaceIn(theOp.getCondition()) : null;
		final boolean conditionReplaced = mExprReplacer.replacedConstant();
		mExprReplacer.resetReplacedConstant();
			// try left
			theOp.getLeftArg().accept(this);

			if (theOp instanceof BindJoinOperator) {
				BindJoinOperator bj = (BindJoinOperator) theOp;
				if (mOperator != null) {
					Operator left = mOperator;
					boolean leftChanged = mOperator != theOp.getLeftArg();

					// For a bind join the right side is a plan node, not an operator, so markers
					// are replaced there with PlanNodeVarReplacer, and a change is detected with
					// equals rather than identity.
					PlanNode right = bj.getRightNode();
					// TODO: this should be done through a tree visitor
					// TODO: just send along the opterator we pushed down, rather than deal with the node
					final PlanNodeVarReplacer replacer = new PlanNodeVarReplacer();
					// Every recorded pair is passed on, built with the execution context's
					// mappings rather than mDictionary.
					mTermToConstant.forEach((k,v) -> replacer.term(k, new MarkerConstant(k.getVarName(), v, theOp.getExecutionContext().getMappings())));

					PlanNode rightReplaced = replacer.replace(right);
					boolean rightChanged = !rightReplaced.equals(right);
					if (!leftChanged && !rightChanged && !conditionReplaced) {
						theOp.reset();
						mOperator = theOp;
					}
					else {
						if (!rightChanged) {
							// When only the left side or the condition changed, the right node is
							// kept and only the left argument is swapped.
							mOperator = bj.copyForLeftArgument(left, condition, !conditionReplaced);
					}
					else {
							mOperator = bj.copyForArguments(left, rightReplaced, condition);
						}
					}
				}
			}
			// else case
			else {
				// For a plain join the right side is visited only after the left succeeded. If the
				// right fails, the rewritten left is closed and mOperator stays null.
				if (mOperator != null) {
					final Operator left = mOperator;
					boolean leftChanged = mOperator != theOp.getLeftArg();

					// try right
					theOp.getRightArg().accept(this);
					if (mOperator != null) {
						final Operator right = mOperator;
						// Reuse needs both sides identical and an unchanged condition; any
						// difference builds a new join from the rewritten sides.
						if (!leftChanged && right == theOp.getRightArg() && !conditionReplaced) {
							mOperator = theOp;
							mOperator.reset();
		}
		else {
							mOperator = theOp.copyForArguments(left, right, condition, true);
						}
					}
					else {
						left.close();
					}
				}
			}
			// Cleared again so that no flag from this join's condition reaches the parent visit.
			mExprReplacer.resetReplacedConstant();
	}

	@Override
	public void visit(BatchToSolutionOp op) {
		defaultVisit(op);
	}

	@Override
	public void visit(final MinusOperator minus) {
		// BindMinusOp is unsupported and fails through defaultVisit; other minus operators use the
		// superclass handling.
		if (minus instanceof BindMinusOp) {
			defaultVisit(minus);
		}
		else {
			super.visit(minus);
		}
	}

	@Override
	public void visit(final OperatorContainer container) {
		container.getOperator().accept(this);
		if (mOperator != null) {
			// A successful rewrite is wrapped in a new AdaptiveOperatorContainer; a null result
			// passes through unwrapped.
			mOperator = new AdaptiveOperatorContainer(mOperator);
		}
	}

	/**
	 * A replacer for solution fragments.
	 */
	private final class ExpressionReplacer extends ParentAwareExpressionVisitor {
		/**
		 * mFailure is cleared only by reset; while it is set, replaceIn returns null.
		 */
		private boolean mFailure = false;
		private boolean mReplacedConstant = false;

		void reset() {
			mFailure = false;
			mReplacedConstant = false;
		}

		public boolean replacedConstant() {
			return mReplacedConstant;
		}

		public void resetReplacedConstant() {
			mReplacedConstant = false;
		}

		Expression replaceIn(final Expression theExpr) {
			// Wrapping in a Root gives even a top-level marker a parent whose argument can be
			// swapped. For example, a constraint that is just a mapped marker comes back from
			// root.getArg() as the new constant.
			Root root = new Root(theExpr);
			root.accept(this);
			return mFailure ? null : root.getArg();
		}

		@Override
		public void visit(final Constant theConstant) {
			if (theConstant instanceof MarkerConstant) {
				QueryTerm aNewConstant = ConstantReplacementVisitor.this.replace(theConstant);
				if (aNewConstant != theConstant) {
					mReplacedConstant = true;
					// The parent swaps the marker for the new constant in place, and the flag
					// tells the caller a rebuild is needed.
					getParent().replaceArg(theConstant, aNewConstant);
				}
			}
		}
	}

	/**
	 * The three mappings share this contract: map returns null for an unknown constant, and add
	 * returns the mapping to keep using.
	 */
	private interface Mapping {
		MarkerConstant map(MarkerConstant theConstant);
		Mapping add(MarkerConstant theConstant, long theValue);
		void forEach(BiConsumer<MarkerConstant, Long> consumer);
	}

	private final class Singleton implements Mapping {
		private final MarkerConstant mConstant;
		private long mVal;

		Singleton(final MarkerConstant theConstant, final long theVal) {
			mConstant = theConstant;
			mVal = theVal;
		}

		@Override
		public MarkerConstant map(final MarkerConstant theVar) {
			return theVar.equals(mConstant)
							? new MarkerConstant(mConstant.getVarName(), mVal, mDictionary)
							: null;
		}

		@Override
		public Mapping add(final MarkerConstant theVar, final long theValue) {
			// The value is updated first so that re-adding the same constant carries the new
			// value. For example, Singleton(c,5).add(c,7) returns a General holding just c→7,
			// since both puts use the same key.
			if (theVar.equals(mConstant)) {
				mVal = theValue;
			}
			return new General()
											.add(mConstant, mVal)
											.add(theVar, theValue);
		}

		@Override
		public void forEach(final BiConsumer<MarkerConstant, Long> consumer) {
			consumer.accept(mConstant, mVal);
		}
	}

	private final class General implements Mapping {
		/**
		 * Initial capacity 4 suits the few markers usually recorded; the hash map grows past that.
		 */
		private final ObjectLongMap<MarkerConstant> mMap = new ObjectLongHashMap<MarkerConstant>(4);

		@Override
		public MarkerConstant map(final MarkerConstant theConstant) {
			// getOrDefault returns -3 for an absent key, and map treats -3 as no mapping,
			// returning null.
			long val = mMap.getOrDefault(theConstant, -3);
			return val != -3
							? new MarkerConstant(theConstant.getVarName(), val, mDictionary)
							: null;
		}

		@Override
		public Mapping add(final MarkerConstant theConstant, final long theValue) {
			mMap.put(theConstant, theValue);
			return this;
		}

		@Override
		public void forEach(final BiConsumer<MarkerConstant, Long> consumer) {
			// Pairs are visited in the hash map's iteration order, not in the order they were
			// added.
			for (ObjectLongCursor<MarkerConstant> cursor : mMap) {
				consumer.accept(cursor.key, cursor.value);
			}
		}
	}
}
