/*
 * Rewrites outer joins into plain scopes when an enclosing filter can only pass if the join's
 * optional variables are bound. While walking the plan, the visitor keeps a stack of the filter
 * constraints that enclose the current node. Each outer join tests the variables that only its
 * right side binds against that stack using isFalseForUnbound. The stack is emptied while the
 * right side of an outer join or an exists expression is transformed, and is restored afterwards.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.filter.CancellableExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.AllowsUnboundVariables;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

@OptionalOptimizer
public class EliminateLeftJoins extends VisitingPlanNodeOptimizer {
    private static final Logger LOGGER = LoggerFactory.getLogger(EliminateLeftJoins.class);

    @Override
    public String name() {
        return "optionals.eliminate";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new Visitor();
    }

    /**
     * Checks if the given expression is false if present in filter and the given variable is unbound.
     *
     * @param expr expression to inspect
     * @param vars variables to check
     */
    public static boolean isFalseForUnbound(Expression expr, Set<Integer> vars) {
        // Walks the expression and stops at the first variable from vars that it reaches.
        // Arguments of expressions implementing AllowsUnboundVariables are not descended into, so
        // a variable used only inside them does not count. For example, a filter that compares a
        // variable in vars directly yields true, while one that names it only under such a
        // function yields false.
        MutableBoolean result = new MutableBoolean(false);
        expr.accept(new CancellableExpressionVisitor(result) {
            @Override
            protected void visitWithArgs(Expression parent) {
                if (!(parent instanceof AllowsUnboundVariables)) {
                    super.visitWithArgs(parent);
                }
            }

            @Override
            public void visit(SameTerm expr) {
                // SameTerm always has its arguments visited, because this calls the parent method
                // directly and so skips the AllowsUnboundVariables check in the override above.
                super.visitWithArgs(expr);
            }

            @Override
            public void visit(Variable variable) {
                // if any variable is accessed outside of bound expressions
                if (vars.contains(variable.getName())) {
                    // it indicates that the filter may be false in presence of unbound variable
                    setAndCancel(true);
                }
            }
        });

        return result.booleanValue();
    }

    private static final class Visitor extends OptimizingVisitor {

        /**
         * Constraints of the filters enclosing the current node, innermost last; each is pushed
         * and popped around its filter's transform.
         */
        private List<Expression> mFilters = Lists.newArrayList();

        @Override
        protected PlanNode transform(FilterPlanNode filter) {
            mFilters.add(filter.getConstraint());
            try {
                return super.transform(filter);
            }
            finally {
                // Popped in finally so the stack keeps matching the plan nesting even when the
                // transform throws.
                mFilters.remove(mFilters.size() - 1);
            }
        }

        /**
         * Transforms left joins -> inner joins when accessing outside variable are set.
         */
        @Override
        protected PlanNode transform(JoinPlanNode join) {
            // Inner joins are transformed normally, without consulting the filters.
            if (!join.isOuter()) {
                return super.transform(join);
            }

            PlanNode left = join.getLeft();
            PlanNode right = join.getRight();

            // left join results in unbound values for these variables
            Set<Integer> varDiff = Sets.difference(right.getAllVars(), left.getAllVars());

            // check if filter is false if given variables are unbound
            if (mFilters.stream().anyMatch(expr -> isFalseForUnbound(expr, varDiff))) {
                // Reached when an enclosing filter uses a variable that only the right side binds,
                // outside any AllowsUnboundVariables argument. Rows with that variable unbound
                // would be rejected anyway, so the optional side is joined as a scope of both
                // transformed children.
                LOGGER.trace("OPTIONAL {} turned into an inner join", join);
                return PlanNodes.scopeOf(transformChild(join.getLeft()), transformChild(join.getRight()));
            }

            return super.transform(join);
        }

        @Override
        protected PlanNode transformRight(BinaryPlanNode parent, PlanNode node) {
            if (parent instanceof JoinPlanNode && ((JoinPlanNode) parent).isOuter()) {
                // Enclosing filters are hidden while the optional side is transformed, so outer
                // joins nested there are judged only by filters inside that side.
                return clearFiltersAndTransform(() -> super.transformRight(parent, node));
            }

            return super.transformRight(parent, node);
        }

        @Override
        protected Expression transformExists(Expression expr) {
            // Subplans inside exists expressions are likewise transformed with no enclosing
            // filters.
            return clearFiltersAndTransform(() -> super.transformExists(expr));
        }

        protected <T> T clearFiltersAndTransform(Supplier<T> transformer) {
            // Swaps in a fresh list and puts the saved one back in finally, so the caller's stack
            // is unchanged after the supplier returns or throws.
            List<Expression> filters = mFilters;
            mFilters = Lists.newArrayList();
            try {
                return transformer.get();
            }
            finally {
                mFilters = filters;
            }
        }
    }
}
