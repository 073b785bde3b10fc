/*
 * Rewrites a projection over a relational query as a new query on the same relational node,
 * renaming variables from source to target without changing any rows; it returns null whenever
 * that is not possible.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.collect.Iterables;

public class VirtualTranslations {
	/**
	 * Returns null for a multiplexed projection or when any source in the last projection
	 * expression is not a plain variable.
	 */
	public static SimpleRelQuery translateProjectionOfVars(RelBuilderContext theRelBldCtx, ProjectionPlanNode theNode, RelQuery theArg) {
		if (theNode.getProjection().isMultiplexed()) {
			return null;
		}

		ProjectionExpression proj = Iterables.getLast(theNode.getProjection());
		if (Streams.stream(proj).allMatch(el -> el.getProjectionSource() instanceof Variable)) {
			// Each target takes the term map of its source variable; a target whose source has no
			// binding in the argument gets no binding here.
			Map<Integer, TermMap> newBindings =
					Streams.stream(proj)
							.map(el -> Pair.create(el.getProjectionTarget(), el.getProjectionSource()))
							.map(Pair.liftOverSecond(Variable.class::cast))
							.map(Pair.liftOverSecond(Variable::getName))
							.map(Pair.liftOverSecond(theArg.getVarBindings()::get))
							.filter((p) -> p.second != null)
							.collect(Pair.toMap());

			// A target is assured only when its source variable is assured in the argument query.
			Set<Integer> assuredVars =
					Streams.stream(proj)
							.flatMap(el -> {
								Expression src = el.getProjectionSource();
								if (src instanceof Variable && theArg.getAssuredVars().contains(((Variable) src).getName())) {
									return Stream.of(el.getProjectionTarget());
								}
								else {
									return Stream.empty();
								}
							})
							.collect(Collectors.toSet());

			// Variable positions are merged from the argument's variable info.
			return new SimpleRelQuery(theRelBldCtx, theArg.getRelNode(), new RelQueryVarInfo(newBindings, assuredVars).mergeVarPositions(theArg.getVarInfo()));
		}
		else {
			return null;
		}
	}
}
