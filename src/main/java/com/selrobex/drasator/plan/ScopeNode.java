/*
 * N-ary node grouping scans and other joined nodes whose join order is not yet fixed. Members are
 * kept in two groups, scans and joined nodes, and getAllNodes returns both. The builder adds,
 * removes or clears each group separately. A scope is changed by calling toBuilder, editing the
 * members and calling build; ReplacingPlanNodeVisitor does this with clearNodes followed by join
 * for each member.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

import java.util.Collection;
import java.util.Iterator;
import java.util.Optional;
import java.util.Set;

/**
 * A group of scans and other nodes joined together (a basic graph pattern with its joined sub-patterns), optionally
 * in a graph context. The join order of its members is left to the optimizer.
 */
public interface ScopeNode extends NaryPlanNode, HasContext {

	/**
	 * @return the scans of this scope
	 */
	Iterable<ScanNode> getScans();

	/**
	 * @return the nodes of this scope that are not scans
	 */
	Iterable<PlanNode> getJoined();

	/**
	 * @return all the nodes of this scope, scans and joined nodes
	 */
	Collection<PlanNode> getAllNodes();

	Iterable<PlanNode> getLeafNodes();

	/**
	 * @return the number of nodes in this scope
	 */
	int getSize();

	/**
	 * Narrowed to a Set, so each child node appears at most once here, as Set semantics require.
	 */
	@Override
	Set<PlanNode> getChildNodes();

	boolean contains(PlanNode theNode);

	@Override
	QueryTerm getContext();

	/**
	 * Returns a ScopeNode, so the result can be kept and used as a scope.
	 */
	@Override
	ScopeNode setCardinality(Cardinality theCardinality);

	@Override
	ScopeNodeBuilder toBuilder();

	@Override
	ScopeNode copy();

	interface ScopeNodeBuilder extends NaryPlanNodeBuilder<ScopeNode>, HasContextBuilder<ScopeNode> {

		@Override
		ScopeNodeBuilder cost(double theCost);

		@Override
		ScopeNodeBuilder cardinality(Cardinality theCardinality);

		ScopeNodeBuilder addScan(ScanNode theNode);

		ScopeNodeBuilder addScans(Iterable<ScanNode> theNodes);

		ScopeNodeBuilder removeScan(ScanNode theNode);

		ScopeNodeBuilder removeJoin(PlanNode theNode);

		Iterable<ScanNode> getScans();

		Iterable<PlanNode> getLeafNodes();

		Collection<PlanNode> getAllNodes();

		Iterable<PlanNode> getJoined();

		boolean containsEmptyNode();

		ScopeNodeBuilder clearScans();

		ScopeNodeBuilder clearJoins();

		ScopeNodeBuilder clearNodes();

		/**
		 * @return the filter among the joined nodes, if there is one
		 */
		Optional<FilterPlanNode> getFilter();

		ScopeNodeBuilder join(ScopeNodeBuilder theBuilder);

		ScopeNodeBuilder join(Iterable<? extends PlanNode> theNodes);

		ScopeNodeBuilder join(Iterator<? extends PlanNode> theNodes);

		/**
		 * Adds a single member; ReplacingPlanNodeVisitor passes every member through this method
		 * when it rebuilds a scope, scans included.
		 */
		ScopeNodeBuilder join(PlanNode theNode);

		@Override
		ScopeNodeBuilder context(QueryTerm theContext);

		QueryTerm getContext();

		ScopeNodeBuilder preserveContext(boolean thePreserveContext);
	}
}
