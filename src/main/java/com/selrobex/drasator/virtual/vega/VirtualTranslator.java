/*
 * Defines the default way a relational query tree is translated back into a plan-node tree, with
 * one overridable `translate` method per node kind. Subclasses must implement `toPlanNode`, which
 * converts a child query, along with scan translation and typed equality. The unary and binary
 * fallbacks call `toPlanNode` on each child and swap the results into a builder obtained from the
 * original node. Union and inner join take only their children and build new union or scope nodes.
 * The hint hooks do nothing here.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ServiceJoinPlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnnestPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.query.hints.Hint;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Iterables;

// By default, each node is rebuilt as a plan node around its translated arguments
public abstract class VirtualTranslator {

	/**
	 * Every fallback converts its children through this method, so a subclass's implementation
	 * decides how each child subtree is turned into plan nodes.
	 */
	public abstract PlanNode toPlanNode(RelQuery theInput);
	
	/**
	 * Keeps whatever the node's builder carries over from the original node and replaces only its
	 * single argument with the translated child.
	 */
	protected TranslationResult unaryFallback(UnaryPlanNode theNode, RelQuery theArg) {
		return TranslationResult.of(theNode.toBuilder()
		                                   .arg(toPlanNode(theArg))
		                                   .build());
	}
	
	/**
	 * Same as the unary fallback, but both children are translated and set. Left is translated
	 * before right.
	 */
	protected TranslationResult binaryFallback(BinaryPlanNode theNode, RelQuery left, RelQuery right) {
		return TranslationResult.of(theNode.toBuilder()
                .left(toPlanNode(left))
                .right(toPlanNode(right))
                .build());
	}
	
	public TranslationResult translate(ProjectionPlanNode theNode, RelQuery theArg) {
		return unaryFallback(theNode, theArg);
	}
	
	public TranslationResult translate(FilterPlanNode theNode, RelQuery theArg) {
		return unaryFallback(theNode, theArg);
	}
	
	public TranslationResult translate(GroupPlanNode theNode, RelQuery theArg) {
		return unaryFallback(theNode, theArg);
	}
	
	public TranslationResult translate(OrderPlanNode theNode, RelQuery theArg) {
		return unaryFallback(theNode, theArg);
	}
	
	public TranslationResult translate(ReducedPlanNode theNode, RelQuery theArg) {
		return unaryFallback(theNode, theArg);
	}
	
	public TranslationResult translate(DistinctPlanNode theNode, RelQuery theArg) {
		return unaryFallback(theNode, theArg);
	}
	
	public TranslationResult translate(BindPlanNode theNode, RelQuery theArg) {
		return unaryFallback(theNode, theArg);
	}
	
	/**
	 * Unlike the other unary cases, the path is given as a plan node and translated through the
	 * caller's function. Its result is then converted with its own `toPlanNode` and set as the new
	 * path.
	 */
	public TranslationResult translate(PropertyPathPlanNode theNode, Function<PlanNode, TranslationResult> translator) {
		var pathTranslated = translator.apply(theNode.getPath());
		
		return TranslationResult.of(theNode.toBuilder()
		                                   .path(pathTranslated.toPlanNode())
		                                   .build());
	}
	
	/**
	 * Values nodes have no child query, so they are returned unchanged.
	 */
	public TranslationResult translate(ValuesPlanNode theNode) {
		return TranslationResult.of(theNode);
	}
	
	/**
	 * Service nodes are returned as they are, without translating anything beneath them.
	 */
	public TranslationResult translate(ServicePlanNode theNode) {
		return TranslationResult.of(theNode);
	}
	
	public TranslationResult translate(ServiceJoinPlanNode theNode, RelQuery theArg) {
		return unaryFallback(theNode, theArg);
	}
	
	public TranslationResult translate(SlicePlanNode theNode, RelQuery theArg) {
		return unaryFallback(theNode, theArg);
	}
	
	/**
	 * No original node is passed, so a new union is built from the two translated sides.
	 */
	public TranslationResult union(RelQuery left, RelQuery right) {
		return TranslationResult.of(PlanNodes.union(toPlanNode(left), toPlanNode(right)));
	}
	
	public TranslationResult translate(MinusPlanNode theNode, RelQuery left, RelQuery right) {
		return binaryFallback(theNode, left, right);
	}
	
	public TranslationResult translate(UnnestPlanNode theNode, RelQuery theArg) {
		return unaryFallback(theNode, theArg);
	}
	
	public TranslationResult translate(JoinPlanNode leftJoin, RelQuery left, RelQuery right) {
		// Only left outer joins are accepted here. Any other outer type fails `checkArgument` with
		// an `IllegalArgumentException` before any child is translated.
		Preconditions.checkArgument(leftJoin.getOuterType() == OuterType.LeftOuter);
		return binaryFallback(leftJoin, left, right);
	}
	
	public abstract TranslationResult translate(Iterable<ScanNode> scanNodes);
	
	/**
	 * Inner joins arrive as a flat collection of operands rather than as a join node.
	 */
	public TranslationResult join(Collection<RelQuery> args) {
		if (args.size() == 1) {
			// A single operand is returned as its own result, not wrapped in a scope. An empty
			// operand gives `TranslationResult.EMPTY`.
			return asTranslationResult(Iterables.getLast(args));
		}
		
		// Translated operands are gathered into a Set, so equal plan nodes collapse into one and
		// their order is not kept. An empty collection reaches this line and yields a scope over
		// an empty set.
		return TranslationResult.of(PlanNodes.scopeOf(args.stream()
		                                                  .map(this::toPlanNode)
		                                                  .collect(Collectors.toSet())));
	}
	
	/**
	 * Empty hooks that subclasses may override. The base class keeps no hint state.
	 */
	public void beginHint(Map<String, Hint<?>> hints) {}
	
	public void endHint(Map<String, Hint<?>> hints) {}
	
	/**
	 * Hands the query over together with this translator's `toPlanNode` as its converter, instead
	 * of converting it here.
	 */
	protected TranslationResult asTranslationResult(RelQuery q) {
		if (q.isEmpty()) {
			return TranslationResult.EMPTY;
		}
		return TranslationResult.of(q, this::toPlanNode);
	}
	
	/**
	 * Handles identity and type checks, then defers to the subclass's typed `equals` for the
	 * comparison itself.
	 */
	@Override
	public boolean equals(Object obj) {
		if(obj == this) {
			return true;
		}
		
		if(!(obj instanceof VirtualTranslator)) {
			return false;
		}
		
		return equals((VirtualTranslator) obj);
	}
	
	protected abstract boolean equals(VirtualTranslator other);
}
