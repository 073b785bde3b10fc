package com.selrobex.drasator.plan.eval.vector;

/**
 * Interface to be implemented by all binary (left and right args) batch operators.
 * 
 */
public interface BinaryBatchOp extends BatchOperator {

	/**
	 * Returns the left argument to this operator.
	 * @return A batch operator
	 */
	BatchOperator getLeft();

	/**
	 * Returns the right argument to this operator.
	 * @return A batch operator
	 */
	BatchOperator getRight();

	/**
	 * Returns a new copy of this operator.
	 * @param left The left operator to replace the arguments.
	 * @param right The right operator for the new operator.
	 * @return A copy of this operator with the arguments replaced
	 */
	BatchOperator copyForArguments(BatchOperator left, BatchOperator right);

	/**
	 * Closes this operator without closing its arguments.
	 */
	public void closeNonRecursively();
}
