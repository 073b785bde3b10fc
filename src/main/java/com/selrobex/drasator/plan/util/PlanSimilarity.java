package com.selrobex.drasator.plan.util;

import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.LeafNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeVisitor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * Compute a measure of similarity between two plans. Currently, this is determined by a heuristic function that evaluates the
 * {@link JoinPlanNode join plan nodes} occurring in each plan and multiplied by the relative size of overlap w.r.t all
 * {@link LeafNode}s. The measure ranges from 0 to 1; 0 corresponds to zero similarity, 1 exactly the same plans.
 *
 */
public class PlanSimilarity {
    public static final Logger LOGGER = LoggerFactory.getLogger(PlanSimilarity.class);

    /**
     * Compute the similarity between two plan nodes by measuring {@link JoinPlanNode}s and relative sizes. The measure returned
     * is between 0 and 1 and determined by a heuristic function.
     */
    public static double computeSimilarity(PlanNode thePlanNodeA, PlanNode thePlanNodeB) {

        // Nodes are identified only by hashCode, so distinct nodes with equal hashes count as the
        // same node.
        PlanNodeFeatures featureA = getPlanNodesFeatures(thePlanNodeA);
        PlanNodeFeatures featureB = getPlanNodesFeatures(thePlanNodeB);

        // compute relative leaf node overlap
        double relativeLeafOverlap =
                (double)Sets.intersection(featureA.getLeafNodes(), featureB.getLeafNodes()).size() /
                Math.max(featureA.getLeafNodes().size(), featureB.getLeafNodes().size());

        return relativeLeafOverlap * joinSimilarity(featureA.getJoinFeature(), featureB.getJoinFeature());
    }

    /**
     * Compute the average pairwise similarity of a number of plans. This measure is a heuristic function between 0 and 1.
     */
    public static double meanPairwiseSimilarity(List<PlanNode> thePlanNodes) {
        // if there's just one, it's the same plan
        if (thePlanNodes.size() == 1) {
            // An empty list skips this check and divides 0 by 0 below, which is NaN.
            return 1.0;
        }

        double similarity = 0.0;
        double plans = thePlanNodes.size();

        for (int i = 0; i < thePlanNodes.size() - 1; i++) {
            for (int j = i+1; j < plans; j++) {
                similarity += computeSimilarity(thePlanNodes.get(i), thePlanNodes.get(j));
            }
        }
        // Divides by the number of pairs, n(n-1)/2. For example, 4 plans give 6 pairs.
        return similarity/(0.5*plans*(plans - 1.0));
    }

    /**
     * This is naive and computes a somewhat arbitrary similarity measure over the chosen join types and their number
     * occurring. The final value is a linear average of the intersection of join features and
     * the relative difference in the number of joins per type.
     */
    private static double joinSimilarity(Map<JoinType, Set<Integer>> theJoinFeatureA,
                                         Map<JoinType, Set<Integer>> theJoinFeatureB) {
        double similarity = 0.0;
        double difference = 0.0;
        double sum = 0.0;

        for (JoinType type : JoinType.values()) {
            similarity += Sets.intersection(theJoinFeatureA.getOrDefault(type, Sets.newHashSet()),
                                            theJoinFeatureB.getOrDefault(type, Sets.newHashSet()))
                              .size();
            sum += Math.max(theJoinFeatureA.getOrDefault(type, Sets.newHashSet()).size(),
                            theJoinFeatureB.getOrDefault(type, Sets.newHashSet()).size());
            difference += Math.abs(theJoinFeatureA.getOrDefault(type, Sets.newHashSet()).size() -
                                   theJoinFeatureB.getOrDefault(type, Sets.newHashSet()).size());
        }
        // Example: A has joins {x, y} of one type and B has {x}. Then similarity is 1, sum is 2
        // and difference is 1, giving 0.25 + 0.25 = 0.5. If neither plan has joins, sum is 0 and
        // the join structures are treated as identical.
        if (sum == 0.0) {
            return 1.0;
        }
        return 0.5 * (similarity / sum) + 0.5 * (1.0 - (difference / sum));

    }

    /**
     * Extract join node features and leaf nodes for a plan node directly.
     */
    protected static PlanNodeFeatures getPlanNodesFeatures(final PlanNode thePlanNode) {
        final Map<JoinType, Set<Integer>> aFeature = new HashMap<>();
        final Set<Integer> aLeafNodes = new HashSet<>();
        final PlanNodeVisitor aVisitor = new BasePlanNodeVisitor() {

            @Override
            protected void defaultVisit(final PlanNode theNode) {
                if (theNode instanceof LeafNode) {
                    // Leaves are recorded by hashCode, matching how they are compared in
                    // computeSimilarity.
                    aLeafNodes.add(theNode.hashCode());
                }
            }

            @Override
            public void visitJoin(final JoinPlanNode theNode) {
                aFeature.computeIfAbsent(theNode.getJoinType(), k -> new HashSet<>()).add(theNode.hashCode());
                // The super call keeps the base visitor's handling of the join after recording it.
                super.visitJoin(theNode);
            }

            @Override
            public void visit(final NaryJoinPlanNode theNode) {
                aFeature.computeIfAbsent(theNode.getJoinType(), k -> new HashSet<>()).add(theNode.hashCode());
                super.visit(theNode);
            }
        };

        thePlanNode.accept(aVisitor);

        return new PlanNodeFeatures(aFeature, aLeafNodes);
    }

    /**
     * Join features per join type and the leaf nodes of a plan.
     */
    static final class PlanNodeFeatures {

        private final Map<JoinType, Set<Integer>> mJoinFeature;

        private final Set<Integer> mLeafNodes;

        PlanNodeFeatures(final Map<JoinType, Set<Integer>> theJoinFeature, final Set<Integer> theLeafNodes) {
            mJoinFeature = theJoinFeature;
            mLeafNodes = theLeafNodes;
        }

        public Map<JoinType, Set<Integer>> getJoinFeature() {
            return mJoinFeature;
        }

        public Set<Integer> getLeafNodes() {
            return mLeafNodes;
        }

    }
}
