package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.QueryRewriting;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;

import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/**
 * Holder object for the pieces needed to the plan to be potentially cached.
 * <p>
 * This class uses the {@link CanonicalConstantMap} to canonicalize the constants in plan.
 */

public final class PlanCacheContext {
    /**
     * The plan to cache
     */
    private final Plan mPlan;

    /**
     * The map which converts the constants to canonical ones and back.
     */
    private final CanonicalConstantMap mCanonicalMap;

    /**
     * Explicit rewriting list
     */
    private final Set<String> mRewriting;

    /**
     * The optimization context in which the plan was created.
     */
    private final OptimizationContext mOptimizationContext;

    /**
     * The lazily computed cache key of the plan
     */
    private PlanCacheKey mCacheKey;

    /**
     * Predicate to check if a term in a position can be optimized
     */
    private final TermPositionPredicate mTermPositionPredicate;

    /**
     * Creates a new context for the given plan
     */
    public PlanCacheContext(Plan thePlan, OptimizationContext theOptimizationContext) {
        ConnectableConnection aConnection = theOptimizationContext.getConnection();

        mPlan = thePlan;
        mOptimizationContext = theOptimizationContext;
        // Rewriting names become part of the cache key, so the same plan under different
        // rewritings gets separate entries.
        mRewriting = aConnection.getQueryRewritings()
                                .stream()
                                .map(QueryRewriting::name)
                                .collect(Collectors.toSet());
        // Each context has its own map with numbering from zero. Two queries that differ only in
        // replaceable constants therefore produce the same canonical plan and key.
        mCanonicalMap = new CanonicalConstantMap();
        mTermPositionPredicate = theOptimizationContext.getTermPositionPredicate();
    }

    /**
     * Creates a visitor replacing the constants of a plan using the given replacements
     */
    private ReplaceConstantsNodeVisitor getConstantsReplacer(MappingDictionary dictionary,
                                                             UnaryOperator<Constant> replacements,
                                                             boolean performValidation) {
        return new ReplaceConstantsNodeVisitor(dictionary,
                                               replacements,
                                               mPlan.getVarInfo()::getName,
                                               performValidation,
                                               mTermPositionPredicate);
    }

    /**
     * @return the input plan
     */
    public Plan getPlan() {
        return mPlan;
    }

    /**
     * @return the canonical map from original constants to canonical constants
     */
    CanonicalConstantMap getConstantMap() {
        return mCanonicalMap;
    }

    /**
     * @return the cache key built from the plan with canonicalized constants
     */
    PlanCacheKey getCacheKey() {
        // Building the key is what fills mCanonicalMap through apply. canonicalizeConstants and
        // restoreConstants only read that map, so without this call they leave constants
        // unchanged.
        if (mCacheKey == null) {
            // replace all constants, without seeing the optimized plan. this will cause the same constants to appear the same
            // amongst duplicates in the query
            ReplaceConstantsNodeVisitor aReplaceConstants = getConstantsReplacer(mOptimizationContext.getReader()
                                                                                                     .getMappings(), mCanonicalMap, false);
            // Plan.copy keeps the rest of mPlan and swaps in only the canonicalized node tree.
            final Plan aCanonicalPlan = Plan.copy(mPlan, TransformingPlanNodeVisitor.transform(mPlan.getNode(), aReplaceConstants));
            mCacheKey = new PlanCacheKey(aCanonicalPlan, mRewriting);
        }
        return mCacheKey;
    }

    /**
     * @return the optimization context
     */
    public OptimizationContext getOptimizationContext() {
        return mOptimizationContext;
    }

    /**
     * Transforms the node by replacing the constants to canonical ones.
     */
    PlanNode canonicalizeConstants(PlanNode theNode) {
        // The canonicalizer here is read-only, so nodes from the optimized plan never add new
        // canonical ids.
        return TransformingPlanNodeVisitor.transform(theNode,
                                                     getConstantsReplacer(mOptimizationContext.getReader()
                                                                                              .getMappings(),
                                                                          mCanonicalMap.getCanonicalizer(), false));
    }

    /**
     * Transforms the plan by replacing the constants to canonical ones.
     */
    Plan canonicalizeConstants(Plan theOptimizedPlan) {
        return Plan.copy(theOptimizedPlan, canonicalizeConstants(theOptimizedPlan.getNode()));
    }

    /**
     * Transforms an optimized plan by replacing its canonical constants with the original ones from the query.
     */
    Plan restoreConstants(Plan theOptimizedPlan) {
        // Only restoration runs the replacer with validation enabled.
        PlanNode restored = TransformingPlanNodeVisitor.transform(theOptimizedPlan.getNode(),
                                                                  getConstantsReplacer(mOptimizationContext.getReader()
                                                                                                           .getMappings(),
                                                                                       mCanonicalMap.getDecanonicalizer(),
                                                                                       true));
        // The restored plan takes the dataset of the current query, not the cached one. Its
        // variable info is rebuilt from the restored node.
        return Plan.create(restored, mPlan.getQueryDataset(), PlanVarInfo.create(mPlan.getVarInfo(), restored));
    }

}
