/*
 * Collapses a chain of directly nested filter nodes into fewer filters. Constraints over the same
 * set of variables are conjoined into one expression, kept apart by whether
 * PlanUtil.requiresDictionaryAccess flags them, while constraints containing EXISTS are gathered
 * separately without merging. The visitor descends the chain with itself, accumulating into its
 * three collections. At the last filter it transforms the non-filter argument with a new visitor,
 * rebuilds the filters over it, and clears the collections for reuse.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.CollectVariables;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Merges chains of nested filters, combining constraints over the same variables into a single filter.
 */
@OptionalOptimizer
public class CoalesceFilterExpressions extends VisitingPlanNodeOptimizer {
    public static final String NAME = "filters.coalesce";

    @Override
    public String name() {
        return NAME;
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new Visitor(theContext);
    }

    private class Visitor extends OptimizingVisitor {

        /**
         * Keys are the variable sets of the constraints; flagged constraints go to
         * mNonDictionaryBasedFilters and the rest to mDictionaryBasedFilters, while EXISTS
         * constraints are only deduplicated by equality.
         */
        final Map<Set<Integer>, Expression> mDictionaryBasedFilters = new HashMap<>();
        final Map<Set<Integer>, Expression> mNonDictionaryBasedFilters = new HashMap<>();
        final Set<Expression> mExistExpressions = new HashSet<>();
        final OptimizationContext mContext;

        public Visitor(OptimizationContext theContext) {
            mContext = theContext;
        }

        @Override
        protected PlanNode transform(FilterPlanNode theNode) {
            if (Expressions.containsExists(theNode.getConstraint())) {
                // TODO - coalesce exists on the same vars together
                mExistExpressions.add(theNode.getConstraint());
            } else if (PlanUtil.requiresDictionaryAccess(theNode.getConstraint(), mContext.getPlanVarInfo())) {
                // A second constraint on the same variables is appended with and(); e.g. a>1 above
                // a<5 becomes and(a>1, a<5).
                mNonDictionaryBasedFilters.compute(CollectVariables.vars(theNode.getConstraint()), (k, v) -> v == null ?
                        theNode.getConstraint() :
                        Expressions.and(v, theNode.getConstraint()));
            } else {
                mDictionaryBasedFilters.compute(CollectVariables.vars(theNode.getConstraint()), (k, v) -> v == null ?
                        theNode.getConstraint() :
                        Expressions.and(v, theNode.getConstraint()));
            }
            // Only the last filter of the chain rebuilds; outer filters return whatever their
            // argument's transform returns.
            if (theNode.getArg().getType() != PlanNodeType.Filter) {
                // A fresh visitor keeps filters deeper in the argument from merging with this
                // chain.
                PlanNode transformedArg = TransformingPlanNodeVisitor.transform(theNode.getArg(), new Visitor(mContext));
                FilterPlanNode result = null;
                // The first expression wraps the argument and each later one wraps the previous
                // result, so EXISTS filters end up outermost; order within each map follows
                // HashMap iteration. The result is never null, because this node's own constraint
                // was added above.
                for (Expression expression : Stream.concat(Stream.concat(mDictionaryBasedFilters.values().stream(), mNonDictionaryBasedFilters.values().stream()), mExistExpressions.stream()).collect(Collectors.toList())) {
                    result = result == null ? PlanNodes.filter(expression, transformedArg) : PlanNodes.filter(expression, result);
                }
                // Clearing lets the same visitor start empty on the next chain it meets.
                mNonDictionaryBasedFilters.clear();
                mDictionaryBasedFilters.clear();
                mExistExpressions.clear();
                return result;
            } else {
                return TransformingPlanNodeVisitor.transform(theNode.getArg(), this);
            }
        }

    }
}
