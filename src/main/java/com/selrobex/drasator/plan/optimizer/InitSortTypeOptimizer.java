/*
 * Assigns each scan node in a plan its initial index order, its sort type and the map from sort
 * keys to the index orders that deliver them. Scans that cannot match anything are replaced with
 * an empty node, and a reuse decision is recorded for them: a constant subject or context that is
 * not a resource, an empty or absent graph, or a named scope whose dataset lacks the default
 * graph. For the scans that remain, PlanUtil supplies candidate orders grouped by sort key, and
 * each order is costed. The cheapest order is kept for each key, and keys costing more than the
 * overall cheapest plus a sort are pruned. Property path nodes are visited with their start and
 * end marked as used in the shared variable info, which is restored afterwards.
 */
package com.selrobex.drasator.plan.optimizer;

import com.carrotsearch.hppc.IntCollection;
import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.IntObjectScatterMap;
import com.carrotsearch.hppc.ObjectContainer;
import com.carrotsearch.hppc.cursors.IntCursor;
import com.carrotsearch.hppc.cursors.IntObjectCursor;
import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeBuilder;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopedDataset;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.filter.Expressions;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Initialize order and sort type of a scan access.
 */
public final class InitSortTypeOptimizer extends VisitingPlanNodeOptimizer {

	public static final String NAME = "sort.type.init";

	@Override
	public String name() {
		return NAME;
	}

	@Override
	protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
		return new Visitor(theContext);
	}

	/**
	 * Holds per-optimization state; mVarInfo changes while a property path is being visited, so
	 * results depend on visiting order.
	 */
	protected static class Visitor extends MultiplicityAwareOptimizer {

		/**
		 * Read only by getIndexOrders: binary prefixes in this set are never added as derived
		 * orders.
		 */
		private static final EnumSet<IndexOrder> INDEXES_TO_IGNORE = EnumSet.of(IndexOrder.OS, IndexOrder.SO, IndexOrder.SOC, IndexOrder.OS_NOC);

		private final OptimizationContext mContext;

		/**
		 * Compared with a constant context's index in isOnlyContext; the named-scope check in
		 * checkContextVarAgainstActiveGraph fires only when it equals -1L.
		 */
		private final long mSingleContext;

		/**
		 * Not final because transform(PropertyPathPlanNode) replaces it for the nested traversal.
		 */
		private PlanVarInfo mVarInfo;

		public Visitor(final OptimizationContext theContext) {
			super(OptimizingVisitor.Flag.OPTIMIZE_EXISTS);
			mContext = theContext;
			mVarInfo = theContext.getPlanVarInfo();
			mSingleContext = theContext.getReader().getSingleContext();
		}

		@Override
		protected PlanNode transform(final ServicePlanNode theNode) {
			// service nodes are left unchanged
			return theNode;
		}

		@Override
		protected PlanNode transform(final PropertyPathPlanNode theNode) {
			// Saved so the finally block restores the outer info even if transforming throws;
			// otherwise the used-marks would leak into scans visited after the path.
			final PlanVarInfo aVarInfo = mVarInfo;

			mVarInfo = markStartEndAsUsedVars(mVarInfo, theNode);
			try {
				PropertyPathPlanNode.PropertyPathPlanNodeBuilder aBuilder = theNode.toBuilder();
				PlanNode aStartNodes = theNode.getEvaluationInfo().getPathStartNodes();
				// The start-node pattern is optional; when present it goes through this same
				// visitor, so its scans also see the path ends as used.
				if (aStartNodes != null) {
					aBuilder.evaluationInfo(theNode.getEvaluationInfo().toBuilder()
					                               .startPattern(TransformingPlanNodeVisitor.transform(aStartNodes, this))
					                               .build());
				}
				return aBuilder.path(TransformingPlanNodeVisitor.transform(theNode.getPath(), this)).build();
			}
			finally {
				mVarInfo = aVarInfo;
			}
		}

		/**
		 * Returns the same instance when both ends are constants or already used; otherwise
		 * returns a copy with only the missing ends marked. For example, a constant start and an
		 * unused ?x end marks only ?x.
		 */
		private PlanVarInfo markStartEndAsUsedVars(PlanVarInfo varInfo, PropertyPathPlanNode node) {
			QueryTerm start = node.getPathStart();
			QueryTerm end = node.getPathEnd();
			boolean isStartUsed = start.isConstant() || varInfo.isUsed(start.getName());
			boolean isEndUsed = end.isConstant() || varInfo.isUsed(end.getName());
			if (isStartUsed && isEndUsed) {
				return varInfo;
			}
			PlanVarInfo.Builder builder = varInfo.toBuilder();
			if (!isStartUsed) {
				builder.markAsUsed(start.getName());
			}
			if (!isEndUsed) {
				builder.markAsUsed(end.getName());
			}
			return builder.build();
		}

		@Override
		protected PlanNode transform(final ScanNode theNode) {
			ScanNode.ScanNodeBuilder aBuilder = theNode.toBuilder();

			// 1. validate terms against active graph and drasator default graph.
			PlanNodeBuilder<?> aTmpBuilder = validateSubjectAndContext(aBuilder);
			// validateSubjectAndContext returns an empty node's builder instead of the scan
			// builder when the scan cannot match, and that case is detected by type.
			if (! (aTmpBuilder instanceof ScanNode.ScanNodeBuilder)) {
				return aTmpBuilder.build();
			}

			aTmpBuilder = checkContextVarAgainstActiveGraph(aBuilder);
			if (! (aTmpBuilder instanceof ScanNode.ScanNodeBuilder)) {
				return aTmpBuilder.build();
			}
			// The builder may have been changed here (default-graph context reset), so it is
			// reassigned from the result.
			aBuilder = (ScanNode.ScanNodeBuilder) aTmpBuilder;

			// 2. check if we access requested scan node only with a single context
			boolean aSingleContext = isOnlyContext(aBuilder);

			// 3. get all possible orders and cost for each sort type
			IntObjectMap<IndexOrder> aSortToOrders =
			        getSortTypesToIndexOrdersMap(aBuilder, new ScopedDataset(mContext.getCachedActiveGraph().getQueryDataset(), theNode.getScope()), aSingleContext);

			// 4. set initial index order and sort types
			SortType aInitialSortType = toSortType(aSortToOrders.keys());
			// If the map ended up with no entries, getMinimalOrder falls back to SPOC or SPO, so
			// the assert holds for that case.
			IndexOrder aOrder = getMinimalOrder(aSortToOrders.values());
			assert aOrder != null;
			return aBuilder.order(aOrder) //set initial index order
			        .sortTypes(aSortToOrders) // all possible orders
			        .sortType(aInitialSortType) // initial sort type from required order
			        .build();
		}

		private IndexOrder getMinimalOrder(final ObjectContainer<IndexOrder> theValues) {
			// choose the order with the smallest arity, falling back to a full order when none is possible
			if (theValues.isEmpty()) {
				//prefer spoc order when the index has it, otherwise take spo
				return mContext.getReader().getOrders().contains(IndexOrder.SPOC) ? IndexOrder.SPOC : IndexOrder.SPO;
			}
			// Keeps an order only when its arity is strictly smaller, so on ties the first one in
			// iteration order wins.
			IndexOrder aMinOrder = null;
			for (ObjectCursor<IndexOrder> aCursor : theValues) {
				aMinOrder = aMinOrder == null || aMinOrder.getArity() > aCursor.value.getArity() ? aCursor.value : aMinOrder;
			}
			return aMinOrder;
		}

		private SortType toSortType(final IntCollection theKeys) {
			if (theKeys.isEmpty()) {
				return SortType.UNSORTED;
			}
			// A single key, including the -1 key stored when the unsorted choice is cheapest, goes
			// to the int overload; several keys go as an array.
			if (theKeys.size() == 1) {
				return SortType.by(theKeys.iterator().next().value);
			}
			else {
				return SortType.by(theKeys.toArray());
			}
		}

		private PlanNodeBuilder<?> validateSubjectAndContext(final ScanNode.ScanNodeBuilder theBuilder) {
			QueryTerm aSubject = theBuilder.getSubject();
			QueryTerm aContext = theBuilder.getContext();
			// a constant subject or context must be a resource
			if ((aSubject.isConstant() && !(aSubject.getValue().value() instanceof Resource))
			    || (aContext != null && aContext.isConstant() && !(aContext.getValue().value() instanceof Resource))) {
				// A constant subject or context that is a literal cannot match any statement; the
				// decision goes in the inherited reuse field.
				mReuseFunction = ReuseDecisionFunctions.NEVER_REUSE;
				return createEmpty().toBuilder();
			}
			return theBuilder;
		}

		private PlanNodeBuilder<?> checkContextVarAgainstActiveGraph(final ScanNode.ScanNodeBuilder theBuilder) {

			final QueryDataset aQueryDataset = mContext.getCachedActiveGraph().getQueryDataset();
			QueryDataset.Scope scope = theBuilder.getScope();
			QueryTerm cxt = theBuilder.getContext();

			boolean cxtConst = Expressions.isConstant(cxt);
			Resource cxtRes = cxtConst ? (Resource) cxt.getValue().value() : null;
			// True only for a constant context that is the default graph; a variable context is
			// never treated as default.
			boolean isDefault = cxtConst && Values.isDefaultGraph(cxtRes);

			// 1. if no statement in graph, return empty
			if (
			    (!cxtConst && mContext.getCachedActiveGraph().isEmpty(scope, cxt, mContext.getReader().getMappings()))
					|| (cxtConst && !QueryDataset.containsGraph(aQueryDataset, scope, cxtRes))) {
				mReuseFunction = ReuseDecisionFunctions.NEVER_REUSE;
				return createEmpty().toBuilder();
			}
			// 2. verify term is available if in dataset:from-named.
			if (scope == QueryDataset.Scope.Named && mSingleContext == -1L
			    && !isDefault && !aQueryDataset.containsNamedGraph(Contexts.DEFAULT)) {
				mReuseFunction = ReuseDecisionFunctions.REUSE_IF_NO_CONTEXTS;
				return createEmpty().toBuilder();
			}
			// 3. if graph constant is default drasator graph, reset to no specific context
			if (isDefault && cxt.getIndex() != -1) {
				theBuilder.context(Expressions.constant(cxtRes, -1L));
			}
			return theBuilder;
		}

		/**
		 * Find a map of sort positions to required index orders for scan node.
		 *
		 * @return a map of sort positions to index orders
		 */
		private IntObjectMap<IndexOrder> getSortTypesToIndexOrdersMap(final ScanNode.ScanNodeBuilder theBuilder,
		                                                              final ScopedDataset theScopedDataset,
		                                                              final boolean theSingleContext) {
			// Maps each sort key to its candidate orders; key -1 holds the orders that give no
			// sort.
			IntObjectMap<List<IndexOrder>> aSortToOrders = PlanUtil.getPossibleSortType(getIndexOrders(),
			                                                                   theBuilder.getSubject(),
			                                                                   theBuilder.getPredicate(),
			                                                                   theBuilder.getObject(),
			                                                                   theBuilder.getContext(),
			                                                                   theScopedDataset,
			                                                                   theSingleContext,
			                                                                   mVarInfo);
			IntObjectMap<IndexOrder> aSortToOrder = new IntObjectScatterMap<>(2);
			IndexOrderCost aCheapest = null;
			IndexOrderCost aUnsorted = null;

			// Per-key costs are collected only when several keys compete and the scan is not
			// single-context; otherwise no pruning happens below.
			List<IndexOrderCost> aOrderCosts = aSortToOrders.size() > 1 && !theSingleContext ? Lists.newArrayListWithCapacity(aSortToOrder.size()) : null;

			for (IntObjectCursor<List<IndexOrder>> aCursor : aSortToOrders) {
				IndexOrderCost aOrderCost = getCheapestOrder(theBuilder, aCursor.value);
				// The unsorted candidate is held aside and enters the map only if it wins below.
				if (aCursor.key == -1) {
					aOrderCost.sortKey = aCursor.key;
					aUnsorted = aOrderCost;
				}
				else {
					if (aCheapest == null || aOrderCost.cost < aCheapest.cost) {
						aCheapest = aOrderCost;
					}
					aSortToOrder.put(aCursor.key, aOrderCost.order);
					if (aOrderCosts != null) {
						aOrderCost.sortKey = aCursor.key;
						aOrderCosts.add(aOrderCost);
					}
				}
			}
			// For example, with sorted keys costing 10 and 15 and unsorted 8, key -1 is added with
			// its order and both sorted entries stay.
			if (aCheapest == null || aUnsorted != null && aUnsorted.cost < aCheapest.cost) {
				aCheapest = aUnsorted;
				aSortToOrder.put(aCheapest.sortKey, aCheapest.order);
			}

			final IndexOrderCost aCheapestOrder = aCheapest;
			if (aOrderCosts != null) {
				// Builds a node carrying the cheapest order's cardinality and cost to price it
				// plus a sort; this also writes those values into the shared builder.
				double aCheapestWithSort = Costs.costWithSort( theBuilder.cardinality(aCheapestOrder.cardinality).cost(aCheapestOrder.cost).build());
				aOrderCosts.forEach(oc -> {
					// For example, if the cheapest costs 25 with sorting, a key costing 30 is
					// removed and one costing 20 stays; the cheapest key itself is never removed.
					if (oc.sortKey != aCheapestOrder.sortKey && oc.cost > aCheapestWithSort) {
						aSortToOrder.remove(oc.sortKey);
					}
				});
			}

			return aSortToOrder;
		}

		private IndexOrderCost getCheapestOrder(final ScanNode.ScanNodeBuilder theBuilder, final List<IndexOrder> theOrders) {
			// Infinite starting cost plus the null-order check make the first order win initially.
			IndexOrderCost aCheapest = new IndexOrderCost(null, Cardinality.UNKNOWN, Double.POSITIVE_INFINITY);

			// Cardinality cache indexed by getArity(). Only the slot for the builder's current
			// order kind starts with its known cardinality; the others are UNKNOWN until costed.
			Cardinality[] aCardinalities = new Cardinality[] {theBuilder.getOrder().isTernary() ? theBuilder.getCardinality() : Cardinality.UNKNOWN, theBuilder.getOrder().isBinary() ? theBuilder.getCardinality() : Cardinality.UNKNOWN, theBuilder.getOrder().isUnary() ? theBuilder.getCardinality() : Cardinality.UNKNOWN, theBuilder.getOrder().isContext() ? theBuilder.getCardinality() : Cardinality.UNKNOWN};
			Costs aCoster = mContext.getCosts();
			for (IndexOrder aOrder : theOrders) {
				Cardinality aCardinality = aCardinalities[aOrder.getArity()];
				//set scan cost
				ScanNode aScan = theBuilder.order(aOrder).build();
				aCoster.costOf(aScan.setCardinality(aCardinality));

				double aCost = aScan.getCost();
				// add small penalty for context-first orders when there are alternatives
				if (theOrders.size() > 1 && aOrder.isContextFirst()) {
					aCost = aCost + 0.1;
				}
				theBuilder.cost(aCost);
				// Later orders of the same arity reuse this estimated cardinality instead of
				// UNKNOWN.
				aCardinalities[aOrder.getArity()] = aScan.getCardinality();
				// Strict comparison keeps the earlier order on equal cost.
				if (aCheapest.order == null || aCost < aCheapest.cost) {
					aCheapest.order = aOrder;
					aCheapest.cardinality = aScan.getCardinality();
					aCheapest.cost = aCost;
				}
			}

			return aCheapest;
		}

		/**
		 * sortKey stays -1 unless set for the unsorted entry or for pruning.
		 */
		private static final class IndexOrderCost {
			int sortKey = -1;
			IndexOrder order;
			Cardinality cardinality;
			double cost;

			IndexOrderCost(final IndexOrder theOrder, final Cardinality theCardinality, final double theCost) {
				order = theOrder;
				cardinality = theCardinality;
				cost = theCost;
			}
		}

		/**
		 * Is this plan node for a scan with only one context possible
		 *
		 * @return true if only one context
		 */
		boolean isOnlyContext(final ScanNode.ScanNodeBuilder theBuilder) {
			// A missing or variable context yields -1, and ID.isWildcard decides whether that can
			// match mSingleContext.
			long aContext = theBuilder.getContext() != null && theBuilder.getContext().isConstant() ? theBuilder.getContext().getIndex() : -1;
			return !ID.isWildcard(aContext) && mSingleContext == aContext;
		}

		private Iterable<IndexOrder> getIndexOrders() {
			IndexReader aReader = mContext.getReader();
			// when the index has no P or PC order, add the binary and unary prefixes of the ternary orders
			if (!aReader.getOrders().contains(IndexOrder.P)
			    && !aReader.getOrders().contains(IndexOrder.PC)
			    && !mStrictMultiplicity) {
				Set<IndexOrder> aOrders = Sets.newEnumSet(aReader.getOrders(), IndexOrder.class);
				final boolean aSingleGraph = aReader.hasSingleContext();
				aReader.getOrders().stream().filter(IndexOrder::isTernary).forEach(theOrder -> {
					IndexOrder aBinary = IndexOrders.getBinaryPrefix(theOrder);
					IndexOrder aUnary = IndexOrders.getUnaryPrefix(theOrder);
					// On a single-graph reader, prefixes of orders not starting with the context
					// are made context-first and then flipped.
					if (!theOrder.isContextFirst() && aSingleGraph) {
						// single graph: add the context-flipped versions of the context-first prefixes
						aOrders.add(IndexOrders.makeContextFirst(aBinary).flipContext());
						aOrders.add(IndexOrders.makeContextFirst(aUnary).flipContext());
					}
					else {
						// add the binary prefix unless it is one of the ignored orders
						if (!INDEXES_TO_IGNORE.contains(aBinary)) {
							aOrders.add(aBinary);
						}
						// always add unary
						aOrders.add(aUnary);
					}
				});
				// always add the context order
				aOrders.add(IndexOrder.C);
				return aOrders;
			}
			// Otherwise the reader's own orders are used unchanged.
			return aReader.getOrders();
		}
	}
}
