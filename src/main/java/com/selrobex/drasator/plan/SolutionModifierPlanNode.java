package com.selrobex.drasator.plan;

/**
 * A unary node for a solution modifier of a query: projection, DISTINCT, REDUCED, ORDER BY, LIMIT/OFFSET.
 */
public interface SolutionModifierPlanNode extends UnaryPlanNode {
}
