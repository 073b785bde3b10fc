/*
 * Runs small service subqueries during optimization and replaces each one with its materialized
 * solutions, with an empty node, or with the same node carrying a much larger cardinality. The
 * visitor carries two values down the tree. mEvalLimit is the maximum number of solutions to
 * fetch, and hint nodes override it for their subtree. mLimit is the tightest enclosing slice
 * limit; it is cleared at scopes, joins, groups and filters, and restored after slices and between
 * union branches. When a service passes shouldPrefetch, materialize builds a separate plan around
 * it, executes it and counts the solutions against mEvalLimit.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.collect.ArrayIterable;
import com.selrobex.memory.memoryblock.MemoryOptions;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.eval.ExecutablePlan;
import com.selrobex.drasator.plan.eval.ExecutablePlanFactory;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.mmcollections.trackers.GlobalTracker;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.query.hints.Toggle;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This optimizer prefetches service query results if the estimated cardinality is at most a threshold and there is no
 * limiting SlicePlanNode as parent.
 */
@OptionalOptimizer
public class PrefetchServiceQueryOptimizer extends VisitingPlanNodeOptimizer {

    public static final String NAME = "services.prefetch";

    @Override
    public String name() {
        return NAME;
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        // A new visitor for each run, so both limit fields start from their defaults.
        return new Visitor(theContext);
    }


    @Override
    public boolean needsUpToDateCosts() {
        return false;
    }

    private static class Visitor extends OptimizingVisitor {

        private static final Logger LOGGER = LoggerFactory.getLogger(PrefetchServiceQueryOptimizer.class);

        /**
         * Provides the execution context, plan variable info and active graph used to build and
         * run the prefetch plan.
         */
        private final OptimizationContext mContext;
        /**
         * Max. number of solutions to prefetch. Cardinalities above are treated like non-selective patterns.
         */
        private int mEvalLimit = 10_000;
        /**
         * Read from SERVICE_PREFETCH_THRESHOLD. Integer.MAX_VALUE prefetches whatever the estimate
         * is, and a negative value rules out the estimate-based case.
         */
        private final Integer mPrefetchThreshold;
        /**
         * Limit of the enclosing slice, or -1 if there is none
         */
        private long mLimit = -1L;

        Visitor(OptimizationContext theContext) {
            mPrefetchThreshold = theContext.getExecutionContext().get(DrasatorConfiguration.SERVICE_PREFETCH_THRESHOLD);
            mContext = theContext;
        }

        private Cardinality getNonSelectiveCardinality() {
            // With the default mEvalLimit of 10,000 this gives 10,000,000, which marks the service
            // as far larger than what prefetching would fetch.
            return Cardinality.of(1000 * mEvalLimit, Accuracy.POSSIBLY_OFF);
        }


        private void resetLimit() {
            mLimit = -1L;
        }


        /**
         * Decides whether the service results should be prefetched, based on the prefetch threshold, the evaluation
         * limit and the estimated cardinality of the service.
         *
         * @param thePlanNode the ServicePlanNode
         * @return true if the service should be prefetched
         */
        private boolean shouldPrefetch(ServicePlanNode thePlanNode) {
            // Because && binds tighter than ||, a threshold of Integer.MAX_VALUE with a positive
            // limit is enough on its own. Otherwise the estimate must be at most the threshold and
            // not yet ACCURATE, and the query body must be a SPARQL query. A limit of 0 always
            // gives false.
            return (mPrefetchThreshold == Integer.MAX_VALUE && mEvalLimit > 0 ||
                    (
                            mPrefetchThreshold >= 0 && mEvalLimit > 0 && thePlanNode.getCardinality().value() <= mPrefetchThreshold && thePlanNode
                                    .getCardinality()
                                    .accuracy()
                                    .isLessAccurateThan(Accuracy.ACCURATE))
                            &&
                            thePlanNode.getQuery().isBodySparqlQuery());
        }

        @Override
        public PlanNode transform(HintNode theNode) {
            // Saved here and restored in finally, so the hint only affects its own subtree, even
            // if the transformation throws.
            int oldLimit = mEvalLimit;
            try {
                mEvalLimit =
                        Hints.getHintValue(theNode, CoreHints.PREFETCH_SERVICE_LIMIT_HINT, mEvalLimit);
                return unaryTransform(theNode);
            } finally {
                mEvalLimit = oldLimit;
            }
        }

        @Override
        protected PlanNode transform(ServicePlanNode theNode) {
            if (shouldPrefetch(theNode)) {
                // reuse might not be appropriate if SliceNode is added or limit is too low for query
                mReuseFunction = ReuseDecisionFunctions.NEVER_REUSE;
                return materialize(theNode);
            } else {
                return super.transform(theNode);
            }

        }

        @Override
        protected PlanNode transform(final SlicePlanNode theNode) {
            long prevLimit = mLimit;
            // Nested slices keep the smaller limit: an outer limit of 50 and an inner limit of 100
            // give 50. With no enclosing slice (-1), the slice's own limit is used.
            mLimit = mLimit > 0 ? Math.min(mLimit, theNode.getLimit()) : theNode.getLimit();
            try {
                return super.transform(theNode);
            } finally {
                mLimit = prevLimit;
            }
        }

        @Override
        protected PlanNode transform(UnionPlanNode theNode) {
            int i = 0;
            long prevLimit = mLimit;
            PlanNode[] aMutatedChildren = new PlanNode[theNode.getChildNodes().size()];
            for (PlanNode aChild : theNode.getChildNodes()) {
                // Every branch starts from the union's own limit, because transforming a branch
                // may reset mLimit.
                aMutatedChildren[i++] = transformChild(aChild);
                mLimit = prevLimit;
            }
            return theNode.toBuilder().children(new ArrayIterable<>(aMutatedChildren)).build();
        }

        @Override
        protected PlanNode transform(ScopeNode theNode) {
            // An enclosing slice limit is not carried into scopes; the same reset happens for
            // n-ary joins, joins, groups and filters.
            resetLimit();
            return super.transform(theNode);
        }

        @Override
        protected PlanNode transform(final NaryJoinPlanNode theNode) {
            resetLimit();
            return super.transform(theNode);
        }

        @Override
        protected PlanNode transform(JoinPlanNode join) {
            resetLimit();
            return super.transform(join);
        }

        @Override
        protected PlanNode transform(GroupPlanNode theNode) {
            resetLimit();
            return super.transform(theNode);
        }

        @Override
        protected PlanNode transform(FilterPlanNode theNode) {
            // filters may get pushed into the services. -> give it a new limit
            resetLimit();
            return super.transform(theNode);
        }

        /**
         * Used only for debug messages, and each of those calls is guarded by isDebugEnabled.
         */
        private String render(PlanNode pattern) {
            return new ExplainRenderer().render(pattern, this.mContext.getPlanVarInfo());
        }

        private PlanNode materialize(final ServicePlanNode theServicePlanNode) {
            // When an enclosing slice limit is no larger than mEvalLimit, nothing is executed. The
            // cardinality becomes the larger of the limit and the estimate, so a limit of 100 with
            // an estimate of 20 gives 100, marked PROBABLY_OFF.
            if (mLimit > 0 && mLimit <= mEvalLimit) {
                double newCardinality = mLimit > theServicePlanNode.getCardinality().value() ? mLimit :
                        theServicePlanNode.getCardinality().value();
                LOGGER.debug("Found a Slice above the ServicePlanNode. Do not prefetch results and set cardinality to {}.", newCardinality);
                return theServicePlanNode.setCardinality(Cardinality.of(newCardinality, Accuracy.PROBABLY_OFF));
            }

            // The hint's limit of 0 makes shouldPrefetch false for any service under this hint.
            final PlanNode prefetchPlanNode = PlanNodes.hint(
                    PlanNodes.slice(
                            theServicePlanNode,
                            0, // fetch from start
                            mEvalLimit + 1 // fetch limit + 1 to detect that the limit is exceeded
                    ),
                    Map.of(
                            "service.prefetch.limit",
                            CoreHints.PREFETCH_SERVICE_LIMIT_HINT.create(0), // disable prefetch limit hint
                            // (handled above by the materialization rule.)
                            // do not run reasoning for the sub query -> reasoning already ran in the outer query, as
                            // the pattern executor would add it on top of the servicePlanNode otherwise.
                            "reasoning",
                            CoreHints.REASONING.create(Toggle.OFF)
                    )
            );

            // The prefetch plan uses the cached active graph's query dataset and the variable info
            // of the plan being optimized.
            final Plan plan = Plan.create(prefetchPlanNode, mContext.getCachedActiveGraph().getQueryDataset(),
                                          mContext.getPlanVarInfo());


            // A copy of the execution context bound to the new plan; it is used both to create and
            // to run that plan.
            final ExecutionContext newExecCxt = mContext.getExecutionContext().copyFor(plan);

            final ExecutablePlan execPlan = ExecutablePlanFactory.Instance.createOptimized(newExecCxt);

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Executable plan for prefetching: \n{}", PlanUtil.toString(execPlan.getPlan()));
            }

            PlanNode resultPlanNode = theServicePlanNode;
            try {
                // Executes the prefetch plan now, during optimization; the result is null when
                // more than mEvalLimit solutions arrive.
                final SolutionSequence result =
                        prefetchSolutions(execPlan, newExecCxt, theServicePlanNode.getAllVars(), mEvalLimit);
                if (result == null) {
                    // case more than mEvalLimit results -> do not materialize and update cardinality
                    resultPlanNode.setCardinality(getNonSelectiveCardinality());
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Received more than {} solutions. Abort prefetching and updated cardinality for {}",
                                     mEvalLimit, render(theServicePlanNode));
                    }
                } else if (result.isEmpty()) {
                    // case 0 results
                    resultPlanNode = createEmpty();

                } else {
                    // case at most mEvalLimit results
                    theServicePlanNode.setCardinality(Cardinality.of(result.size(), Accuracy.VERIFIED));
                    // Built from the service node and the fetched sequence, using the outer
                    // execution context rather than the prefetch copy.
                    final PlanNode materializedPlanNode = PlanNodes.materializedSolutionsPlanNode(theServicePlanNode,
                                                                                                  result,
                                                                                                  mContext.getExecutionContext());
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Materialized {} solutions for {}", result.size(), render(theServicePlanNode));
                    }
                    resultPlanNode = materializedPlanNode;
                }
            } catch (CancellationException theException) {
                // A cancellation or any other failure leaves resultPlanNode as the service node,
                // so the plan continues without prefetched data.
                LOGGER.debug("Prefetch evaluating cancelled: {}", theException.getMessage());
            } catch (Exception theException) { // protect against errors while prefetching
                LOGGER.warn("Unexpected error while prefetching: {}", theException.getMessage());
            }

            return resultPlanNode;
        }


        /**
         * Execute given plan and prefetch all solutions, as long as there are no more than the given limit.
         *
         * @param theExecutablePlan plan to execute
         * @return A materialized query result, or null if there are more solutions than the limit
         */
        private static SolutionSequence prefetchSolutions(
                final ExecutablePlan theExecutablePlan,
                final ExecutionContext theContext,
                final Set<Integer> theVars,
                final long theEvalLimit) {

            // Memory used by the sequence builder is tracked through the context's monitor and a
            // tracker registered for this executable plan.
            final OperationTracker tracker = new GlobalTracker(
                    theContext.getMonitor(),
                    theContext.registerMemoryTracker(theExecutablePlan)
            );
            // Try to create a materialized sequence, inform the caller if this is not possible
            try (final CloseableIterator<Solution> solutionIterator = theExecutablePlan.executeChild();
                 final SolutionSequence.Builder aBuilder = theContext.getSolutionSequenceProvider().
                         getSequenceFactory(
                                 theVars,
                                 theContext.getSolutionFactory(),
                                 MemoryOptions.standard()
                         ).get(tracker)
            ) {
                LOGGER.debug("Start prefetching solutions.");
                // Example with a limit of 10,000: once 10,000 solutions are added, a 10,001st from
                // the slice makes hasNext true while cnt >= limit, so null is returned. Exactly
                // 10,000 solutions end the loop and the sequence is built.
                long cnt = 0;
                while (solutionIterator.hasNext()) {
                    if (cnt >= theEvalLimit) {
                        return null;
                    }
                    final Solution current = solutionIterator.next();
                    aBuilder.add(current);
                    cnt += 1;
                }
                // The iterator and the builder are both closed by try-with-resources, including on
                // the early null return.
                return aBuilder.build();
            }
        }
    }

}
