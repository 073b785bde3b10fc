package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.filter.expr.Constant;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

import shadow.com.google.common.google.common.base.Objects;

/**
 * Decides whether a cached optimized plan can serve a query whose constants differ from the cached
 * ones.
 */
public interface ReuseDecisionFunction {

    /**
     * Determines how the given plan should be reused
     * @param theUnoptimizedPlanContext the unoptimized plan
     * @param optimizedPlan             the optimized plan
     * @param theConstantsMap           a mapping of the constants
     * @param theInverseConstantsMap    the inverse mapping of the constants
     * @return A {@link ReuseDecision}
     */
    public ReuseDecision decide(PlanCacheContext theUnoptimizedPlanContext,
                                Plan optimizedPlan,
                                UnaryOperator<Constant> theConstantsMap,
                                UnaryOperator<Constant> theInverseConstantsMap);

    /**
     * Returns the {@link ReuseDecision} if it is a constant decision, otherwise empty.
     */
    default Optional<ReuseDecision> getConstant() {
        // The default is not constant, so callers must call decide.
        return Optional.empty();
    }

    /**
     * Returns the constants whose mapped values affect whether a cached plan can be reused
     */
    default Set<Constant> getSensitiveConstants() {
        return Collections.emptySet();
    }

    /**
     * True if any sensitive constant maps to a different value. A null mapping counts as
     * unchanged, and an empty set gives false.
     */
    default boolean isSensitiveConstantChanged(UnaryOperator<Constant> constantMap) {
        return getSensitiveConstants().stream().anyMatch(c -> {
            Constant mapped = constantMap.apply(c);
            return mapped != null && !Objects.equal(c.getValue().value(), mapped.getValue().value());
        });
    }

}
