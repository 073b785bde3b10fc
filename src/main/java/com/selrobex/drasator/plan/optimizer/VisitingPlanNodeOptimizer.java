/*
 * Carries out the optimizer contract by asking the subclass for a visitor and letting that visitor
 * rewrite the node. optimizeNode returns only the rewritten node. optimize also bundles variable
 * info, the dataset of the context's cached active graph, the visitor's reuse decision and its
 * downstream optimizers into a result.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Abstract implementation of the {@link com.selrobex.drasator.plan.optimizer.PlanNodeOptimizer} interface which implements
 * the contract by a {@link com.selrobex.drasator.plan.PlanNodeVisitor}.
 */
public abstract class VisitingPlanNodeOptimizer implements PlanNodeOptimizer {

    /**
     * An optional, lazily created list of downstream optimizers.
     */
    protected final Supplier<List<PlanNodeOptimizer>> mDownstreamOptimizers;

    public VisitingPlanNodeOptimizer() {
        // By default no downstream optimizers are supplied.
        this(Collections::emptyList);
    }

    public VisitingPlanNodeOptimizer(final Supplier<List<PlanNodeOptimizer>> theDownstreamOptimizers) {
        mDownstreamOptimizers = theDownstreamOptimizers;
    }

    @Override
    public final PlanNode optimizeNode(final PlanNode theNode, final OptimizationContext theContext) {
        return createOptimizingVisitor(theContext).optimize(theNode);
    }

    @Override
    public OptimizationResult optimize(final PlanNode theNode, final OptimizationContext theContext) throws DrasatorException {
        Preconditions.checkArgument(theNode != null, "Plan node to be optimized should not be null");

        final OptimizingVisitor aVisitor = createOptimizingVisitor(theContext);

        PlanNode aOptimizedNode = aVisitor.optimize(theNode);
        // Variable info is rebuilt from the optimized node only when the visitor reports that
        // variables changed; otherwise the context's existing info is reused.
        final PlanVarInfo aVarInfo = !aVisitor.updatedVars() ? theContext.getPlanVarInfo() : PlanVarInfo.create(theContext.getPlanVarInfo(), aOptimizedNode);

        return new OptimizationResult(aOptimizedNode,
                                      aVarInfo,
                                      theContext.getCachedActiveGraph().getQueryDataset(),
                                      aVisitor.getReuseDecisionFunction(),
                                      aVisitor.getDownstreamOptimizers());
    }

    /**
     * Both optimize and optimizeNode call this once for each invocation to get the visitor that
     * does the rewriting.
     */
    protected abstract OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext);

    @Override
    public boolean needsUpToDateCosts() {
        // Subclasses that depend on current cost estimates must override this to return true.
        return false;
    }
}
