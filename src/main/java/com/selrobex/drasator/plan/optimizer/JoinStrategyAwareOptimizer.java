/*
 * The optimizer walks the plan tree and keeps the context that decides which join strategy applies
 * at each node. That context is the nearest enclosing slice limit and offset, whether a group or
 * order node above must read every row, and the join restrictions, streaming limit and explicit
 * strategy config taken from the context hints and from enclosing hint nodes. Each transform saves
 * the fields it changes and restores them in a finally block, so the state always reflects only
 * the ancestors of the node being visited. Subclasses call getJoinChoiceStrategy during the walk
 * to get a strategy built from that state.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.query.hints.Hints;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * Optimizer tracking limits, ordering/grouping and join hints while walking the tree, so that a fitting
 * {@link JoinChoiceStrategy} can be chosen for the current position.
 */
public class JoinStrategyAwareOptimizer extends OptimizingVisitor {

    /**
     * Hash, grace hash and sort-merge joins are disabled when streaming; any other join type maps
     * to null through get.
     */
    static final Map<JoinType, JoinTypeState> PIPELINE_BREAKERS =
        ImmutableMap.of(JoinType.Hash, JoinTypeState.DISABLED,
                        JoinType.GraceHash, JoinTypeState.DISABLED,
                        JoinType.SortMerge, JoinTypeState.DISABLED);

    /**
     * Join types restricted by the hints in scope; null when neither the context hints nor any
     * enclosing hint node set any.
     */
    private Map<JoinType, JoinTypeState> mRestrictedJoinAlgos;

    /**
     * Streaming is preferred only while limit plus offset stays below this value; hints may
     * replace it.
     */
    private long mStreamingLimit = CoreHints.StreamingJoinStrategyLimitHint.DEFAULT_LIMIT;

    /**
     * When set, this config alone picks the strategy, ahead of restrictions and of the limit
     * check.
     */
    JoinChoiceStrategy.Config mExplicitStrategyConfig = null;

    /**
     * -1 means no enclosing slice has a limit.
     */
    private long mCurrentLimit = -1;
    private long mCurrentOffset = 0;

    /**
     * True below a group or order node, which consumes all its input, so an outer limit no longer
     * lets the joins beneath it stream.
     */
    protected boolean mIterateAll = false;
    protected final OptimizationContext mContext;

    public JoinStrategyAwareOptimizer(EnumSet<Flag> theFlags,
                                      OptimizationContext theContext) {
        this(theFlags, Collections::emptyList, theContext);
    }

    public JoinStrategyAwareOptimizer(EnumSet<Flag> theFlags,
                                      Supplier<List<PlanNodeOptimizer>> theChildOptimizers,
                                      OptimizationContext theContext) {
        super(theFlags, theChildOptimizers);

        // Hints are read only when present; otherwise restrictions stay null and the streaming
        // limit keeps its default.
        Map<String, Hint<?>> aHints = theContext.getHints();
        if (!aHints.isEmpty()) {
            mRestrictedJoinAlgos = CoreHints.getProhibitedJoins(theContext.getHints());
            mStreamingLimit = Hints.getHintValue(aHints,
                                                 CoreHints.STREAMING_JOIN_STRATEGY_LIMIT_HINT,
                                                 (int) mStreamingLimit);

            mExplicitStrategyConfig = Hints.getHintValue(aHints, CoreHints.JOIN_CHOICE_STRATEGY_HINT);
        }

        mContext = theContext;
    }

    public JoinStrategyAwareOptimizer(OptimizationContext theContext) {
        this(EnumSet.noneOf(Flag.class), theContext);
    }

    public JoinStrategyAwareOptimizer(OptimizationContext theContext, Supplier<List<PlanNodeOptimizer>> theChildOptimizers) {
        this(EnumSet.noneOf(Flag.class), theChildOptimizers, theContext);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PlanNode transform(SlicePlanNode theNode) {
        // The old values are restored in finally so that nodes outside this slice never see its
        // limit; a slice without a limit keeps the enclosing limit but always replaces the offset.
        long aOldLimit = mCurrentLimit;
        long aOldOffset = mCurrentOffset;
        try {
            if (theNode.hasLimit()) {
                mCurrentLimit = theNode.getLimit();
            }
            mCurrentOffset = theNode.getOffset();

            return super.transform(theNode);
        }
        finally {
            mCurrentLimit = aOldLimit;
            mCurrentOffset = aOldOffset;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PlanNode transform(GroupPlanNode theNode) {
        boolean old = mIterateAll;
        try {
           // Set for the whole subtree, whatever limit encloses the group.
           mIterateAll = true;
           return super.transform(theNode);
        }
        finally {
            mIterateAll = old;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PlanNode transform(OrderPlanNode theNode) {
        boolean old = mIterateAll;
        try {
            mIterateAll = true;
            return super.transform(theNode);
        }
        finally {
            mIterateAll = old;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PlanNode transform(HintNode theNode) {
        // The inherited restrictions are restored in finally, so siblings of this hint node are
        // not affected by its restrictions.
        Map<JoinType, JoinTypeState> aPrevious = mRestrictedJoinAlgos;

        Map<JoinType, JoinTypeState> aNextBanned = CoreHints.getProhibitedJoins(theNode.hints());
        long aOldStreamingLimit = mStreamingLimit;

        mStreamingLimit = Hints.getHintValue(theNode,
                                             CoreHints.STREAMING_JOIN_STRATEGY_LIMIT_HINT,
                                             (int) mStreamingLimit);
        JoinChoiceStrategy.Config aOldConfig = mExplicitStrategyConfig;
        // The default here is null, not the current value, so an enclosing explicit strategy is
        // not carried into this hint node's subtree unless it names one again.
        mExplicitStrategyConfig = Hints.getHintValue(theNode,
                                                     CoreHints.JOIN_CHOICE_STRATEGY_HINT,
                                                     null);

        // Inherited entries are copied last, so for a join type named both here and above, the
        // enclosing value wins.
        if (mRestrictedJoinAlgos != null) {
            if (aNextBanned.isEmpty()) {
                aNextBanned = mRestrictedJoinAlgos;
            }
            else {
                aNextBanned.putAll(mRestrictedJoinAlgos);
            }
        }
        mRestrictedJoinAlgos = aNextBanned;
        try {
            return unaryTransform(theNode);
        }
        finally {
            mRestrictedJoinAlgos = aPrevious;
            mStreamingLimit = aOldStreamingLimit;
            mExplicitStrategyConfig = aOldConfig;
        }
    }

    /**
     * Streaming disables the pipeline breakers, Economic saves memory, and any other config gets
     * the main strategy; a null config would throw from the switch.
     */
    static JoinChoiceStrategy strategyFromConfig(OptimizationContext theContext,
                                                 JoinChoiceStrategy.Config theConfig) {
        switch(theConfig) {
            case Streaming:
                return new RestrictedJoinChoiceStrategy(theContext, PIPELINE_BREAKERS::get);
            case Economic:
                return new MemorySavingJoinChoiceStrategy(theContext);
            default:
                return new MainJoinChoiceStrategy(theContext);
        }
    }

    /**
     * With a limit of 10, an offset of 5 and a streaming limit of 100, 15 < 100 gives true unless
     * a group or order node lies between; with no limit (-1) only an explicit Streaming config
     * gives true.
     */
    public boolean streamingPreferable() {
        if (mExplicitStrategyConfig == JoinChoiceStrategy.Config.Streaming) {
            return true;
        }
        boolean limitPresent = mCurrentLimit >= 0;

        return limitPresent &&
               (!mIterateAll) &&
               (mCurrentLimit + mCurrentOffset < mStreamingLimit);
    }

    /**
     * Based on the current OptimizationContext, provide an active {@link JoinChoiceStrategy} instance.
     *
     * @return a {@link JoinChoiceStrategy}
     */
    protected JoinChoiceStrategy getJoinChoiceStrategy() {
        // An explicit config ignores the join restrictions entirely.
        if (mExplicitStrategyConfig != null) {
            return strategyFromConfig(mContext, mExplicitStrategyConfig);
        }
        if (streamingPreferable()) {

            // Without restrictions the shared immutable map is used as is; otherwise a fresh enum
            // map gets the restriction entries over the pipeline-breaker entries.
            Map<JoinType, JoinTypeState> combined = PIPELINE_BREAKERS;
            if (mRestrictedJoinAlgos != null) {
                combined = Maps.newEnumMap(JoinType.class);
                // PIPELINE_BREAKERS is first, so restrictions override that
                combined.putAll(PIPELINE_BREAKERS);
                combined.putAll(mRestrictedJoinAlgos);
            }

            // The streaming strategy is returned only if some join type is absent from the map;
            // when restrictions name every type, control falls through to the plain restriction
            // choice.
            if (combined.size() < JoinType.values().length) {
                return new RestrictedJoinChoiceStrategy(mContext, combined::get);
            }
        }

        return mRestrictedJoinAlgos == null ? new MainJoinChoiceStrategy(mContext) : new RestrictedJoinChoiceStrategy(mContext, mRestrictedJoinAlgos::get);
    }
}
