/*
 * Walks an operator tree depth-first in pre-order: each visit reports the node to defaultVisit,
 * then descends into its children, so a subclass can override defaultVisit or defaultBatchVisit
 * and see the whole tree. Leaf operators, and update operators other than update sequences, stop
 * at the node. An inner batch visitor bridges into vectorized plans. A BatchToSolutionOp hands its
 * argument to that batch visitor, and a SolutionToBatchOp hands its argument back to this visitor,
 * so trees that mix row and batch operators are walked without gaps.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.eval.operator.impl.OperatorContainer;
import com.selrobex.drasator.plan.eval.operator.service.ServiceJoinOperator;
import com.selrobex.drasator.plan.eval.operator.service.ServiceOperator;
import com.selrobex.drasator.plan.eval.operator.update.AddOperator;
import com.selrobex.drasator.plan.eval.operator.update.ClearOperator;
import com.selrobex.drasator.plan.eval.operator.update.CopyOperator;
import com.selrobex.drasator.plan.eval.operator.update.CreateOperator;
import com.selrobex.drasator.plan.eval.operator.update.DeleteDataOperator;
import com.selrobex.drasator.plan.eval.operator.update.InsertDataOperator;
import com.selrobex.drasator.plan.eval.operator.update.LoadOperator;
import com.selrobex.drasator.plan.eval.operator.update.ModifyOperator;
import com.selrobex.drasator.plan.eval.operator.update.MoveOperator;
import com.selrobex.drasator.plan.eval.operator.update.UpdateSequenceOperator;
import com.selrobex.drasator.plan.eval.profiler.ProfiledOperator;
import com.selrobex.drasator.plan.eval.vector.BaseBatchOperatorVisitor;
import com.selrobex.drasator.plan.eval.vector.BatchOperator;
import com.selrobex.drasator.plan.eval.vector.BatchOperatorVisitor;
import com.selrobex.drasator.plan.eval.vector.BatchToSolutionOp;
import com.selrobex.drasator.plan.eval.vector.ProfiledBatchOperator;
import com.selrobex.drasator.plan.eval.vector.SolutionToBatchOp;

public class BaseOperatorVisitor implements OperatorVisitor {

	/**
	 * Batch-side walker. Its overrides route batch nodes into the enclosing visitor's
	 * defaultBatchVisit, so both halves report to the same subclass hooks.
	 */
	private final BatchOperatorVisitor mBatchVisitor = new BaseBatchOperatorVisitor() {
		@Override
		protected void defaultVisit(BatchOperator op) {
			defaultBatchVisit(op);
		}

		// Crossing back from batch to row operators: report the node, then continue with the outer
		// visitor on its row-based argument.
		@Override
		public void visit(SolutionToBatchOp op) {
			defaultBatchVisit(op);
			op.getArg().accept(BaseOperatorVisitor.this);
		}

		// Delegates to the outer protected method, so a subclass can change profiled batch
		// handling in one place.
		@Override
		public void visit(ProfiledBatchOperator op) {
			BaseOperatorVisitor.this.visit(op);
		}
	};

	/**
	 * No-op hook, called once per row operator before its children; override it to collect or
	 * inspect nodes.
	 */
	protected void defaultVisit(Operator theOp) {}

	protected void defaultBatchVisit(BatchOperator theOp) {}

	/**
	 * Exposes the bridge visitor, so a caller can start a walk at a batch operator root.
	 */
	public BatchOperatorVisitor getBatchVisitor() {
		return mBatchVisitor;
	}

	/**
	 * Reports the profiled wrapper, then walks its wrapped batch operator with the batch visitor.
	 */
	protected void visit(ProfiledBatchOperator op) {
		defaultBatchVisit(op);
		op.getArg().accept(mBatchVisitor);
	}

	@Override
	public void visit(DescribeOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(ScanOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(PathOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(PropertyPathOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(JoinOperator theOp) {
		binaryVisit(theOp);
	}

	@Override
	public void visit(UnionOperator theOp) {
		naryVisit(theOp);
	}

	@Override
	public void visit(MinusOperator theOp) {
		binaryVisit(theOp);
	}

	@Override
	public void visit(ProjectionOperator theOp) {
		unaryVisit(theOp);
	}

	@Override
	public void visit(FilterOperator theOp) {
		unaryVisit(theOp);
	}

	@Override
	public void visit(OrderByOperator theOp) {
		unaryVisit(theOp);
	}

	@Override
	public void visit(SliceOperator theOp) {
		unaryVisit(theOp);
	}

	@Override
	public void visit(EmptyOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(SingletonOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(GroupByOperator theOp) {
		unaryVisit(theOp);
	}

	@Override
	public void visit(DistinctOperator theOp) {
		unaryVisit(theOp);
	}

	@Override
	public void visit(SortOperator theOp) {
		unaryVisit(theOp);
	}

	@Override
	public void visit(ReasoningOperator theOp) {
		unaryVisit(theOp);
	}

	@Override
	public void visit(BindOperator theOp) {
		unaryVisit(theOp);
	}

	@Override
	public void visit(PropertyFunctionOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(ValuesOperator theOp) {
		defaultVisit(theOp);
	}


	/**
	 * A null argument is tolerated: such a unary operator is reported but not descended into.
	 */
	protected void unaryVisit(UnaryOperator theOp) {
		defaultVisit(theOp);

		if (theOp.getArg() != null) {
			theOp.getArg().accept(this);
		}
	}

	/**
	 * The left child is visited before the right one. Unlike unaryVisit, both arguments are
	 * dereferenced without a null check.
	 */
	protected void binaryVisit(BinaryOperator theOp) {
		defaultVisit(theOp);

		theOp.getLeftArg().accept(this);
		theOp.getRightArg().accept(this);
	}

	/**
	 * Children are visited in the order of the operand array.
	 */
	protected void naryVisit(NaryOperator theOp) {
		defaultVisit(theOp);

		for (Operator aChild : theOp.getOperands()) {
			aChild.accept(this);
		}
	}

	@Override
	public void visit(IteratorOperator theOp) {
		defaultVisit(theOp);
	}


	@Override
	public void visit(BGPIndexOperator theOp) {
		defaultVisit(theOp);
	}


	@Override
	public void visit(AddOperator theOp) {
		defaultVisit(theOp);
	}


	@Override
	public void visit(UpdateSequenceOperator theOp) {
		defaultVisit(theOp);


		// Each contained update is visited in list order, after the sequence itself has been
		// reported.
		theOp.getUpdates().forEach(update -> update.accept(this));
	}

	@Override
	public void visit(MoveOperator theOp) {
		defaultVisit(theOp);
	}


	@Override
	public void visit(ClearOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(CopyOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(CreateOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(DeleteDataOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(InsertDataOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(ModifyOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(LoadOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(NaryJoinOperator theOp) {
		naryVisit(theOp);
	}

	@Override
	public void visit(ServiceOperator theOp) {
		defaultVisit(theOp);
	}

	@Override
	public void visit(ServiceJoinOperator theOp) {
		unaryVisit(theOp);
	}


	@Override
	public void visit(UnnestOperator theOp) {
		unaryVisit(theOp);
	}

	@Override
	public void visit(ValidateOperator theOp) {
		defaultVisit(theOp);
	}

	/**
	 * The container itself never reaches defaultVisit; only the wrapped operator is visited.
	 */
	@Override
	public void visit(OperatorContainer theOp) {
		theOp.getOperator().accept(this);
	}

	/**
	 * The profiled wrapper is handled as a unary operator: it is reported, and then its argument
	 * is walked.
	 */
	@Override
	public void visit(ProfiledOperator op) {
		unaryVisit(op);
	}

	/**
	 * Crossing into the vectorized plan: the node is reported as a row operator, and its batch
	 * argument goes to the batch visitor.
	 */
	@Override
	public void visit(BatchToSolutionOp op) {
		defaultVisit(op);
		op.getArg().accept(mBatchVisitor);
	}
}
