/*
 * Decides whether a cached query plan built under reasoning can be reused for a new query. It
 * holds values captured when the plan was cached and checks them against the new context in turn:
 * the reasoner state ID, then the last transaction ID if empty terms were detected, then the
 * sensitive constants. The first mismatch replaces the plan. Subclasses define how the state ID is
 * read from a reasoner connection.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.cache.PlanCacheContext;
import com.selrobex.drasator.plan.cache.ReuseDecision;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.UnaryOperator;

public abstract class ReasoningReuseFunction implements ReuseDecisionFunction {
    
    final UUID mSchemaID;
    final UUID mLastTx;
    final Set<Constant> mSensitiveConstants;
    /**
     * When true, the cached plan depends on which terms currently have data, so any data change
     * must invalidate it.
     */
    final boolean mEmptyTermsDetected;
    
    public ReasoningReuseFunction(UUID theSchemaID, UUID theLastTx, Set<Constant> theSensitiveConstants, boolean theEmptyTermsDetected) {
        mSchemaID = theSchemaID;
        mLastTx = theLastTx;
        mSensitiveConstants = theSensitiveConstants;
        mEmptyTermsDetected = theEmptyTermsDetected;
    }

    @Override
    public ReuseDecision decide(PlanCacheContext theNewCxt, Plan theCachedPlan, UnaryOperator<Constant> theNewToCachedCstsMap, UnaryOperator<Constant> theNewToCachedVarsMap) {
        
        OptimizationContext unoptimized = theNewCxt.getOptimizationContext();
        // check if schema hasn't changed
        UUID schemaID = getReasonerStateID(unoptimized);
        // Objects.equals treats two nulls as equal, so a null lookup matches a null stored ID.
        if (! Objects.equals(schemaID, mSchemaID)) {
            return ReuseDecision.ReplaceNotReused;
        }
        
        // when empty terms were detected, check that the data hasn't changed
        if (mEmptyTermsDetected) {
            // Needs mLastTx to be non-null whenever mEmptyTermsDetected is true.
            if (! mLastTx.equals(IndexUtils.getLastTxID(unoptimized.getReader()))) {
                return ReuseDecision.ReplaceNotReused;    
            }
        }
        
        // check if sensitive parameters have changed
        if (mSensitiveConstants.stream().allMatch(c -> Objects.equals(c, theNewToCachedCstsMap.apply(c)))) {
            return ReuseDecision.Reused;
        }
        
        return ReuseDecision.ReplaceNotReused;
    }

    protected UUID getReasonerStateID(OptimizationContext theUnoptimized) {
        ReasonerConnection conn = null;
        try {
            // Any exception in this chain is swallowed, and the method returns null.
            conn = theUnoptimized.getConnection().as(ConnectableReasonerConnection.class).get().getReasonerConnection();
            return getReasonerStateID(conn);
        } catch (Exception fallthrough) {
        }
        return null;
    }

    protected abstract UUID getReasonerStateID(ReasonerConnection theConnection);
}
