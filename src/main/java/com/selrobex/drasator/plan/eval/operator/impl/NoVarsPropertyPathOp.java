/*
 * Checks whether a property path connects a constant start node to a constant end node, producing
 * one solution per graph context where it does. The path is rewritten once into a template whose
 * end is a fresh variable; for each candidate context the template is turned into an operator and
 * its results are scanned for the wanted end. Candidate contexts come from the context term: none,
 * one constant, or, for a variable, the contexts holding both nodes, found by a leapfrog
 * intersection. The single reused solution binds only the context variable, if there is one.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.collect.SkippingLongIterator;
import com.selrobex.common.primitives.AbstractLongIterator;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.common.primitives.LongIterator;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BindsVariables;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.PropertyPathOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.plan.optimizer.PlanProfileChecker;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;

import java.util.Collections;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Ordering;

/**
 * <p>A property path operator that is expected to return only a boolean result because there are constants for both the start and end nodes.</p>
 *
 */
final class NoVarsPropertyPathOp extends AbstractOperator implements PropertyPathOperator, BindsVariables {

    /**
     * Not final: createUnboundEndOperator overwrites it with context-substituted and re-optimised
     * versions, and copy passes on whatever it currently holds.
     */
    private PropertyPathPlanNode mTemplateNode;
    private final long mStart;
    private final long mEnd;
    private final QueryTerm mContext;
    private final QuadContexts mNamedGraphs;
    /**
     * One solution object reused for every result; it has a slot only for a context variable, so
     * without one a result just signals that the path exists.
     */
    private final Solution mMutableSolution;
    /**
     * Built lazily by computeNext and set back to null by performReset so the next run rebuilds
     * it.
     */
    private LongIterator mContexts = null;

    /**
     * Resolves the start and end terms to their indexes, the active graph for the node's scope and
     * context, and the reusable solution, then delegates to the private constructor.
     */
    NoVarsPropertyPathOp(ExecutionContext theExecContext, PropertyPathPlanNode thePP) {
        this(theExecContext,
             createTemplateNode(thePP, theExecContext),
             thePP.getSortType(),
             PlanNodes.getPathStart(thePP).getIndex(),
             PlanNodes.getPathEnd(thePP).getIndex(),
             PlanUtil.getActiveGraph(thePP.getScope(), thePP.getContext(), theExecContext.getCachedActiveGraph(), theExecContext.getMappings()),
             theExecContext.getSolutionFactory().variables(contextVarOrNone(thePP.getContext())).newSolution());
    }

    private NoVarsPropertyPathOp(ExecutionContext execCxt,
                                 PropertyPathPlanNode templateNode,
                                 SortType sortType,
                                 long start,
                                 long end,
                                 QuadContexts contexts,
                                 Solution mutable) {
        super(execCxt, sortType);

        this.mTemplateNode = templateNode;
        this.mStart = start;
        this.mEnd = end;
        this.mContext = templateNode.getContext();
        this.mNamedGraphs = contexts;
        this.mMutableSolution = mutable;
    }

    private static PropertyPathPlanNode createTemplateNode(final PropertyPathPlanNode thePP, final ExecutionContext theExecCxt) {
        // The fresh variable is one above the path's largest variable index, so it cannot collide:
        // variables {0, 2, 5} give 6, and a path without variables gets 1.
        final Variable aEndVar = Expressions.variable(thePP.getPath().getAllVars().isEmpty() ? 1 : 1 + Ordering.natural()
                .<Integer>max(thePP.getPath().getAllVars()));

        final PlanNodeVarReplacer aReplacer = new PlanNodeVarReplacer().insertBind(false)
                .term(PlanNodes.getPathEnd(thePP), aEndVar);

        final PlanNode aTemplate = aReplacer.replace(thePP.getPath());

        final PropertyPathPlanNode.PropertyPathPlanNodeBuilder aBuilder = thePP.toBuilder().path(optimize(aTemplate, theExecCxt));

        // Reference comparison: when getPathEnd returns the node's own pathEnd, the new variable
        // replaces pathEnd, otherwise it replaces pathStart.
        if (PlanNodes.getPathEnd(thePP) == thePP.getPathEnd()) {
            aBuilder.pathEnd(aEndVar);
        }
        else {
            aBuilder.pathStart(aEndVar);
        }

        return aBuilder.build();
    }

    private static PlanNode optimize(PlanNode thePathTemplate, ExecutionContext theExecCxt) {
        // The template's profile picks the optimisation pipeline, which runs against an execution
        // context copied for this plan over the active graph's dataset.
        Plan aPlan = Plan.create(thePathTemplate, theExecCxt.getCachedActiveGraph().getQueryDataset());

        return OptimizationPipeline.forProfile(PlanProfileChecker.getProfile(thePathTemplate))
                                   .build()
                                   .execute(aPlan, OptimizationContext.create(theExecCxt.copyFor(aPlan)))
                                   .getPlanNode();
    }

    @Override
    public QueryTerm getStart() {
        return Expressions.constant(mStart, mExecutionContext.getMappings());
    }

    @Override
    public QueryTerm getEnd() {
        return Expressions.constant(mEnd, mExecutionContext.getMappings());
    }

    @Override
    public QueryTerm getContext() {
        return mContext;
    }

    @Override
    public Set<Integer> getVars() {
        return contextVarOrNone(mContext);
    }

    private static Set<Integer> contextVarOrNone(QueryTerm context) {
        // Only a variable context is bound by this operator; a constant or missing context yields
        // no variables.
        return Expressions.isVariable(context) ? Collections.singleton(context.getName()) : Collections.emptySet();
    }

    @Override
    public Set<Integer> getBoundVars() {
        return getVars();
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    protected Solution computeNext() {
        // Three cases: no context gives the single value 0, a constant context gives its own
        // index, and a variable context gives only contexts containing both the start and the end
        // node.
        if (mContexts == null) {
            if (mContext == null) {
                mContexts = LongIterators.singleton(0);
            }
            else if (mContext.isVariable()) {
                // only contexts containing both the start and the end node can hold the path
                IndexReader aReader = mExecutionContext.getReader();

                SkippingLongIterator aStartInContexts = IndexUtils.contextsForNode(aReader, mStart, mNamedGraphs, mExecutionContext.getMonitor());
                SkippingLongIterator aEndInContexts = IndexUtils.contextsForNode(aReader, mEnd, mNamedGraphs, mExecutionContext.getMonitor());

                mContexts = intersection(aStartInContexts, aEndInContexts);
            }
            else {
                mContexts = LongIterators.singleton(mContext.getIndex());
            }
        }

        while (true) {
            if (!mContexts.hasNext()) {
                return endOfData();
            }

            long aContext = mContexts.next();

            // A context of -1 is skipped under Named scope.
            if (aContext == -1 && mTemplateNode.getScope() == QueryDataset.Scope.Named) {
                continue;
            }

            int aEndVar = PlanNodes.getPathEnd(mTemplateNode).getName();

            // Each context gets its own operator, closed by try-with-resources whether or not a
            // match is found; the first solution whose fresh end variable equals mEnd ends the
            // search, and the next call moves on to the following context.
            try (Operator aOp = createUnboundEndOperator(aContext)) {
                while (aOp.hasNext()) {
                    Solution aSingleSolution = aOp.next();
                    if (aSingleSolution.get(aEndVar) == mEnd) {
                        setContext(aContext);

                        return mMutableSolution;
                    }
                }
            }
        }
    }

    private Operator createUnboundEndOperator(long theContext) {
        // Because mTemplateNode is overwritten here, after the first Named-scope substitution its
        // context is a constant, so later calls take the constant branch, which swaps the previous
        // context value for the new one.
        PlanNodeVarReplacer aReplacer = new PlanNodeVarReplacer().insertBind(false);

        QueryTerm aContextTerm = mTemplateNode.getContext();
        if (aContextTerm != null) {
            if (aContextTerm.isVariable()) {
                if (mTemplateNode.getScope() == QueryDataset.Scope.Named) {
                    aReplacer.var(mContext.getName(), Expressions.constant(theContext, mExecutionContext.getMappings()));

                    mTemplateNode = (PropertyPathPlanNode) aReplacer.replace(mTemplateNode);
                }

                // Outside Named scope the context variable stays and the template is only
                // re-optimised.
                mTemplateNode = (PropertyPathPlanNode) optimize(mTemplateNode, mExecutionContext);
            }
            else {
                aReplacer.constant(mTemplateNode.getContext().getValue().value(), Expressions.constant(theContext, mExecutionContext.getMappings()));

                mTemplateNode = (PropertyPathPlanNode) aReplacer.replace(mTemplateNode);
            }
        }

        // The result is a fresh operator tree for the current template, which the caller closes.
        return mExecutionContext.copyFor(Plan.create(mTemplateNode, mExecutionContext.getCachedActiveGraph().getQueryDataset())).translate();
    }

    private CloseableLongIterator intersection(final SkippingLongIterator theStartInContexts, final SkippingLongIterator theEndInContexts) {
        return new AbstractLongIterator() {
            // -3 means the next start context must be fetched; Long.MIN_VALUE means a side is
            // exhausted.
            long mLeft = -3;
            long mRight = -3;

            @Override
            protected void performReset() {
                theStartInContexts.reset();
                theEndInContexts.reset();

                mLeft = -3;
                mRight = -3;
            }

            @Override
            public void close() {
                AutoCloser.close(theStartInContexts, theEndInContexts);
            }

            @Override
            protected long computeNext() {
                while (true) {
                    if (mLeft == -3) {
                        if (!theStartInContexts.hasNext()) {
                            return endOfData();
                        }
                        else {
                            mLeft = theStartInContexts.next();
                        }
                    }

                    // Leapfrog step: the lagging side is skipped up to the other's value. Example
                    // with start {2, 5, 9} and end {5, 9}: left 2 skips right to 5, right 5 skips
                    // left to 5, they match and 5 is returned; then left 9 skips right to 9 and 9
                    // is returned; then start runs out.
                    if (mRight == -3 || mRight < mLeft) {
                        mRight = theEndInContexts.skipTo(mLeft) ? theEndInContexts.next() : Long.MIN_VALUE;
                    }
                    else if (mRight > mLeft) {
                        mLeft = theStartInContexts.skipTo(mRight) ? theStartInContexts.next() : Long.MIN_VALUE;
                    }

                    if (mLeft == Long.MIN_VALUE || mRight == Long.MIN_VALUE) {
                        return endOfData();
                    }

                    if (mLeft == mRight) {
                        // Resetting mLeft makes the next call advance the start iterator past the
                        // value just returned.
                        mLeft = -3;

                        return mRight;
                    }
                }
            }
        };
    }

    private void setContext(long theContext) {
        // With a constant or absent context nothing is written, so the same empty solution is
        // returned each time.
        if (mContext != null && mContext.isVariable()) {
            mMutableSolution.set(mContext.getName(), theContext);
        }
    }

    @Override
    protected void performReset() {
        // Closing before nulling releases the intersection's index iterators; the template node
        // keeps any substitution already made.
        if (mContexts instanceof CloseableLongIterator) {
            ((CloseableLongIterator) mContexts).close();
        }
        mContexts = null;
    }

    @Override
    public void close() {
        super.close();

        if (mContexts instanceof CloseableLongIterator) {
            CloseableLongIterator aIter = (CloseableLongIterator) mContexts;

            aIter.close();
        }
    }

    @Override
    public PropertyPathOperator copy() {
        // Closes this operator's own resources through the superclass; the copy starts with no
        // context iterator but receives the current template node and the same mutable solution.
        super.close();

        return new NoVarsPropertyPathOp(mExecutionContext, mTemplateNode, mSortType, mStart, mEnd, mNamedGraphs, mMutableSolution);
    }

    @Override
    public Operator getStartOperator() {
        // No separate start operator exists, since the start is a constant.
        return null;
    }
}
