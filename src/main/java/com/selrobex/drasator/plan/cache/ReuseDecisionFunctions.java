/*
 * Provides ready-made reuse decision functions and a way to combine them: two fixed decisions, two
 * that depend on the reader's context setup, and one that depends on whether mapped constants can
 * be compared by ID. Fixed functions report their decision through getConstant, so combine can
 * often return one of its inputs without wrapping it. Otherwise CombinedReuseDecisionFunction
 * holds a flattened list, asks every member, and returns the greatest decision by ReuseDecision's
 * natural order. A combination's sensitive constants are the union of its members' constants.
 */
package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.optimizer.InlineSafety;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;

import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Ordering;

public class ReuseDecisionFunctions {

    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private ReuseDecisionFunctions() {
        throw new AssertionError();
    }

    public static final ReuseDecisionFunction ALWAYS_REUSE = new ConstantReuseDecisionFunction(ReuseDecision.Reused);

    public static final ReuseDecisionFunction NEVER_REUSE = new ConstantReuseDecisionFunction(ReuseDecision.KeepNotReused);

    public static final ReuseDecisionFunction REUSE_IF_NO_CONTEXTS =
            (theUnoptimizedPlanContext, theOptimizedPlan, theConstantMap, theInverseMap) -> {
                OptimizationContext ctx = theUnoptimizedPlanContext.getOptimizationContext();
                // The plan is reused only when the reader's getSingleContext returns -1.
                return ctx.getReader().getSingleContext() == -1
                       ? ReuseDecision.Reused
                       : ReuseDecision.KeepNotReused;
            };

    public static final ReuseDecisionFunction REUSE_IF_SINGLE_CONTEXT =
            (theUnoptimizedPlanContext, theOptimizedPlan, theConstantMap, theInverseMap) -> {
                OptimizationContext ctx = theUnoptimizedPlanContext.getOptimizationContext();
                return ctx.getReader().hasSingleContext()
                       ? ReuseDecision.Reused
                       : ReuseDecision.KeepNotReused;
            };

    /**
     * A null or empty set yields ALWAYS_REUSE, a fixed function, so combine can drop it. Otherwise
     * each constant is mapped, and a null mapping or a value that InlineSafety.canCompareID
     * rejects yields ReplaceNotReused; SimplePlanCache.get then re-optimizes and stores the new
     * plan over the old entry.
     */
    public static ReuseDecisionFunction reuseIfAllInlinable(Set<Constant> constants) {
        if (constants == null || constants.isEmpty()) {
            return ALWAYS_REUSE;
        }
        return new ReuseDecisionFunction() {
            @Override
            public ReuseDecision decide(PlanCacheContext theUnoptimizedPlanContext,
                                        Plan theOptimizedPlan,
                                        UnaryOperator<Constant> theConstantMap,
                                        UnaryOperator<Constant> theInverseMap) {
                return constants.stream().allMatch(c -> {
                    Constant newCn = theConstantMap.apply(c);
                    return newCn != null && InlineSafety.canCompareID(newCn.getValue().value());
                })
                       ? ReuseDecision.Reused
                       : ReuseDecision.ReplaceNotReused;
            }

            // Exposes the checked set so that isSensitiveConstantChanged and combinations can see
            // it.
            @Override
            public Set<Constant> getSensitiveConstants() {
                return constants;
            }
        };
    }

    /**
     * Branches are tried in order: combine(ALWAYS_REUSE, f) gives f, and combine(f, NEVER_REUSE)
     * gives NEVER_REUSE. combine(NEVER_REUSE, f) or combine(f, ALWAYS_REUSE) gives the first
     * argument, two fixed ReplaceNotReused functions give the first, and any other pair is
     * wrapped. combine(ALWAYS_REUSE, NEVER_REUSE) reaches the first branch and gives NEVER_REUSE.
     */
    public static ReuseDecisionFunction combine(ReuseDecisionFunction first, ReuseDecisionFunction second) {
        ReuseDecision firstDecision = first.getConstant().orElse(null);
        ReuseDecision secondDecision = second.getConstant().orElse(null);
        if (firstDecision == ReuseDecision.Reused || secondDecision == ReuseDecision.KeepNotReused) {
            return second;
        }
        else if (firstDecision == ReuseDecision.KeepNotReused || secondDecision == ReuseDecision.Reused
                 || (firstDecision == ReuseDecision.ReplaceNotReused && secondDecision == ReuseDecision.ReplaceNotReused)) {
            return first;
        }
        else {
            return new CombinedReuseDecisionFunction(first, second);
        }
    }

    private static class ConstantReuseDecisionFunction implements ReuseDecisionFunction {

        /**
         * The decision returned on every call, whatever the plan or constant maps.
         */
        private final ReuseDecision mResult;

        private ConstantReuseDecisionFunction(ReuseDecision theResult) {
            mResult = theResult;
        }

        @Override
        public ReuseDecision decide(PlanCacheContext theUnoptimizedPlanContext,
                                    Plan theOptimizedPlan,
                                    UnaryOperator<Constant> theConstantMap,
                                    UnaryOperator<Constant> theInverseMap) {
            return mResult;
        }

        @Override
        public Optional<ReuseDecision> getConstant() {
            // Exposing the fixed value lets combine, and SimplePlanCache.add, decide without
            // calling decide.
            return Optional.of(mResult);
        }
    }

    private static class CombinedReuseDecisionFunction implements ReuseDecisionFunction {

        /**
         * Always flat: nested combinations are unpacked when this list is built.
         */
        private final ImmutableList<ReuseDecisionFunction> functions;

        private CombinedReuseDecisionFunction(ReuseDecisionFunction first, ReuseDecisionFunction second) {
            ImmutableList.Builder<ReuseDecisionFunction> builder = ImmutableList.builder();
            // The first function's members come before the second's, so nesting depth stays at
            // one.
            if (first instanceof CombinedReuseDecisionFunction) {
                builder.addAll(((CombinedReuseDecisionFunction) first).functions);
            }
            else {
                builder.add(first);
            }
            if (second instanceof CombinedReuseDecisionFunction) {
                builder.addAll(((CombinedReuseDecisionFunction) second).functions);
            }
            else {
                builder.add(second);
            }
            functions = builder.build();
        }

        @Override
        public ReuseDecision decide(PlanCacheContext theUnoptimizedPlanContext,
                                    Plan theOptimizedPlan,
                                    UnaryOperator<Constant> theConstantMap,
                                    UnaryOperator<Constant> theInverseMap) {
            // Each member is given the caller's inverse map. The decision declared last in
            // ReuseDecision among the results wins.
            return functions.stream()
                    .map(f -> f.decide(theUnoptimizedPlanContext,
                                       theOptimizedPlan,
                                       theConstantMap,
                                       theInverseMap))
                    .max(Ordering.natural())
                    .orElse(ReuseDecision.Reused);
        }

        @Override
        public Set<Constant> getSensitiveConstants() {
            // The union is collected into a set, so a constant shared by several members appears
            // once.
            return functions.stream()
                    .flatMap(f -> f.getSensitiveConstants().stream())
                    .collect(Collectors.toSet());
        }
    }
}
