package com.selrobex.drasator.plan.eval.operator;

import java.util.Set;

/**
 * An operator that binds variables of its own.
 */
public interface BindsVariables {

	/**
	 * @return the variables this operator binds
	 */
	Set<Integer> getBoundVars();
}
