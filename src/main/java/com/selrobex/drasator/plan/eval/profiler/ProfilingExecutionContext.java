/*
 * Execution context that delegates to another context but supplies translators that map each
 * translated operator through the profiling results, so profiled operators are built in place of
 * plain ones. Plan nodes rewritten during execution are recorded as mappings from unoptimized to
 * optimized nodes, and cleanup removes them. Copies and builders carry the same root data and
 * profiling results forward, so reused or rebuilt contexts report into one shared profile. Before
 * execution, the profile is handed to the monitor.
 */
package com.selrobex.drasator.plan.eval.profiler;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.cache.PlanReuseResult;
import com.selrobex.drasator.plan.eval.DelegatingExecutionContext;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.QueryExecutors;
import com.selrobex.drasator.plan.eval.Translator;
import com.selrobex.drasator.plan.eval.operator.impl.ConstantReplacementVisitor;
import com.selrobex.drasator.plan.eval.operator.impl.DefaultTranslator;
import com.selrobex.drasator.plan.eval.operator.impl.HybridTranslator;
import com.selrobex.drasator.plan.eval.operator.impl.OperatorConstantReplacer;

/**
 * Subclass of {@link com.selrobex.drasator.plan.eval.ExecutionContext} that features profiling information
 *
 */
public class ProfilingExecutionContext extends DelegatingExecutionContext implements ExecutionContext {

	private final ProfilingResults mResults;
    private final RootProfilerData mRootProfilerData;
    private final DynamicPlanPostprocessor mPostprocessor;

    public ProfilingExecutionContext(ExecutionContext theExecContext, RootProfilerData theRootData, ProfilingResults theResults) {
        super(theExecContext);
        mRootProfilerData = theRootData;
        mResults = theResults;
        // Adds and removals both pass the node through bypassHints first, so the keys stored on
        // add match the keys looked up on cleanup.
        mPostprocessor = new DynamicPlanPostprocessor() {
            @Override
            public void addDynamicMapping(PlanNode unoptimized, PlanNode optimized) {
                ProfilingExecutionContext.this.addDynamicMapping(unoptimized, optimized);
            }

            @Override
            public void cleanup(PlanNode node) {
                mResults.removeDynamicMapping(ProfilingResults.bypassHints(node));
            }
        };
	}

    public ProfilingExecutionContext(ExecutionContext theExecContext, RootProfilerData theRootData) {
		// Creates new profiling results from the root data and the wrapped context's query
		// metrics.
		this(theExecContext, theRootData, new ProfilingResults(theRootData, theExecContext.getQueryMetrics()));
	}

	void addDynamicMapping(PlanNode theFrom, PlanNode theTo) {
		mResults.addDynamicMapping(ProfilingResults.bypassHints(theFrom), theTo);
	}

	public ProfilingResults getProfilingResults() {
		return mResults;
	}

    @Override
    public Translator getTranslator(QueryExecutors type) {
        // AUTO and BARQ get a hybrid translator with both row and batch mappings; LEGACY gets row
        // mapping only. Any other value drops out of the switch to the exception.
        switch (type) {
            case AUTO:
            case BARQ:
                return new HybridTranslator(type, mResults::mapProfiledRowOp, mResults::mapProfiledBatchOp);

            case LEGACY:
                return new DefaultTranslator(mResults::mapProfiledRowOp);
        }

        throw new IllegalArgumentException("Illegal query executor type");
    }

    @Override
    public DynamicPlanPostprocessor getDynamicPlanPostProcessor() {
        return mPostprocessor;
    }

	@Override
	public ExecutionContext copyFor(PlanReuseResult theReusedPlan) {
		// Passing the existing mResults sends the reused plan's profile into the same results.
		return new ProfilingExecutionContext(mExecContext.copyFor(theReusedPlan), mRootProfilerData, mResults);
	}

	@Override
	public Builder toBuilder() {
		return new ProfilingContextBuilder(mExecContext.toBuilder(), mRootProfilerData, mResults);
	}

	@Override
	public OperatorConstantReplacer createConstantReplacer() {
		return new ProfilingConstantReplacer(getMappings());
    }

    @Override
    public void preexecute() {
        super.preexecute();
        // Runs after the parent's preexecute, so the monitor receives the results object before
        // any operator runs.
        mExecContext.getMonitor().executionProfile(mResults);
    }

    static class ProfilingConstantReplacer extends ConstantReplacementVisitor {
        public ProfilingConstantReplacer(MappingDictionary theDictionary) {
            super(theDictionary);
        }

        @Override
        public void visit(ProfiledOperator theOp) {
            theOp.getArg().accept(this);
            if (mOperator != null) {
                mOperator = new ProfiledOperator(mOperator, theOp.getProfilerData());
            }
            else {
                defaultVisit(theOp);
            }
        }

    }

    private static final class ProfilingContextBuilder extends DelegatingExecutionContext.DelegatingBuilder {
        private final RootProfilerData mRootProfilerData;
        private final ProfilingResults mResults;

        public ProfilingContextBuilder(Builder theBaseBuilder, RootProfilerData theRootProfilerData, ProfilingResults theResults) {
            super(theBaseBuilder);
            mRootProfilerData = theRootProfilerData;
            mResults = theResults;
        }

        @Override
        public ProfilingExecutionContext build() {
            // Rebuilt contexts keep the same root data and results as the context that made the
            // builder.
            return new ProfilingExecutionContext(super.build(), mRootProfilerData, mResults);
        }
    }
}
