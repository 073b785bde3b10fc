/*
 * Gives every new update node the same fixed start values: an estimate of 1.0, unknown cardinality
 * and six empty sets. Copies go through the base copy constructor instead.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.AbstractPlanNode;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Base of the update plan nodes: an update binds no variables and gives no solutions.
 */
public abstract class AbstractUpdatePlanNode extends AbstractPlanNode implements UpdatePlanNode {

	protected AbstractUpdatePlanNode() {
		super(1.0, Cardinality.UNKNOWN, ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of());
	}

	protected AbstractUpdatePlanNode(final AbstractUpdatePlanNode theNode) {
		super(theNode);
	}
}
