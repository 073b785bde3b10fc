package com.selrobex.drasator.plan.eval.operator;

/**
 * Marks an operator for a solution modifier of the query (LIMIT, OFFSET, ORDER BY).
 */
public interface SolutionModifier {
}
