package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;

import java.util.Map;

/**
 * Decides how a skipTo on output sorted by one variable is handled: answered from a constant,
 * passed to the argument under its own sort variable, or passed to the argument unchanged.
 */
public final class BindSkipping {

	/**
	 * Constant 0 and both keys -1, so skipByArgVar() is false and no skip state is allocated.
	 */
	private static final BindSkipping NO_SKIP = new BindSkipping(-1, -1, 0);

	// the target to skip to; can be a constant value,
	// and if so we don't need to skip the argument;
	// 0 if there is no constant
	private final long mConstant;
	// the sort key we should look at
	// -1 if this slot is invalid or doesn't matter
	private final int mSortKey;
	// the sort key to pass to the argument when skipping;
	// -1 if the argument isn't skipped by a variable
	private final int mArgSortKey;

	private BindSkipping(int theSortKey, int theArgSortKey, long theConstant) {
		mConstant = theConstant;
		mSortKey = theSortKey;
		mArgSortKey = theArgSortKey;
	}

	public long getConstant() {
		return mConstant;
	}

	public int getSortKey() {
		return mSortKey;
	}

	public int getArgSortKey() {
		return mArgSortKey;
	}

	/**
	 * True only when the argument must be skipped by a variable other than the sort key, which
	 * needs the target value copied into that variable.
	 */
	public boolean skipByArgVar() {
		return mConstant == 0 && mArgSortKey != -1 && mArgSortKey != mSortKey;
	}

	public static BindSkipping forBind(SortType theBindSort, SortType theArgSort, Map<Integer, Expression> theBindings) {
		// Skips are only translated when the output is sorted by a single variable.
		if (!theBindSort.isSimpleSorted()) {
			return NO_SKIP;
		}

		int sortKey = theBindSort.getSingleSortKey();
		Expression expr = theBindings.get(sortKey);

		// Every output shares this constant, so its index becomes the skip value.
		if (expr instanceof Constant) {
			return new BindSkipping(sortKey, -1, ((Constant) expr).getIndex());
		}
		else if (expr instanceof Variable) {
			int varName = ((Variable) expr).getName();

			// For BIND(x AS y), where x is the argument's sort variable, y equals x, so the
			// argument is skipped by x.
			if (varName == theArgSort.getSingleSortKey()) {
				// just a projection, so skip the arg by that variable
				return new BindSkipping(sortKey, varName, 0);
			}
		}

		// some other expression; skip the arg by the arg sort key,
		// and then by the bind sort key

		assert sortKey == -1 || theArgSort.getSingleSortKey() == sortKey;

		// Otherwise the argument must already be sorted by the same key, as asserted, and is
		// skipped by it directly.
		return new BindSkipping(sortKey, theArgSort.getSingleSortKey(), 0);
	}

	/**
	 * The first projection element targeting the sort key decides: a constant source, or the
	 * argument's sort variable, gives a translated skip.
	 */
	public static BindSkipping forProjection(SortType theProjectSort, SortType theArgSort, ProjectionExpression theProjExpr) {
		int sortKey = theProjectSort.getSingleSortKey();
		if (sortKey == -1) {
			return NO_SKIP;
		}

		for (ProjectionElement element : theProjExpr) {
			if (element.getProjectionTarget() == sortKey) {
				QueryTerm source = element.getProjectionSource();

				if (source.isConstant()) {
					return new BindSkipping(sortKey, -1, element.getProjectionSource().getIndex());
				}
				else if (source.isVariable() && source.getName() == theArgSort.getSingleSortKey()) {
					return new BindSkipping(sortKey, source.getName(), 0);
				}
			}
		}

		// Any other source is allowed only when the argument shares the sort key.
		assert theArgSort.getSingleSortKey() == sortKey;
		return new BindSkipping(sortKey, theArgSort.getSingleSortKey(), 0);
	}
}
