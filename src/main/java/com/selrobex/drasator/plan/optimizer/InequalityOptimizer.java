/*
 * Replaces a filter whose constraint consists only of a conjunction of != comparisons with a minus
 * against a one-row binding of the compared variables to their constants. The Inequalities visitor
 * collects the comparisons and yields none if the constraint holds anything else. Visitor.optimize
 * checks each comparison and builds a bind over a singleton, which becomes the right side of the
 * minus, with the transformed filter argument on the left.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.Variable;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * Optimizes a filter node with an inequality.
 * <p>
 * A filter whose constraint is a conjunction of inequalities is rewritten into a minus only if every inequality:
 * <ol>
 *   <li>compares a variable with a non-literal constant</li>
 *   <li>uses an assured var</li>
 *   <li>uses a var whose equality is identity</li>
 * </ol>
 *
 */
@OptionalOptimizer
final class InequalityOptimizer extends VisitingPlanNodeOptimizer {
    @Override
    public String name() {
        return "inequality.minus";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new Visitor(theContext.getPlanVarInfo());
    }

    private static final class Visitor extends OptimizingVisitor {
        /**
         * Used to check that a compared variable's equality is identity.
         */
        private final PlanVarInfo mVarInfo;
        private boolean mConstantBasedTransformation = false;

        public Visitor(PlanVarInfo theVarInfo) {
            mVarInfo = theVarInfo;
        }

        @Override
        protected PlanNode transform(FilterPlanNode theNode) {
            // For example, FILTER(?x != :a && ?y != :b), with ?x and ?y assured, becomes the
            // argument MINUS a bind of ?x = :a and ?y = :b over a singleton.
            BindPlanNode optimized = optimize(theNode.getConstraint(), theNode.getAssuredVars());
            if (optimized != null) {
                mConstantBasedTransformation = true;
                return PlanNodes.minus()
                        .left(transform(theNode.getArg(), this))
                        .right(optimized)
                        .build();
            }
            // Filters that do not qualify are transformed as usual.
            return super.transform(theNode);
        }

        @Override
        protected PlanNode transform(JoinPlanNode theNode) {
            return super.transform(theNode);
        }

        /**
         * Returns null, leaving the filter in place, when there are no inequalities or any single
         * comparison fails a check. The rewrite is all or nothing, so one failing comparison keeps
         * the whole filter.
         */
        private BindPlanNode optimize(Expression theExpression, Set<Integer> theAssuredVars) {
            List<Compare> compares = Inequalities.get(theExpression);
            if (compares.isEmpty()) {
                return null;
            }

            // If two inequalities share a variable with different constants, the filter is not
            // rewritten.
            Map<Integer, Expression> bindings = Maps.newHashMap();

            for (Compare compare : compares) {
                Expression constant;
                int varIndex;

                // The constant may be on either side; a comparison between two variables or other
                // expressions rejects the rewrite.
                if (Expressions.isConstant(compare.getFirstArg())
                        && Expressions.isVariable(compare.getSecondArg())) {

                    constant = compare.getFirstArg();
                    varIndex = ((Variable) compare.getSecondArg()).getName();
                }
                else if (Expressions.isVariable(compare.getFirstArg())
                        && Expressions.isConstant(compare.getSecondArg())) {

                    constant = compare.getSecondArg();
                    varIndex = ((Variable) compare.getFirstArg()).getName();
                }
                else {
                    return null;
                }

                // The variable must be assured by the filter and compared by identity, and the
                // constant must not be a literal.
                if ((theAssuredVars.contains(varIndex) && mVarInfo.isVarWithEqualityAsIdentity(varIndex))) {
                    // literal constants are not rewritten
                    if (!((Constant) constant).isLiteral()) {
                        // Repeating ?x != :a is accepted because the constants are equal, while ?x
                        // != :a together with ?x != :b returns null because one row cannot bind ?x
                        // to both.
                        Expression previous = bindings.put(varIndex, constant);
                        if (previous != null && !previous.equals(constant)) {
                            return null;
                        }
                    }
                    else {
                        return null;
                    }

                }
                else {
                    return null;
                }
            }

            return PlanNodes.bind()
                    .bindAll(bindings)
                    .arg(PlanNodes.singleton())
                    .build();
        }
    }

    /**
     * A simple visitor which builds up a set of inequality expressions.
     */
    private static final class Inequalities extends BaseExpressionVisitor {
        /**
         * Turns false on the first expression that does not belong to a pure conjunction of !=
         * comparisons, and never turns back to true.
         */
        private boolean mInequalityOnly = true;

        private final List<Compare> mExpressions = Lists.newArrayList();

        /**
         * An empty list means either no comparisons or a disqualified constraint, and the caller
         * treats both as no rewrite.
         */
        public static List<Compare> get(Expression theExpr) {
            Inequalities visitor = new Inequalities();
            theExpr.accept(visitor);
            return visitor.mInequalityOnly ? visitor.mExpressions : Collections.emptyList();
        }

        /**
         * Any expression that reaches this default visit disqualifies the constraint.
         */
        @Override
        protected void defaultVisit(Expression theProvider) {
            mInequalityOnly = false;
        }

        /**
         * Variables and constants are allowed as operands and leave the flag unchanged.
         */
        @Override
        public void visit(Variable theProvider) {

        }

        @Override
        public void visit(Constant theExpr) {

        }

        @Override
        public void visit(And theExpr) {
            theExpr.getFirstArg().accept(this);
            theExpr.getSecondArg().accept(this);
        }

        @Override
        public void visit(Root theExpr) {
            theExpr.getArg().accept(this);
        }

        @Override
        public void visit(Compare theExpr) {
            // Operands are visited first, so a nested operand that reaches the default visit
            // disqualifies the constraint before this comparison can be added.
            theExpr.getFirstArg().accept(this);
            theExpr.getSecondArg().accept(this);

            // Any other operator, such as =, stops collection, and the list gathered so far is
            // then discarded by get.
            if (mInequalityOnly && !(theExpr.getOp() == Compare.Op.NE)) {
                mInequalityOnly = false;
            }
            else if (mInequalityOnly && theExpr.getOp() == Compare.Op.NE) {
                mExpressions.add(theExpr);
            }
        }
    }
}
