package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.IntHashSet;
import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.IntObjectScatterMap;
import com.carrotsearch.hppc.IntSet;
import com.carrotsearch.hppc.cursors.IntObjectCursor;
import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.CancellablePlanNodeVisitor;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.cache.PlanCacheContext;
import com.selrobex.drasator.plan.cache.ReuseDecision;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.eval.ExecutablePlan;
import com.selrobex.drasator.plan.eval.ExecutablePlanFactory;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.MemoryMetricCollector;
import com.selrobex.drasator.plan.eval.QueryExecutors;
import com.selrobex.drasator.plan.eval.SingleTrackerExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.StringRenderer;
import com.selrobex.drasator.plan.filter.CancellableExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.CollectVariables;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.optimizer.ConstantOptimize;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.plan.optimizer.OptimizationResult;
import com.selrobex.drasator.plan.optimizer.PlanProfileChecker;
import com.selrobex.drasator.plan.optimizer.ScopeCollapse;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.selrobex.drasator.plan.util.ReplacementSemantics;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Toggle;

import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Joiner;

/**
 * Evaluates logical plan patterns based on a sequence of {@link Solution}s. The main purpose of
 * this solution table is to support dependent joins/lateral joins.
 *
 * This class replaces the join key variables in the plan node pattern with the {@link
 * MarkerConstant} constants which are later replaced with the actual ones. This solution table
 * avoids re-optimizing the modified plan node pattern after each join key variable replacement
 * where the last optimized plan can be reused.
 *
 * 1. the original plan node pattern is translated to the {@link Operator} tree, which is cached and
 * reused after that 2. the logical optimization is applied in order to check whether it's
 * possible to reuse the last logically optimized plan as is after replacing variables with {@link
 * MarkerConstant} constants 3. in the case if the post-replacement logically optimized node can be
 * reused, then the cached {@link Operator} tree is reused as well, by replacing {@link
 * MarkerConstant}s by the current join key values 4. otherwise, the cached {@link Operator} tree is
 * closed and a new one is created from the newly optimized plan
 */
public class VariableReplacementSolutionTable implements SolutionTable {

    private static final Logger LOGGER = LoggerFactory.getLogger(VariableReplacementSolutionTable.class);

    /**
     * Whether join key values may be replaced directly in the executable operators
     */
    private static final boolean PHYSICAL_REPLACEMENT = SystemUtil.getPropertyAsBoolean(
        "com.drasator.eval.constant.replacement.physical", true);
    /**
     * Logical root plan node
     */
    private PlanNode mRoot;
    /**
     * Original logical root plan node which is used as the key of the dynamic plan mappings
     */
    private final PlanNode mOrigRoot;
    /**
     * Currently valid logically optimized root node which is reused as long as it's valid after
     * replacing variables with {@link MarkerConstant}s for the current and future join keys
     */
    private PlanNode mOptimizedRoot;
    private final PlanVarInfo mRootVarInfo;
    /**
     * Var info associated with the currently valid logically optimized root node, if any
     */
    private PlanVarInfo mOptimizedVarInfo;
    private final ExecutionContext mExecCxt;
    /**
     * Last {@link MarkerConstant} bound to each join key
     */
    private final IntObjectMap<MarkerConstant> mLastBindings;
    private final int[] mJoinKeys;
    /**
     * This replacer is used for replacing variables with {@link MarkerConstant} constants in the
     * logical node pattern as well as for replacing {@link MarkerConstant} constants with the
     * current values when reusing the cached logically optimized root
     */
    private final PlanNodeVarReplacer mVarReplacer = PlanNodeVarReplacer.create().join();
    /**
     * This replacer is used to operate on the operator tree
     */
    private final OperatorConstantReplacer mConstantReplacer;
    /**
     * Last operator created for the last logical plan node
     */
    private DelegatingOperator mLastOperator = null;
    private boolean mPlanRewrite = false;
    /**
     * When disabled, the child operators are created with the memory context of this solution
     * table's execution context instead of a new one
     */
    private boolean mMmControl = true;
    /**
     * Whether reasoning is enabled for the child plan
     */
    private boolean mReasoning = true;
    private final ExecutionContext.DynamicPlanPostprocessor mPostOptimize;

    /**
     * Create solution table for the plan node, join keys and an object that is used as the execution context
     *
     * @param theRoot   the plan node for which compatibility search must be performed
     * @param theExecCxt the execution context
     * @param theKeys   join keys
     */
    public VariableReplacementSolutionTable(PlanNode theRoot, ExecutionContext theExecCxt, int[] theKeys) {
        this(theRoot, theExecCxt.getPlan().getVarInfo(), theExecCxt.getCachedActiveGraph().getQueryDataset(), theExecCxt, theKeys);
    }

    public VariableReplacementSolutionTable(PlanNode theRoot, PlanVarInfo theVarInfo, QueryDataset theDataset,
                                            ExecutionContext theExecCxt, int[] theKeys) {
        mOrigRoot = theRoot;
        // mRoot may be rewritten later by scope collapsing and hinting. mOrigRoot keeps the node
        // as given.
        mRoot = ScopeCollapse.collapseLogical(theRoot);
        mJoinKeys = theKeys;
        mLastBindings = new IntObjectScatterMap<>(theKeys.length);

        PlanVarInfo.Builder aBuilder = PlanVarInfo.builder(theVarInfo);
        // Every variable of the pattern is added to the projection, so no join key or inner
        // variable is projected away.
        theRoot.getAllVars().forEach(aBuilder::addToProjection);
        mRootVarInfo = aBuilder.build();
        QueryDataset oldDataset = theExecCxt.getPlan().getQueryDataset();
        // The active graph cache is reused only when the dataset is the same instance as the
        // parent plan's. Otherwise a new cache is built for theDataset. The legacy executor is
        // always forced here.
        mExecCxt = theExecCxt.toBuilder().plan(Plan.create(theRoot, theDataset, mRootVarInfo))
                .activeGraphCache(theDataset == oldDataset
                        ? theExecCxt.getCachedActiveGraph()
                        : CachedActiveGraph.of(theDataset))
                .set(DrasatorConfiguration.QUERY_EXECUTOR, QueryExecutors.LEGACY)
                .build();
        // Without support, the DUMMY replacer is used and new values go through the cached logical
        // plan instead.
        mConstantReplacer = isPhysicalReplacementSupported(theRoot, mJoinKeys) ? mExecCxt.createConstantReplacer() : OperatorConstantReplacer.DUMMY;
        if (LOGGER.isDebugEnabled() && theRoot instanceof HintNode) {
            LOGGER.debug("Hints:\n{}", Joiner.on('\n').join(((HintNode) theRoot).hints().values().stream().map(Object::toString).iterator()));
        }
        mPostOptimize = mExecCxt.getDynamicPlanPostProcessor();
    }

    /**
     * Checks whether the join key values can be replaced directly in the executable operators. This
     * is not supported if a join key occurs in a property path or inside an EXISTS expression.
     */
    private static boolean isPhysicalReplacementSupported(PlanNode root, int[] joinKeys) {
        if (!PHYSICAL_REPLACEMENT) {
            LOGGER.debug("Direct constant replacement in executable operators is disabled");
            return false;
        }
        final MutableBoolean supported = new MutableBoolean(true);
        root.accept(new CancellablePlanNodeVisitor() {
            private final ExpressionVisitor mExprVisitor = new CancellableExpressionVisitor<Boolean>(supported) {
                @Override
                public void visit(Exists exists) {
                    // The join key set is rebuilt on every EXISTS visited.
                    IntSet keys = IntHashSet.from(joinKeys);
                    // A join key anywhere inside an EXISTS pattern disables physical replacement
                    // for the whole table.
                    if (CollectVariables.any(exists.getNode(), keys::contains)) {
                        supported.setFalse();
                        setAndCancel(false);
                    }
                }
            };

            private void visitExpression(Expression expr) {
                expr.accept(mExprVisitor);
                // Stops the plan walk as soon as an expression has turned support off.
                if (supported.isFalse()) {
                    cancel();
                }
            }

            // A join key among a property path's variables disables physical replacement.
            private void checkJoinKeys(Set<Integer> vars) {
                for (int key : joinKeys) {
                    if (vars.contains(key)) {
                        supported.setFalse();
                        cancel();
                    }
                }
            }

            @Override
            public void visit(PropertyPathPlanNode pp) {
                checkJoinKeys(pp.getAllVars());
            }

            @Override
            public void visitJoin(JoinPlanNode theNode) {
                // Children are visited first, so a cancellation there skips the join constraint.
                super.visitJoin(theNode);
                if (!isCancelled() && theNode.getConstraint() != null) {
                    visitExpression(theNode.getConstraint());
                }
            }

            @Override
            public void visit(BindPlanNode theNode) {
                // The argument is walked before the bound expressions. Filter and order below
                // follow the same order.
                theNode.getArg().accept(this);
                if (!isCancelled()) {
                    theNode.getBindings().values().forEach(this::visitExpression);
                }
            }

            @Override
            public void visit(FilterPlanNode theNode) {
                theNode.getArg().accept(this);
                if (!isCancelled()) {
                    visitExpression(theNode.getConstraint());
                }
            }

            @Override
            public void visit(OrderPlanNode theNode) {
                theNode.getArg().accept(this);
                if (!isCancelled()) {
                    theNode.getOrder().forEach(order -> visitExpression(order.getExpression()));
                }
            }
        });
        if (!supported.booleanValue()) {
            LOGGER.debug("Direct constant replacement in executable operators is not supported");
            return false;
        }
        return true;
    }

    /**
     * Replaces the join keys with substitution semantics in all scopes.
     */
    public VariableReplacementSolutionTable replaceJoinKeysBySubstitution() {
        // Substitution also turns off constant inlining when optimizing.
        mVarReplacer.allScopes(true).substitute();
        return this;
    }

    /**
     * Specifies whether to optimize plan node patterns being bound with constants
     *
     * @param apply whether to apply the connection's plan rewritings
     * @return this solution table
     */
    public VariableReplacementSolutionTable applyRewritings(boolean apply) {
        mPlanRewrite = apply;
        return this;
    }

    /**
     * Disables reasoning for this solution table by adding a reasoning hint set to {@code OFF} if
     * a reasoning schema is in use.
     */
    public VariableReplacementSolutionTable setReasoning(boolean reasoning) {
        // The hint is added only when a reasoning schema is set. mReasoning is recorded either way
        // and is read when deciding whether to keep rewritings on.
        if (!reasoning && mExecCxt.get(ConnectionContext.REASONING_SCHEMA) != null) {
            mRoot = PlanNodes.hint(mRoot, CoreHints.REASONING.create(Toggle.OFF));
        }
        mReasoning = reasoning;
        return this;
    }

    /**
     * Child operators then share this table's memory context.
     */
    public VariableReplacementSolutionTable preventMemManagementControl() {
        mMmControl = false;
        return this;
    }

    PlanNode getNode() {
        return mRoot;
    }

    /**
     * Replace constants on the physical operator level, or on the cached logically optimized plan.
     *
     * @param theSolution the solution to find compatible solutions for
     *
     * @return the replacement result
     */
    private Replacement replaceConstants(Solution theSolution) {
        mVarReplacer.reset();
        mConstantReplacer.reset();
        boolean aSameKeys = true;
        for (int aKey : mJoinKeys) {
            MarkerConstant aPrevious = mLastBindings.get(aKey);
            long aNextId = theSolution.get(aKey);
            // A solution id of 0 means the key is unbound there, so no marker is made for it and
            // the key is left out of the replacement.
            MarkerConstant aNext = aNextId != 0L ? new MarkerConstant(aKey, aNextId, mExecCxt.getMappings()) : null;
            // Physical or cached reuse needs the same set of bound keys as the last call. If a key
            // was bound before and is unbound now, or the reverse, null is returned and the caller
            // re-optimizes through replaceVariables.
            if (aPrevious != null && aNext != null) {
                // Once any key value differs, aSameKeys stays false for the rest of the loop. That
                // key and every later bound key then get a logical marker swap, and mLastBindings
                // moves to the new markers.
                aSameKeys &= aNextId == aPrevious.getIndex();
                if (!aSameKeys) {
                    mVarReplacer.term(aPrevious, aNext);
                    mLastBindings.put(aKey, aNext);
                }
                assert aPrevious.getVarName() == aKey;
                // Every bound key is mapped from its previous marker to the new id, changed or
                // not, so the physical replacer sees the full set of keys.
                mConstantReplacer.map(aPrevious, aNextId);
            } else if (aPrevious != null || aNext != null) {
                // Cover a corner case of one key missing in the beginning and then suddenly popping up.
                return null;
            }
        }
        // Same values for every key: the tree that is already built is rewound and returned
        // without any replacement.
        if (aSameKeys && mLastOperator != null) { // Same join key values, reuse last operator as is.
            mLastOperator.reset();
            return new Replacement(mLastOperator);
        }
        if (mLastOperator != null) {
            /*
             * Attempt to replace constants in the last operator. If this fails, it falls back to
             * replace constants at the logical level.
             */
            final Operator aWithNewConstants = mConstantReplacer.replace(mLastOperator.delegate());
            // A null result means the operators could not take the new values. The code then falls
            // through to replacing markers in the cached logical plan.
            if (aWithNewConstants != null) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Executable plan after replacing join key values:\n{}", new StringRenderer().render(aWithNewConstants));
                }

                createDelegate(aWithNewConstants);
                return new Replacement(mLastOperator);
            }
        }
        // The cached logical plan now carries the new markers, matching mLastBindings, so the next
        // call swaps from these.
        mOptimizedRoot = mVarReplacer.replace(mOptimizedRoot);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Plan after replacing join key values:\n{}", new ExplainRenderer().render(mOptimizedRoot, mRootVarInfo));
        }
        // Dynamic mappings are keyed by the root as passed in, not the collapsed or hinted mRoot.
        mPostOptimize.addDynamicMapping(mOrigRoot, mOptimizedRoot);
        return new Replacement(Plan.create(mOptimizedRoot, mExecCxt.getCachedActiveGraph().getQueryDataset(), mOptimizedVarInfo));
    }

    private Replacement replaceVariables(Solution theSolution) {
        // mLastBindings is rebuilt from scratch. Keys unbound in this solution (id 0) stay
        // variables in the pattern, and constants already present in the plan are preserved.
        mVarReplacer.reset().preserveConstants();
        mLastBindings.clear();
        for (int aKey : mJoinKeys) {
            long aNextId = theSolution.get(aKey);
            if (aNextId != 0L) {
                MarkerConstant aNext = new MarkerConstant(aKey, aNextId, mExecCxt.getMappings());
                mVarReplacer.term(Expressions.variable(aKey), aNext);
                mLastBindings.put(aKey, aNext);
            }
        }
        PlanNode aRoot = mVarReplacer.replace(mRoot);
        Plan aUnoptimized = Plan.create(aRoot, mExecCxt.getCachedActiveGraph().getQueryDataset(), mRootVarInfo);
        // The plan is optimized as a correlated subquery.
        return optimize(aUnoptimized, OptimizationContext.builder(mExecCxt.copyFor(aUnoptimized))
                .set(OptimizationContext.CORRELATED_SUBQUERY, true)
                .build());
    }

    private Replacement optimize(Plan thePlan, OptimizationContext theContext) {

        final OptimizationPipeline.OptimizationPipelineBuilder aBuilder = OptimizationPipeline.forProfile(PlanProfileChecker.getProfile(thePlan.getNode()));

        if (mPlanRewrite) {
            theContext.getConnection().optimize(aBuilder);
        }

        // Under substitution semantics, constants are not inlined during optimization.
        OptimizationContext aOptimizationContext = (mVarReplacer.getReplacementSemantics() == ReplacementSemantics.Substitution)
                ? theContext.toBuilder().set(ConstantOptimize.INLINE_CONSTANTS, false).build()
                : theContext;

        OptimizationPipeline aPipeline = aBuilder.build();
        OptimizationResult aOptResult = aPipeline.execute(thePlan, aOptimizationContext);
        ReuseDecisionFunction aReuseFunction = aOptResult.getReuseFunction();
        Plan aFinal = aOptResult.getPlan();

        // With rewritings on and reasoning off, rewriting is switched off for good once a plan
        // holds no SERVICE node. Later plans may then be reused.
        if (mPlanRewrite && !mReasoning) {
            if (!PlanNodes.find(aFinal.getNode(), ServicePlanNode.class::isInstance).isPresent()) {
                mPlanRewrite = false;
            }
        }
        // Reuse is considered only when the connection's rewritings are off. It is also refused
        // when the optimizer reports that any current join key marker shaped the plan, since other
        // values could then need a different plan.
        mOptimizedRoot = null;
        mOptimizedVarInfo = null;
        if (!mPlanRewrite && !anyJoinKeyValuesSensitive(aReuseFunction.getSensitiveConstants())) {
            if (aReuseFunction.decide(new PlanCacheContext(thePlan, theContext), aOptResult.getPlan(), c -> c, UnaryOperator.identity())
                    == ReuseDecision.Reused) {
                // mOptimizedRoot is set only on a Reused decision. Otherwise it stays null.
                mOptimizedRoot = aOptResult.getPlanNode();
                mOptimizedVarInfo = aOptResult.getVarInfo();
                if (ExecutionContext.PARAMETERIZED_SCANS) {
                    // Only the executed plan is parameterized. mOptimizedRoot keeps the plain
                    // scans so later marker swaps still find the markers there.
                    aFinal = parameterizeScans(aOptResult.getPlan());
                }
            }
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Plan after binding the join key variable(s)\n{}\nreusable: {}",
                    new ExplainRenderer().render(aOptResult.getPlan()),
                    mOptimizedRoot == aOptResult.getPlanNode()
            );
        }
        mPostOptimize.addDynamicMapping(mOrigRoot, aFinal.getNode());
        return new Replacement(aFinal);
    }

    private boolean anyJoinKeyValuesSensitive(Set<Constant> sensitiveConstants) {
        if (sensitiveConstants.isEmpty()) {
            return false;
        }
        for (ObjectCursor<MarkerConstant> keyValue : mLastBindings.values()) {
            if (sensitiveConstants.contains(keyValue.value)) {
                return true;
            }
        }
        return false;
    }

    private Plan parameterizeScans(Plan thePlan) {
        PlanNode root = TransformingPlanNodeVisitor.transform(thePlan.getNode(), new TransformingPlanNodeVisitor() {
            @Override
            protected PlanNode transform(ScanNode scan) {
                return VariableReplacementSolutionTable.this.parameterize(scan);
            }
        });
        return Plan.create(root, thePlan.getQueryDataset(), thePlan.getVarInfo());
    }

    private PlanNode parameterize(ScanNode scan) {
        IndexOrder.Field paramField = null;
        int occurrences = 0;
        // A scan is parameterized on one field only when exactly one join key marker matches it.
        // The else-if order means a marker is counted once, at the first of S, P, O it equals. For
        // example, with ?s and ?o both bound, two bindings match, occurrences reaches 2, and the
        // scan is returned unchanged.
        for (IntObjectCursor<MarkerConstant> binding : mLastBindings) {
            if (scan.getSubject().equals(binding.value)) {
                paramField = IndexOrder.Field.S;
                occurrences++;
            } else if (scan.getPredicate().equals(binding.value)) {
                paramField = IndexOrder.Field.P;
                occurrences++;
            } else if (scan.getObject().equals(binding.value)) {
                paramField = IndexOrder.Field.O;
                occurrences++;
            }
            if (occurrences > 1) {
                return scan;
            }
        }
        return paramField != null ? PlanNodes.parameterized(scan, paramField) : scan;
    }

    @Override
    public CloseableIterator<Solution> compatibleWith(Solution theSolution) throws OperatorException {
        Replacement aReplacement = null;
        // On the first call, or after reuse was refused, there is no cached plan, so variables are
        // replaced and the plan is optimized.
        if (mOptimizedRoot != null) {
            aReplacement = replaceConstants(theSolution);
        }
        if (aReplacement == null) { // no cached replacement or failed replacing.
            aReplacement = replaceVariables(theSolution);
        }
        return translate(aReplacement);
    }

    @Override
    public boolean contains(Solution theSolution) throws OperatorException {
        // A solution with a variable outside the pattern is never contained.
        Set<Integer> aAllVars = mRoot.getAllVars();
        if (!theSolution.all(vc -> aAllVars.contains(vc.name))) {
            return false;
        }
        try (CloseableIterator<Solution> aCompatible = compatibleWith(theSolution)) {
            return aCompatible.hasNext();
        } finally {
            // The operator is closed after every check, so the next call builds a fresh tree.
            closeOperator();
        }
    }

    @Override
    public CloseableIterator<Solution> iterator() {
        Plan aRootPlan = Plan.create(mRoot, mExecCxt.getCachedActiveGraph().getQueryDataset(), mRootVarInfo);
        ExecutablePlan aExecPlan = ExecutablePlanFactory.Instance.createOptimized(mExecCxt.copyFor(aRootPlan));
        return aExecPlan.executeChild();
    }

    @Override
    public boolean isEmpty() {
        // Always reports non-empty, since results depend on the join key values supplied later.
        return false;
    }

    @Override
    public long size() {
        // The cardinality estimate is cast to long.
        return (long) mRoot.getCardinality().value();
    }

    @Override
    public void close() throws OperatorException {
        closeOperator();
    }

    /**
     * Create the executable operator tree or reuse an existing one. A newly created operator tree
     * replaces and closes the last one.
     *
     * @param theReplacement the replacement, holding a newly optimized plan or a cached executable plan
     *
     * @return an executable operator tree
     */
    private Operator translate(Replacement theReplacement) {
        // A reused operator tree is returned as is, with no translation.
        if (theReplacement.operator() != null) {
            return theReplacement.operator();
        }
        ExecutionContext opContext = SingleTrackerExecutionContext.create(
                mExecCxt.toBuilder()
                        .plan(theReplacement.plan())
                        .memoryContext(mMmControl ? null : mExecCxt.getMemoryContext())
                        .build(),
                MemoryMetricCollector.EMPTY);
        Operator aOperator = opContext.translate();
        // The old tree is closed only after the new one has been translated.
        closeOperator();
        return createDelegate(aOperator);
    }

    private DelegatingOperator createDelegate(Operator theOperator) {
        // The wrapper keeps callers from closing the cached tree. The tree is closed only through
        // closeOperator, which closes the delegate directly.
        return mLastOperator = DelegatingOperator.uncloseable(theOperator);
    }

    private void closeOperator() {
        if (mLastOperator != null) {
            mLastOperator.delegate().close();
            mLastOperator = null;
        }
    }

    /**
     * Finds the newest reusable version of the root plan node itself or its executable operator
     * tree
     *
     * @param solution the solution providing the join key values
     * @param reuseConsumer called with the plan to be cached and the cache entry type
     */
    void lookup(Solution solution, BiConsumer<Plan, SolutionTablePlanReuse> reuseConsumer) {
        // Order of preference: a live operator tree, then the cached logical plan, then a fresh
        // optimization.
        if (mLastOperator != null) {
            reuseConsumer.accept(
                    Plan.create(mOptimizedRoot, mExecCxt.getCachedActiveGraph().getQueryDataset(), mOptimizedVarInfo),
                    SolutionTablePlanReuse.EXECUTABLE);
        } else if (mOptimizedRoot != null) {
            reuseConsumer.accept(
                    Plan.create(mOptimizedRoot, mExecCxt.getCachedActiveGraph().getQueryDataset(), mOptimizedVarInfo),
                    SolutionTablePlanReuse.LOGICAL);
        } else {
            // Reached only while mOptimizedRoot is null. A non-null value afterwards means
            // optimize accepted the plan for reuse.
            Replacement replacement = replaceVariables(solution);
            if (mOptimizedRoot == null) { // the optimized plan is not reusable with other join key values
                reuseConsumer.accept(replacement.plan(), SolutionTablePlanReuse.NONE);
            } else {
                Operator operator = translate(replacement);
                // Each marker is mapped to its own value to test whether the new tree accepts
                // physical replacement. If it does not, the tree is closed and only the logical
                // plan is offered for reuse.
                Operator replaced = replaceBySameConstants(operator, solution);
                if (replaced != null) {
                    createDelegate(replaced);
                    reuseConsumer.accept(replacement.plan(), SolutionTablePlanReuse.EXECUTABLE);
                } else {
                    closeOperator();
                    reuseConsumer.accept(replacement.plan(), SolutionTablePlanReuse.LOGICAL);
                }
            }
        }
    }

    /**
     * Returns null when the replacer cannot rewrite the given tree.
     */
    private Operator replaceBySameConstants(Operator operator, Solution solution) {
        for (int key : mJoinKeys) {
            long keyVal = solution.get(key);
            if (keyVal != 0L) {
                mConstantReplacer.map(new MarkerConstant(key, keyVal, mExecCxt.getMappings()), keyVal);
            }
        }
        return mConstantReplacer.replace(operator);
    }

    public enum SolutionTablePlanReuse {
        NONE, LOGICAL, EXECUTABLE
    }

    private static final class Replacement {

        private final Plan mPlan;
        private final Operator mOperator;

        Replacement(Operator theTranslated) {
            mPlan = null;
            mOperator = theTranslated;
        }

        Replacement(Plan thePlan) {
            mPlan = thePlan;
            mOperator = null;
        }

        Plan plan() {
            return mPlan;
        }

        Operator operator() {
            return mOperator;
        }
    }
}
