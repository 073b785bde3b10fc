/*
 * Answers class membership for one node at a time by binding the instance variable to the node's
 * ID and asking a solution table built from the plan whether any compatible solution exists. When
 * the plan's sort is compatible with the instance variable, the table reads the translated
 * operator directly; otherwise the instance variable is substituted into the plan's join keys.
 */
package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.impl.OpBasedSolutionTable;
import com.selrobex.drasator.plan.eval.operator.impl.VariableReplacementSolutionTable;
import com.selrobex.drasator.plan.filter.expr.Constant;

import java.util.Collections;

class PlanBasedClassCheckValidator implements ClassCheckValidator {

	private final int mInstanceVar;
	private final SolutionTable mLookupTable;
	private final Solution mLookupSolution;

	PlanBasedClassCheckValidator(int theInstanceVar, ExecutionContext theExecContext) {

		mInstanceVar = theInstanceVar;
		// One solution is built up front and overwritten on each validate call.
		mLookupSolution = theExecContext.getSolutionFactory().variables(Collections.singleton(theInstanceVar)).newSolution();

		PlanNode aRoot = theExecContext.getPlan().getNode();

		if (aRoot.getSortType().isCompatible(theInstanceVar)) {
			mLookupTable = new OpBasedSolutionTable(theExecContext.translate());
		}
		else {
			mLookupTable = new VariableReplacementSolutionTable(theExecContext.getPlan().getNode(),
			                                                    theExecContext,
			                                                    new int[] { theInstanceVar }).replaceJoinKeysBySubstitution();
		}
	}

	@Override
	public boolean validate(Constant theNode) {

		mLookupSolution.set(mInstanceVar, theNode.getIndex());

		// Only existence matters, so the iterator is closed right after its first check.
		try (CloseableIterator<?> aSolutions = mLookupTable.compatibleWith(mLookupSolution)) {
			return aSolutions.hasNext();
		}
	}

	@Override
	public void close() {
		mLookupTable.close();
	}
}
