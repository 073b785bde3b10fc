package com.selrobex.drasator.plan.eval;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.TransactionalConnectableRWConnection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.dictionary.QueryMappingDictionary;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.GraphMapper;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.cache.PlanReuseResult;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.CardinalityFeedbackNotifier;
import com.selrobex.drasator.plan.eval.operator.impl.ConstantReplacementVisitor;
import com.selrobex.drasator.plan.eval.operator.impl.DefaultTranslator;
import com.selrobex.drasator.plan.eval.operator.impl.HybridTranslator;
import com.selrobex.drasator.plan.eval.operator.impl.OperatorConstantReplacer;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionSequenceProvider;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;

/**
 * Contextual information needed to carry out query execution. It also supports nested execution of plans in the
 * executor.
 */
public interface ExecutionContext extends QueryExecutionTracker, CancelCheck, AutoCloseable {

    /**
     * These flags are read from system properties once, when the interface is initialized. They
     * all default to true, and changing the property later has no effect on them.
     */
    boolean MEMORY_MANAGEMENT = SystemUtil.getPropertyAsBoolean("com.selrobex.drasator.eval.memory.management", true);

    boolean PARAMETERIZED_SCANS = SystemUtil.getPropertyAsBoolean("com.drasator.execution.scans.parameterized", true);

    boolean BINDJOIN_UPGRADE = SystemUtil.getPropertyAsBoolean("com.drasator.execution.bindjoin.upgrade", true);

    boolean HASHJOIN_UPGRADE = SystemUtil.getPropertyAsBoolean("com.drasator.execution.hashjoin.upgrade", true);

    /**
     * The threshold for graph name in an n-ary scan to be considered for individual treatment or as a part of a
     * union.
     */
    int NARY_GRAPH_UNION_THRESHOLD = SystemUtil.getPropertyAsInt("com.drasator.execution.nary.graph.union", 100);

    /**
     * How many ids to batch up and look up in the dictionary
     */
    int DICTIONARY_BATCH_LIMIT = SystemUtil.getPropertyAsInt("com.drasator.execution.dictionary.batch.size", 256);

    /**
     * Flag to enable optimization to switch to lazy values and interpretation of nodes based on a size
     * statistic for a plan.
     */
    Option<Boolean> LAZY_SOLUTIONS = Option.create("solutions.values", SystemUtil.getPropertyAsBoolean("com.drasator.execution.solutions.values", true));

    /**
     * For small cardinality joins, use a spool to collect results in memory to ensure that hash join can be used
     */
    Option<Integer> SPOOL_LIMIT = Option.create("spool.limit", SystemUtil.getPropertyAsInt("com.drasator.execution.spool.limit", 8 * 1024));

    /**
     * Turn not exists into a minus by construction a dummy plan for the not exists which constants the value of common
     * variables
     */
    Option<Boolean> NOT_EXISTS_TO_MINUS = Option.create("not_exists.minus", SystemUtil.getPropertyAsBoolean("com.drasator.execution.not_exists.minus", true));

    /**
     * For a bind join, what the block size should be
     */
    Option<Integer> BIND_JOIN_BLOCK = Option.create("join.bind.block.size", SystemUtil.getPropertyAsInt("com.drasator.execution.join.bind.block.size", 1024));

    /**
     * For a join, should the optimizer attempt to push existential constraints below
     */
    Option<Boolean> PUSH_EXISTS_ONLY = Option.create("join.optimizer.push.exists.only", SystemUtil.getPropertyAsBoolean("com.drasator.optimization.join.optimizer.push.exists.only", true));

    /**
     * The maximum amount of rows an operator will produce when returning rows in a batched manner
     **/
    Option<Short> BARQ_BATCH_MAX_SIZE = Option.create("executor.batch.max.size", (short) 512);

    /**
     * Get the plan backing this execution instance
     *
     * @return
     */
    Plan getPlan();

    /**
     * Return the cached plan instance
     *
     * @return
     */
    PlanReuseResult getCachedPlan();

    /**
     * Get the graph filter for this instance
     *
     * @return
     */
    GraphFilter getGraphFilter();

    /**
     * Get the graph mapped for this instance
     *
     * @return
     */
    GraphMapper getGraphMapper();

    /**
     * Get the option value
     *
     * @param theOption
     * @param <T>
     * @return
     */
    <T> T get(Option<T> theOption);

    SolutionSequenceProvider getSolutionSequenceProvider();

    /**
     * Return an object to update the metrics for the current query
     * @return
     */
    QueryMetrics getQueryMetrics();

    /**
     * A memory tracker is created per operator through this query's metrics, so its usage is
     * counted toward the current query.
     */
    default MemoryMetricCollector registerMemoryTracker(Object theOperator) {
        return getQueryMetrics().createMemoryTracker(theOperator);
    }

    /**
     * Return the default solution factory for this context
     *
     * @return
     */
    default SolutionFactory<?> getSolutionFactory() {
        // The lazy or eager choice comes from this context's options, so LAZY_SOLUTIONS can be set
        // per query. When it is not set there, the system property default applies.
        return getSolutionFactory(LazyValues.of(getOptions().is(LAZY_SOLUTIONS)));
    }

    /**
     * Return the solution factory for this context, using the supplied value for deciding whether or not to use lazy or
     * eager intermediate nodes.
     *
     * @param theOptimization
     * @return
     */
    SolutionFactory<?> getSolutionFactory(LazyValues theOptimization);

    /**
     * Get the connection instance for this execution
     *
     * @return
     */
    ConnectableConnection getConnection();

    /**
     * Get the monitor for this query
     *
     * @return
     */
    ExecutionMonitor getMonitor();

    /**
     * Get the index reader for this instance
     *
     * @return
     */
    IndexReader getReader();

    /**
     * Get the mappings instance for this context
     *
     * @return
     */
    QueryMappingDictionary getMappings();

    /**
     * Whether the connection of this context supports updates
     *
     * @return
     */
    default boolean canPerformUpdate() {
        // Update support depends only on the runtime type of the connection. A read-only
        // connection always reports false here.
        return getConnection() instanceof TransactionalConnectableRWConnection;
    }

    Options getOptions();

    CachedActiveGraph getCachedActiveGraph();

    /**
     * Translate the provided plan into an operator tree
     *
     * @return
     */
    default Operator translate() throws TranslateException {
        // The translator is picked by the suggested executor, so changing that suggestion changes
        // which operator tree is built.
        return getTranslator(getSuggestedExecutor()).translate(this);
    }

    QueryExecutors getSuggestedExecutor();

    void preexecute();

    /**
     * Returns an executable plan using the information in this execution context.
     *
     * @param thePlan
     * @param theOptimize
     * @return
     */
    default ExecutablePlan executable(Plan thePlan, boolean theOptimize) throws ExecutionException {
        CachedActiveGraph agCache = getCachedActiveGraph();
        // Datasets are compared by reference, not equality. A different dataset instance gets a
        // fresh active graph cache, so a child plan never answers graph lookups from a cache built
        // for another dataset.
        if (thePlan.getQueryDataset() != agCache.getQueryDataset()) {
            agCache = CachedActiveGraph.of(thePlan.getQueryDataset());
        }

        // The same plan instance reuses this context as is, with no copy. Any other plan gets a
        // copy from the builder that carries the new plan and the cache chosen above, so this
        // context's plan and cache are left unchanged.
        ExecutionContext copy = (thePlan == getPlan()) ?
                this :
                toBuilder()
                        .plan(thePlan)
                        .activeGraphCache(agCache)
                        .build();

        // The flag only selects which factory method is used. Both receive the context chosen
        // above.
        return theOptimize ?
                ExecutablePlanFactory.Instance.createOptimized(copy) :
                ExecutablePlanFactory.Instance.create(copy);
    }

    default Operator optimizeAndExecuteChild(Plan thePlan) {
        // Child plans started from here are always optimized before they are executed.
        return executable(thePlan, true).executeChild();
    }

    /**
     * Generate a copy of the current context, with the plan replaced with the new plan and may be optimized.
     *
     * @param planReuseResult
     * @return
     */
    ExecutionContext copyFor(PlanReuseResult planReuseResult);

    /**
     * Generate a copy of the current context, with the plan replaced with the new plan.
     *
     * @param thePlan
     * @return
     */
    default ExecutionContext copyFor(Plan thePlan) {
        // The plan is wrapped as a reuse result, so both copy paths share one implementation.
        return copyFor(PlanReuseResult.of(thePlan));
    }

    MemoryContext getMemoryContext();

    default boolean isMemoryManagementEnabled() {
        // Both conditions must hold. With no memory context, or with the system property set to
        // false, operators must not use managed memory.
        return getMemoryContext() != null && MEMORY_MANAGEMENT;
    }
    ServiceRegistry getServiceRegistry();

    Builder toBuilder();

    CardinalityFeedbackNotifier getCardinalityNotifier();

    default Translator getTranslator(final QueryExecutors theType) {
        // BARQ and AUTO both get the hybrid translator, which is given the type so it can tell
        // them apart. Only LEGACY uses the default translator. Any other constant added to
        // QueryExecutors throws here until it is mapped.
        switch (theType) {
            case BARQ :
            case AUTO : return new HybridTranslator(theType);
            case LEGACY : return new DefaultTranslator();
            default : throw new IllegalArgumentException("Illegal query executor type");
        }
    }

    boolean registerClosable(AutoCloseable theClosable);

    @Override
    void close();

    interface Builder {

        Builder planReuseResult(PlanReuseResult planReuseResult);

        Builder setAll(Options theOptions);

        <T> Builder set(Option<T> theOption, T theValue);

        Builder monitor(ExecutionMonitor theMonitor);

        Builder graphFilter(GraphFilter theGraphFilter);

        Builder graphMapper(GraphMapper theGraphMapper);

        Builder plan(Plan thePlan);

        Builder activeGraphCache(CachedActiveGraph theGraphCache);

        Builder memoryContext(MemoryContext theMemoryContext);

        Builder serviceRegistry(ServiceRegistry theRegistry);

        Builder mappings(QueryMappingDictionary theMappings);

        Builder queryNames(Iterable<String> theQueryNames);

        Builder queryMetrics(QueryMetrics theMetrics);

        ExecutionContext build();
    }

    default DynamicPlanPostprocessor getDynamicPlanPostProcessor() {
        return DynamicPlanPostprocessor.EMPTY;
    }

    interface DynamicPlanPostprocessor {
        /**
         * This no-op instance is the default returned by getDynamicPlanPostProcessor.
         * Implementations that track dynamic node mappings must override that method.
         */
        DynamicPlanPostprocessor EMPTY = new DynamicPlanPostprocessor() {
            @Override
            public void addDynamicMapping(PlanNode unoptimized, PlanNode optimized) {
                // Do nothing
            }

            @Override
            public void cleanup(PlanNode theNode) {
                // Do nothing
            }
        };

        void addDynamicMapping(PlanNode unoptimized, PlanNode optimized);

        void cleanup(PlanNode theNode);
    }

    /**
     * Create a replacer that replaces dynamic nodes with constants.
     *
     * @return
     */
    default OperatorConstantReplacer createConstantReplacer() {
        return new ConstantReplacementVisitor(getMappings());
    }

    static ExecutionContext create(ConnectableConnection theConnection, Plan thePlan) {
        return create(theConnection, thePlan, Options.empty());
    }

    static ExecutionContext create(ConnectableConnection theConnection, Plan thePlan, Options theOptions) {
        // The options are applied first. The active graph cache is then built from the plan's own
        // dataset, so it matches the plan from the start.
        return builder(theConnection, thePlan)
                .setAll(theOptions)
                .activeGraphCache(CachedActiveGraph.of(thePlan.getQueryDataset()))
                .build();
    }

    static Builder builder(ConnectableConnection theConn, PlanReuseResult theReusedPlan, ExecutionMonitor theMonitor) {
        return new ExecutionContextImpl.BuilderImpl(theConn,
                                                    theReusedPlan,
                                                    theMonitor);
    }

    static Builder builder(ConnectableConnection theConn, Plan thePlan) {
        // This convenience builder wraps the plan as a reuse result and uses a no-op monitor, so
        // nothing is reported for executions built this way.
        return builder(theConn, PlanReuseResult.of(thePlan), ExecutionMonitor.noop());
    }
}
