/*
 * Holds immutable settings for evaluating a property path. These cover the start pattern, whether
 * zero-length paths use all graphs, the evaluation direction, whether start nodes are
 * distinguished, an id, the original path node, and the target executor (LEGACY or BARQ).
 * Instances are created only through Builder, and toBuilder carries every field over so a modified
 * copy can be built. Once fixed is set on a builder, reversed refuses to change the direction.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.eval.QueryExecutors;

import java.util.UUID;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 *
 * A helper class that stores various bits of information needed for property path evaluation.
 *
 */
public class PropertyPathEvaluationInfo {

    public enum PathStartNodes {
        DISTINGUISHED,
        NON_DISTINGUISHED
    }

    /**
     * Built from a fresh Builder: legacy executor, all graphs for zero-length paths, not reversed,
     * distinguished start nodes, not fixed, and no start pattern, id or original path.
     */
    public static final PropertyPathEvaluationInfo DEFAULT = new PropertyPathEvaluationInfo(new Builder());

    private final PlanNode mStartPattern;
    private final boolean mAllGraphsForZLP;
    private final boolean mReversed;
    private final PathStartNodes mDistinguishStartNodes;
    private final UUID mID;
    private final PlanNode mOriginalPath;
    private final QueryExecutors mExec;
    private final boolean mFixed;

    private PropertyPathEvaluationInfo(Builder theBuilder) {
        mStartPattern = theBuilder.mStartPattern;
        mAllGraphsForZLP = theBuilder.mAllGraphsForZLP;
        mReversed = theBuilder.mReversed;
        mDistinguishStartNodes = theBuilder.mDistinguishStartNodes;
        mFixed = theBuilder.mFixed;
        mID = theBuilder.mID;
        mOriginalPath = theBuilder.mOriginalPath;
        mExec = theBuilder.mExec;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        // The executor goes through the constructor, and fixed is set last because reversed checks
        // mFixed. With fixed applied first, copying reversed=true would throw, since a new builder
        // starts with mReversed false.
        return new Builder(mExec)
            .startPattern(mStartPattern)
            .allGraphsForZLP(mAllGraphsForZLP)
            .reversed(mReversed)
            .distinguishedStartNodes(mDistinguishStartNodes)
            .id(mID)
            .originalPath(mOriginalPath)
            .fixed(mFixed);
    }

    public UUID id() {
        return mID;
    }

    public PlanNode getOriginalPath() {
        return mOriginalPath;
    }

    public boolean isFixed() {
        return mFixed;
    }

    public boolean isReversed() {
        return mReversed;
    }

    public boolean isBlockBased() {
        // Block-based only when the executor is BARQ.
        return mExec == QueryExecutors.BARQ;
    }

    public PlanNode getPathStartNodes() {
        return mStartPattern;
    }

    public boolean useAllGraphsForZeroLengthPaths() {
        return mAllGraphsForZLP;
    }

    public PathStartNodes distinguishedStartNodes() {
        return mDistinguishStartNodes;
    }

    public static final class Builder {
        private PlanNode mStartPattern;
        /**
         * Zero-length paths use all graphs unless turned off.
         */
        private boolean mAllGraphsForZLP = true;
        private boolean mReversed = false;
        private PathStartNodes mDistinguishStartNodes = PathStartNodes.DISTINGUISHED;
        private boolean mFixed = false;
        private UUID mID;
        private PlanNode mOriginalPath;
        /**
         * Set by the constructor; the no-argument constructor picks LEGACY.
         */
        private QueryExecutors mExec;

        public Builder() {
            this(QueryExecutors.LEGACY);
        }

        public Builder(QueryExecutors exec) {
            mExec = exec;
        }

        public Builder fixed(boolean theFixed) {
            mFixed = theFixed;
            return this;
        }

        public Builder originalPath(PlanNode path) {
            mOriginalPath = path;
            return this;
        }

        public Builder blockBased() {
            mExec = QueryExecutors.BARQ;
            return this;
        }

        public Builder legacy() {
            mExec = QueryExecutors.LEGACY;
            return this;
        }

        /**
         * Clears direction, fixed flag, start pattern, id, original path and executor, but leaves
         * allGraphsForZLP and distinguishedStartNodes as they were.
         */
        public Builder reset() {
            mFixed = false;
            mReversed = false;
            mStartPattern = null;
            mID = null;
            mOriginalPath = null;
            mExec = QueryExecutors.LEGACY;
            return this;
        }

        public Builder id(UUID id) {
            mID = id;
            return this;
        }

        public Builder startPattern(PlanNode thePattern) {
            mStartPattern = thePattern;
            return this;
        }

        public Builder allGraphsForZLP(boolean theAllGraphsForZLP) {
            mAllGraphsForZLP = theAllGraphsForZLP;
            return this;
        }

        public Builder distinguishedStartNodes(PathStartNodes theDistinguish) {
            mDistinguishStartNodes = theDistinguish;
            return this;
        }

        public Builder reversed(boolean theReversed) {
            // Once fixed, only the current direction passes; any other value throws
            // IllegalArgumentException, while repeating the same value is allowed.
            Preconditions.checkArgument(!mFixed || theReversed == mReversed,
                          "The direction in which a property path operator should be evaluated has been fixed. It can no longer be changed. This is a bug in the query optimizer, please report");
            mReversed = theReversed;
            return this;
        }

        public PropertyPathEvaluationInfo build() {
            // The instance copies the builder's fields, so later builder changes don't affect it.
            return new PropertyPathEvaluationInfo(this);
        }
    }
}
