/*
 * optimizeNode hands back the node it is given, so this pipeline step changes nothing and asks for
 * no refreshed costs before it runs.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.PlanNode;

/**
 * A step of the optimization pipeline that leaves the plan as it is: it marks the place, named
 * {@value #NAME}, relative to which the reasoners put their rewritings (before it for those that
 * the optimizers from here on depend on, after it for the others), see
 * {@link OptimizationPipeline.PipelineStageBuilder#addBefore} and {@code addAfter}.
 */
public final class ReasoningAnchor extends NoUpdatePlanNodeOptimizer {

	public static final String NAME = "reasoning.anchor";

	@Override
	public PlanNode optimizeNode(final PlanNode theNode, final OptimizationContext theContext) {
		return theNode;
	}

	@Override
	public boolean needsUpToDateCosts() {
		return false;
	}

	@Override
	public String name() {
		return NAME;
	}
}
