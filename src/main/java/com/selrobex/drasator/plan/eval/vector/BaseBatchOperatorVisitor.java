/*
 * Default batch-operator visitor that walks the operator tree in pre-order. Every visit method
 * routes to visitArgs, which calls defaultVisit on the operator and then recurses into its
 * arguments through accept. A subclass overrides defaultVisit to see every node, or a single visit
 * method to change or stop descent for one kind.
 */
package com.selrobex.drasator.plan.eval.vector;

/**
 * Base {@link BatchOperatorVisitor}, a pre-order walk: {@link #defaultVisit(BatchOperator)} is called on an operator,
 * then its arguments (of the unary, binary and n-ary operators) are visited.
 */
public class BaseBatchOperatorVisitor implements BatchOperatorVisitor {

	/**
	 * Called for every operator, before its arguments are visited.
	 *
	 * @param theOp the operator
	 */
	protected void defaultVisit(BatchOperator theOp) {
	}

	/**
	 * The argument shape is found by instanceof in the order unary, binary, n-ary. An operator
	 * matching none of them is only passed to defaultVisit. One that implements more than one
	 * interface is handled by the first match only.
	 */
	protected void visitArgs(BatchOperator theOp) {
		defaultVisit(theOp);

		if (theOp instanceof UnaryBatchOp) {
			((UnaryBatchOp) theOp).getArg().accept(this);
		}
		else if (theOp instanceof BinaryBatchOp) {
			((BinaryBatchOp) theOp).getLeft().accept(this);
			((BinaryBatchOp) theOp).getRight().accept(this);
		}
		else if (theOp instanceof NaryBatchOp) {
			// Children are visited in the order the n-ary operator lists them.
			for (BatchOperator aChild : ((NaryBatchOp) theOp).getChildren()) {
				aChild.accept(this);
			}
		}
	}

	@Override
	public void visit(MinusBatchOp theOp) {
		visitArgs(theOp);
	}

	@Override
	public void visit(SolutionToBatchOp theOp) {
		visitArgs(theOp);
	}

	@Override
	public void visit(ValuesBatchOp theOp) {
		visitArgs(theOp);
	}

	@Override
	public void visit(AbstractScanBatchOp<?> theOp) {
		visitArgs(theOp);
	}

	@Override
	public void visit(DistinctBatchOp theOp) {
		visitArgs(theOp);
	}

	@Override
	public void visit(FilterBatchOp theOp) {
		visitArgs(theOp);
	}

	@Override
	public void visit(MergeJoinBatchOp theOp) {
		visitArgs(theOp);
	}

	@Override
	public void visit(UnsortedUnionBatchOp theOp) {
		visitArgs(theOp);
	}

	@Override
	public void visit(NaryUnionBatchOp theOp) {
		visitArgs(theOp);
	}

	@Override
	public void visit(BindBatchOp theOp) {
		visitArgs(theOp);
	}

	@Override
	public void visit(SliceBatchOp theOp) {
		visitArgs(theOp);
	}

	@Override
	public void visit(SortBatchOp theOp) {
		visitArgs(theOp);
	}

	@Override
	public void visit(SingleProjectionBatchOp theOp) {
		visitArgs(theOp);
	}

	@Override
	public void visit(GroupByBatchOp theOp) {
		visitArgs(theOp);
	}

	@Override
	public void visit(ProfiledBatchOperator theOp) {
		visitArgs(theOp);
	}

	@Override
	public void visit(DirectLookupJoinBatchOp theOp) {
		visitArgs(theOp);
	}

	@Override
	public void visit(HashJoinBatchOp theOp) {
		visitArgs(theOp);
	}

	@Override
	public void visit(InMemoryBatchOperator theOp) {
		visitArgs(theOp);
	}

	@Override
	public void visit(BlockBasedPropertyPathOperator theOp) {
		visitArgs(theOp);
	}

}
