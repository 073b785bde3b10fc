package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;

import java.util.function.Predicate;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>Visitor which determines if the cursor for a given plan node can return duplicate values.</p>
 *
 */
public final class DuplicatesChecker extends ReturnValuePlanNodeVisitor<Boolean> implements Predicate<PlanNode> {

    /**
     * The index reader to use
     */
    private final IndexReader mReader;

    /**
     * The cached active graph for the index reader
     */
    private final CachedActiveGraph mCachedActiveGraph;

    /**
     * Create a new DuplicatesChecker.
     */
    public DuplicatesChecker(IndexReader reader, CachedActiveGraph cachedAG) {
        mReader = reader;
        mCachedActiveGraph = cachedAG;
    }

    @Override
    public boolean test(PlanNode node) {
        // mValue persists across calls, so it is reset before each test.
        mValue = Boolean.FALSE;

        node.accept(this);

        return mValue;
    }

    @Override
    protected void defaultVisit(PlanNode theNode) {
        // for nodes without a specific visit we can't be sure if duplicates are possible in the cursor, so return TRUE
        mValue = Boolean.TRUE;
    }

    @Override
    protected void binaryVisit(BinaryPlanNode theNode) {
        // The right side is checked only while the left side is clean; once true, the result stays
        // true.
        theNode.getLeft().accept(this);

        if (!mValue) {
            theNode.getRight().accept(this);
        }
    }

    @Override
    protected void unaryVisit(UnaryPlanNode theNode) {
        if (theNode.getArg() != null) { // if the arg is null, then we are at EmptyNode, SingletonNode or some other highly-defined node type
            theNode.getArg().accept(this);
        }
    }

    @Override
    protected void naryVisit(NaryPlanNode theNode) {
        for (PlanNode aChild : theNode.getChildNodes()) {
            aChild.accept(this);

            // Stops at the first child that can produce duplicates.
            if (mValue) {
                break;
            }
        }
    }

    @Override
    public void visit(SingletonNode theNode) {
        // a singleton node cannot produce duplicates
        mValue = Boolean.FALSE;
    }

    @Override
    public void visit(EmptyNode theNode) {
        // an empty node cannot produce duplicates
        mValue = Boolean.FALSE;
    }

    @Override
    public void visit(PropertyPathPlanNode theNode) {
        //FIXME: determine duplicates by analyzing the arg nodes of the property path
        mValue = Boolean.FALSE;
    }

    @Override
    public void visit(ScanNode theNode) {
        // With a single context, or in C order, a triple cannot repeat. Otherwise the same triple
        // may appear in several graphs, so duplicates are possible only when the active graph
        // spans more than one context.
        if (!mReader.hasSingleContext() && theNode.getOrder() != IndexOrder.C) {
            QuadContexts activeGraph = PlanUtil.getActiveGraph(theNode.getScope(), theNode.getContext(), mCachedActiveGraph, mReader.getMappings());
            mValue = !activeGraph.isSingleton();
        }
        else {
            mValue = false;
        }
    }

    @Override
    public void visit(DistinctPlanNode theNode) {
        // the distinct node cannot produce duplicates
        mValue = Boolean.FALSE;
    }

    @Override
    public void visit(ProjectionPlanNode theNode) {
        Projection projection = theNode.getProjection();

        if (projection.isMultiplexed()) {
            // a multiplexed projection can emit several identical rows from its input
            mValue = Boolean.TRUE;
        }

        if (!mValue && !projection.isMultiplexed()) {
            theNode.getArg().accept(this);

            if (!mValue) {
                // it is possible at this point that we have a projection for which duplicates are not possible,
                // but only if the arg projection has not projected out any of the arg's variables. Have to check
                // this manually through inspecting the arg and projected variables.
                if (!Projection.getSourceVariables(projection).containsAll(theNode.getArg().getAllVars())) {
                    // if the arg node is a BindNode, projecting out variables bound to constants cannot introduce duplicates
                    if (theNode.getArg() instanceof BindPlanNode) {
                        BindPlanNode bindNode = (BindPlanNode) theNode.getArg();

                        // A variable bound to a constant has the same value in every row, so
                        // dropping it cannot merge distinct rows. Any other dropped binding can.
                        for (int projectedOut : Sets.difference(bindNode.getAllVars(), Projection.getSourceVariables(projection))) {
                            Expression expr = bindNode.getBindings().get(projectedOut);

                            if (!Expressions.isConstant(expr)) {
                                mValue = Boolean.TRUE;
                                return;
                            }
                        }
                    }
                    else {
                        mValue = Boolean.TRUE;
                    }
                }
            }
        }
    }

    @Override
    public void visit(GroupPlanNode theNode) {
        // group nodes cannot return duplicates
        mValue = Boolean.FALSE;
    }

    @Override
    public void visit(MinusPlanNode theNode) {
        theNode.getLeft().accept(this);
    }

    @Override
    public void visit(ServicePlanNode theNode) {
        mValue = theNode.getQuery().hasDuplicates();
    }

    @Override
    public void visit(ServiceJoinPlanNode theNode) {
        // More than one service node is always assumed to produce duplicates.
        if (theNode.getServiceNodes().size() > 1) {
            mValue = Boolean.TRUE;
        }
        else {
            theNode.getServiceNodes().get(0).accept(this);

            // The arg is checked only when it has at most one variable; otherwise the service
            // result stands.
            if (!mValue && theNode.getArg().getAllVars().size() <= 1) {
                theNode.getArg().accept(this);
            }
        }
    }

    @Override
    public void visit(PathPlanNode theNode) {
        mValue = Boolean.FALSE;
    }

    @Override
    public void visit(DescribePlanNode theNode) {
        mValue = Boolean.FALSE;
    }

    @Override
    public void visit(UnionPlanNode theNode) {
        //TODO implement mapping from branch variables to arg to evaluate whether duplicates are *actually* possible
        mValue = Boolean.TRUE;
    }

    @Override
    public void visit(ReasoningPlanNode theNode) {
        mValue = theNode.hasDuplicates();
    }
}
