package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.LazyValues;
import com.selrobex.drasator.plan.eval.operator.BindOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionExtender;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.Function;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>Computes a series of new variables and their values from an argument iterator.</p>
 *
 */
public final class BindOp extends AbstractUnaryOperator implements BindOperator {

	private static final Logger LOGGER = LoggerFactory.getLogger(BindOp.class);

	/**
	 * A map from new variables to their expressions.
	 */
	private final ImmutableMap<Integer, Expression> mBindings;

	/**
	 * A cache of the 'solution' we evaluate the value expressions against.
	 */
	private final ValueSolution mValueSolution;

	private final SolutionExtender mExtender;

	private final Solution.VariableCursor mCursor = new Solution.VariableCursor();

	private final BindSkipping mSkipCxt;

	private final Solution mSkipTarget;
	private final Solution mSkipBound;

	/**
	 * The extender's solutions carry every argument variable plus every bound variable, matching
	 * getVars().
	 */
	public BindOp(ExecutionContext theContext, Operator theArg, ImmutableMap<Integer, Expression> theBindings, SortType theSortType) {
		super(theContext, theArg, theSortType);
		mBindings = theBindings;
		mValueSolution = new ValueSolution();
		// mayGenerateLazyValues() reads mBindings and mArg, so this call must come after both are
		// assigned.
		SolutionFactory<?> factory = getExecutionContext()
			.getSolutionFactory(mayGenerateLazyValues())
			.variables(theArg.getVars(), theArg.setsMultiplicity());
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("{} uses {}", getClass().getSimpleName(), factory.getClass().getSimpleName());
		}
		mExtender = factory.createSolutionExtender(Sets.union(theBindings.keySet(), theArg.getVars()));
		mSkipCxt = BindSkipping.forBind(theSortType, theArg.getSortType(), theBindings);
		// Separate one-variable solutions are needed only when the argument is skipped by a
		// different variable than BIND's sort key; otherwise they stay null.
		if (mSkipCxt.skipByArgVar()) {
			SolutionFactory<?> targetFactory = theContext.getSolutionFactory().variables(Set.of(mSkipCxt.getArgSortKey()));
			mSkipTarget = targetFactory.newSolution();
			mSkipBound = targetFactory.newSolution();
		}
		else {
			mSkipTarget = null;
			mSkipBound = null;
		}
	}

	@Override
	public AbstractUnaryOperator copyForArgument(Operator theArg) {
		return new BindOp(mExecutionContext, theArg, mBindings, mSortType);
	}

	@Override
	public String toString() {
		return "Bind(" + Joiner.on(',').withKeyValueSeparator(" AS ").join(mBindings) +')';
	}

	@Override
	public ImmutableMap<Integer, Expression> getBindings() {
		return mBindings;
	}

	@Override
	public Set<Integer> getVars() {
		return Sets.union(mBindings.keySet(), mArg.getVars());
	}

	@Override
	public Set<Integer> getBoundVars() {
		return mBindings.keySet();
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	private Solution extend(Solution theArgSolution) {
		return mExtender.extend(theArgSolution);
	}

	@Override
	protected Solution computeSkipTo(final Solution theSoln, final Solution theBound) throws OperatorException {
		// A constant sort value is the same in every output. If it is at or above the target, the
		// next argument solution already satisfies the skip; if it is below, no output ever can
		// and the operator ends. Zero means there is no constant.
		if (mSkipCxt.getConstant() != 0) {
			long target = theSoln.get(mSkipCxt.getSortKey());

			return target <= mSkipCxt.getConstant() && mArg.hasNext()
			       ? bind(mArg.next())
			       : endOfData();
		}

		// can't just skip the arg to this target if BIND sorts by
		// some other variable
		Solution target = theSoln;
		Solution bound = theBound;

		// Here the BIND sort variable holds the value of the argument's sort variable, so the
		// target value is moved into the argument's slot before skipping.
		if (mSkipCxt.getArgSortKey() != mSkipCxt.getSortKey()) {
			// the order by variable is different, so copy those values
			// into our skip target/bound

			mSkipTarget.set(mSkipCxt.getArgSortKey(), theSoln.get(mSkipCxt.getSortKey()));

			// A null bound is passed on unchanged.
			if (theBound != null) {
				mSkipBound.set(mSkipCxt.getArgSortKey(), theBound.get(mSkipCxt.getSortKey()));
				bound = mSkipBound;
			}

			target = mSkipTarget;
		}

		if (!mArg.skipTo(target, bound)) {
			return endOfData();
		}

		return bind(mArg.next());
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		if (getArg().hasNext()) {
			// Get the solution from the arg
			Solution aArgSolution = getArg().next();

			return bind(aArgSolution);
		}
		return endOfData();
	}

	/**
	 * Bindings are evaluated in the map's iteration order against the growing extended solution,
	 * so an expression can see variables bound by earlier entries.
	 */
	Solution bind(Solution theArgSolution) {
		Solution extended = extend(theArgSolution);

		for (Map.Entry<Integer, Expression> aEntry : mBindings.entrySet()) {
			// Set the value solution to be the arg solution.
			// We need to do this each iteration, because the argument could be replaced
			// in the solution as we evaluate each expression
			mValueSolution.set(extended, mExecutionContext.getMappings());

			Expression aValueProvider = aEntry.getValue();
			// The value is read straight into the cursor, then the cursor is renamed to the bound
			// variable so the write lands in that slot.
			if (aValueProvider instanceof ProvidesLong) {
				// we can take a shortcut and just copy this value (for constant bindings)
				mCursor.clear();
				((ProvidesLong) aValueProvider).readValue(mCursor, extended);
				mCursor.name = aEntry.getKey();
				extended.writeVariable(mCursor);
			}
			else {
				try {
					// Evaluate the expression
					ValueOrError aValue = aValueProvider.evaluate(mValueSolution);

					if (aValue.isError()) {
						// We failed to evaluate this expression, so we should give the bound variable an unbound value
						extended.set(aEntry.getKey(), 0L);
					} else {
						// Otherwise, set the evaluated value
						extended.setValue(aEntry.getKey(), aValue.value(), mExecutionContext.getMappings());
					}
				}
				catch (IllegalArgumentException e) {
					LOGGER.warn("Uncaught exception in a BIND expression {}", aValueProvider, e);
					extended.set(aEntry.getKey(), 0L);
				}
			}
		}
		return extended;
	}

	@Override
	public void close() throws OperatorException {
		// The operator and the closeables held by each binding expression are closed through one
		// AutoCloser. Any failure surfaces as an OperatorException, rethrown as is when it already
		// is one.
		AutoCloser autoCloser = AutoCloser.create();

		autoCloser.register(() -> super.close());

		mBindings.values()
				 .forEach(theExpr -> Expressions.registerCloseables(theExpr, autoCloser));

		try {
			autoCloser.close();
		}
		catch (Throwable e) {
			Throwables.throwIfInstanceOf(e, OperatorException.class);

			throw new OperatorException(e);
		}
	}

	/**
	 * Lazy values may appear if the argument can produce them or if any binding is a Function
	 * call.
	 */
	@Override
	public LazyValues mayGenerateLazyValues() {
		return LazyValues.max(mArg.mayGenerateLazyValues(),
		           LazyValues.of(mBindings.values().stream()
		                                  .anyMatch(e -> e instanceof Function)));
	}
}
