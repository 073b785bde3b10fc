package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.drasator.stark.Value;

import java.util.Iterator;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>Some expression evaluators, to work appropriately, need to know the set of constants used in a query.
 * This collects that set of constants from the root plan node.
 * </p>
 *
 */
public final class CollectConstants {

    /**
     * Collect the unique constants which are used throughout the tree rooted at the given plan node
     *
     * @param theNode the node
     * @return the constant expressions
     */
    public static Set<Constant> collectConstants(PlanNode theNode) {
        // A fresh visitor per call, so constants never carry over between calls; the returned set
        // is the visitor's own mutable HashSet.
        NodeVisitor aNodeVisitor = new NodeVisitor();

        theNode.accept(aNodeVisitor);

        return aNodeVisitor.getConstants();

    }

    /**
     * Extracts the unique constants from an expression.
     */
    private static final class Visitor extends BaseExpressionVisitor {

        /**
         * The unique constants that are visited.
         */
        private final Set<Constant> mUniqueConstants;

        /**
         * Construct a new Visitor that will insert the uniques constants into the mutable set.
         */
        Visitor(Set<Constant> theSet) {
            // Stores the given set itself, not a copy, so every add lands in the caller's set.
            this.mUniqueConstants = theSet;
        }

        @Override
        public void visit(Constant theExpr) {
            // Duplicates collapse by Constant's equals and hashCode, since the target is a set;
            // other expression kinds get the base visitor's behaviour.
            mUniqueConstants.add(theExpr);
        }
    }

    /**
     * Visitor to walk across a set of plan nodes and extract any constants used in those nodes.
     */
    private static final class NodeVisitor extends BasePlanNodeVisitor {

        /**
         * The constants found so far
         */
        private final Set<Constant> mUniqueConstants = Sets.newHashSet();

        /**
         * The visitor which collects the constants from any expressions found.
         */
        private final Visitor mVisitor = new Visitor(mUniqueConstants);

        /**
         * Return the constants found so far.
         *
         * @return returns the set of constants found during the traversal
         */
        public Set<Constant> getConstants() {
            // This is the same set mVisitor writes into. The set field is declared before mVisitor
            // and so is initialised first; swapping the two declarations would hand Visitor a null
            // set.
            return mUniqueConstants;
        }

        @Override
        public void visit(ScanNode theNode) {
            // Subject, predicate and object are used without a null check; only the context may be
            // null.
            if (theNode.getSubject().isConstant()) {
                mUniqueConstants.add((Constant) theNode.getSubject());
            }

            if (theNode.getPredicate().isConstant()) {
                mUniqueConstants.add((Constant) theNode.getPredicate());
            }

            if (theNode.getObject().isConstant()) {
                mUniqueConstants.add((Constant) theNode.getObject());
            }

            if (theNode.getContext() != null && theNode.getContext().isConstant()) {
                mUniqueConstants.add((Constant) theNode.getContext());
            }
        }

        @Override
        public void visit(PropertyPathPlanNode theNode) {
            // Children are walked first through super, then the path's own start and end are
            // added.
            super.visit(theNode);

            if (theNode.getPathStart().isConstant()) {
                mUniqueConstants.add((Constant) theNode.getPathStart());
            }

            if (theNode.getPathEnd().isConstant()) {
                mUniqueConstants.add((Constant) theNode.getPathEnd());
            }
        }

        @Override
        public void visitJoin(JoinPlanNode theNode) {
            super.visitJoin(theNode);

            // A join may have no constraint; null means there is no expression to walk.
            if (theNode.getConstraint() != null) {
                theNode.getConstraint().accept(mVisitor);
            }
        }

        @Override
        public void visit(FilterPlanNode theNode) {
            super.visit(theNode);

            theNode.getConstraint().accept(mVisitor);
        }

        @Override
        public void visit(BindPlanNode theNode) {
            super.visit(theNode);

            // Only the bound expressions are walked; the target variables are not constants.
            for (Expression aExpr : theNode.getBindings().values()) {
                aExpr.accept(mVisitor);
            }

        }

        @Override
        public void visit(ValuesPlanNode theNode) {
            // VALUES rows carry plain Values rather than expressions, so each is wrapped with
            // Expressions.constant before being added.
            for (Iterator<ValuesPlanNode.Bindings> iter = theNode.getBindings().iterator(); iter.hasNext(); ) {
                ValuesPlanNode.Bindings aBindings = iter.next();

                for (ValuesPlanNode.Binding aBinding : aBindings) {
                    Value aValue = aBinding.getValue();
                    mUniqueConstants.add(Expressions.constant(aValue));
                }
            }

        }
        @Override
        public void visit(GroupPlanNode theNode) {
            super.visit(theNode);

            // Each aggregate expression is walked, so constants inside aggregates are collected.
            for (Expression aExpr : theNode.getAggregates().values()) {
                aExpr.accept(mVisitor);
            }
        }

        @Override
        public void visit(ProjectionPlanNode theNode) {
            super.visit(theNode);

            for (
                    Iterator<ProjectionExpression> iterProjectionExprs =
                            theNode.getProjection().iterator();
                    iterProjectionExprs.hasNext();
                    ) {
                ProjectionExpression aProjectionElements = iterProjectionExprs.next();

                for (ProjectionElement aProjectionElement : aProjectionElements) {
                    // Each projection element's source expression is walked for constants.
                    aProjectionElement.getProjectionSource().accept(mVisitor);
                }
            }
        }

        @Override
        public void visit(ReasoningPlanNode theNode) {
            super.visit(theNode);

            for (final QueryTerm aTerm : theNode.getTerms()) {
                // Only constant reasoning terms are added; the cast relies on isConstant being
                // true.
                if (aTerm.isConstant()) {
                    mUniqueConstants.add((Constant) aTerm);
                }
            }
        }
    }
}
