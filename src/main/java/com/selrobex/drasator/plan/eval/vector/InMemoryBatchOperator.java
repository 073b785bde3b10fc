package com.selrobex.drasator.plan.eval.vector;

/**
 * Rows are held in memory, so the size is known without iterating.
 */
public interface InMemoryBatchOperator extends BatchOperator {

	/**
	 * Returns the size of this operator in row bindings.
	 */
	int size();

}
