/*
 * Describes a PATHS search from a start terminal to an end terminal, with its steps taken from a
 * child node and each found path bound to a variable. Flags select a reversed, cyclic or shortest
 * search, and limits cap the path length and the number of paths. The builder sets each of these.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.expr.Variable;

/**
 * A PATHS query: the paths between the start and end terminals made of the steps given by the path node, bound to
 * the path variable.
 */
public interface PathPlanNode extends BindingPlanNode {

	/**
	 * How the paths are searched.
	 */
	enum Evaluation {
		/**
		 * The search stops after each new path so that it can be returned.
		 */
		lazy,

		/**
		 * All the reachable nodes are reached first.
		 */
		eager
	}

	boolean isReversed();

	boolean isCyclic();

	boolean isShortest();

	/**
	 * @return the maximum length of a path
	 */
	int getMaxLength();

	/**
	 * @return the maximum number of paths
	 */
	long getLimit();

	Variable getPathVariable();

	/**
	 * A terminal may be a variable, a constant or a pattern; code tells them apart through
	 * PathTerminalVisitor.
	 */
	PathTerminal getPathStart();

	PathTerminal getPathEnd();

	/**
	 * @return the node giving the steps of the paths
	 */
	PlanNode getPath();

	/**
	 * @return how the paths are searched, or null if not set
	 */
	Evaluation getEvaluation();

	@Override
	PathPlanNodeBuilder toBuilder();

	@Override
	PathPlanNode copy();

	/**
	 * Unlike the unary builders it has no arg setter; the step node is set through path.
	 */
	interface PathPlanNodeBuilder extends PlanNodeBuilder<PathPlanNode> {

		PathPlanNodeBuilder reversed(boolean theReversed);

		PathPlanNodeBuilder path(PlanNode theNode);

		PathPlanNodeBuilder shortest(boolean theShortest);

		PathPlanNodeBuilder cyclic(boolean theCyclic);

		PathPlanNodeBuilder pathVariable(Variable theVariable);

		PathPlanNodeBuilder pathStart(PathTerminal theTerminal);

		PathPlanNodeBuilder pathEnd(PathTerminal theTerminal);

		/**
		 * Takes an int, matching getMaxLength, while limit takes a long.
		 */
		PathPlanNodeBuilder maxLength(int theLimit);

		PathPlanNodeBuilder limit(long theLimit);

		PathPlanNodeBuilder evaluation(Evaluation theEval);

		@Override
		PathPlanNodeBuilder cost(double theCost);

		@Override
		PathPlanNodeBuilder cardinality(Cardinality theCardinality);
	}
}
