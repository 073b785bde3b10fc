package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanVarInfo;

import java.util.Objects;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * The plan cache key.
 */
public class PlanCacheKey {
    /**
     * The plan
     */
    private final Plan mPlan;

    /**
     * The query rewritings
     */
    private final Set<String> mTransformations;

    /**
     * Creates a new key
     */
    PlanCacheKey(Plan thePlan, Set<String> theTransformations) {
        mPlan = thePlan;
        // The copy keeps the key's hash stable if the caller later changes the set it passed in.
        mTransformations = ImmutableSet.copyOf(theTransformations);
    }

    /**
     * @return the plan
     */
    public Plan getPlan() {
        return mPlan;
    }

    /**
     * Two keys are equal if
     * (1) they have the same query rewritings
     * (2) they have the same normalized plan
     * (3) they have the same used vars
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        PlanCacheKey that = (PlanCacheKey) obj;
        PlanVarInfo info = that.getPlan().getVarInfo();
        // Used variables are compared separately from the plan, so plans that are otherwise equal
        // still differ when their used variables differ.
        return mTransformations.equals(that.mTransformations) && mPlan.equals(that.mPlan) && info.getUsedVars()
                                                                                                     .equals(mPlan.getVarInfo()
                                                                                                                  .getUsedVars());

    }

    @Override
    public int hashCode() {
        // The hash covers the same three parts as equals, keeping the two consistent.
        return Objects.hash(mTransformations, mPlan, mPlan.getVarInfo()
                                                          .getUsedVars());
    }
}
