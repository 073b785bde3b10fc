/*
 * Replaces a filter of the form var IN (list) with a join of its argument and a VALUES node that
 * binds var once per list element. Filters are handled bottom-up, since children are transformed
 * first. The IN must test a plain variable that the argument assures, the list must fit the
 * current limit, and every element must be inline-safe. A hint node can change the limit for its
 * own subtree only. Every constant that gets inlined is collected into a set, and that set feeds
 * the reuse decision function reported for the plan.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.In;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hints;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * Rewrites a filter with an 'IN' operator into a join with VALUES when all the
 * expressions in the list are safe to inline.
 */
@OptionalOptimizer
public class FilterINOptimizer extends VisitingPlanNodeOptimizer {

    @Override
    public String name() {
        return "filters.in";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new OptimizingVisitor() {
            // Stays null until the first rewrite; afterwards it holds every constant inlined
            // anywhere in this pass and is given to the reuse decision function.
            private Set<Constant>  mSensitiveConstants;
            // A list whose size equals the limit is still rewritten; only longer lists are left as
            // filters.
            private int mLimit = ValuesRewriter.VALUES_LIMIT;

            @Override
            protected ReuseDecisionFunction getReuseDecisionFunction() {
                return ReuseDecisionFunctions.reuseIfAllInlinable(mSensitiveConstants);
            }


            @Override
            protected PlanNode transform(HintNode theNode) {
                // Saved and restored in finally, so a hint's limit applies only beneath that hint,
                // even if the transform throws.
                int oldLimit = mLimit;
                try{
                    mLimit = Hints.getHintValue(theNode, CoreHints.VALUES_REWRITE_LIMIT, mLimit);
                    return super.transform(theNode);
                }finally {
                    mLimit = oldLimit;
                }
            }

            @Override
            protected PlanNode transform(FilterPlanNode theNode) {
                // Children are rewritten first; the result may no longer be a filter, and then it
                // is returned untouched.
                PlanNode aTransformed = super.transform(theNode);

                if (aTransformed instanceof FilterPlanNode) {
                    theNode = (FilterPlanNode) aTransformed;
                    Optional<In> aIn = getInExpressionIfRewritable(theNode);
                    if (aIn.isPresent()) {
                        return rewrite(theNode, aIn.get(), theNode.getArg());
                    }
                    return theNode;
                }
                else {
                    return aTransformed;
                }
            }

            private PlanNode rewrite(PlanNode theFilter, In theExpression, PlanNode theNewArg) {
                // The cast holds because getInExpressionIfRewritable accepts only an IN whose
                // tested expression is a Variable.
                int aVar = ((Variable) theExpression.getExpr()).getName();

                if (theExpression.getExprList().size() > mLimit) {
                    return theFilter;
                }

                // do not convert if any of the expressions is not safe to inline
                if (!theExpression.getExprList().stream().allMatch(e -> InlineSafety.forExpression(e, v -> false).isSafe())) {
                    return theFilter;
                }

                if (mSensitiveConstants == null) {
                    mSensitiveConstants = Sets.newHashSet();
                }

                // Each element is recorded in the sensitive set as the stream is collected, then
                // turned into a one-variable binding of its constant value.
                Iterable<ValuesPlanNode.Bindings> aBindings = theExpression.getExprList().stream()
                        .peek(theExpr -> mSensitiveConstants.add((Constant) theExpr))
                        .map(theExpr -> ((Constant)theExpr).getValue())
                        .map(theValue -> PlanNodes.bindings(PlanNodes.binding(aVar, theValue.value())))
                        .collect(Collectors.toList());

                ValuesPlanNode aValues = PlanNodes.values().setBindings(Collections.singleton(aVar), aBindings).build();

                // With no bindings, as for an empty IN list, no row can pass the filter, so an
                // empty node replaces it.
                if (aValues.getBindings().isEmpty()) {
                    return createEmpty();
                }

                // An argument that is already a scope gets the VALUES node added to its operands
                // instead of being nested inside a new scope.
                if (theNewArg instanceof ScopeNode) {
                    return ((ScopeNode) theNewArg).toBuilder().join(aValues).build();
                }
                else {
                    return PlanNodes.scopeOf(theNewArg, aValues);
                }
            }

            private Optional<In> getInExpressionIfRewritable(FilterPlanNode theFilter) {
                if (theFilter.getConstraint() instanceof In) {
                    In aIn = (In) theFilter.getConstraint();
                    if (aIn.getExpr() instanceof Variable) {
                        Variable aVar = (Variable) aIn.getExpr();
                        // Rewrites only when the argument assures the variable, so the join with
                        // VALUES matches on a variable that every argument row binds.
                        return theFilter.getArg().getAssuredVars().contains(aVar.getName()) ? Optional.of(aIn) : Optional.empty();
                    }
                }
                return Optional.empty();
            }
        };
    }
}
