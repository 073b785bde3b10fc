/*
 * Forwards every ExecutionContext call to one wrapped context, so a subclass overrides only the
 * calls it changes. The nested builder works the same way for ExecutionContext.Builder. Each
 * setter replaces the base builder with whatever the base returns, then returns itself for
 * chaining.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.dictionary.QueryMappingDictionary;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.GraphMapper;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.cache.PlanReuseResult;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.CardinalityFeedbackNotifier;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionSequenceProvider;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;

import java.util.Collection;

import javax.annotation.Nullable;

/**
 * <p>A simple base implementation of an execution context, which defaults its methods to delegate
 * to another given execution context.</p>
 */
public abstract class DelegatingExecutionContext implements ExecutionContext {

    /**
     * The wrapped context that receives every call not overridden by a subclass.
     */
    protected final ExecutionContext mExecContext;

    public DelegatingExecutionContext(ExecutionContext theExecContext) {
        // No null check is made; a null context fails on the first forwarded call.
        mExecContext = theExecContext;
    }

    @Override
    public Plan getPlan() {
        return mExecContext.getPlan();
    }

    @Override
    public PlanReuseResult getCachedPlan() {
        return mExecContext.getCachedPlan();
    }

    @Override
    public GraphFilter getGraphFilter() {
        return mExecContext.getGraphFilter();
    }

    @Override
    public GraphMapper getGraphMapper() {
        return mExecContext.getGraphMapper();
    }

    @Override
    public <T> T get(Option<T> theOption) {
        return mExecContext.get(theOption);
    }

    @Override
    public SolutionSequenceProvider getSolutionSequenceProvider() {
        return mExecContext.getSolutionSequenceProvider();
    }

    @Override
    public QueryMetrics getQueryMetrics() {
        return mExecContext.getQueryMetrics();
    }

    @Override
    public SolutionFactory<?> getSolutionFactory(LazyValues values) {
        return mExecContext.getSolutionFactory(values);
    }

    @Override
    public ConnectableConnection getConnection() {
        return mExecContext.getConnection();
    }

    @Override
    public ExecutionMonitor getMonitor() {
        return mExecContext.getMonitor();
    }

    @Override
    public IndexReader getReader() {
        return mExecContext.getReader();
    }

    @Override
    public QueryMappingDictionary getMappings() {
        return mExecContext.getMappings();
    }

    @Override
    public Options getOptions() {
        return mExecContext.getOptions();
    }

    @Override
    public CachedActiveGraph getCachedActiveGraph() {
        return mExecContext.getCachedActiveGraph();
    }

    @Override
    public MemoryContext getMemoryContext() {
        return mExecContext.getMemoryContext();
    }

    @Override
    public ServiceRegistry getServiceRegistry() {
        return mExecContext.getServiceRegistry();
    }

    @Override
    public CardinalityFeedbackNotifier getCardinalityNotifier() {
        return mExecContext.getCardinalityNotifier();
    }

    @Override
    public QueryExecutors getSuggestedExecutor() {
        return mExecContext.getSuggestedExecutor();
    }

    @Override
    public boolean registerClosable(AutoCloseable theCloseable) {
        return mExecContext.registerClosable(theCloseable);
    }

    @Override
    public void close() {
        mExecContext.close();
    }

    @Override
    public void preexecute() {
        mExecContext.preexecute();
    }

    @Override
    public void check() {
        mExecContext.check();
    }

    @Override
    public boolean isCancelled() {
        return mExecContext.isCancelled();
    }

    @Nullable
    @Override
    public String getCancellationMessage() {
        return mExecContext.getCancellationMessage();
    }

    @Override
    public Collection<String> getQueryNames() {
        return mExecContext.getQueryNames();
    }

    @Override
    public boolean enterQuery(String name) {
        return mExecContext.enterQuery(name);
    }

    @Override
    public void leaveQuery(String name) {
        mExecContext.leaveQuery(name);
    }

    @Override
    public Translator getTranslator(QueryExecutors type) {
        return mExecContext.getTranslator(type);
    }

    @Override
    public DynamicPlanPostprocessor getDynamicPlanPostProcessor() {
        return mExecContext.getDynamicPlanPostProcessor();
    }

    /**
     * Subclasses wrap a base builder and override only the steps they change.
     */
    public abstract static class DelegatingBuilder implements ExecutionContext.Builder {
        /**
         * Not final, because each setter stores the builder returned by the base, which may be a
         * different object.
         */
        private ExecutionContext.Builder mBaseBuilder;

        protected DelegatingBuilder(ExecutionContext.Builder theBaseBuilder) {
            mBaseBuilder = theBaseBuilder;
        }

        @Override
        public ExecutionContext build() {
            return mBaseBuilder.build();
        }

        @Override
        public DelegatingBuilder planReuseResult(PlanReuseResult theReusedPlan) {
            mBaseBuilder = mBaseBuilder.planReuseResult(theReusedPlan);
            return this;
        }

        @Override
        public DelegatingBuilder setAll(Options theOptions) {
            mBaseBuilder = mBaseBuilder.setAll(theOptions);
            return this;
        }

        @Override
        public <T> DelegatingBuilder set(Option<T> theOption, T theValue) {
            mBaseBuilder = mBaseBuilder.set(theOption, theValue);
            return this;
        }

        @Override
        public DelegatingBuilder monitor(ExecutionMonitor theExecutionMonitor) {
            mBaseBuilder = mBaseBuilder.monitor(theExecutionMonitor);
            return this;
        }

        @Override
        public DelegatingBuilder graphFilter(GraphFilter theFilter) {
            mBaseBuilder = mBaseBuilder.graphFilter(theFilter);
            return this;
        }

        @Override
        public DelegatingBuilder graphMapper(GraphMapper theMapper) {
            mBaseBuilder = mBaseBuilder.graphMapper(theMapper);
            return this;
        }

        @Override
        public DelegatingBuilder plan(Plan thePlan) {
            mBaseBuilder = mBaseBuilder.plan(thePlan);
            return this;
        }

        @Override
        public DelegatingBuilder activeGraphCache(CachedActiveGraph theCache) {
            mBaseBuilder = mBaseBuilder.activeGraphCache(theCache);
            return this;
        }

        @Override
        public DelegatingBuilder memoryContext(MemoryContext theMemoryContext) {
            mBaseBuilder = mBaseBuilder.memoryContext(theMemoryContext);
            return this;
        }

        @Override
        public DelegatingBuilder serviceRegistry(ServiceRegistry theServiceRegistry) {
            mBaseBuilder = mBaseBuilder.serviceRegistry(theServiceRegistry);
            return this;
        }

        @Override
        public DelegatingBuilder mappings(QueryMappingDictionary theMappings) {
            mBaseBuilder = mBaseBuilder.mappings(theMappings);
            return this;
        }

        @Override
        public DelegatingBuilder queryNames(Iterable<String> theNames) {
            mBaseBuilder = mBaseBuilder.queryNames(theNames);
            return this;
        }

        @Override
        public DelegatingBuilder queryMetrics(QueryMetrics metrics) {
            mBaseBuilder = mBaseBuilder.queryMetrics(metrics);
            return this;
        }
    }
}
