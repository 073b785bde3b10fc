/*
 * Adds nothing to the general builder; the protected constructor lets only subclasses create
 * instances.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.plan.AbstractPlanNodeBuilder;
import com.selrobex.drasator.plan.PlanNode;

/**
 * Base of the builders of update plan nodes.
 *
 * @param <T> the kind of node built
 */
public abstract class AbstractUpdatePlanNodeBuilder<T extends PlanNode> extends AbstractPlanNodeBuilder<T> {

	protected AbstractUpdatePlanNodeBuilder() {
	}
}
