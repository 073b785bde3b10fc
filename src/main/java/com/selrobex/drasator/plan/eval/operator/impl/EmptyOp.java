/*
 * An operator that yields no solutions and binds no variables; it uses an unsorted sort type
 * unless one is passed in, and still checks for cancellation before reporting end of data.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.EmptyOperator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Collections;
import java.util.Set;

public final class EmptyOp extends AbstractOperator implements EmptyOperator {

	public EmptyOp(ExecutionContext theExecutionContext) {
		super(theExecutionContext, SortType.UNSORTED);
	}

	public EmptyOp(ExecutionContext theExecutionContext, SortType theSortType) {
		super(theExecutionContext, theSortType);
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return "Empty";
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		checkCanceled();
		return endOfData();
	}

	@Override
	protected Solution computeSkipTo(Solution theTarget) throws OperatorException {
		checkCanceled();
		return endOfData();
	}

	/**
	 * There is no position or buffered state to rewind, so reset does nothing.
	 */
	@Override
	protected void performReset() {}

	/**
	 * An empty result binds nothing, so the variable set is always empty.
	 */
	@Override
	public Set<Integer> getVars() {
		return Collections.emptySet();
	}
}
