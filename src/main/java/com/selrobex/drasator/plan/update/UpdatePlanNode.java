package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.plan.PlanNode;

/**
 * A plan node for a SPARQL Update operation.
 */
public interface UpdatePlanNode extends PlanNode {
}
