package com.selrobex.drasator.plan.optimizer;

import com.carrotsearch.hppc.ObjectIntHashMap;
import com.carrotsearch.hppc.ObjectIntMap;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.cache.TermPositionPredicate;
import com.selrobex.drasator.plan.eval.service.CoalesceServiceQueries;
import com.selrobex.drasator.plan.eval.service.ServiceTranslator;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.drasator.stark.query.QueryExecutionFailure;

import java.util.Arrays;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Queues;

/**
 * The main class for coordinating optimization of SPARQL plan trees.
 * Several stages of optimization are applied in order to produce a final optimized plan - in between each stage, a join reordering occurs.
 * Some optimization of subselects within the plan tree is also performed.
 */
public final class OptimizationPipeline {
    /**
     * The main LOG
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(OptimizationPipeline.class);

    /**
     * The maximum number of times a single optimizer may be applied. Beyond this, an exception for
     * possibly infinite recursion is thrown.
     */
    private static final int MAX_RECURSION_DEPTH = 10;

    /**
     * A predicate to filter out all but the security based optimizers.
     */
    public static final Predicate<PlanNodeOptimizer> SECURITY_ONLY_OPTIMIZERS = optimizer -> optimizer.getClass().isAnnotationPresent(SecurityTransformer.class);

    /**
     * The stages to execute, given a named set of optimizers
     */
    private final ImmutableMap<Stage, Iterable<PlanNodeOptimizer>> mOptimizers;

    /**
     * A function which determines if a computed result of the optimized plan can be reused, based on any stable
     * variables of the plan and a reuse context, which is passed external to the optimized plan
     */
    private final ReuseDecisionFunction mReuseFunction;

    /**
     * Stages of the pipeline
     */
    public enum Stage {
        /**
         * All optimizations that can happen once on the pre-scoped query plan.
         */
        PreOptimization,
        /**
         * Optimizations that should run on scoped plans that need to be decomposed.
         */
        DecomposedOptimization,
        /**
         * These final optimizations need to run post join order.
         */
        PostOptimization;
    }


    /**
     * Each stage keeps the exact iterable it was given; execute asks it for a fresh iterator on
     * every run.
     */
    private OptimizationPipeline(Iterable<PlanNodeOptimizer> thePre,
                                 Iterable<PlanNodeOptimizer> theDecomposed,
                                 Iterable<PlanNodeOptimizer> thePost,
                                 ReuseDecisionFunction theReuseFunction) {
        // ImmutableMap keeps insertion order, so the values always come out as Pre, Decomposed,
        // then Post. Both optimizers() and the queue priming in execute rely on that order.
        mOptimizers = ImmutableMap.of(Stage.PreOptimization, thePre,
                                      Stage.DecomposedOptimization, theDecomposed,
                                      Stage.PostOptimization, thePost);
        mReuseFunction = theReuseFunction;
    }

    /**
     * Returns a stream of the optimizers contained in the pipeline
     *
     * @return stream of optimizers in the order they would be executed
     */
    public Stream<PlanNodeOptimizer> optimizers() {
        // The stream follows stage order, then the order inside each stage, which is the order
        // execute starts them in.
        return mOptimizers.entrySet()
                          .stream()
                          .flatMap(e -> Streams.stream(e.getValue()));
    }

    public TermPositionPredicate getTermPositionPredicate(OptimizationContext cxt) {
        // Folds every optimizer's predicate into one, starting from BASE. With no optimizers at
        // all the result is BASE itself.
        return optimizers()
                .map(optimizer -> optimizer.getTermPositionPredicate(cxt))
                .reduce(TermPositionPredicate.BASE, TermPositionPredicate::combine);
    }

    /**
     * Iterates through all of the optimizers, optimizing the plan, runs until there are no more plans to optimize.
     *
     * @param thePlan the plan
     * @param theContext check for cancellation
     *
     * @return the optimization result
     */
    public OptimizationResult execute(final Plan thePlan, final OptimizationContext theContext) throws DrasatorException {
        PlanNode aNode = thePlan.getNode();
        ReuseDecisionFunction aReuseFunction = mReuseFunction;
        // The var info is rebuilt against the plan's root node, and the derived context carries it
        // to every optimizer.
        PlanVarInfo aInfo = PlanVarInfo.create(thePlan.getVarInfo(), aNode);
        OptimizationContext aContext = theContext.varInfo(aInfo);
        CancelCheck aCheck = aContext.getExecutionContext().getMonitor();
        // The head of the deque is the iterator that runs next. Reruns are pushed onto the head so
        // they run before anything already queued.
        Deque<Iterator<PlanNodeOptimizer>> aOptimizerQueue = Queues.newArrayDeque();
        // Counts applications per optimizer name over this whole call, across all stages and
        // reruns. Optimizers sharing a name share one count.
        ObjectIntMap<String> aOptApplyCount = new ObjectIntHashMap<>();

        // prime the optimizer queue with iterators for each stage
        mOptimizers.values()
                   .forEach(aStageOptimizers -> aOptimizerQueue.add(aStageOptimizers.iterator()));


        // Ends only when the deque is empty. An optimizer that keeps asking for downstream work
        // ends the loop through the count check below instead.
        while (true) {
            // for each iterator, execute each optimizer against the plan

            // before each optimizer, we can bail out due to cancellation.

            // If we get a result that we would like rerun, then optimizers to run is non-empty.
            // These will get added to the top of the queue and run via the while loop.
            // When we get to the end of a particular iterator, we poll the queue for the next one.

            // When the queue is empty, we are done!!


            Iterator<PlanNodeOptimizer> aOptimizers = aOptimizerQueue.poll();

            // The result takes the cached active graph from the caller's context. The derived
            // contexts differ from it only in var info.
            if (aOptimizers == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Optimized plan:\n{}", new ExplainRenderer().render(aNode, aInfo));
                }

                // empty queue, we can exit!
                // make sure to return the original context passed in from the VM. The other contexts are same machinery, just
                // adding in new varinfo.
                return new OptimizationResult(aNode, aContext.getPlanVarInfo(), theContext.getCachedActiveGraph(), aReuseFunction);
            }

            while (aOptimizers.hasNext()) {
                // Cancellation is checked before every optimizer, including ones queued as
                // downstream work.
                aCheck.check();

                PlanNodeOptimizer aOptimizer = aOptimizers.next();

                // putOrAdd returns the updated count, which is 1 the first time a name is seen. An
                // optimizer may therefore run ten times, and the eleventh attempt throws.
                if (aOptApplyCount.putOrAdd(aOptimizer.name(), 1, 1) > MAX_RECURSION_DEPTH) {
                    // TODO: report the query, would be useful to know what the wacky query is here.
                    throw new QueryExecutionFailure("Possibly infinite recursion detected through the optimizer '" + aOptimizer.name() + "', please report to support and add #pragma optimizer." + aOptimizer.name() + " off to the query");
                }

                // Each optimizer works on the output of the one before it, not on the original
                // plan.
                OptimizationResult aResult = optimize(aNode, aContext, aOptimizer);
                // The reuse function accumulates. Every optimizer's function is combined into the
                // running one, which starts as the pipeline's own.
                aNode = aResult.getPlanNode();

                // combine reuse functions
                aReuseFunction = ReuseDecisionFunctions.combine(aReuseFunction, aResult.getReuseFunction());

                // This is a reference comparison. A new context is derived only when the optimizer
                // returned a different var info instance.
                if (aResult.getVarInfo() != aContext.getPlanVarInfo()) {
                    aContext = aContext.varInfo(aResult.getVarInfo());
                }

                // apply the rest of the optimozations, need to check new tree.
                if (!aResult.getDownstreamOptimizers().isEmpty()) {
                    // The push order matters. The remainder of the current iterator goes on first
                    // and the downstream optimizers on top of it. So the downstream work runs
                    // next, then the rest of the interrupted stage, then the later stages.
                    // Example: if C in stage [B, C, D] asks for [X], the run continues X, D, then
                    // the next stage.
                    LOGGER.trace("{} required post-processing", aOptimizer.name());
                    // put the remainder of the original optimizer list back on the queue, there is still work to do...
                    aOptimizerQueue.addFirst(aOptimizers);
                    // suck down the downstream optimizers into the queue for execution
                    aOptimizerQueue.addFirst(aResult.getDownstreamOptimizers().iterator());

                    // Leaving the inner loop makes the outer loop poll, and it picks up the
                    // downstream iterator just pushed.
                    break;
                }
            }
        }
    }

    private OptimizationResult optimize(PlanNode theRoot, OptimizationContext theContext, PlanNodeOptimizer theOptimizer) {
        // Costs are refreshed only for optimizers that ask for them; all others get the node as it
        // is.
        PlanNode aNode = theOptimizer.needsUpToDateCosts() ? theOptimizer.updateCosts(theContext, theRoot) : theRoot;
        OptimizationResult aResult = theOptimizer.optimize(aNode, theContext);

        aNode = aResult.getPlanNode();

        // Rendering the plan happens only when trace logging is on.
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Plan after applying {}:\n{}", theOptimizer.name(), new ExplainRenderer().render(aNode, aResult.getVarInfo()));
        }
        return aResult;
    }

    public static OptimizationPipelineBuilder builder() {
        return new OptimizationPipelineBuilder();
    }

    /**
     * Return a <code>OptimizationPipelineBuilder</code> instance as configured by the <code>PlanProfile</code>.
     *
     * @param theProfile
     * @return the builder
     */
    public static OptimizationPipelineBuilder forProfile(PlanProfile theProfile) {
        // GENERAL gets the full default set and SIMPLE the minimal set. Any other profile gets the
        // default set narrowed by the profile's per-optimizer switch.
        if (theProfile == PlanProfile.GENERAL) {
            return _default();
        } else if (theProfile == PlanProfile.SIMPLE) {
            return _minimal();
        } else {
            return _default().filter(theProfile::isOptimizerEnabled);
        }
    }

    /**
     * The minimal supported optimization pipeline, this is what we run on a plan in SIMPLE mode.
     *
     */
    public static OptimizationPipelineBuilder _minimal() {
        // Every call returns a new builder with new optimizer instances, so callers may edit it
        // freely.
        OptimizationPipelineBuilder aBuilder = OptimizationPipeline.builder();

        // pre-optimizations that run on the scoped tree
        // note: these optimizations aren't decomposed/composed to operate on predicate lists
        // these will run on the tree as a whole
        aBuilder.builderForStage(Stage.PreOptimization)
                .addLast(new OptimizeAggregates())
                .addLast(new MaskSensitiveNodes())
                .addLast(new ImplementEdgeProperties())
                .addLast(new ReasoningAnchor())
                // prefilter execution paths
                .addLast(new ChoosePathDirection())
                .addLast(new InitSortTypeOptimizer())
                .addLast(new ServiceTranslator())
        ;

        // The decomposed stage here holds only the scope expansion. It contains no join order
        // optimizer.
        aBuilder.builderForStage(Stage.DecomposedOptimization)
                // turn SCOPEEXPAND node into the correct implementation as determined by the optimizer.
                .addLast(ScopeExpand.asOptimizer());

        // these optimizations need to be run after join order
        aBuilder.builderForStage(Stage.PostOptimization)
                .addLast(new ExistsExpressionOptimizer())
                // finish optimizing order by to preserve sortability
                .addLast(new OrderByOptimizer())
                // prevent re-sorting if input sorted
                .addLast(new SetOperatorSortType());

        return aBuilder;
    }

    /**
     * Get an {@link Iterable} of optimizers for a given {@link Stage}
     *
     * @param theStage the Stage for which to lookup the optimizers.
     * @return the optimizers.
     */
    static Iterable<PlanNodeOptimizer> optimizersForStage(Stage theStage) {
        // Each call creates new optimizer instances. The returned lists are fixed-size, so callers
        // copy them into a builder rather than editing them.
        switch (theStage) {
            case PreOptimization:
                // pre-optimizations that run on the scoped tree
                // note: these optimizations aren't decomposed/composed to operate on predicate lists
                // these will run on the tree as a whole
                return Arrays.asList(
                        // needs to happen very early to position the var info close to the agg stuff
                        new OptimizeAggregates(),
                        // needs to happen early - before anything pushes filters around since this way we can properly collect
                        // solution modifiers / limits on the path of non bind/filter stuff, but need to do prior to optimvars
                        // because this might inject binds
                        new ReorderSolutionModifiers(),
                        // re-collect order by stuff across lower sub selects.
                        new OrderByOptimizer(),
                        new RewriteOrderByExpressions(),
                        new ImplementEdgeProperties(),
                        new FromNamedInliner(),
                        new BooleanFilterRewriter(),
                        // looks for disjunctions on the same variable and sometimes translates to IN.
                        new FilterINOptimizer(),
                        // performs binding of contsants
                        new ConstantOptimize(),
                        // convert single arg machinery into a SubSelect if they don't expose vars from their arg that we use in the subselect
                        // this needs to be early so we can do some of the other optimziations in scope
                        new EliminateLeftJoins(),
                        // Do a wrap unwrap here so that we get rid of a lot of subselects before other optimizers work on them...
                        // move this one before pushing filter down...
                        new EvaluatingOptimizer(),
                        // Pull all filters into nested bind nodes first, necessary to stop the cartesian product cases
                        new PullFilters(),
                        // take eqfunc and replace with binds, this needs to happen early to get rid of redundant bind stuff
                        new EqVarsInFilterOptimizer(),
                        // does ssrc nested pop up, good for separating var sets...
                        new PopUpRewriter(),
                        // simple static filter, bind pushing. runs as postorder, so will run pushdown on pushed binds.
                        // also gives pop up new oppty for filters.
                        PushDownRewriter.exceptServices(),
                        // pull up redundant nodes
                        new EliminateRedundancyRewriter(),
                        // now we have bunches of values blocks, lets optimize
                        new ValuesRewriter(),
                        new InlineBindAndSingletonValues(),
                        // handle any hints related to cardinality that we've accumulated
                        new HandleCardinalityHints(),
                        // binds all over the place, turns into graph of binds... needs to happen after the redundancy thing
                        new BindFlattenOptimizer(),
                        // do this after the initial round of optimizations to be sure that we've optimized as much as possible by this point
                        new MaskSensitiveNodes(),
                        new ReasoningAnchor(),
                        // if there are binds below mergejoins/scans we can pop them up here if above is not a join
                        // but this has to happen after ssrc has done its jazz so we can determine what doesn't have a ssrc...
                        // this also could be run post join order
                        new BindPlacementOptimizer(),
                        // take limit distance into account, needs start node to be determined and cardinality
                        // of reasoning anchors, in order to calculate the costs of the rewrite, which happens before
                        // join order which propagates cardinality
                        new PathLimitOptimizer(),
                        // Make sure not to screw up property path optimizers since that would be bad.
                        new ChoosePathDirection(),
                        new InitSortTypeOptimizer(),
                        // Orders the start nodes of those OWA path expressions that would otherwise trigger the execution warning
                        new StarPropertyPathOptimizer(),
                        // Optimize property path start node for btq/ctq (requires FID and stats present).
                        // runs before service translation because property paths inside a service block need to have start nodes assigned
                        // that triggers predicate list annotations. If those already have a path in the list they are not processed
                        // subsequently when doing join order.
                        new PropertyPathStartNodeOptimizer(),
                        // Determine whether property paths are reachable when inside a FILTER, BIND, OPTIONAL or an argument to a function call
                        new PropertyPathReachabilityOptimizer(),
                        // Checks whether any OWA property paths are inside a binding node such that we have to fallback to block
                        new CheckBlockPropertyPaths(),
                        // hopefully pull optionals out of services, do this before the push property path expressions
                        // the reason being eliminating and rewire outer vars is that if the optional
                        // puts the property path + other stuff we'll wind up pushing into the other plan nodes.
                        new PullOptionalConstraint(),
                        // push down our optional decorations
                        new PushFiltersToServices(),
                        new ServiceTranslator(),
                        new CoalesceServiceQueries(),
                        new EmptyNodeOptimize(),
                        new PushProjectionsToServices(),
                        new ServiceConstraintRewriter(),
                        // used for query markup - turn exists filters into subselects
                        new FilterExistsRewriter(),
                        // run our reusable pushdown rewriter, it will look for more oppties to port to service nodes
                        // previous optimizers might have exposed interesting nodes
                        PushDownRewriter.forServices(),
                        // final filter optimization - try to coalesce the filters in the attached BIND if necessary
                        new CoalesceFilterExpressions(),
                        // instruct the front node to do deferred loading of the result set to prevent blocking on consume
                        new PrefetchServiceQueryOptimizer()
                );
            case DecomposedOptimization:
                return Arrays.asList(
                        // run one more replacement of edge property nodes with post filters
                        new EdgePropertyOptimizer(),
                        // deal with the pushdown in a separate cleaner optimizer
                        new LoopJoinRewriter(),
                        // added just prior to join order. I don't think we want to push bind stuff down since that makes a mess
                        // don't pushdown filters into merge join nodes either.  If there's a service below us, we don't
                        // push filters into merge join nodes. Forcing us to do a
                        // JOIN of a MJ of services w/ inline data causes problems.  The merge join needs to execute and
                        // get reordered, then later we can re-order the filtered side.
                        PushFilters.preJoinOrder(),
                        // now run join order as last step, ick.
                        new JoinOrderNodeOptimizer()
                );
            case PostOptimization:
                return Arrays.asList(
                        // opti for block based evaluators
                        new OptimizeBlockBasedOperators(),
                        // run at very end to get filters out of a subselect if possible.
                        // run it after join order in case we changed join structure
                        // also needs to be run after opt_agg is executed at least, since aggs will completely alter the row structure
                        // and non-distribution with filters
                        PushFilters.postJoinOrder(),
                        new MergeJoinOptimize(),
                        // run at very very end to make sure our sort does not get clobbered by anything we do
                        new SetOperatorSortType(),
                        // run this after pushfilters, it will add filters to the NOT EXIST expression node
                        new FilterNotExistsRewriter(),
                        // optimize exists patterns after filter pushing since we can re-use blocks
                        new ExistsExpressionOptimizer(),
                        // run ME and RACP after exists optimization
                        new MinusPostOptimize(),
                        new PushProjections(),
                        // fix join types (hash vs loop) lastly after all other optimizations that might
                        // rule out a certain optimization.
                        new FixJoinType()
                );
            // Not reached for any of the three stages.
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * addLast rejects a name already in the stage, so each stage list above must not contain two
     * optimizers with the same name.
     */
    private static void addForStage(OptimizationPipelineBuilder theBuilder, Stage theStage) {
        PipelineStageBuilder aStageBuilder = theBuilder.builderForStage(theStage);
        for (PlanNodeOptimizer aOptimizer : optimizersForStage(theStage)) {
            aStageBuilder.addLast(aOptimizer);
        }
    }

    /**
     * Return an instance of an <code>OptimizationPipelineBuilder</code> configured with the default optimizers.
     *
     */
    public static OptimizationPipelineBuilder _default() {
        OptimizationPipelineBuilder aBuilder = OptimizationPipeline.builder();

        // Stages are filled independently; the run order comes from the pipeline's stage map, not
        // from the order of these calls.
        addForStage(aBuilder, Stage.PreOptimization);
        addForStage(aBuilder, Stage.DecomposedOptimization);
        addForStage(aBuilder, Stage.PostOptimization);

        return aBuilder;
    }

    /**
     * Return an instance of an <code>OptimizationPipelineBuilder</code> configured *only* with the post-join optimizers.
     * This is used from optimizers when their metadata changes within their scope of influence and
     * optimization needs to be re-run.
     *
     * @return the <code>OptimizationPipelineBuilder</code>
     */
    public static OptimizationPipelineBuilder postOptimizers() {
        // The Pre and Decomposed stages stay empty here, so a pipeline built from this runs only
        // the post-join optimizers.
        OptimizationPipelineBuilder builder = OptimizationPipeline.builder();
        addForStage(builder, Stage.PostOptimization);
        return builder;
    }

    /**
     * Builds a new pipeline for each call and runs it inside a transaction on the given
     * connection.
     */
    @VisibleForTesting
    public static Plan optimize(final IndexConnection theConnection, final Plan thePlan) {
        return optimize(_default(), theConnection, thePlan);
    }

    @VisibleForTesting
    public static Plan optimizeMinimal(final IndexConnection theConn, final Plan thePlan) {
        return optimize(_minimal(), theConn, thePlan);
    }

    private static Plan optimize(OptimizationPipelineBuilder thBuilder, final IndexConnection theConnection, final Plan thePlan) {
        // The connection handed to the lambda by doInTx, not the outer one, is used to create the
        // optimization context.
        return IndexUtils.doInTx(theConnection, conn -> thBuilder.build().execute(thePlan, OptimizationContext.create(conn, thePlan)))
                         .getPlan();
    }

    /**
     * Holds one stage builder per stage and the reuse function. It defaults to always reusing when
     * none is set.
     */
    public static class OptimizationPipelineBuilder {
        private final EnumMap<Stage, PipelineStageBuilder> mStages = Maps.newEnumMap(Stage.class);

        private ReuseDecisionFunction mReuseFunction = ReuseDecisionFunctions.ALWAYS_REUSE;

        /**
         * Every stage gets a builder up front, so builderForStage never returns null for a Stage
         * value.
         */
        OptimizationPipelineBuilder() {
            for (Stage aStage : Stage.values()) {
                mStages.put(aStage, new PipelineStageBuilder());
            }
        }

        public PipelineStageBuilder builderForStage(Stage theStage) {
            return mStages.get(theStage);
        }

        public OptimizationPipelineBuilder reuseFunction(ReuseDecisionFunction theReuseFunction) {
            mReuseFunction = theReuseFunction;
            return this;
        }

        /**
         * Apply the specified filter predicate to the optimizers so only certain optimizers will be run.  Optimizers
         * that don't match the filter are left out of the pipeline.
         *
         * @param theFilter the filter to apply to the optimizer
         * @return a builder w/ the filter applied.
         */
        public OptimizationPipelineBuilder filter(final Predicate<PlanNodeOptimizer> theFilter) {
            // The returned builder shares its stage builders with this one, so stage edits made
            // through either are seen by both. Only the optimizer listing is filtered. Filters
            // applied in sequence stack, because the inner call dispatches to the enclosing
            // builder's own listing.
            return new OptimizationPipelineBuilder() {
                @Override
                public PipelineStageBuilder builderForStage(Stage theStage) {
                    return OptimizationPipelineBuilder.this.builderForStage(theStage);
                }

                @Override
                public OptimizationPipelineBuilder reuseFunction(ReuseDecisionFunction theReuseFunction) {
                    OptimizationPipelineBuilder.this.reuseFunction(theReuseFunction);
                    super.reuseFunction(theReuseFunction);
                    return this;
                }

                @Override
                public Iterable<PlanNodeOptimizer> optimizersForStage(Stage theStage) {
                    // The predicate runs lazily, each time the built pipeline iterates a stage,
                    // not when filter is called.
                    return Iterables.filter(OptimizationPipelineBuilder.this.optimizersForStage(theStage), theFilter::test);
                }
            };
        }

        Iterable<PlanNodeOptimizer> optimizersForStage(Stage theStage) {
            // getPipeline is called here, so later edits to the stage do not reach an iterable
            // already returned.
            return Iterables.transform(mStages.get(theStage).getPipeline(),
                                       p -> p.second);
        }

        /**
         * Restrict this optimization to only security relevant optimizers.
         *
         * @return a restricted version of this builder.
         */
        public final OptimizationPipelineBuilder onlySecurity() {
            return filter(SECURITY_ONLY_OPTIMIZERS);
        }

        /**
         * Each stage's optimizer list is taken at this point; the built pipeline is not affected
         * by later builder edits.
         */
        public OptimizationPipeline build() {
            return new OptimizationPipeline(optimizersForStage(Stage.PreOptimization),
                                            optimizersForStage(Stage.DecomposedOptimization),
                                            optimizersForStage(Stage.PostOptimization),
                                            mReuseFunction);
        }
    }

    /**
     * Order is kept as a list of names and the instances in a name-keyed map. A name therefore
     * maps to exactly one optimizer, and lookups and removals go by name.
     */
    public static final class PipelineStageBuilder {
        Map<String, PlanNodeOptimizer> mNameToOptimizer = Maps.newHashMap();
        LinkedList<String> mOptimizerOrder = Lists.newLinkedList();

        /**
         * Return the pipeline specified by this builder.
         */
        public Iterable<Pair<String, PlanNodeOptimizer>> getPipeline() {
            // Builds an immutable list pairing each name in order with its optimizer.
            ImmutableList.Builder<Pair<String, PlanNodeOptimizer>> aBuilder = ImmutableList.builder();

            for (String aName : mOptimizerOrder) {
                aBuilder.add(Pair.create(aName, mNameToOptimizer.get(aName)));
            }

            return aBuilder.build();
        }

        /**
         * Add the optimizer to the pipeline at the first position.
         *
         * @param theOptimizer the optimizer
         * @return the builder
         */
        public PipelineStageBuilder addFirst(PlanNodeOptimizer theOptimizer) {
            String aName = theOptimizer.name();
            // Names are unique within a stage; adding a second optimizer under an existing name
            // throws IllegalArgumentException.
            Preconditions.checkArgument(!exists(aName), "Optimizer with the specified name already exists and cannot be added.");

            mOptimizerOrder.addFirst(aName);
            mNameToOptimizer.put(aName, theOptimizer);
            return this;
        }

        /**
         * Add the optimizer to the end of the pipeline.
         *
         * @param theOptimizer the optimizer
         * @return the builder
         */
        public PipelineStageBuilder addLast(PlanNodeOptimizer theOptimizer) {
            String aName = theOptimizer.name();
            Preconditions.checkArgument(!exists(aName), "Optimizer with the specified name " + aName + " already exists and cannot be added.");
            mOptimizerOrder.addLast(aName);
            mNameToOptimizer.put(aName, theOptimizer);
            return this;
        }

        /**
         * Add the optimizer to the pipeline right before the optimizer with the given name.
         *
         * @param theExistingName the name of the optimizer.
         * @param theOptimizer the optimizer
         * @return the builder
         */
        public PipelineStageBuilder addBefore(String theExistingName, PlanNodeOptimizer theOptimizer) {
            String aName = theOptimizer.name();
            Preconditions.checkArgument(!exists(aName), "Optimizer with the specified name already exists and cannot be added.");

            // indexOf finds the first occurrence. Inserting at that index shifts the existing
            // optimizer one place later, so the new one runs just before it.
            int aIndex = mOptimizerOrder.indexOf(theExistingName);
            Preconditions.checkArgument(aIndex >= 0, theExistingName + " does not exist, cannot insert an optimizer before it");

            mOptimizerOrder.add(aIndex, aName);
            mNameToOptimizer.put(aName, theOptimizer);
            return this;
        }

        /**
         * Add the optimizer to the pipeline right after the optimizer with the given name.
         *
         * @param theExistingName the name of the optimizer.
         * @param theOptimizer the optimizer
         * @return the builder
         */
        public PipelineStageBuilder addAfter(String theExistingName, PlanNodeOptimizer theOptimizer) {
            return addAfter(theExistingName, theOptimizer, false);
        }

        /**
         * Add the optimizer to the pipeline right after the optimizer with the given name.
         *
         * @param theExistingName the name of the optimizer.
         * @param theOptimizer    the optimizer
         * @param theAllowDuplicate allow insertion of a duplicate optimizer
         * @return the builder
         */
        public PipelineStageBuilder addAfter(String theExistingName, PlanNodeOptimizer theOptimizer, boolean theAllowDuplicate) {
            String aName = theOptimizer.name();
            // With duplicates allowed the name can appear twice in the order list. The map keeps
            // only the instance added last, so both positions run that instance.
            Preconditions.checkArgument(theAllowDuplicate || !exists(aName), "Optimizer with the specified name " + aName + " already exists and cannot be added.");
            int aIndex = mOptimizerOrder.indexOf(theExistingName);
            Preconditions.checkArgument(aIndex >= 0, theExistingName + " does not exist, cannot insert an optimizer after it");

            // Inserting at the next index places the new optimizer directly after the existing
            // one, ahead of whatever followed it.
            mOptimizerOrder.add(aIndex + 1, aName);
            mNameToOptimizer.put(aName, theOptimizer);
            return this;
        }

        private boolean exists(String theName) {
            return mNameToOptimizer.containsKey(theName);
        }

        public PipelineStageBuilder remove(String theName) {
            // An empty stage fails with IllegalStateException before the name check, so it never
            // reports a missing name.
            Preconditions.checkState(!mOptimizerOrder.isEmpty(), "Cannot remove from an empty pipeline");
            Preconditions.checkArgument(exists(theName),
                                        "Cannot remove %s from the pipeline, it does not exist",
                                        theName);
            mNameToOptimizer.remove(theName);
            mOptimizerOrder.remove(theName);
            return this;
        }
        
        public PipelineStageBuilder clear() {
            mNameToOptimizer.clear();
            mOptimizerOrder.clear();
            return this;
        }

        PipelineStageBuilder removeFirst() {
            Preconditions.checkState(!mOptimizerOrder.isEmpty(), "Cannot remove from an empty pipeline");

            // LinkedList.removeFirst throws on an empty list, which the state check above rules
            // out.
            String aNameToRemove = mOptimizerOrder.removeFirst();
            if (aNameToRemove != null) {
                mNameToOptimizer.remove(aNameToRemove);
            }
            return this;
        }

        PipelineStageBuilder removeLast() {
            Preconditions.checkState(!mOptimizerOrder.isEmpty(), "Cannot remove from an empty pipeline");

            String aNameToRemove = mOptimizerOrder.removeLast();
            if (aNameToRemove != null) {
                mNameToOptimizer.remove(aNameToRemove);
            }
            return this;
        }

        /**
         * An unknown existing name leaves the stage unchanged without error. The new name is not
         * checked against names already present.
         */
        public PipelineStageBuilder replace(String theExistingName, PlanNodeOptimizer theOptimizer) {
            String theNewName = theOptimizer.name();
            int aIndex = mOptimizerOrder.indexOf(theExistingName);
            if (aIndex != -1) {
                mOptimizerOrder.set(aIndex, theNewName);
                mNameToOptimizer.remove(theExistingName);
                mNameToOptimizer.put(theNewName, theOptimizer);
            }
            return this;
        }
    }
}
