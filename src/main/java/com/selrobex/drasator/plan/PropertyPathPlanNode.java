/*
 * Describes a SPARQL property path between a start term and an end term: pairs of nodes linked by
 * a number of steps of the path node, bounded by a minimum and a maximum length. It also carries a
 * context and a dataset scope, evaluation info and an optional set of excluded values, all set
 * through its builder.
 */
package com.selrobex.drasator.plan;

import com.carrotsearch.hppc.LongSet;
import com.selrobex.drasator.index.statistics.Cardinality;

/**
 * A property path (the SPARQL 1.1 {@code *}, {@code +} and {@code ?} paths): the pairs of start and end nodes
 * connected by between the minimum and maximum number of steps of the path node.
 */
public interface PropertyPathPlanNode extends BindingPlanNode, HasContext {

	/**
	 * @return the start of the path
	 */
	QueryTerm getPathStart();

	/**
	 * @return the end of the path
	 */
	QueryTerm getPathEnd();

	/**
	 * Lengths are read as long here but set as int through the builder.
	 */
	long getMinLength();

	long getMaxLength();

	/**
	 * @return the node giving one step of the path, binding the path start and end variables
	 */
	PlanNode getPath();

	PropertyPathEvaluationInfo getEvaluationInfo();

	@Override
	QueryTerm getContext();

	QueryDataset.Scope getScope();

	/**
	 * @return the values the path nodes must not take, or null
	 */
	LongSet getFilteredValues();

	@Override
	PropertyPathPlanNodeBuilder toBuilder();

	@Override
	PropertyPathPlanNode copy();

	/**
	 * Extends the context-aware builder and redeclares context, so chains keep this builder type.
	 */
	interface PropertyPathPlanNodeBuilder extends HasContextBuilder<PropertyPathPlanNode> {

		@Override
		PropertyPathPlanNodeBuilder context(QueryTerm theContext);

		PropertyPathPlanNodeBuilder scope(QueryDataset.Scope theScope);

		PropertyPathPlanNodeBuilder evaluationInfo(PropertyPathEvaluationInfo theInfo);

		int getMaxLength();

		PropertyPathPlanNodeBuilder maxLength(int theMaxLength);

		PropertyPathPlanNodeBuilder minLength(int theMinLength);

		PlanNode getPath();

		PropertyPathPlanNodeBuilder path(PlanNode theNode);

		QueryTerm getPathStart();

		PropertyPathPlanNodeBuilder pathStart(QueryTerm theTerm);

		QueryTerm getPathEnd();

		PropertyPathPlanNodeBuilder pathEnd(QueryTerm theTerm);

		@Override
		PropertyPathPlanNodeBuilder cost(double theCost);

		@Override
		PropertyPathPlanNodeBuilder cardinality(Cardinality theCardinality);

		/**
		 * Pass null to exclude no values, matching what getFilteredValues may return.
		 */
		PropertyPathPlanNodeBuilder filter(LongSet theFilteredValues);
	}
}
