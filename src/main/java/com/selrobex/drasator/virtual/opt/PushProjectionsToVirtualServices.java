package com.selrobex.drasator.virtual.opt;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.PushProjectionsToServices;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;
import com.selrobex.drasator.virtual.vega.VirtualServiceQuery;

/**
 * Optimizer that adds projections to calls to virtual services to limit the number of columns the services
 * have to return. Projections are only added to virtual services that have a virtual translator.
 */
public class PushProjectionsToVirtualServices extends VisitingPlanNodeOptimizer {

	/**
	 * Name reported by name(), used to identify this optimizer.
	 */
	public static final String VIRTUAL_PUSH_PROJECTIONS = "projections.push.vgs";

	@Override
	public String name() {
		return VIRTUAL_PUSH_PROJECTIONS;
	}

	@Override
	protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
		// A fresh visitor per run, because it collects the required variables as it walks. The
		// context is not used.
		return new VirtualServiceVisitor();
	}

	static class VirtualServiceVisitor extends PushProjectionsToServices.ServiceVisitor {

		@Override
		protected PlanNode transform(final ServicePlanNode theNode) {
			// Only virtual service queries that have a virtual translator get a projection. All
			// other services are returned unchanged.
			if (!(theNode.getQuery() instanceof VirtualServiceQuery) || ((VirtualServiceQuery) theNode.getQuery()).getVirtualTranslator() == null) {
				return theNode;
			}

			return projectReqVars(theNode, mRequiredVars);
		}
	}
}
