/*
 * Operator that projects the argument's solutions by the Projection returned from getProjection.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.Projection;

/**
 * The projection of the solutions of its argument.
 */
public interface ProjectionOperator extends UnaryOperator, BindsVariables {

	Projection getProjection();
}
