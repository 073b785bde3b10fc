/*
 * Double-dispatch target for batch operators: each operator's accept calls the overload for its
 * own kind. Adding an operator kind means adding a method here and in every implementing visitor.
 * Scans of any type share one overload, and the property path overload is the only one with a
 * default body.
 */
package com.selrobex.drasator.plan.eval.vector;

/**
 * Visitor over the kinds of {@link BatchOperator}.
 */
public interface BatchOperatorVisitor {

	void visit(MinusBatchOp theOp);

	void visit(SolutionToBatchOp theOp);

	void visit(ValuesBatchOp theOp);

	void visit(AbstractScanBatchOp<?> theOp);

	void visit(DistinctBatchOp theOp);

	void visit(FilterBatchOp theOp);

	void visit(MergeJoinBatchOp theOp);

	void visit(UnsortedUnionBatchOp theOp);

	void visit(NaryUnionBatchOp theOp);

	void visit(BindBatchOp theOp);

	void visit(SliceBatchOp theOp);

	void visit(SortBatchOp theOp);

	void visit(SingleProjectionBatchOp theOp);

	void visit(GroupByBatchOp theOp);

	void visit(ProfiledBatchOperator theOp);

	void visit(DirectLookupJoinBatchOp theOp);

	void visit(HashJoinBatchOp theOp);

	void visit(InMemoryBatchOperator theOp);

	/**
	 * The property path operator is visited as a whole; by default nothing is done with it.
	 */
	default void visit(BlockBasedPropertyPathOperator theOp) {
	}
}
