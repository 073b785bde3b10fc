/*
 * Static helpers used while building and rewriting query plans: rendering plans as text, testing
 * whether variables are used in a plan tree, choosing an index order and the sort key it yields
 * for a quad-pattern scan, and rewriting plans by mapping scan contexts or a projection's
 * argument. The variable checks pair a plan-node visitor with an expression visitor over one
 * shared variable set. The node visitor walks the tree, and the expression visitor looks inside
 * constraints, bindings and EXISTS subplans. Index order selection first drops orders that lack a
 * field the query uses. It then keeps orders whose constant positions come before their variable
 * positions and that can deliver a requested sort field. Among those it takes the minimum under an
 * arity comparator whose tie-break depends on where the context field sits. Other visitors count
 * operators expected to start a new sequence, classify the query type, and look for
 * dictionary-dependent or non-deterministic expressions.
 */
package com.selrobex.drasator.plan;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.IntObjectScatterMap;
import com.selrobex.common.base.Streams;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.eval.service.EntityLabelService;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.CancellableExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Bound;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.In;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.UpdateQueryDataset;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableObject;

import shadow.com.google.common.google.common.base.Function;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Ordering;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.common.google.common.primitives.Booleans;
import shadow.com.google.common.google.common.primitives.Ints;

/**
 * Utilities for operating on the Plan
 * 
 */
public final class PlanUtil {

	/**
	 * A placeholder to indicate that no variable information is available.
	 */
	public static final PlanVarInfo NO_INFO = null;

	private PlanUtil() {
		// Throwing here stops instantiation even through reflection, since every member is static.
		throw new AssertionError();
	}

	/**
	 * Render the provided plan node into a string.
	 *
	 * @param thePlan the plan node to render
	 * @return a string representation of the node
	 */
	public static String toString(PlanNode thePlan) {
		return new PlanRenderer().render(thePlan);
	}

	/**
	 * Render the provided plan into a string.
	 *
	 * @param thePlan the plan to render
	 * @return a string representation of the plan
	 */
	public static String toString(Plan thePlan) {
		// The dataset goes on its own leading line, and the rendered node tree follows it.
		return "FROM " + thePlan.getQueryDataset().toString() + "\n"
		       + toString(thePlan.getNode());
	}

	/**
	 * A null term never counts as used. Without variable info every term counts as used, so
	 * callers keep all fields. A constant always counts. A variable counts if the info reports it
	 * as projected or used elsewhere, so a variable that is only matched and then discarded does
	 * not count.
	 */
	public static boolean isUsed(final QueryTerm theVar, final PlanVarInfo theInfo) {
		if (theVar == null) {
			return false;
		}
		if (theInfo == PlanUtil.NO_INFO) {
			return true;
		}
		return theVar.isConstant() || theInfo.isInProjection(theVar.getName()) || theInfo.isUsed(theVar.getName());
	}

	/**
	 * Returns whether any of the variable ids is used by a node under root, not counting the nodes
	 * in pattern. An empty set short-circuits to false without walking the tree.
	 */
	public static boolean areUsedElsewhere(Set<Integer> vars, PlanNode root, Set<PlanNode> pattern) {
		if (vars.isEmpty()) {
			return false;	// don't bother searching for nothing...
		}
		return VarUsagePlanNodeVisitor.checkUsage(vars, root, pattern);
	}

	/**
	 * Sets a flag once the expression mentions a Variable whose id is in the set, or contains an
	 * EXISTS whose subplan uses one. The flag is never reset, so an instance reused across
	 * expressions reports whether any of them matched.
	 */
	static final class VarUsageExprVisitor extends BaseExpressionVisitor {
		private final MutableBoolean mResult = new MutableBoolean(false);
		private final Set<Integer> mVars;

		VarUsageExprVisitor(Set<Integer> vars) {
			mVars = vars;
		}

		boolean checkUsage(Expression expr) {
			expr.accept(this);
			return mResult.booleanValue();
		}

		@Override
		public void visit(Exists exists) {
			if (mResult.isFalse()) {
				// The EXISTS subplan is searched with nothing ignored, and only while no match has
				// been found, so later subplans are not walked after a hit.
				mResult.setValue(VarUsagePlanNodeVisitor.checkUsage(mVars, exists.getNode(), Collections.emptySet()));
			}
		}

		@Override
		public void visit(Variable var) {
			if (mResult.isFalse() && mVars.contains(var.getName())) {
				mResult.setTrue();
			}
		}
	}
	
	/**
	 * Walks the whole plan tree and stops at the first node that uses one of the variables.
	 * Ignored nodes, the pattern under test, are skipped. Filter, bind and join expressions are
	 * searched through the shared expression visitor, and every other node is tested with usedBy.
	 */
	static final class VarUsagePlanNodeVisitor extends CancellablePlanNodeVisitor  {
		private final MutableBoolean mResult = new MutableBoolean(false);
		private final Set<Integer> mVars;
		private final Set<PlanNode> mIgnore;
		final VarUsageExprVisitor mExprVisitor;

		public VarUsagePlanNodeVisitor(Set<Integer> theVars, Set<PlanNode> theIgnore) {
			mVars = theVars;
			mIgnore = theIgnore;
			mExprVisitor = new VarUsageExprVisitor(theVars);
		}

		static boolean checkUsage(Set<Integer> vars, PlanNode root, Set<PlanNode> pattern) {
			VarUsagePlanNodeVisitor visitor = new VarUsagePlanNodeVisitor(vars, pattern);
			root.accept(visitor);
			return visitor.mResult.booleanValue();
		}

		@Override
		protected void defaultVisit(PlanNode node) {
			// The intersection test is a cheap pre-check: a node whose variables share nothing
			// with the set is never passed to usedBy. For example, vars {4} and node vars {1,2}
			// skip the check.
			if (!Sets.intersection(node.getAllVars(), mVars).isEmpty()) {
				checkNode(node);
			}
		}

		@Override
		public void visit(ProjectionPlanNode projection) {
			// Projections skip the intersection pre-check and go straight to usedBy, and their
			// argument is still visited afterwards.
			checkNode(projection);	// if we project, there are surely NOT shared
			unaryVisit(projection);
		}

		@Override
		public void visit(GroupPlanNode group) {
			// Groups are handled like projections: they are always tested, then their argument is
			// visited.
			checkNode(group);		// if we group, there are surely NOT shared
			unaryVisit(group);
		}

		@Override
		public void visit(FilterPlanNode filter) {
			// The whole constraint is searched, plain variables included and not only EXISTS
			// subplans, before the filter's input is visited.
			visitExists(filter.getConstraint());
			unaryVisit(filter);
		}

		@Override
		public void visit(BindPlanNode bind) {
			// Each bound expression is searched in turn. Searching stops contributing once the
			// flag is true.
			bind.getBindings().values().forEach(this::visitExists);
			unaryVisit(bind);
		}

		@Override
		public void visitJoin(JoinPlanNode join) {
			if (join.getConstraint() != null) {
				// A join without a constraint contributes nothing itself. Its inputs are still
				// visited by the base class on the next line.
				visitExists(join.getConstraint());
			}
			super.visitJoin(join);
		}

		private void visitExists(Expression expr) {
			if (mResult.isFalse()) {
				expr.accept(mExprVisitor);
				// The expression visitor's flag never resets, so once any expression matched, this
				// copy stays true for the rest of the walk.
				mResult.setValue(mExprVisitor.mResult.booleanValue());
			}
		}

		private void checkNode(PlanNode node) {
			// The ignore set holds the nodes whose own use of the variables should not count. On a
			// hit, cancel() stops the traversal, because one use is enough.
			if (!mIgnore.contains(node) && usedBy(node, mVars)) {
				mResult.setTrue();
				cancel();
			}
		}

		@Override
		public void visit(ScopeNode theNode) {
			// Scope nodes are not tested themselves. Only their children are visited.
			naryVisit(theNode);
		}
	}
	

	/**
	 * Wraps the single variable id in a one-element set and delegates.
	 */
	public static Boolean usedBy(PlanNode node, int var) {
		return usedBy(node, Collections.singleton(var));
	}

	public static Boolean usedBy(PlanNode node, Set<Integer> vars) {
		return usedBy(node, new VarUsageExprVisitor(vars));
	}

	/**
	 * Each override decides from the given node's own variables, targets and expressions. None of
	 * them descends into children. The same expression visitor is reused across a node's
	 * expressions, and its sticky flag is what lets each loop break on the first hit.
	 */
	private static Boolean usedBy(PlanNode node, VarUsageExprVisitor exprVisitor) {
		final Set<Integer> vars = exprVisitor.mVars;
		return new ReturnValuePlanNodeVisitor<Boolean>(false) {

			@Override
			protected void defaultVisit(PlanNode theNode) {
				// Default nodes match when any variable id appears in getAllVars. For example,
				// vars {3} and node vars {1,3} give true.
				mValue = vars.stream().anyMatch(theNode.getAllVars()::contains);
			}
			
			// A scope node keeps the initial false, whatever its children use.
			@Override
			public void visit(ScopeNode theNode) {
				// no-op
			}

			@Override
			public void visitJoin(JoinPlanNode theNode) {
				Expression expr = theNode.getConstraint();
				// Without a constraint the join keeps false. Its inputs' variables are not
				// consulted here.
				if (expr != null) {
					mValue = exprVisitor.checkUsage(expr);
				}
			}
			
			@Override
			public void visit(FilterPlanNode theNode) {
				mValue = exprVisitor.checkUsage(theNode.getConstraint());
			}
			
			@Override
			public void visit(UnnestPlanNode theNode) {
				mValue = exprVisitor.checkUsage(theNode.getSource());
			}
			
			@Override
			public void visit(BindPlanNode theNode) {
				for (Map.Entry<Integer, Expression> binding : theNode.getBindings().entrySet()) {
					// A binding target in the set counts as a use without looking at its
					// expression. For example, vars {7} with a binding of 7 to an expression over
					// {2} gives true.
					mValue = vars.contains(binding.getKey()) || exprVisitor.checkUsage(binding.getValue());
					if (mValue) {
						break;
					}
				}
			}
			
			@Override
			public void visit(OrderPlanNode theNode) {
				for (OrderBy order : theNode.getOrder()) {
					mValue = exprVisitor.checkUsage(order.getExpression());
					if (mValue) {
						break;
					}
				}
			}

			@Override
			public void visit(ProjectionPlanNode theNode) {
				for (ProjectionExpression projExpr : theNode.getProjection()) {
					for (ProjectionElement element : projExpr) {
						// Both the projected target and the source expression count. The return
						// exits both nested loops at once.
						mValue = vars.contains(element.getProjectionTarget())
						         || exprVisitor.checkUsage(element.getProjectionSource());
						if (mValue) {
							return;
						}
					}
				}
			}

			@Override
			public void visit(GroupPlanNode theNode) {
				for (Map.Entry<Integer, Aggregate> binding : theNode.getAggregates().entrySet()) {
					// An aggregate's output variable counts as a use, as does any variable inside
					// the aggregate.
					mValue = vars.contains(binding.getKey()) || exprVisitor.checkUsage(binding.getValue());
					if (mValue) {
						break;
					}
				}
			}
		}.computeValue(node);
	}


	public static QuadContexts getActiveGraph(QueryDataset.Scope theScope,
	                                          QueryTerm theContext,
	                                          CachedActiveGraph theCachedActiveGraph,
	                                          MappingDictionary theDict) {

		// Resolution is delegated to the cached active-graph lookup for this scope and context.
		return theCachedActiveGraph.lookup(theScope, theContext, theDict);
	}

	@Deprecated
	public static IndexOrder selectOrder(
			Iterable<IndexOrder> theOrders,
			QueryTerm theSubject,
			QueryTerm thePredicate,
			QueryTerm theObject,
			QueryTerm theContext,
			SortType theSortType,
			PlanVarInfo theVarInfo,
			boolean theSingleContext) {
		// Runs the main selection over a default-scope dataset of all local graphs. Only the
		// chosen index order is returned; the restricted sort type computed alongside it is
		// dropped.
		IndexOrderSelection aResult = selectOrder(theOrders, theSubject, thePredicate, theObject, theContext,
				new ScopedDataset(QueryDataset.ALL_LOCAL, QueryDataset.Scope.Default),
		                                   theSortType, theVarInfo, theSingleContext);
		return aResult.getIndexOrder();
	}

	private static boolean containsWildcard(Iterable<Resource> theContexts) {
		// True if at least one of the contexts is a wildcard.
		return Iterables.tryFind(theContexts, Contexts::isWildcard).isPresent();
	}

	static boolean isRestrictedActiveGraph(QueryDataset theDataset,
	                                       QueryTerm theQueryContext) {
		// With a context term the pattern is named-scoped. It is restricted if the term is a
		// non-wildcard constant, or if the dataset's named graphs include no wildcard, even when
		// the term is a variable. Without a context term only the default graphs are checked. For
		// example, a variable context over named graphs {g1, g2} with no wildcard is restricted.
		if (theQueryContext != null) {
			// named - only if the context is a constant which is not a wildcard
			return (theQueryContext.isConstant() && !Contexts.isWildcard((Resource) theQueryContext.getValue().value())
			)
			       // named - check in the actual query dataset
			       || !containsWildcard(theDataset.getNamedGraphs());
		}
		// default - check in the actual query dataset
		return !containsWildcard(theDataset.getDefaultGraphs());
	}

	private static QueryTerm getActiveContext(QueryDataset theDataset,
	                                          QueryTerm theQueryContext) {
		// A non-wildcard constant context is already concrete and is returned unchanged.
		if (theQueryContext != null
		    && theQueryContext.isConstant()
		    && !Contexts.isWildcard((Resource) theQueryContext.getValue().value())) {
			return theQueryContext;
		} else {
			// The scope follows the query context: named when a context term exists, default
			// otherwise.
			Set<Resource> aActiveGraph = theDataset.getActiveGraph(theQueryContext == null
			                                                       ? QueryDataset.Scope.Default
			                                                       : QueryDataset.Scope.Named);
			// Exactly one non-wildcard graph turns into a constant context, even if the query
			// context was a variable. For example, default scope with graphs {g1} yields the
			// constant g1.
			if (aActiveGraph.size() == 1) {
				Resource aActiveContext = aActiveGraph.iterator().next();
				if (!Contexts.isWildcard(aActiveContext)) {
					return Expressions.constant(aActiveContext);
				}
			}
		}
		// Otherwise a variable context is kept as is, and a missing or wildcard-constant context
		// becomes null.
		return (theQueryContext != null && theQueryContext.isVariable() ? theQueryContext
		                                                                : null);
	}

	/**
	 * Sets the {@code theSortKey} or does nothing if the node is effectively multi-sorted.
	 *
	 * @throws IllegalArgumentException if the sort key is <b>not</b> compatible with the sort type of the
	 *                                  node
	 */
	public static PlanNode setSortKey(PlanNode theNode, int theSortKey) {
		// The key must be one the node can be sorted by. For example, a node sortable by {2,5}
		// asked for key 9 throws.
		if (!theNode.getSortType().getSortKeys().contains(theSortKey)) {
			throw new IllegalArgumentException(
					String.format("Node %s is not compatible with the sort key %s", PlanUtil.toString(theNode),
					              theSortKey));
		}
		if (theNode.getSortType().isFixed()) {
			// A fixed sort type cannot be changed, so the node comes back untouched.
			return theNode;
		}
		// Rebuilds only the parts of the tree that can still change their order: children that are
		// compatible with the key and not fixed. Each accept leaves its result in mNode, which is
		// read immediately after.
		final class SetSortKey extends TransformingPlanNodeVisitor {

			private boolean isComparablySorted(PlanNode theNode) {
				return theNode.getSortType().isCompatible(theSortKey) && !theNode.getSortType().isFixed();
			}

			@Override
			protected PlanNode unaryTransform(UnaryPlanNode theNode) {
				// The argument is rewritten only when it can take the key. Otherwise the whole
				// unary node is kept as is.
				if (isComparablySorted(theNode.getArg())) {
					return super.unaryTransform(theNode);
				}
				return theNode;
			}

			@Override
			protected PlanNode binaryTransform(BinaryPlanNode theNode) {
				BinaryPlanNodeBuilder aBuilder = theNode.toBuilder();
				// Left and right are checked independently, so one side may be rewritten while the
				// other is left alone.
				if (isComparablySorted(theNode.getLeft())) {
					theNode.getLeft().accept(this);
					aBuilder = aBuilder.left(mNode);
				}
				if (isComparablySorted(theNode.getRight())) {
					theNode.getRight().accept(this);
					aBuilder = aBuilder.right(mNode);
				}
				return aBuilder.build();
			}

			@Override
			protected PlanNode transform(JoinPlanNode theNode) {
				// Merge joins go through the default transform. Every other join type rewrites at
				// most its left input, and the right input is kept unchanged.
				if (theNode.getJoinType() == JoinType.Merge) {
					return super.transform(theNode);
				}
				BinaryPlanNodeBuilder aBuilder = theNode.toBuilder();
				if (isComparablySorted(theNode.getLeft())) {
					theNode.getLeft().accept(this);
					aBuilder = aBuilder.left(mNode);
				}
				return aBuilder.build();
			}

			@Override
			protected PlanNode transform(MinusPlanNode theNode) {
				BinaryPlanNodeBuilder aBuilder = theNode.toBuilder();

				// Only the left side of a minus is rewritten.
				if (isComparablySorted(theNode.getLeft())) {
					theNode.getLeft().accept(this);
					aBuilder = aBuilder.left(mNode);
				}

				return aBuilder.build();
			}

			@Override
			protected PlanNode naryTransform(NaryPlanNode theNode) {
				NaryPlanNode.NaryPlanNodeBuilder aBuilder = theNode.toBuilder();
				int i = 0;
				PlanNode[] aChildren = new PlanNode[theNode.getChildNodes().size()];
				// Every child is visited without the compatibility test, and results are stored in
				// their original positions.
				for (PlanNode aChild : theNode.getChildNodes()) {
					aChild.accept(this);
					aChildren[i++] = mNode;
				}
				return aBuilder.children(Arrays.asList(aChildren)).build();
			}


			@Override
			protected PlanNode transform(ScanNode theNode) {
				// A scan is re-sorted only if its possible sort keys include the requested one.
				if (theNode.getSortType().getSortKeys().contains(theSortKey)) {
					return theNode.toBuilder().sort(theSortKey).build();
				}
				return theNode;
			}
		}
		SetSortKey aTransformer = new SetSortKey();
		theNode.accept(aTransformer);
		// The transformed root is read back from the visitor after the traversal.
		return aTransformer.getNode();
	}

	@Deprecated
	public static IndexOrderSelection selectOrder(
			Iterable<IndexOrder> theOrders,
			QueryTerm theSubject,
			QueryTerm thePredicate,
			QueryTerm theObject,
			QueryTerm theContext,
			ScopedDataset theScopedDataset,
			SortType theSortType,
			PlanVarInfo theVarInfo,
			boolean theSingleContext) {
		// Context-first orders are preferred when the active graph is restricted and the pattern
		// is not already fixed to a single context.
		boolean aSelectiveActiveGraph =
		        isRestrictedActiveGraph(theScopedDataset.getQueryDataset(), theContext) && !theSingleContext;
		// Orders missing a used field are dropped. For example, if the context is used, every
		// order without C is removed.
		List<IndexOrder> aOrders = getOrdersWhichContainMandatoryFields(theOrders,
		                                                                isUsed(theSubject, theVarInfo),
		                                                                isUsed(thePredicate, theVarInfo),
		                                                                isUsed(theObject, theVarInfo),
		                                                                isUsed(theContext, theVarInfo));
		//find best index order
		IndexOrder aOrder = null;
		Comparator<IndexOrder> aDefaultComparator = (aSelectiveActiveGraph ? preferContextFirst() : preferContextLast());
		QueryTerm aActiveContext = getActiveContext(theScopedDataset.getQueryDataset(), theContext);
		SortType aRestrictedSortType;
		if (!theSortType.isSorted()) {
			// With no sort requested, the choice rests only on field precedence and the
			// comparator.
			aOrder = getMinSuitableOrder(aDefaultComparator, aOrders, theSubject, thePredicate, theObject, theContext,
			                             theSingleContext);
			aRestrictedSortType = null;
		} else {
			ImmutableSet.Builder<Integer> aAltSortKeys = ImmutableSet.builder();
			// For each requested key, the key is mapped to its pattern field and variable. Keys
			// whose variable is not worth sorting by are skipped. Then the best order that
			// delivers that field is looked up.
			for (int aSortKey : theSortType.getSortKeys()) {
				IndexOrder.Field aSortField = getSortField(theSubject, thePredicate, theObject, aActiveContext, aSortKey);
				QueryTerm aSortVar = getVariableBySortKey(aSortKey, theSubject, thePredicate, theObject, aActiveContext);
				if (!considerSortingBy(aSortVar, theVarInfo)) {
					// we can ignore using this in field selection
					continue;
				}
				IndexOrder aAltOrder = getMinSuitableOrder(aDefaultComparator, aSortField, aOrders, theSubject,
				                                           thePredicate, theObject, aActiveContext, theSingleContext);
				if (aAltOrder != null) {
					// The key is recorded as achievable if some order supports it, even if a
					// different key's order wins overall.
					aAltSortKeys.add(aSortKey);
				}
				// On the first iteration aOrder is null, so it takes aAltOrder even when that is
				// null. Later keys replace it only with a strictly smaller order.
				if (aOrder == null || (aAltOrder != null &&
				                       (aDefaultComparator.compare(aAltOrder, aOrder) < 0))) {
					aOrder = aAltOrder;
				}
			}
			if (aOrder == null) {
				// If no order serves any requested key, selection falls back to precedence only,
				// and the sort type is derived from the chosen order further down.
				aOrder = getMinSuitableOrder(aDefaultComparator, aOrders, theSubject, thePredicate, theObject,
				                             aActiveContext, theSingleContext);
				aRestrictedSortType = null;
			} else {
				// The restricted sort type lists every key for which some suitable order was
				// found.
				aRestrictedSortType = SortType.by(aAltSortKeys.build());
			}
		}

		if (aOrder == null) {
			// Reached when every candidate order breaks the field precedence rules. The message
			// renders the scan pattern.
			throw new IllegalStateException(String.format("Failed to find a suitable index order for %s",
			                                              PlanNodes.scan(theSubject, thePredicate, theObject,
			                                                             aActiveContext)));
		}
		if (aRestrictedSortType == null) {
			// Without an achievable requested key, the order's own leading variable field defines
			// the sort key.
			aRestrictedSortType =
			        selectFixedSortKey(aOrder, theSubject, thePredicate, theObject, aActiveContext, theScopedDataset,
			                           theSingleContext);
		}
		return IndexOrderSelection.of(aOrder, aRestrictedSortType);
	}

	static boolean considerSortingBy(QueryTerm theVar, PlanVarInfo theVarInfo) {
		// Only variables can serve as sort keys. Without variable info every variable qualifies;
		// otherwise it must be projected or used.
		return theVar != null && theVar.isVariable() && (PlanUtil.NO_INFO == theVarInfo
		                                                 || isUsed(theVar, theVarInfo));
	}

	static QueryTerm getVariableBySortKey(int theSortKey, QueryTerm... theVars) {
		// Terms are checked in argument order and constants are skipped, so the first variable
		// position whose id equals the key wins.
		for (int i = 0; i < theVars.length; i++) {
			QueryTerm aVar = theVars[i];
			if (aVar != null && aVar.isVariable() && aVar.getName() == theSortKey) {
				return theVars[i];
			}
		}
		return null;
	}

	static List<IndexOrder> getOrdersWhichContainMandatoryFields(Iterable<IndexOrder> theOrders,
	                                                             boolean theSubjectUsed,
	                                                             boolean thePredicateUsed,
	                                                             boolean theObjectUsed,
	                                                             boolean theContextUsed) {
		// The mandatory fields are turned into a filter requiring each kept order's field set to
		// contain all of them. An empty list keeps every order.
		Collection<IndexOrder.Field> aMandatoryFields = getMandatoryFields(theSubjectUsed, thePredicateUsed, theObjectUsed,
		                                                                   theContextUsed);
		Stream<IndexOrder> aOrders = Streams.stream(theOrders).filter(containsFields(aMandatoryFields));
		return aOrders.collect(Collectors.toList());
	}

	private static IndexOrder.Field getSortField(QueryTerm theSubject,
	                                             QueryTerm thePredicate,
	                                             QueryTerm theObject,
	                                             QueryTerm theContext,
	                                             int theName) {
		// Positions are tested in the order S, O, P, C, so a variable repeated in two positions
		// resolves to the first match. For example, a pattern ?x ?p ?x sorted by ?x gives S.
		if (theName == theSubject.getName()) {
			return IndexOrder.Field.S;
		} else if (theName == theObject.getName()) {
			return IndexOrder.Field.O;
		} else if (theName == thePredicate.getName()) {
			return IndexOrder.Field.P;
		} else if (theContext != null && theName == theContext.getName()) {
			return IndexOrder.Field.C;
		} else {
			return null;
		}
	}

	static Predicate<IndexOrder> containsFields(Collection<IndexOrder.Field> theUsedFields) {
		// containsAll on the order's field set. An empty field collection accepts any order.
		return theOrder -> theOrder.getFieldSet().containsAll(theUsedFields);
	}

	static shadow.com.google.common.google.common.base.Predicate<IndexOrder.Field> isFieldBound(QueryTerm theSubject,
	                                                             QueryTerm thePredicate,
	                                                             QueryTerm theObject,
	                                                             QueryTerm theContext,
	                                                             boolean theSingleContext) {
		// The context field counts as bound when the context is a constant or the pattern is
		// single-context. Because && binds tighter than ||, a null context with theSingleContext
		// true is bound. S, P and O are bound only when constant.
		return theField -> {
				switch (theField) {
					case C:
						return theContext != null && theContext.isConstant() || theSingleContext;
					case O:
						return theObject.isConstant();
					case P:
						return thePredicate.isConstant();
					case S:
						return theSubject.isConstant();
				}
				return false;
			};
	}

	static shadow.com.google.common.google.common.base.Predicate<IndexOrder.Field> mustFollowPredicate(QueryTerm theSubject,
	                                                         QueryTerm thePredicate,
	                                                         QueryTerm theObject) {
		// S, P and O positions holding variables are the fields after which no constant may
		// appear. The context field never counts.
		return theField -> {
				switch (theField) {
					case C:
						return false;
					case O:
						return !theObject.isConstant();
					case P:
						return !thePredicate.isConstant();
					case S:
						return !theSubject.isConstant();
				}
				return true;
			};
	}

	static shadow.com.google.common.google.common.base.Predicate<IndexOrder.Field> mustPrecedePredicate(QueryTerm theSubject,
	                                                             QueryTerm thePredicate,
	                                                             QueryTerm theObject) {
		// S, P and O positions holding constants must come before any variable position. The
		// context field is never constrained.
		return new shadow.com.google.common.google.common.base.Predicate<IndexOrder.Field>() {
			@Override
			public boolean apply(IndexOrder.Field theField) {
				switch (theField) {
					case C:
						return false;
					case O:
						return theObject.isConstant();
					case P:
						return thePredicate.isConstant();
					case S:
						return theSubject.isConstant();
				}
				return false;
			}
		};
	}

	/**
	 * Returns a predicate indicating if the provided order fits the requirements defined by the "must follow" and
	 * "must precede" predicates: no field accepted by the "must precede" predicate may come after a field accepted
	 * by the "must follow" predicate.
	 *
	 * @param theMustPrecedePredicate accepts the fields which must come first in the order
	 * @param theMustFollowPredicate  accepts the fields after which no preceding field may appear
	 * @return the precedence predicate
	 */
	static shadow.com.google.common.google.common.base.Predicate<IndexOrder> fieldPrecedencePredicate(final shadow.com.google.common.google.common.base.Predicate<IndexOrder.Field> theMustPrecedePredicate,
	                                                                final shadow.com.google.common.google.common.base.Predicate<IndexOrder.Field> theMustFollowPredicate) {
		// Once a must-follow field is seen, any later must-precede field rejects the order. For
		// example, with S and P constant and O variable, SPO passes but OSP fails, because the
		// constant S comes after the variable O.
		return theOrder -> {
				boolean aNoMorePrecedingVars = false;
				for (IndexOrder.Field aField : theOrder.getFields()) {
					if (theMustPrecedePredicate.apply(aField) && aNoMorePrecedingVars) {
						return false;
					}
					if (theMustFollowPredicate.apply(aField)) {
						aNoMorePrecedingVars = true;
					}
				}
				return true;
			};
	}

	/**
	 * Returns a predicate which accepts an index order if the sort field is reached in its fields before any field
	 * which is not bound.
	 *
	 * @param theSortField the sort field.
	 * @param theBound the bound predicate
	 * @return the sort predicate
	 */
	static shadow.com.google.common.google.common.base.Predicate<IndexOrder> sortedByField(IndexOrder.Field theSortField,
	                                                final shadow.com.google.common.google.common.base.Predicate<IndexOrder.Field> theBound) {
		// All fields before the sort field must be bound, while the sort field itself may be
		// unbound. An order that never contains the field is rejected. For example, with P
		// constant, POS sorted by O passes, but SOP with a variable S fails.
		return theOrder -> {
				for (IndexOrder.Field aField : theOrder.getFields()) {
					boolean aBound = theBound.apply(aField);
					if (theSortField == aField) {
						return true;
					} else if (!aBound) {
						return false;
					}
				}
				return false;
			};
	}

	public static Function<IndexOrder.Field, QueryTerm> mapIndexOrderFieldToVariable(final QueryTerm theSubject,
	                                                                final QueryTerm thePredicate,
	                                                                final QueryTerm theObject,
	                                                                final QueryTerm theContext) {
		// The context may be null, so a C field maps to null for patterns without a context.
		return input -> {
				switch (input) {
					case C:
						return theContext;
					case O:
						return theObject;
					case P:
						return thePredicate;
					case S:
						return theSubject;
				}
				return null;
			};
	}

	static Collection<IndexOrder.Field> getMandatoryFields(boolean theSubject,
	                                                       boolean thePredicate,
	                                                       boolean theObject,
	                                                       boolean theContext) {
		// Fields are added in S, P, O, C order, and only for the positions flagged as used.
		List<IndexOrder.Field> aManFields = Lists.newArrayListWithExpectedSize(4);

		if (theSubject) {
			aManFields.add(IndexOrder.Field.S);
		}
		if (thePredicate) {
			aManFields.add(IndexOrder.Field.P);
		}
		if (theObject) {
			aManFields.add(IndexOrder.Field.O);
		}
		if (theContext) {
			aManFields.add(IndexOrder.Field.C);
		}

		return aManFields;
	}

	public static SortType selectFixedSortKey(IndexOrder theOrder,
	                                          QueryTerm theSubject,
	                                          QueryTerm thePredicate,
	                                          QueryTerm theObject,
	                                          QueryTerm theContext,
	                                          ScopedDataset theScopedDataset,
	                                          boolean theSingleContext) {
		// The graphs of the dataset's current scope decide whether a context-first read spans
		// several graphs.
		Set<Resource> aActiveGraph = theScopedDataset.getActiveGraph();
		if (theOrder.isContextFirst() && !theSingleContext &&
		    (aActiveGraph.size() > 1 || containsWildcard(aActiveGraph)) &&
		    (theContext == null ||
		     (theContext.isConstant() && Contexts.isWildcard((Resource) theContext.getValue().value())))) {
			// a context first index read over several graphs (wildcard or multiple graphs) without a fixed
			// context gives no overall sort order
			return SortType.UNSORTED;
		}
		Function<IndexOrder.Field, QueryTerm> aFieldToVar = mapIndexOrderFieldToVariable(theSubject, thePredicate,
		                                                                                 theObject, theContext);
		// The first variable field in index order gives the sort key; constant and null terms are
		// skipped. For example, order PSO with P constant and subject ?s gives a sort by ?s.
		for (IndexOrder.Field aField : theOrder.getFields()) {
			QueryTerm aVar = aFieldToVar.apply(aField);
			if (aVar != null && aVar.isVariable()) {
				return SortType.by(aVar.getName());
			}
		}
		return SortType.UNSORTED;
	}

	public static boolean useExportOrder(QueryTerm theSubject, QueryTerm thePredicate, QueryTerm theObject, QueryTerm theContext, PlanVarInfo theVarInfo) {
		// Variable ids are read before the info check. An absent context uses -1 as a marker, so
		// the context projection test is skipped.
		int theSubjName = theSubject.getName();
		int thePredName = thePredicate.getName();
		int theObjName = theObject.getName();
		int theCxtName = theContext == null ? -1 : theContext.getName();
		
		if (theVarInfo == NO_INFO) {
			return false;
		}
		
		boolean aSubjInProjection = theVarInfo.isInProjection(theSubjName);
		boolean aPredInProjection = theVarInfo.isInProjection(thePredName);
		boolean aObjInProjection = theVarInfo.isInProjection(theObjName);
		
		// Every subject, predicate and object position, and the context when present, must be
		// projected, and S, P and O must all be variables. A constant context is allowed.
		return aSubjInProjection 
				&& aPredInProjection 
				&& aObjInProjection
				&& (theCxtName == -1 || theVarInfo.isInProjection(theCxtName)) 
				&& !theSubject.isConstant()
				&& !thePredicate.isConstant()
				&& !theObject.isConstant();
	}

	/**
	 * Groups the usable index orders by the sort key they can provide. Orders which provide none of the sort keys
	 * are stored under {@code -1}.
	 */
	public static IntObjectMap<List<IndexOrder>> getPossibleSortType(Iterable<IndexOrder> theOrders,
	                                                                 QueryTerm theSubject,
	                                                                 QueryTerm thePredicate,
	                                                                 QueryTerm theObject,
	                                                                 QueryTerm theContext,
	                                                                 ScopedDataset theScopedDataset,
	                                                                 boolean theSingleContext,
	                                                                 PlanVarInfo theVarInfo) {
		// The single concrete context, if any, is used for every sort test below.
		QueryTerm aActiveContext = getActiveContext(theScopedDataset.getQueryDataset(), theContext);
		Iterable<IndexOrder> aOrders = getOrdersWhichContainMandatoryFields(theOrders,
		                                                                    isUsed(theSubject, theVarInfo),
		                                                                    isUsed(thePredicate, theVarInfo),
		                                                                    isUsed(theObject, theVarInfo),
		                                                                    isUsed(theContext, theVarInfo));

		// Keys are variable ids, and one order may be listed under several keys when it can
		// deliver more than one sort.
		IntObjectMap<List<IndexOrder>> aSortToOrders = new IntObjectScatterMap<>(2);

		// Each position is tested independently, so an order can be added under subject,
		// predicate, object and context keys in the same pass.
		for (IndexOrder aOrder : aOrders) {
			boolean aAdded = false;
			if (considerSortingBy(theSubject, theVarInfo) &&
			    supportsSortBy(aOrder, IndexOrder.Field.S, theSubject, thePredicate, theObject, aActiveContext,
			                   theSingleContext)) {
				addIndexOrder(aSortToOrders, theSubject.getName(), aOrder);
				aAdded = true;
			}

			if (considerSortingBy(thePredicate, theVarInfo) && supportsSortBy(aOrder, IndexOrder.Field.P, theSubject,
			                                                                  thePredicate, theObject, aActiveContext,
			                                                                  theSingleContext)) {
				addIndexOrder(aSortToOrders, thePredicate.getName(), aOrder);
				aAdded = true;
			}

			if (considerSortingBy(theObject, theVarInfo) && supportsSortBy(aOrder, IndexOrder.Field.O, theSubject,
			                                                               thePredicate, theObject, aActiveContext,
			                                                               theSingleContext)) {
				addIndexOrder(aSortToOrders, theObject.getName(), aOrder);
				aAdded = true;
			}

			if (considerSortingBy(theContext, theVarInfo) && supportsSortBy(aOrder, IndexOrder.Field.C, theSubject,
			                                                                thePredicate, theObject, aActiveContext,
			                                                                theSingleContext)) {
				addIndexOrder(aSortToOrders, theContext.getName(), aOrder);
				aAdded = true;
			}

			// Orders serving no sort key go under -1, but only if they still satisfy the field
			// precedence rules.
			if (!aAdded && isValidFor(aOrder, theSubject, thePredicate, theObject)) {
				addIndexOrder(aSortToOrders, -1, aOrder);
			}

		}

		return aSortToOrders;
	}

	/**
	 * Keeps, within each context placement, only the orders of lowest arity for the key. Equal
	 * arities coexist. For example, with a context-last arity-3 entry, adding a context-last
	 * arity-2 order removes the arity-3 one and inserts the new one, while adding arity 4 is
	 * skipped.
	 */
	private static void addIndexOrder(IntObjectMap<List<IndexOrder>> theSortToOrders, int theSortKey, IndexOrder theOrder) {
		List<IndexOrder> aOrders = theSortToOrders.get(theSortKey);

		boolean aExists = (aOrders != null);
		if (aOrders != null) {
			boolean aInsert = true;
			for (Iterator<IndexOrder> i = aOrders.iterator(); i.hasNext();) {
				IndexOrder aExisting = i.next();
				// A context-first order never displaces a context-last one, or the reverse, so
				// both placements stay available.
				if (aExisting.isContextFirst() != theOrder.isContextFirst()) {
					// only compare orders with the same context placement
					continue;
				}
				int aCmp = Ints.compare(aExisting.getArity(), theOrder.getArity());
				// A lower-arity entry already covers this placement, so the new order is discarded
				// and the scan stops.
				if (aCmp < 0) {
					aInsert = false;
					break;
				} else if (aCmp > 0) {
					// remove more general order
					i.remove();
				}
			}
			if (aInsert) {
				aOrders.add(theOrder);
			}
		} else {
			aOrders = Lists.newArrayListWithExpectedSize(2);
			aOrders.add(theOrder);
		}

		// An existing list is changed in place, so the map entry is written only when the list is
		// new.
		if (!aExists) {
			// insert key only if no other entry is present
			theSortToOrders.put(theSortKey, aOrders);
		}
	}

	static IndexOrder getMinSuitableOrder(Comparator<IndexOrder> theOrderComparator,
	                                      final IndexOrder.Field theSortField,
	                                      Iterable<IndexOrder> theOrders,
	                                      final QueryTerm theSubject,
	                                      final QueryTerm thePredicate,
	                                      final QueryTerm theObject,
	                                      final QueryTerm theContext,
	                                      final boolean theSingleContext) {
		// Candidates must keep field precedence and reach the sort field through bound fields
		// only.
		Iterable<IndexOrder> aSuitableOrders = Iterables.filter(theOrders,
		                                              theOrder -> supportsSortBy(theOrder, theSortField, theSubject, thePredicate, theObject,
		                                                                         theContext, theSingleContext));
		try {
			// Guava's Ordering.min throws NoSuchElementException on an empty iterable, which is
			// turned into a null result meaning no suitable order.
			return Ordering.from(theOrderComparator).min(aSuitableOrders);
		} catch (NoSuchElementException e) {
			return null;
		}
	}

	static IndexOrder getMinSuitableOrder(Comparator<IndexOrder> theComparator, Iterable<IndexOrder> theOrders,
	                                      final QueryTerm theSubject, final QueryTerm thePredicate, final QueryTerm theObject, QueryTerm theContext,
	                                      boolean theSingleContext) {
		final shadow.com.google.common.google.common.base.Predicate<IndexOrder.Field> aMustPrecedePredicate = mustPrecedePredicate(theSubject,
		                                                                                thePredicate, theObject);
		final shadow.com.google.common.google.common.base.Predicate<IndexOrder.Field> aMustFollowPredicate = mustFollowPredicate(theSubject,
		                                                                               thePredicate, theObject);
		// Only field precedence filters here; any sort capability is ignored.
		Iterable<IndexOrder> aSuitableOrders = Iterables.filter(theOrders,
		                                                        fieldPrecedencePredicate(aMustPrecedePredicate,
		                                                                                 aMustFollowPredicate));
		try {
			return Ordering.from(theComparator).min(aSuitableOrders);
		} catch (NoSuchElementException e) {
			return null;
		}
	}

	static Comparator<IndexOrder> preferContextLast() {
		Comparator<IndexOrder> aArityCmp = IndexOrders.getArityBasedComparator();
		return (theFirst, theSecond) -> {
				// Arity decides first. On a tie, false sorts before true, so the order that is not
				// context-first is the minimum.
				int aArityResult = aArityCmp.compare(theFirst, theSecond);
				if (aArityResult != 0) {
					return aArityResult;
				}
				return Booleans.compare(theFirst.isContextFirst(), theSecond.isContextFirst());
			};
	}

	static Comparator<IndexOrder> preferContextFirst() {
		Comparator<IndexOrder> aArityCmp = IndexOrders.getArityBasedComparator();
		return (theFirst, theSecond) -> {
				int aArityResult = aArityCmp.compare(theFirst, theSecond);
				if (aArityResult != 0) {
					return aArityResult;
				}
				// Same arity ordering, but with the flag negated, so on a tie context-first orders
				// become the minimum.
				return Booleans.compare(!theFirst.isContextFirst(), !theSecond.isContextFirst());
			};
	}

	public static boolean supportsSortBy(IndexOrder theOrder, IndexOrder.Field theSortField, QueryTerm theSubject,
	                                     QueryTerm thePredicate, QueryTerm theObject, QueryTerm theContext,
	                                     boolean theSingleContext) {
		// The order must keep constants ahead of variables and also reach the sort field through
		// bound fields only.
		return isValidFor(theOrder, theSubject, thePredicate, theObject) && supportsSortByInternal(theOrder, theSortField, theSubject, thePredicate, theObject, theContext, theSingleContext);
	}

	public static boolean isValidFor(IndexOrder theOrder, QueryTerm theSubject, QueryTerm thePredicate, QueryTerm theObject) {
		// Builds the must-precede and must-follow predicates for this pattern and applies the
		// combined precedence test to the single order.
		final shadow.com.google.common.google.common.base.Predicate<IndexOrder.Field> aMustPrecedePredicate = mustPrecedePredicate(theSubject,
		                                                                                thePredicate, theObject);
		final shadow.com.google.common.google.common.base.Predicate<IndexOrder.Field> aMustFollowPredicate = mustFollowPredicate(theSubject,
		                                                                               thePredicate, theObject);
		final shadow.com.google.common.google.common.base.Predicate<IndexOrder> aFieldPrecedencePredicate = fieldPrecedencePredicate(aMustPrecedePredicate,
		                                                                                             aMustFollowPredicate);
		return aFieldPrecedencePredicate.apply(theOrder);
	}

	private static boolean supportsSortByInternal(IndexOrder theOrder,
	                                             IndexOrder.Field theSortField,
	                                             QueryTerm theSubject,
	                                             QueryTerm thePredicate,
	                                             QueryTerm theObject,
	                                             QueryTerm theContext,
	                                             boolean theSingleContext) {
		// Every field before the sort field must be bound. For example, order CSPO sorted by S
		// passes with a constant context, but fails with a variable context that is not
		// single-context.
		for (IndexOrder.Field aField : theOrder.getFields()) {
			if (theSortField == aField) {
				return true;
			} else if (!isFieldBound(theSubject, thePredicate, theObject, theContext, theSingleContext).apply(aField)) {
				return false;
			}
		}
		return false;
	}

	public static boolean isContextConsistentWithNamedGraphs(QueryTerm theContext, long[] theNamedGraphs) {
		// Any pattern without a context, or with a variable context, is consistent. A constant
		// context needs exactly one named graph that equals its index or is a wildcard. For
		// example, graphs [7] with context index 7 pass, while two graphs always fail.
		return theContext == null || !theContext.isConstant() || theNamedGraphs.length == 1 &&
		                                                         (theNamedGraphs[0] == theContext.getIndex() ||
		                                                          ID.isWildcard(theNamedGraphs[0]));
	}


	public static Function<QueryTerm, String> varToName(final PlanVarInfo theInfo) {
		// Constants are rendered by their lexical form and variables by the name the info holds
		// for their id.
		return theVariable ->
			theVariable.isConstant()
			? Value.lex(theVariable.getValue().value())
			: theInfo.getName(theVariable.getName());
	}


	/**
	 * Returns theVariables unchanged unless the condition mentions a variable outside it. Then the
	 * result is the set plus every variable seen from the first unknown one on. Variables seen
	 * before that point are already in the set, so the union is complete.
	 */
	static ImmutableSet<Integer> getAllVariables(final ImmutableSet<Integer> theVariables, Expression theCondition) {
		final ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();

		theCondition.accept(new BaseExpressionVisitor() {

			private boolean mUnboundVarsDetected = false;

			@Override
			public void visit(Variable theProvider) {
				if (!mUnboundVarsDetected) {
					// The assignment is intentional: the first unknown variable flips the flag and
					// seeds the builder with the whole known set. For example, {1,2} with a
					// condition over 1, 3, 2, 4 yields {1,2,3,4}.
					if (mUnboundVarsDetected = !theVariables.contains(theProvider.getName())) {
						aBuilder.addAll(theVariables);
						aBuilder.add(theProvider.getName());
					}
				} else {
					aBuilder.add(theProvider.getName());
				}
			}
		});
		final ImmutableSet<Integer> aAllVars = aBuilder.build();
		// An empty builder means no unknown variable appeared, so the original set instance is
		// returned.
		return aAllVars.isEmpty() ? theVariables : aAllVars;
	}

	public static Variable generateFreshVariable(PlanNode theNode, Variable theLastFreshVar) {
		if (theLastFreshVar != null) {
			// A previous fresh variable gives the next id directly, so repeated calls yield
			// increasing ids without rescanning the node.
			return Expressions.variable(theLastFreshVar.getName() + 1);
		}
		else {
			if (theNode.getAllVars().isEmpty()) {
				return Expressions.variable(1);
			}
			else {
				// Otherwise the new id is one past the largest id in the node. For example, vars
				// {2,5} give 6, and a node with no variables gives 1.
				return Expressions.variable(Ordering.natural().max(theNode.getAllVars()) + 1);
			}
		}
	}

	public static int estimateNumberOfSequences(Plan thePlan) {
		final MutableInt aResult = new MutableInt(0);

		// Each overridden operator adds one and then calls super, so nested operators below it are
		// counted too.
		thePlan.getNode().accept(new BasePlanNodeVisitor() {

			private void inc() {
				aResult.increment();
			}

			@Override
			public void visit(MinusPlanNode theNode) {
				inc();
				super.visit(theNode);
			}

			@Override
			public void visit(MaterializedHashJoinPlanNode theNode) {
				inc();
				super.visit(theNode);
			}

			@Override
			public void visit(OrderPlanNode theNode) {
				if (!(theNode instanceof Slice)) { // it does not affect a number of sequences but should affect cost
					inc();
				}
				super.visit(theNode);
			}

			@Override
			public void visit(SortPlanNode theNode) {
				inc();
				super.visit(theNode);
			}

			@Override
			public void visit(DistinctPlanNode theNode) {
				inc();
				super.visit(theNode);
			}

			@Override
			public void visit(GroupPlanNode theNode) {
				inc();
				super.visit(theNode);
			}

			@Override
			public void visit(ModifyPlanNode theNode) {
				inc();
				super.visit(theNode);
			}
		});
		return aResult.intValue();
	}

	public static boolean requiresDictionaryAccess(Expression theExpression, final PlanVarInfo theVarInfo) {
		final MutableBoolean aResult = new MutableBoolean(false);
		// The visitor sets the flag and cancels at the first expression that cannot be evaluated
		// on ids alone. Constants and variables never trigger it.
		theExpression.accept(new CancellableExpressionVisitor(aResult) {

			@Override
			protected void visitWithArgs(Expression expr) {
				// Bound, equality or inequality comparisons with a resource side, and IN tests on
				// a resource are id-based. Any other expression with arguments needs the
				// dictionary.
				boolean idBased =   expr instanceof Bound
				                    || expr instanceof Compare && isFast((Compare)expr, theVarInfo)
				                    || expr instanceof In && isFast((In)expr, theVarInfo);

				if (!idBased) {
					setAndCancel(true);
				}
			}

			@Override
			protected void defaultVisit(Expression expr) {
				// Any other expression kind not handled above is treated as needing dictionary
				// access.
				setAndCancel(true);
			}

			@Override
			public void visit(Constant expr) {
				// no-op, constants need no dictionary access
			}

			@Override
			public void visit(Variable expr) {
				// no-op, variables need no dictionary access
			}
		});
		return aResult.isTrue();
	}

	private static boolean isFast(In theIn, PlanVarInfo theVarInfo) {
		Expression aLeft = theIn.getExpr();

		// A variable counts as a resource when the var info says equality on it is identity, so
		// comparisons can use ids.
		Predicate<Variable> aIsResource = v -> theVarInfo.isVarWithEqualityAsIdentity(v.getName());

		// Only the tested expression matters, and the candidate list is not inspected.
		return Expressions.isResource(aLeft, aIsResource);
	}

	private static boolean isFast(Compare theCompare, PlanVarInfo theVarInfo) {
		Expression aLeft = theCompare.getFirstArg();
		Expression aRight = theCompare.getSecondArg();

		Predicate<Variable> aIsResource = v -> theVarInfo.isVarWithEqualityAsIdentity(v.getName());
		// Ordering comparisons such as less-than always need values. EQ and NE are fast if either
		// side is a resource. For example, ?x = constant with ?x marked identity-equal is fast.
		return (theCompare.getOp() == Compare.Op.EQ || theCompare.getOp() == Compare.Op.NE)
						&& (Expressions.isResource(aLeft, aIsResource)|| Expressions.isResource(aRight, aIsResource));
	}

	public static boolean containsNonDeterministicFunction(Expression theExpression) {
		final MutableBoolean aResult = new MutableBoolean(false);
		theExpression.accept(new CancellableExpressionVisitor(aResult) {

			@Override
			protected void defaultVisit(Expression theExpr) {
				// Only function expressions are inspected, and the first non-deterministic one
				// sets the result and cancels the walk.
				if (theExpr instanceof com.selrobex.drasator.plan.filter.functions.Function) {
					if (!((com.selrobex.drasator.plan.filter.functions.Function)theExpr).isDeterministic()) {
						setAndCancel(true);
					}
				}
			}
		});
		return aResult.booleanValue();
	}

	static List<PlanNode> getVarBindingNodes(PlanNode theRoot, final int theVar) {
		final ImmutableList.Builder<PlanNode> aNodes = ImmutableList.builder();
		theRoot.accept(new BasePlanNodeVisitor() {

			@Override
			protected void defaultVisit(PlanNode theNode) {
				// A node is collected when it is a binding node whose bound variables include
				// theVar.
				if (theNode instanceof BindingPlanNode && ((BindingPlanNode)theNode).getBoundVars().contains(theVar)) {
					aNodes.add(theNode);
				}
			}

			@Override
			public void visit(MinusPlanNode theNode) {
				// No binding var nodes here so just visit the non-minus portion.
				theNode.getLeft().accept(this);
			}
		});

		return aNodes.build();
	}

	/**
	 * Performs a simple pre-order on the plan looking for the types of nodes that exist in the plan and returns the
	 * statically known type that is associated with the plan.
	 *
	 * Generally the default is to return {@link SPARQLUtil.QueryType#SELECT} but if a node is found that indicates
	 * another result is present, that is returned.
	 *
	 * @param root the root of the plan
	 */
	public static SPARQLUtil.QueryType typeOf(PlanNode root) {

		// SELECT stays the answer unless one of the overrides below finds a node marking another
		// result type. The first such node sets the type and cancels the walk.
		final MutableObject<SPARQLUtil.QueryType> type = new MutableObject<>(SPARQLUtil.QueryType.SELECT);

		root.accept(new CancellablePlanNodeVisitor() {

			@Override
			public void visit(PathPlanNode theNode) {
				type.setValue(SPARQLUtil.QueryType.PATH);
				cancel();
			}

			@Override
			public void visit(ProjectionPlanNode theNode) {
				// Only a multiplexed projection marks a GRAPH result. Other projections are
				// descended into.
				if (theNode.getProjection().isMultiplexed()) {
					type.setValue(SPARQLUtil.QueryType.GRAPH);
					cancel();
				} else {
					super.visit(theNode);
				}
			}

			@Override
			public void visit(DescribePlanNode theNode) {
				type.setValue(SPARQLUtil.QueryType.DESCRIBE);
				cancel();
			}

			@Override
			public void visit(ValidatePlanNode theNode) {
				type.setValue(SPARQLUtil.QueryType.VALIDATE);
				cancel();
			}


		});

		return type.getValue();
	}



	/**
	 * An {@link PlanNodeVisitor} that maps the scan context using the provided mapper. Specifically, modifications are
	 * applied to
	 * <ul>
	 *   <li>{@link ScanNode}'s <b>context</b> (also changes the scope)</li>
	 *   <li>{@link PropertyPathPlanNode}'s <b>context</b> (also changes the scope)</li>
	 *   <li>the paths of {@link PathPlanNode}s</li>
	 *   <li>the dataset of the {@link ModifyPlanNode}</li>
	 *   <li>{@link ServicePlanNode}'s <b>context</b> for entity label services</li>
	 * </ul>
	 */
	public static class MapScanContext extends OptimizingVisitor {

		/**
		 * Receives the node's current context, which may be null, and returns the replacement
		 * term.
		 */
		private final UnaryOperator<QueryTerm> mMapper;

		public MapScanContext(UnaryOperator<QueryTerm> mapper) {
			// The flag makes the service bodies pass through this visitor as well.
			super(Flag.OPTIMIZE_SERVICE_BODY);
			mMapper = mapper;
		}


		@Override
		protected PlanNode transform(ServicePlanNode theNode) {
			// Only entity label services have their context mapped, and then their body is
			// transformed. Other services take the default path.
			if (EntityLabelService.IS_ENTITY_SERVICE.test(theNode)) {
				QueryTerm newContext = mMapper.apply(theNode.getContext());
				return transformServiceBody(theNode.toBuilder().context(newContext), (LogicalServiceQuery) theNode.getQuery());
			}
			else {
				return super.transform(theNode);
			}
		}

		@Override
		protected PlanNode transform(ScanNode scan) {
			QueryTerm newContext = mMapper.apply(scan.getContext());
			// The scope is recomputed from the new context with Scope.of, so it follows the mapped
			// term.
			return scan.toBuilder().context(newContext).scope(QueryDataset.Scope.of(newContext)).build();
		}

		@Override
		protected PlanNode transform(PropertyPathPlanNode pp) {
			QueryTerm newContext = mMapper.apply(pp.getContext());
			return pp.toBuilder().context(newContext).scope(QueryDataset.Scope.of(newContext)).build();
		}

		@Override
    protected PlanNode transform(ModifyPlanNode theNode) {
			// The mapper is called with null, and its result must be a constant whose value is a
			// Resource. That one graph becomes the default graph, the graph set and the active
			// graph of the update dataset, and the WHERE clause is transformed recursively.
			Resource newContext = (Resource) mMapper.apply(null).getValue().value();
			UpdateQueryDataset updateQueryDataset = UpdateQueryDataset.create(QueryDataset.builder()
			                                                                              .defaultGraphs(newContext).build(),
			                                                                  ImmutableSet.of(newContext),
			                                                                  newContext
			);
			return theNode.toBuilder().activeGraph(updateQueryDataset).where(transform(theNode.getWhere(), this)).build();
		}

		@Override
		protected PlanNode pathVisit(PathPlanNode theOldNode, PathPlanNode.PathPlanNodeBuilder theBuilder) {
			// The path's subplan is rewritten with this same visitor, so scans inside it are
			// mapped as well.
			PlanNode newPath = TransformingPlanNodeVisitor.transform(theOldNode.getPath(), this);
			return theBuilder.path(newPath).build();
		}

		@Override
		protected PlanNode transform(PathPlanNode theNode) {
			return super.transform(theNode);
		}

		@Override
		protected ReuseDecisionFunction getReuseDecisionFunction() {
			// Reuse is always declined for this rewrite.
			return ReuseDecisionFunctions.NEVER_REUSE;
		}
	}


	/**
	 * A {@link TransformingPlanNodeVisitor} that runs on top of the {@link ProjectionPlanNode}. Let {@code argMapper}
	 * be a function {@link UnaryOperator} from {@code PlanNode} to {@code PlanNode}. This method changes the arg of the
	 * projection with the result of applying {@code mapper} to the arg of the projection. If there is no
	 * {@link ProjectionPlanNode} in the plan tree then {@code argMapper} is applied to the whole plan tree.
	 */
	public static class MapProjectionArg extends TransformingPlanNodeVisitor {

		private final UnaryOperator<PlanNode> mArgMapper;

		/**
		 * Set by the first projection transformed, and read after the traversal to decide whether
		 * a fallback is needed.
		 */
		private boolean mProjectionFound = false;

		public MapProjectionArg(UnaryOperator<PlanNode> theArgMapper) {
			mArgMapper = theArgMapper;
		}

		@Override
		protected PlanNode transform(ProjectionPlanNode theNode) {
			mProjectionFound = true;
			// The argument is passed to the mapper as is. This visitor does not descend into it,
			// so projections nested below are left to the mapper.
			PlanNode newArg = mArgMapper.apply(theNode.getArg());
			return theNode.toBuilder().arg(newArg).build();
		}

		public boolean isProjectionFound() {
			return mProjectionFound;
		}

		/**
		 * Uses a fresh visitor on each call, because the found flag is per-instance state. For
		 * example, a plan with no projection gets the mapper applied to its entire transformed
		 * tree.
		 */
		public static PlanNode map(PlanNode theNode, UnaryOperator<PlanNode> theArgMapper) {
			MapProjectionArg aMapProjectionArg = new MapProjectionArg(theArgMapper);
			PlanNode aResult = TransformingPlanNodeVisitor.transform(theNode, aMapProjectionArg);
			if (aMapProjectionArg.isProjectionFound()) {
				return aResult;
			}
			else {
				return theArgMapper.apply(aResult);
			}
		}
	}
}
