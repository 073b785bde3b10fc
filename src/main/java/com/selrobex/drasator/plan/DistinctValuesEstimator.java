package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.SelectivityStatistics;
import com.selrobex.drasator.index.statistics.SinglePropertyStatistics;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;

import org.apache.commons.lang3.mutable.MutableDouble;

import shadow.com.google.common.google.common.collect.Iterables;

/**
 * Base implementation for estimating the number of distinct values for a variable in a subgraph of the query plan.
 * <p>
 * In order to prevent giving an underestimate in the case of a low-cardinality variable, only the lowest distinct
 * value estimate per-variable is retained, so that any projection of the variable results in the smallest possible result set.
 * <p>
 * In certain cases, no variable in a given {@link PlanNode} is limiting, so the result should be the estimated cardinality of the subgraph.
 */
public abstract class DistinctValuesEstimator extends ReturnValuePlanNodeVisitor<Double> {

    protected final int mVar;

    protected final PlanNode mNode;

    protected PlanNode mSelectiveBindingNode;

    public DistinctValuesEstimator(int theVar, PlanNode theNode) {
        mVar = theVar;
        mNode = theNode;
    }

    /**
     * Estimate the number of distinct values for the variable provided to this estimator in the subgraph of the provided {@link PlanNode}.
     *
     * @return the estimated number of distinct values, or {@link Double#NaN} if no estimate is possible
     */
    public double estimate() {
        // Seeding with the node's own cardinality means the distinct count can never exceed the
        // row count. Recording the root as the binding node gives the ratio comparisons in min() a
        // baseline.
        if (mNode.getCardinality().isKnown()) {
            mValue = mNode.getCardinality().value();
            mSelectiveBindingNode = mNode;
        }
        else {
            // With unknown cardinality, MAX_VALUE means "no bound found yet". Because no binding
            // node is recorded, the first estimate min() sees replaces it outright.
            mValue = Double.MAX_VALUE;
        }

        computeValue(mNode);

        // Without a root cardinality nothing can be scaled. Return whatever a visited node
        // produced, or NaN if no node gave a bound.
        if (!mNode.getCardinality().isKnown()) {
            if (mSelectiveBindingNode != null) {
                return mValue;
            }
            else {
                return Double.NaN;
            }
        }

        // Applies the most selective ratio to the root's row count. Example: the selective node
        // has 50 distinct values in 1,000 rows (0.05). If the root has 200 rows, the result is
        // min(50, 200 * 0.05) = 10.
        if (mSelectiveBindingNode != null && assumeIndependence()) {
            double distinctSelectivity = mValue / mSelectiveBindingNode.getCardinality().value();
            return Math.min(mValue, mNode.getCardinality().value() * distinctSelectivity);
        }
        else {
            // Without independence, the only cap is the root's row count.
            return Math.min(mValue, mNode.getCardinality().value());
        }
    }

    /**
     * Assign a new minimum selectivity value to a local variable for a given minimum selectivity node,
     * usually as a result of visiting a {@link PlanNode} with limiting semantics.
     * Assumes that for each node visited, the minimum selectivity value defined in a local variable will be reset to {@link Double#MAX_VALUE}.
     *
     * @param bindingNode
     * @param uniqueValues
     * @param current
     * @return The updated minimum selectivity value.
     */
    private double min(PlanNode bindingNode, double uniqueValues, double current) {
        // The binding node's cardinality must be known, because it is the divisor of the ratio
        // below.
        assert bindingNode.getCardinality().isKnown();

        // Compares distinct-to-rows ratios, not raw counts. For example, 50 of 1,000 (0.05) beats
        // 10 of 100 (0.1) even though 50 > 10.
        if (mSelectiveBindingNode == null || (uniqueValues / bindingNode.getCardinality().value()) < (current / mSelectiveBindingNode.getCardinality().value())) {
            mSelectiveBindingNode = bindingNode;
            current = uniqueValues;
        }

        return current;
    }

    @Override
    public void visit(MinusPlanNode theNode) {
        // Only the left side of MINUS binds values; the right side can only remove rows.
        theNode.getLeft().accept(this);
    }

    @Override
    protected void unaryVisit(UnaryPlanNode theNode) {
        // query the arg node for distinct values for the given variable only if the variable is part of the node variables
        if (theNode.getArg().getAllVars().contains(mVar)) {
            theNode.getArg().accept(this);
        }
    }

    @Override
    protected void naryVisit(NaryPlanNode theNode) {
        for (PlanNode aChild : theNode.getChildNodes()) {
            // Each child starts from MAX_VALUE so that its estimate is not already clamped by a
            // sibling. min() then keeps whichever of the child and the running value is more
            // selective.
            double previous = mValue;

            mValue = Double.MAX_VALUE;

            aChild.accept(this);

            mValue = min(aChild, mValue, previous);
        }
    }

    @Override
    public void visit(BindPlanNode theNode) {
        Expression varValueExpr = theNode.getBindings().get(mVar);

        if (varValueExpr instanceof Constant) {
            // A constant binding has exactly one distinct value, which overrides any earlier
            // estimate.
            mValue = 1.0;
            mSelectiveBindingNode = theNode;
        }
        else if (varValueExpr != null) {
            // A computed binding can take at most as many values as there are combinations of its
            // input variables.
            mValue = min(theNode, countCombinations(varValueExpr, theNode), mValue);
        }
        else {
            // This node does not bind the variable, so its bound comes from the arg.
            theNode.getArg().accept(this);
        }
    }

    @Override
    public void visit(ProjectionPlanNode theNode) {
        Projection projection = theNode.getProjection();

        if (!projection.isMultiplexed()) {
            // Only single, non-multiplexed projections are inspected; they must hold exactly one
            // element list.
            assert Iterables.size(projection) == 1;

            for (ProjectionElement v : projection.iterator().next()) {
                if (v.getProjectionTarget() == mVar) {
                    if (v.getProjectionSource() instanceof Constant) {
                        mValue = 1.0;
                        mSelectiveBindingNode = theNode;
                        return;
                    }
                    else if (!v.getProjectionSource().equals(Expressions.variable(mVar))) {
                        mValue = min(theNode, countCombinations(v.getProjectionSource(), theNode), mValue);
                    }
                    break;
                }
            }
        }

        // The arg is still visited after a rename; only a constant source returns early.
        super.visit(theNode);
    }

    /**
     * Count how many value combinations can satisfy an expression by multiplying the distinct value estimates of its variables.
     */
    private double countCombinations(Expression expr, UnaryPlanNode root) {
        MutableDouble combined = new MutableDouble(1.0);

        expr.accept(new BaseExpressionVisitor() {
            @Override
            public void visit(Variable inVar) {
                // The target variable is estimated against the arg, because estimating it against
                // root would re-enter this same binding node. Example: with 10 and 20 distinct
                // inputs, the result is 200.
                combined.setValue(combined.doubleValue() * estimate(inVar.getName(), inVar.getName() != mVar ? root : root.getArg()));
            }
        });

        return combined.doubleValue();
    }

    @Override
    public void visit(UnionPlanNode theNode) {
        if (theNode.getAllVars().contains(mVar)) {
            double previous = mValue;
            // Branches may hold disjoint values, so their counts are summed as an upper bound.
            // Branches without the variable add nothing.
            double result = 0;

            for (PlanNode child : theNode.getChildNodes()) {
                if (child.getAllVars().contains(mVar)) {
                    mValue = Double.MAX_VALUE;
                    child.accept(this);
                    result += mValue;
                }
            }

            mValue = min(theNode, result, previous);
        }
    }

    @Override
    public void visitJoin(JoinPlanNode theNode) {
        // Each join side contributes its own bound, and min() keeps the most selective.
        if (theNode.getLeft().getAllVars().contains(mVar)) {
            theNode.getLeft().accept(this);
        }
        if (theNode.getRight().getAllVars().contains(mVar)) {
            theNode.getRight().accept(this);
        }
    }

    @Override
    public void visit(PropertyPathPlanNode theNode) {
        // FIXME: need to do arg analysis on vars?
        theNode.getPath().accept(this);
    }

    @Override
    public void visit(ValuesPlanNode theNode) {
        if (theNode.getVars().contains(mVar)) {
            mValue = min(theNode, theNode.getBindings().stream().map(v -> v.get(mVar)).distinct().count(), mValue);
        }
    }

    @Override
    public void visit(ServicePlanNode theNode) {
        if (theNode.getCardinality().isKnown()) {
            // Uses the service query's own estimate, only when the cardinality is known, as min()
            // requires.
            mValue = min(theNode, theNode.getQuery().distinctValues(mVar).value(), mValue);
        }
    }

    @Override
    public void visit(ScanNode theScan) {
        //noinspection ObjectInequality
        QueryTerm aContext = theScan.getContext();
        // Variable names are int ids, so == compares them by value.
        if (aContext != null && aContext.isVariable() && theScan.getContext().getName() == mVar) {
            mValue = min(theScan, getDistinctContexts(), mValue);
        }

        // With a variable predicate, only whole-index statistics are available.
        if (theScan.getPredicate().isVariable()) {
            //noinspection ObjectInequality
            if (theScan.getPredicate().getName() == mVar) {
                mValue = min(theScan, getDistinctPredicates(), mValue);
                //noinspection ObjectInequality
            }
            else if (theScan.getSubject().getName() == mVar) {
                if (theScan.getObject().isConstant()) {
                    // TODO: Update with distinct subjects dependent on a bound object?
                    mValue = min(theScan, getDistinctSubjects() * theScan.getBoundObjectSelectivity(), mValue);
                }
                else {
                    mValue = min(theScan, getDistinctSubjects(), mValue);
                }
                //noinspection ObjectInequality
            }
            else if (theScan.getObject().getName() == mVar) {
                if (theScan.getSubject().isConstant()) {
                    // TODO: Update with distinct objects dependent on a bound subject
                    mValue = min(theScan, getDistinctObjects() * theScan.getBoundSubjectSelectivity(), mValue);
                }
                else {
                    mValue = min(theScan, getDistinctObjects(), mValue);
                }
            }
        }

        // with a constant predicate, query the property statistics for more selective values
        if (theScan.getPredicate().isConstant()) {
            // Per-property statistics: the domain size counts distinct subjects and the range size
            // counts distinct objects for that predicate. When the other end is constant or the
            // property has no statistics, the scan's row count is the fallback, since each row
            // yields at most one value.
            SelectivityStatistics aStatistics = getIndexReader().getStatistics();
            SinglePropertyStatistics aStats = aStatistics.getPropertyStatistics().forProperty(theScan.getPredicate().getIndex());

            //noinspection ObjectInequality
            if (theScan.getSubject().getName() == mVar) {
                if (!theScan.getObject().isConstant() && aStats.getSize() > 0) {
                    mValue = min(theScan, aStats.getDomainSize(), mValue);
                }
                else {
                    mValue = min(theScan, theScan.getCardinality().value(), mValue);
                }
            }

            //noinspection ObjectInequality
            if (theScan.getObject().getName() == mVar) {
                if (!theScan.getSubject().isConstant() && aStats.getSize() > 0) {
                    mValue = min(theScan, aStats.getRangeSize(), mValue);
                }
                else {
                    mValue = min(theScan, theScan.getCardinality().value(), mValue);
                }
            }
        }
    }

    /**
     * Each index-order size is used as the distinct count for that position.
     */
    long getDistinctPredicates() {
        return getIndexReader().getStatistics().getIndexSizeStatistics().getIndexSize(getIndexReader(), IndexOrder.P_NOC);
    }

    long getDistinctContexts() {
        return getIndexReader().getStatistics().getIndexSizeStatistics().getIndexSize(getIndexReader(), IndexOrder.C);
    }

    long getDistinctObjects() {
        return getIndexReader().getStatistics().getIndexSizeStatistics().getIndexSize(getIndexReader(), IndexOrder.O);
    }

    long getDistinctSubjects() {
        return getIndexReader().getStatistics().getIndexSizeStatistics().getIndexSize(getIndexReader(), IndexOrder.S);
    }

    /**
     * Nested estimates reuse this estimator's index reader.
     */
    protected double estimate(int theVar, PlanNode theNode) {
        return estimate(theVar, theNode, getIndexReader());
    }

    /**
     * Return whether the subgraph cardinality and distinct values of the subject variable space should be considered independent.
     */
    protected boolean assumeIndependence() {
        return true;
    }

    protected abstract IndexReader getIndexReader();

    /**
     * Short-cut to estimating distinct values for a variable in the context of some {@link PlanNode}.
     */
    public static double estimate(int theVar, PlanNode theNode, IndexReader theReader) {
        // A fresh estimator per call, so mValue and the binding node are never shared between
        // estimates.
        return new DistinctValuesEstimator(theVar, theNode) {
            @Override
            protected IndexReader getIndexReader() {
                return theReader;
            }
        }.estimate();
    }
}
