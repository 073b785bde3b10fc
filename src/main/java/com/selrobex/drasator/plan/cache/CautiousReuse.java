/*
 * Decides whether a cached optimized plan can serve a new query by comparing the estimated
 * cardinality of each scan and property-path node in the new, unoptimized plan with the matching
 * node in the cached plan. Matching works by hash code: the cached plan's scan and path nodes are
 * indexed once by their hashCode, and each new node is canonicalized through the query's
 * PlanCacheContext before lookup. Reuse and discard counts are shared across calls and decide
 * whether a rejected cached plan is replaced or kept.
 */
package com.selrobex.drasator.plan.cache;

import com.carrotsearch.hppc.IntObjectHashMap;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.CancellablePlanNodeVisitor;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.util.AssignConstantIds;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default behavior with <em>cautious</em> reuse of plans in cached query plans.
 */
public class CautiousReuse implements ReuseDecisionFunction {

    private static final Logger LOGGER = LoggerFactory.getLogger(CautiousReuse.class);

    /**
     * Cardinality ratio is defined as larger/smaller. Default is 100.
     */
    private static final long RATIO_THRESHOLD = SystemUtil.getPropertyAsLong("com.drasator.query.plan.reuse.error", 100L);

    /**
     * Index of optimized plan node for {@link ScanNode} and {@link com.selrobex.drasator.plan.PropertyPathPlanNode}
     */
    private IntObjectHashMap<PlanNode> mNodeIndex;

    /**
     * Number of times the cached plan was reused because of safe statistics.
     */
    private final AtomicInteger mReuseCounter = new AtomicInteger(0);

    /**
     * Number of times the cached plan was not reused because of statistic changes.
     */
    private final AtomicInteger mDiscardCounter = new AtomicInteger(0);

    /**
     * The index is built from the root passed on the first call and then returned unchanged on
     * every later call, whatever root is given. Synchronization keeps concurrent first calls from
     * building it twice.
     */
    private synchronized IntObjectHashMap<PlanNode> getPlanNodeIndex(PlanNode theRoot) {
        if (mNodeIndex != null) {
            return mNodeIndex;
        }

        mNodeIndex = new IntObjectHashMap<>();
        theRoot.accept(new BasePlanNodeVisitor() {
            @Override
            public void visit(ScanNode theNode) {
                mNodeIndex.put(theNode.hashCode(), theNode);
            }

            @Override
            public void visit(PropertyPathPlanNode theNode) {
                mNodeIndex.put(theNode.hashCode(), theNode);
            }
        });
        return mNodeIndex;
    }

    @Override
    public ReuseDecision decide(PlanCacheContext theUnoptimizedPlanContext,
                                Plan theOptimizedPlan,
                                UnaryOperator<Constant> theConstantMap,
                                UnaryOperator<Constant> theInverseMap) {
        if (isSafeToReuse(theUnoptimizedPlanContext, theOptimizedPlan)) {
            mReuseCounter.incrementAndGet();
            return ReuseDecision.Reused;
        }

        // Counters are compared only after a rejection. Example: after 2 reuses, the third
        // rejection makes discards 3 > 2, so ReplaceNotReused is returned; with 5 reuses it would
        // be KeepNotReused.
        if (mDiscardCounter.incrementAndGet() > mReuseCounter.get()) {
            return ReuseDecision.ReplaceNotReused;
        }
        return ReuseDecision.KeepNotReused;
    }

    private boolean isSafeToReuse(PlanCacheContext theOriginalPlanContext, Plan theOptimizedPlan) {

        IntObjectHashMap<PlanNode> aNodeIndex = getPlanNodeIndex(theOptimizedPlan.getNode());

        // mResult starts true and becomes false on the first node whose estimate is out of range
        // or has no match; cancel() then stops the rest of the traversal.
        class ScanCardinalityComparator extends CancellablePlanNodeVisitor {
            private boolean mResult = true;

            @Override
            public void visit(PropertyPathPlanNode theNode) {
                if (!isComparableCardinality(theNode, theOriginalPlanContext)) {
                    mResult = false;
                    cancel();
                }
            }

            @Override
            public void visit(ScanNode theNode) {
                if (!isComparableCardinality(theNode, theOriginalPlanContext)) {
                    mResult = false;
                    cancel();
                }
            }

            private boolean isComparableCardinality(PlanNode theNode, PlanCacheContext theOriginalPlanContext) {
                Costs aCosts = theOriginalPlanContext.getOptimizationContext()
                                                     .getCosts();
                MappingDictionary aMappings = theOriginalPlanContext.getOptimizationContext()
                                                                    .getReader()
                                                                    .getMappings();

                PlanNode aNode = theNode;
                // A node whose cardinality is unknown first gets its constants mapped to
                // dictionary ids, then is costed to obtain an estimate.
                if (!theNode.getCardinality()
                            .isKnown()) {
                    aNode = aCosts.costOf(AssignConstantIds.assign(theNode, aMappings));
                }

                // Canonicalizing with this query's constant map gives the node the same constants
                // as the cached plan, so its hash code can find the node indexed in
                // getPlanNodeIndex.
                PlanNode aNodeInOptimizedPlan = aNodeIndex.get(theOriginalPlanContext.canonicalizeConstants(aNode)
                                                                                     .hashCode());
                if (aNodeInOptimizedPlan != null) {
                    assert aNodeInOptimizedPlan.getCardinality()
                                               .isKnown();

                    double aCard = aNode.getCardinality()
                                        .value();
                    double aPrevCard = aNodeInOptimizedPlan.getCardinality()
                                                           .value();
                    // min and max must either both be positive or both be non-positive
                    double aMin = Math.min(aCard, aPrevCard);
                    double aMax = Math.max(aCard, aPrevCard);
                    // Both estimates must share a sign class before their ratio is meaningful.
                    // Example: 50 and 4000 give 80, below the default 100, so it is safe; 10 and
                    // 2000 give 200, which is not. Two zeros give 0/0, which is NaN, and the
                    // comparison fails.
                    boolean aSafe = ((aMin > 0) || (aMax <= 0)) && ((aMax / aMin) < RATIO_THRESHOLD);

                    if (!aSafe) {
                        LOGGER.trace("Cached plan is not reused because cardinality of {} is much different from previously estimated {}", aNode,
                                     aNodeInOptimizedPlan);
                        mResult = false;
                    }

                    // Returning true here does not cancel the traversal even when mResult was just
                    // cleared, so the remaining nodes are still checked and traced.
                    return true;
                }
                else {
                    // A missing match fails assertions when they are enabled. Otherwise the node
                    // is logged and treated as incomparable.
                    assert false;
                    LOGGER.warn("Node not found for {} to check cardinality for cautious plan query", aNode);
                    return false;
                }
            }
        }


        // Traversal runs over the new, unoptimized plan, while the lookups go into the index of
        // the cached optimized plan.
        ScanCardinalityComparator aVisitor = new ScanCardinalityComparator();
        theOriginalPlanContext.getPlan()
                              .getNode()
                              .accept(aVisitor);
        return aVisitor.mResult;
    }
}
