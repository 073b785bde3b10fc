package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.ScanNode;

import java.util.Set;

/**
 * Receives the actual cardinality of a scope of scans when it differs much from the estimated one.
 */
public interface CardinalityListener {

	/**
	 * @param theScope       the scans of the scope
	 * @param theCardinality the actual number of solutions
	 */
	void feedback(Set<ScanNode> theScope, long theCardinality);
}
