package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyable;
import com.selrobex.drasator.index.statistics.Cardinality;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * <p>Immutable interface to a <code>PlanNode</code> object.</p>
 */
public interface PlanNode extends Copyable<PlanNode> {

	/**
	 * Constant flag with the value false, shared by every implementation.
	 */
	boolean NO_DUPLICATES = false;

	SortType getSortType();

	/**
	 * <p>Returns the set of all variables possibly bound by this node.</p>
	 */
	ImmutableSet<Integer> getAllVars();

	/**
	 * <p>Returns the set of only variables assured bound by this node.</p>
	 */
	ImmutableSet<Integer> getAssuredVars();

	/**
	 * <p>Returns the type of this node.</p>
	 */
	PlanNodeType getType();

	/**
	 * <p>Returns the estimated cardinality.</p>
	 */
	Cardinality getCardinality();

	/**
	 * <p>Sets this plan nodes cardinality, returning a new copy of the node.  This method will return <code>this</code> if the
	 * cardinality has not changed.</p>
	 */
	PlanNode setCardinality(Cardinality cardinality);

	/**
	 * <p>Returns the weight for this plan node should any have been computed.</p>
	 */
	double getCost();

	/**
	 * <p>Constructs a copy of this plan node with the given cost.  This method will return <code>this</code> if the cost is the same as the current
	 * cost.</p>
	 */
	PlanNode setCost(final double cost);

	/**
	 * <p>Accepts the provided visitor.</p>
	 */
	void accept(PlanNodeVisitor visitor);

	/**
	 * Variables here are integer ids, as in getAllVars(), grouped by the triple position in which
	 * they occur.
	 */
	ImmutableSet<Integer> getSubjectVars();

	ImmutableSet<Integer> getPredicateVars();

	ImmutableSet<Integer> getObjectVars();

	ImmutableSet<Integer> getContextVars();

	/**
	 * Nodes are immutable, so changes are made on a builder that produces a new node.
	 */
	PlanNodeBuilder<? extends PlanNode> toBuilder();
}
