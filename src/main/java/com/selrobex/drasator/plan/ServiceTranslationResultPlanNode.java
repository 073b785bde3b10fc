/*
 * Unary node wrapping the plan produced for a service query, keeping that source query alongside
 * it; its builder sets both the child and the source.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;

/**
 * The plan a service query was translated to, with the service query it came from.
 */
public interface ServiceTranslationResultPlanNode extends UnaryPlanNode {

	/**
	 * @return the service query that was translated
	 */
	LogicalServiceQuery getSource();

	interface TranslationResultNodeBuilder extends UnaryPlanNodeBuilder<ServiceTranslationResultPlanNode> {

		@Override
		TranslationResultNodeBuilder arg(PlanNode theNode);

		TranslationResultNodeBuilder source(LogicalServiceQuery theSource);
	}
}
