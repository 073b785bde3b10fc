/*
 * Join node of two children, inner or outer, carrying its algorithm, an optional join key, an
 * outer type, an optional condition and an adaptive flag. The builder sets each of these,
 * including argument-free setters named after algorithms and a left outer one. It also has
 * getters, so code can inspect a half-built join before build.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expression;

/**
 * A join (inner or outer) of two nodes, evaluated with the algorithm of its {@link JoinType}.
 */
public interface JoinPlanNode extends BinaryPlanNode {

	/**
	 * @return the algorithm of this join
	 */
	JoinType getJoinType();

	/**
	 * @return whether the join may change its algorithm at run time
	 */
	boolean isAdaptive();

	/**
	 * @return the variable the join is on (for joins that need one), or -1
	 */
	int getJoinKey();

	/**
	 * @return whether this is an outer (OPTIONAL) join
	 */
	boolean isOuter();

	OuterType getOuterType();

	/**
	 * @return the condition of the (outer) join, or null
	 */
	Expression getConstraint();

	@Override
	JoinNodeBuilder toBuilder();

	@Override
	JoinPlanNode copy();

	/**
	 * Each setter returns JoinNodeBuilder, so chains keep access to the join-specific methods.
	 */
	interface JoinNodeBuilder extends BinaryPlanNodeBuilder<JoinPlanNode> {

		@Override
		JoinNodeBuilder left(PlanNode theLeft);

		@Override
		JoinNodeBuilder right(PlanNode theRight);

		@Override
		JoinNodeBuilder cost(double theCost);

		@Override
		JoinNodeBuilder cardinality(Cardinality theCardinality);

		JoinNodeBuilder merge();

		JoinNodeBuilder hash();

		JoinNodeBuilder nestedLoop();

		JoinNodeBuilder bind();

		JoinNodeBuilder leftOuter();

		JoinNodeBuilder constraint(Expression theCondition);

		JoinNodeBuilder outer(OuterType theOuter);

		JoinNodeBuilder joinType(JoinType theType);

		JoinNodeBuilder joinKey(int theKey);

		JoinNodeBuilder adaptive(boolean theAdaptive);

		/**
		 * These getters read back what the setters stored, letting a rewrite inspect a join before
		 * building it.
		 */
		Expression getConstraint();

		boolean isOuter();

		OuterType getOuterType();

		JoinType getJoinType();

		int getJoinKey();
	}
}
