/*
 * Marks plan nodes that bind variables themselves; getBoundVars falls back to all their variables
 * unless it is overridden.
 */
package com.selrobex.drasator.plan;

import java.util.Set;

/**
 * A plan node that binds variables of its own (rather than only passing on the bindings of its children).
 */
public interface BindingPlanNode extends PlanNode {

	/**
	 * @return the variables that this node binds; by default all its variables
	 */
	default Set<Integer> getBoundVars() {
		return getAllVars();
	}
}
