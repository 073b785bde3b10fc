/*
 * Works out the SortType of a plan operator's output from its input's SortType for bind, property
 * path and projection operators. Each method gathers variable ids into an ImmutableSet and wraps
 * them with SortType.by, unless an early branch returns an intersected input sort or UNSORTED. The
 * methods share no state, and addSortKeys serves only forPropertyPath.
 */
package com.selrobex.drasator.plan.util;

import com.carrotsearch.hppc.IntScatterSet;
import com.carrotsearch.hppc.IntSet;
import com.carrotsearch.hppc.cursors.IntCursor;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.PropertyPathEvaluationInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;

import java.util.Collection;
import java.util.Map;

import shadow.com.google.common.google.common.collect.ImmutableSet;

public class SortTypeUtils {

	/**
	 * Keeps as keys every variable bound to a Constant, every variable bound to a Variable the
	 * input sort accepts, and the input's own keys when not rebound or rebound to a constant. For
	 * example, input keys {1,2} with bindings {2 -> a non-constant, non-Variable expression, 5 ->
	 * Constant} give {5,1}.
	 */
	public static SortType forBind(Map<Integer, Expression> theBindings, SortType theArgSortType) {
		ImmutableSet.Builder<Integer> aSortKeyBuilder = ImmutableSet.builder();
		theBindings.forEach((var, expr) -> {
			if (expr instanceof Constant) {
				aSortKeyBuilder.add(var);
			}
			else if (expr instanceof Variable) {
				Variable source = (Variable) expr;
				if (theArgSortType.isCompatible(source.getName())) {
					aSortKeyBuilder.add(var);
				}
			}
		});

		// sort keys of the argument are kept if they are not rebound, or are rebound to a constant
		if (theArgSortType.isSimpleSorted()) {
			// This runs only for simple sorts; other input sorts contribute nothing beyond the
			// bindings loop above.
			theArgSortType.getSortKeys().forEach(var -> {
				Expression expr = theBindings.get(var);
				if (expr == null || Expressions.isConstant(expr)) {
					aSortKeyBuilder.add(var);
				}
			});
		}

		return SortType.by(aSortKeyBuilder.build());
	}

	/**
	 * Swapping ends when the path is reversed lets the checks below always treat aStart as the
	 * side that evaluation begins from.
	 */
	public static SortType forPropertyPath(QueryTerm thePathStart, QueryTerm thePathEnd, PlanNode thePathExpr, PropertyPathEvaluationInfo theEvalInfo, long theMinLength) {
		// Normalize to consistent start and end
		QueryTerm aStart = theEvalInfo.isReversed() ? thePathEnd : thePathStart;
		QueryTerm aEnd = theEvalInfo.isReversed() ? thePathStart : thePathEnd;

		if (theEvalInfo.getPathStartNodes() != null) {
			// Given start nodes, their sort alone decides the result, narrowed to the start
			// variable.
			return theEvalInfo.getPathStartNodes().getSortType().intersect(aStart.getName());
		}
		else if (aStart.isConstant() || aEnd.isConstant() || (theMinLength > 0 && !thePathExpr.getSortType().isSimpleSorted())) {
			return SortType.UNSORTED;
		}
		else {
			ImmutableSet.Builder<Integer> aSortKeyBuilder = ImmutableSet.builder();

			addSortKeys(aStart, aEnd, thePathExpr, theEvalInfo, aSortKeyBuilder);

			// With minimum length zero, the start variable is always a key, and the end is a key
			// unless the evaluation is fixed.
			if (theMinLength == 0) {
				aSortKeyBuilder.add(aStart.getName());
				if (!theEvalInfo.isFixed()) {
					aSortKeyBuilder.add(aEnd.getName());
				}
			}

			return SortType.by(aSortKeyBuilder.build());
		}
	}

	/**
	 * Copies the start and end variables from the path input's sort keys when present there; the
	 * end is skipped when the evaluation is fixed.
	 */
	private static void addSortKeys(QueryTerm thePathStart, QueryTerm thePathEnd, PlanNode thePathExpr, PropertyPathEvaluationInfo theEvalInfo, ImmutableSet.Builder<Integer> theSortKeyBuilder) {
		Collection<Integer> aPathSortKeys = thePathExpr.getSortType().getSortKeys();

		if (aPathSortKeys.contains(thePathStart.getName())) {
			theSortKeyBuilder.add(thePathStart.getName());
		}

		if (aPathSortKeys.contains(thePathEnd.getName()) && !theEvalInfo.isFixed()) {
			theSortKeyBuilder.add(thePathEnd.getName());
		}
	}

	public static SortType forProjection(SortType theArgSortType, Projection theProjection) {
		// default projection, so map into the output variables. The unprojected elements used in sorting are not retained.
		SortType aVarSortType = theArgSortType.intersect(theProjection.getProjectedVariables());
		// Only a simply sorted intersection is returned as is; otherwise the keys are rebuilt from
		// the projection elements.
		if (aVarSortType.isSimpleSorted()) {
			return aVarSortType;
		}

		// Starts from every projected variable and removes each target fed by an incompatible
		// variable or by a non-constant expression.
		IntSet aSortKeys = new IntScatterSet(theProjection.getProjectedVariables().size());
		theProjection.getProjectedVariables().forEach(aSortKeys::add);

		theProjection.iterator().forEachRemaining(expr -> {
			expr.iterator().forEachRemaining(element -> {
				final Expression aSource = element.getProjectionSource();
				if (aSource instanceof Variable) {
					if (!theArgSortType.isCompatible(((Variable) aSource).getName())) {
						aSortKeys.removeAll(element.getProjectionTarget());
					}
				}
				else if (!Expressions.isConstant(aSource)) {
					aSortKeys.removeAll(element.getProjectionTarget());
				}
			});
		});

		ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();

		for (IntCursor c : aSortKeys) {
			aBuilder.add(c.value);
		}

		return SortType.by(aBuilder.build());
	}
}
