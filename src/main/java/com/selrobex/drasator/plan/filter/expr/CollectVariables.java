/*
 * Walks a plan tree or a single filter expression, tests each variable id it finds against a
 * predicate and reports every test result to a callback. Plan nodes without special handling test
 * their full variable set. Filter, join, order and bind nodes also walk their embedded expressions
 * with the nested expression visitor, and EXISTS expressions recurse into their subplan through
 * vars. The static any methods OR the reported results into a flag. The vars methods reuse any
 * with a predicate that always answers false, so every variable is visited and gathered.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.CancellablePlanNodeVisitor;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * Collects all variables from the given plan node, filter expression, or order by.
 * <p>
 * This class provides several utility methods for collecting all values.
 */
public final class CollectVariables extends CancellablePlanNodeVisitor {

    /**
     * The predicate to apply
     */
    private final Predicate<? super Integer> mPredicate;

    /**
     * Receives the result of each predicate test
     */
    private final Consumer<Boolean> mMatchCallback;

    /**
     * Constructor
     */
    public CollectVariables(final Predicate<? super Integer> thePredicate, final Consumer<Boolean> thePredicateCallback) {
        mMatchCallback = thePredicateCallback;
        mPredicate = thePredicate;
    }

    public static Set<Integer> vars(PlanNode thePlanNode) {
        HashSet<Integer> aVars = new HashSet<>();
        any(thePlanNode, v -> {
            aVars.add(v);
            return false;
        });

        return aVars;
    }

    public static Set<Integer> vars(Expression theExpression) {
        HashSet<Integer> aVars = new HashSet<>();
        any(theExpression, v -> {
            aVars.add(v);
            return false;
        });

        return aVars;
    }

    public static void vars(Expression expr, Consumer<Integer> consumer) {
        any(expr, v -> {
            consumer.accept(v);
            return false;
        });
    }

    public static boolean any(PlanNode thePlanNode, final Predicate<? super Integer> thePredicate) {
        final MutableBoolean aResult = new MutableBoolean(false);
        // The callback keeps the flag true once any test has been true; e.g. for predicate v == 5
        // over variables {3, 5}, the results false then true leave it true.
        CollectVariables aVisitor = new CollectVariables(thePredicate, val -> aResult.setValue(val || aResult.booleanValue()));
        thePlanNode.accept(aVisitor);

        return aResult.getValue();
    }

    public static boolean any(Expression theExpression, final Predicate<? super Integer> thePredicate) {
        final MutableBoolean aResult = new MutableBoolean(false);
        CollectVariables aVisitor = new CollectVariables(thePredicate, val -> aResult.setValue(val || aResult.booleanValue()));
        aVisitor.visitExpression(theExpression);

        return aResult.getValue();
    }

    /**
     * Only a true result cancels the traversal; false results are passed on and the walk
     * continues.
     */
    private void setMatchCallback(boolean theValue) {
        mMatchCallback.accept(theValue);
        if (theValue) {
            cancel();
        }
    }

    @Override
    protected void defaultVisit(PlanNode theNode) {
        // Plan-node matches go through setMatchCallback and can cancel the walk, whereas the
        // expression visitor calls the callback directly, so a match inside an expression is
        // recorded without cancelling.
        setMatchCallback(theNode.getAllVars().stream().anyMatch(mPredicate));
    }

    @Override
    public void visit(FilterPlanNode theNode) {
        CollectExpressionVariables aVisitor = new CollectExpressionVariables(mPredicate, mMatchCallback);
        theNode.getConstraint().accept(aVisitor);

        // Expression variables are tested first, then unaryVisit continues the walk from this
        // node.
        unaryVisit(theNode);
    }
    @Override
    public void visitJoin(JoinPlanNode theNode) {
        // A join may have no constraint, so null is skipped before binaryVisit continues the walk.
        if (theNode.getConstraint() != null) {
            visitExpression(theNode.getConstraint());
        }

        binaryVisit(theNode);
    }

    @Override
    public void visit(OrderPlanNode theNode) {
        // Each ORDER BY key is an expression, so its variables are tested before the walk moves
        // on.
        theNode.getOrder().forEach(orderBy -> visitExpression(orderBy.getExpression()));

        unaryVisit(theNode);
    }

    @Override
    public void visit(BindPlanNode theNode) {
        // Only the bound expressions are walked here; the keys of the bindings map are not tested
        // by this method.
        theNode.getBindings().values().forEach(this::visitExpression);

        unaryVisit(theNode);
    }

    public void visitExpression(final Expression theExpression) {
        CollectExpressionVariables aVisitor = new CollectExpressionVariables(mPredicate, mMatchCallback);
        theExpression.accept(aVisitor);
    }

    /**
     * Collects all of the variables from a filter expression
     * <p/>
     */
    private static class CollectExpressionVariables extends BaseExpressionVisitor {

        private final Predicate<? super Integer> mPredicate;
        private final Consumer<Boolean> mMatchCallback;

        private CollectExpressionVariables(Predicate<? super Integer> thePredicate, Consumer<Boolean> theMatchCallback) {
            mPredicate = thePredicate;
            mMatchCallback = theMatchCallback;
        }

        @Override
        public void visit(final Variable theProvider) {
            super.visit(theProvider);

            // The variable's getName() is the integer id that the predicate tests.
            mMatchCallback.accept(mPredicate.test(theProvider.getName()));
        }

        @Override
        public void visit(Exists theExists) {
            super.visit(theExists);

            // The subplan's whole variable set is gathered and tested at once, so one callback
            // reports whether any of its ids matches.
            mMatchCallback.accept(vars(theExists.getNode()).stream().anyMatch(mPredicate));
        }
    }
}
