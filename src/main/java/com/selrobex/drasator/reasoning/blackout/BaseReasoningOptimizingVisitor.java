/*
 * Optimizing visitor that tracks whether reasoning is on while walking a plan: the flag starts on,
 * and each hint node may set the REASONING hint for its subtree.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.query.hints.Toggle;

/**
 * A utility visitor that also includes reasoning support logic.
 */
public class BaseReasoningOptimizingVisitor extends OptimizingVisitor {

	private Toggle mReasoning = Toggle.ON;

	public BaseReasoningOptimizingVisitor() {
		super();
	}

	public BaseReasoningOptimizingVisitor(OptimizingVisitor.Flag flag) {
		super(flag);
	}

	public boolean isReasoningOff() {
		return mReasoning == Toggle.OFF;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected PlanNode transform(HintNode theNode) {
		Toggle reasoning = mReasoning;
		// The hint's value applies only while this node's subtree is transformed, with the current
		// setting as the default when the hint is absent.
		mReasoning = Hints.getHintValue(theNode, CoreHints.REASONING, mReasoning);

		try {
			return super.transform(theNode);
		}
		finally {
			// Restoring in finally brings back the outer setting even if transforming the subtree
			// throws, so sibling subtrees never see this node's hint.
			mReasoning = reasoning;
		}
	}
}
