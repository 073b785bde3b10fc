/*
 * Lets a relational query that is not sent to the source whole build its own plan node. Each inner
 * RelQuery is handed to the given function, so the caller decides how those parts run.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.plan.PlanNode;

import java.util.function.Function;

/**
 * A relational query that turns itself into a plan node (a union of its arguments, a projection
 * over them, ...) instead of being sent to the source whole; the parts are turned into plan nodes
 * by the given function.
 */
public interface ToPlanNode {

    PlanNode toPlanNode(Function<RelQuery, PlanNode> theRelQueryImplementor);
}
