package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PropertyPathEvaluationInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;

@OptionalOptimizer
public class PropertyPathReachabilityOptimizer extends VisitingPlanNodeOptimizer {
	
	@Override
	public String name() {
		return "property.paths.reachability";
	}
	
	@Override
	protected OptimizingVisitor createOptimizingVisitor(OptimizationContext context) {
		return new Visitor(context);
	}
	
	/**
	 * Rewrites a path with an unused variable start to a non-distinguished evaluation. This is only done if the
	 * multiplicity of solutions is not strict and neither end of the path is a constant.
	 */
	private static final class Visitor extends MultiplicityAwareOptimizer {
		private final OptimizationContext mContext;
		
		Visitor(OptimizationContext context) {
			mContext = context;
		}
		
		@Override
		protected PropertyPathPlanNode transform(PropertyPathPlanNode node) {
			QueryTerm start = PlanNodes.getPathStart(node);
            QueryTerm end = PlanNodes.getPathEnd(node);
			// Both ends must be variables and duplicate counts need not be kept; otherwise the
			// path is returned untouched.
			if (!mStrictMultiplicity && !start.isConstant() && !end.isConstant()) {
				if (!PlanUtil.isUsed(start, mContext.getPlanVarInfo())) {
					// The node is rebuilt rather than changed in place. The other evaluation
					// settings are carried over through toBuilder.
					node = node.toBuilder().evaluationInfo(
							     node.getEvaluationInfo().toBuilder()
							     .distinguishedStartNodes(PropertyPathEvaluationInfo.PathStartNodes.NON_DISTINGUISHED).
							     fixed(true)
							     .build())
							 .build();
				}
			}
			return node;
		}
	}
}
