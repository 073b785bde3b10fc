package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.eval.LazyValues;

/**
 * A path operator.
 */
public interface PathOperator extends Operator, BindsVariables  {

    /**
     * Returns the path planned for evaluation.
     *
     * @return the path planned for evaluation
     */
    PlanNode getPath();

    /**
     * Returns the evaluation strategy planned for this pattern.
     *
     * @return the evaluation strategy planned for this pattern
     */
    PathPlanNode.Evaluation getEvaluationStrategy();

	@Override
	default LazyValues mayGenerateLazyValues() {
		// Overrides the Operator default of No: path results are always treated as lazy values.
		return LazyValues.Always;
	}
}
