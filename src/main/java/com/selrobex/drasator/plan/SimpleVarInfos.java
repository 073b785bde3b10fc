/*
 * Adapts a PlanNode to the SimpleVarInfo interface through an anonymous view that forwards each
 * variable-set getter to the node on every call. The view therefore reports whatever the node
 * returns at the time of the call rather than a snapshot. getOtherVars comes from the interface
 * default and is computed from these forwarded sets.
 */
package com.selrobex.drasator.plan;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 *
 * <p>
 * Convenience class for creating {@link SimpleVarInfo} instances
 * </p>
 *
 */
public class SimpleVarInfos {

    public static SimpleVarInfo fromPlanNode(final PlanNode thePlanNode) {

        return new SimpleVarInfo() {
            @Override
            public ImmutableSet<Integer> getSubjectVars() {
                return thePlanNode.getSubjectVars();
            }

            @Override
            public ImmutableSet<Integer> getPredicateVars() {
                return thePlanNode.getPredicateVars();
            }

            @Override
            public ImmutableSet<Integer> getObjectVars() {
                return thePlanNode.getObjectVars();
            }

            @Override
            public ImmutableSet<Integer> getContextVars() {
                return thePlanNode.getContextVars();
            }

            @Override
            public ImmutableSet<Integer> getAssuredVars() {
                return thePlanNode.getAssuredVars();
            }

            @Override
            public ImmutableSet<Integer> getAllVars() {
                return thePlanNode.getAllVars();
            }

            @Override
            public SimpleVarInfo copy() {
                // The view keeps no state beyond the node reference, so it returns itself instead
                // of making a new instance.
                return this;
            }
        };
    }

}
