/*
 * Decides whether two query plan trees are isomorphic: they must have the same shape and node
 * kinds, while variables may carry different integer ids as long as a one-to-one renaming links
 * them. The public entry creates a fresh NodeIso, which collapses scopes in both trees and then
 * visits the second tree, while a cursor field tracks the matching node in the first tree. All
 * checks share one boolean result flag and one bidirectional map from first-tree variable ids to
 * second-tree ids, and once the flag turns false most checks stop early. Filter, order, bind and
 * aggregate expressions are compared by an inner expression visitor that reads and writes the same
 * flag and map, and it re-enters the plan comparison for EXISTS subplans. Where children or terms
 * may appear in any order, matching is greedy: each candidate is tried, and after a failed try the
 * map is restored from a snapshot.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServiceJoinPlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.optimizer.ScopeCollapse;
import com.selrobex.drasator.plan.update.AddPlanNode;
import com.selrobex.drasator.plan.update.ClearPlanNode;
import com.selrobex.drasator.plan.update.CopyPlanNode;
import com.selrobex.drasator.plan.update.CreatePlanNode;
import com.selrobex.drasator.plan.update.DeleteDataPlanNode;
import com.selrobex.drasator.plan.update.InsertDataPlanNode;
import com.selrobex.drasator.plan.update.LoadPlanNode;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.MovePlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNode;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;
import com.drasator.stark.BNode;
import com.drasator.stark.Graphs;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import shadow.com.google.common.google.common.collect.BiMap;
import shadow.com.google.common.google.common.collect.FluentIterable;
import shadow.com.google.common.google.common.collect.HashBiMap;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Utility for testing a pair of plan node trees for Isomorphism
 * 
 */
public final class PlanNodeIsomorphism {

	/**
	 * Each call uses a new NodeIso, so the variable map starts empty and the flag starts true. The
	 * second argument is the tree that is visited, and the first is followed by the cursor.
	 */
	public static boolean isIsomorphic(final PlanNode theNode, final PlanNode thePlanNode) {
		return new NodeIso().isomorphic(theNode, thePlanNode);
	}

	/**
	 * Visits nodes of the second tree while mCurr holds the node at the same position in the first
	 * tree. Each step moves the cursor into a child and puts it back afterwards, so the parent can
	 * go on to its next child.
	 */
	private static final class NodeIso extends BasePlanNodeVisitor {

		/**
		 * Maps variable ids of the first tree to ids of the second, and being a BiMap keeps the
		 * renaming one-to-one in both directions. It is shared with nested comparisons, so EXISTS,
		 * service and update bodies must agree with the outer variables.
		 */
		private final BiMap<Integer, Integer> mMapping = HashBiMap.create();
		
		/**
		 * ExprIso is an inner class, so it shares this instance's flag and map.
		 */
		private final ExprIso mExprChecker = new ExprIso();

		private PlanNode mCurr;

		/**
		 * Sticky result. abort sets it false; the retry loops set it back to true when they
		 * restore a map snapshot, and the equality-only visits assign it directly.
		 */
		private boolean mIso = true;

		public NodeIso() {
		}

		/**
		 * Null on both sides counts as a match, which lets optional parts such as a missing insert
		 * or where clause compare cleanly. The class check runs on the uncollapsed inputs, and
		 * both trees are collapsed before the walk. The flag and map are not reset here, so
		 * recursive calls from the service, modify, update sequence and EXISTS handling add to the
		 * same state, and the returned value reflects everything compared so far.
		 */
		public boolean isomorphic(PlanNode theNode, PlanNode theOtherNode) {
			if (theNode == null && theOtherNode == null) {
				return true;
			}
			else if (theNode != null && theOtherNode == null || theNode == null && theOtherNode != null) {
				return false;
			}
			else if (sameType(theNode, theOtherNode)) {
				final PlanNode aFirst = ScopeCollapse.collapse(theNode);
				final PlanNode aSecond = ScopeCollapse.collapse(theOtherNode);
				
				// The cursor is overwritten here, so callers that reach this method in the middle
				// of a walk save and restore mCurr themselves, as the service and EXISTS visits
				// do.
				mCurr = aFirst;
				aSecond.accept(this);
			}
			else {
				mIso = false;
			}

			return mIso;
		}

		private static boolean sameType(final PlanNode theNode, final PlanNode theOtherNode) {
			return theNode.getClass().equals(theOtherNode.getClass());
		}

		/**
		 * Returns false so callers can write return abort() inside boolean checks.
		 */
		private boolean abort() {
			mIso = false;
			return mIso;
		}

		private boolean isIsomorphic() {
			return mIso;
		}

		/**
		 * Compares the class of the visited second-tree node with the cursor node. Equal classes
		 * are also what make the later casts of mCurr in the visit methods valid.
		 */
		private boolean assertType(final PlanNode theNode) {
			if (!sameType(theNode, mCurr)) {
				abort();
				return false;
			}
			
			return true;
		}

		@Override
		public void unaryVisit(final UnaryPlanNode theNode) {
			if (!assertType(theNode)) {
				return;
			}

			unaryIso(theNode);
		}

		@Override
		protected void naryVisit(final NaryPlanNode theNode) {
			if (!assertType(theNode)) {
				return;
			}
			
			naryIso(theNode);
		}

		@Override
		public void binaryVisit(final BinaryPlanNode theNode) {
			if (!assertType(theNode)) {
				return;
			}
			binaryIso(theNode);
		}

		/**
		 * Expects mCurr to be a UnaryPlanNode, which callers establish through a type check. Moves
		 * the cursor to the first tree's argument, visits the second tree's argument, then
		 * restores the cursor and reports the flag.
		 */
		private boolean unaryIso(final UnaryPlanNode theNode) {
			final PlanNode aOldNode = mCurr;
			mCurr = ((UnaryPlanNode) mCurr).getArg();

			theNode.getArg().accept(this);

			mCurr = aOldNode;
			return isIsomorphic();
		}

		/**
		 * Left sides are compared before right sides, and the right pass is skipped once the left
		 * fails. Sides are never swapped here, which is why minus keeps its operand order.
		 */
		private boolean binaryIso(BinaryPlanNode theNode) {
			final PlanNode aOldNode = mCurr;
			mCurr = ((BinaryPlanNode) mCurr).getLeft();

			theNode.getLeft().accept(this);

			mCurr = aOldNode;

			if (!isIsomorphic()) {
				return false;
			}

			mCurr = ((BinaryPlanNode) mCurr).getRight();
			theNode.getRight().accept(this);

			mCurr = aOldNode;

			return isIsomorphic();
		}
		
		/**
		 * Pairs each child of the first node with an unused child of the second, so child order
		 * does not matter. For first children [A, B] and second children [B', A'], A against B'
		 * fails and the flag and map are rolled back. A against A' then succeeds and A' is
		 * removed, and finally B meets B'. A pairing once made is kept, and later children do not
		 * reopen it.
		 */
		private boolean naryIso(NaryPlanNode theNode) {
			final PlanNode aOldNode = mCurr;
			
			final NaryPlanNode aCurrNary = (NaryPlanNode) mCurr;
			if (aCurrNary.getChildNodes().size() != theNode.getChildNodes().size()) {
				abort();
				return false;
			}

			final List<PlanNode> aChildren = Lists.newArrayList(theNode.getChildNodes());
			// The snapshot holds the mappings agreed so far. Each successful pairing folds its new
			// entries into it, so later rollbacks do not lose them.
			final BiMap<Integer, Integer> aMappings = HashBiMap.create(mMapping);
			for (final PlanNode aChild : aCurrNary.getChildNodes()) {
				mCurr = aChild;

				for (final Iterator<PlanNode> aIter = aChildren.iterator(); aIter.hasNext();) {
					final PlanNode aNode = aIter.next();
					aNode.accept(this);
					// A failure on the last remaining candidate is not rolled back, so the flag
					// stays false for the check below.
					if (!isIsomorphic() && aIter.hasNext()) {
						mIso = true;
						// try again
						mMapping.clear();
						mMapping.putAll(aMappings);
					}
					else if (isIsomorphic()) {
						// remove it so we don't match it again and move onto the next one
						aIter.remove();
						// now update the mappings with the ones we found
						aMappings.putAll(mMapping);
						break;
					}
				}

				if (!isIsomorphic()) {
					// if one child has no match, the nodes are not isomorphic
					mCurr = aOldNode;
					return false;
				}
			}

			mCurr = aOldNode;

			return isIsomorphic();
		}
		
		@Override
		public void visit(final ScopeNode theNode) {
			if (!assertType(theNode)) {
				return;
			}
			
			naryIso(theNode);
		}
		
		@Override
		public void visit(final UnionPlanNode theNode) {
			naryVisit(theNode);
		}

		@Override
		public void visit(final NaryJoinPlanNode theNode) {
			naryVisit(theNode);

            if (!isIsomorphic()) {
            }
		}

		/**
		 * For joins that are not outer, a failed comparison is retried with the second join's
		 * sides swapped, so A JOIN B can match B' JOIN A'. The map is first rolled back to its
		 * state before the first attempt, so entries from the failed pass cannot block the swapped
		 * one. The retry also needs the cursor to be a join of the same class; otherwise the
		 * failure stands.
		 */
		@Override
		public void visitJoin(JoinPlanNode theNode) {
			final BiMap<Integer, Integer> aMappings = HashBiMap.create(mMapping);
			super.visitJoin(theNode);

			//for outer joins, left and right are not commutative
			//or allowed to be permuted, so skip all that permutation checking since will we disallow it
			if (!isIsomorphic() && !theNode.isOuter() && sameType(theNode, mCurr)) {
				mIso = true;
				mMapping.clear();
				mMapping.putAll(aMappings);
				
				final PlanNode aOldNode = mCurr;
				mCurr = ((BinaryPlanNode) mCurr).getLeft();

				theNode.getRight().accept(this);

				if (!isIsomorphic()) {
					mCurr = aOldNode;
					return;
				}

				// Uses aOldNode because mCurr was moved to the left side and has not been restored
				// yet.
				mCurr = ((BinaryPlanNode) aOldNode).getRight();
				theNode.getLeft().accept(this);

				mCurr = aOldNode;
			}
		}

		/**
		 * Subject, predicate, object and context are mapped position by position, so a variable in
		 * subject position can only match a variable in subject position. Constants must have
		 * equal values, and the scan orders must be equal.
		 */
		@Override
		public void visit(final ScanNode theNode) {
			if (!(mCurr instanceof ScanNode && isIsomorphic())) {
				abort();
			}
			else {
				final ScanNode aNode = (ScanNode) mCurr;

				if (!(map(aNode.getSubject(), theNode.getSubject()) && map(aNode.getPredicate(), theNode.getPredicate()) && map(aNode.getObject(), theNode.getObject()) && map(aNode.getContext(), theNode.getContext()))) {
					abort();
				}

				if ((!aNode.getOrder().equals(theNode.getOrder()))) {
					abort();
				}
			}
		}
		
		/**
		 * The child is compared first, then the grouping variables as an unordered set. Aggregates
		 * must have the same count. Each first-tree aggregate variable must pair with an unused
		 * second-tree variable that maps to it and whose expression matches; candidates are tried
		 * greedily with a rollback between tries.
		 */
		@Override
		public void visit(GroupPlanNode theNode) {
			if (!assertType(theNode)) {
				return;
			}
			
			final GroupPlanNode aNode = (GroupPlanNode) mCurr;
			
			if (unaryIso(theNode)) {
				if (!map(aNode.getGroupVars(), theNode.getGroupVars())) {
					abort();
				}
				else {
					if (aNode.getAggregates().size() != theNode.getAggregates().size()) {
						abort();
						return;
					}
					
					final Set<Integer> aOtherVars = Sets.newHashSet(theNode.getAggregates().keySet());
					
					final BiMap<Integer, Integer> aMappings = HashBiMap.create(mMapping);
					for (int aVar : aNode.getAggregates().keySet()) {
						boolean aFound = false;
						for (final Iterator<Integer> aIter = aOtherVars.iterator(); aIter.hasNext();) {
							final int aOtherVar = aIter.next();
							if (map(aVar, aOtherVar) && mExprChecker.check(aNode.getAggregates().get(aVar), theNode.getAggregates().get(aOtherVar))) {
								aFound = true;
								aIter.remove();
								
								aMappings.putAll(mMapping);
								break;
							}
							else {
								// The flag is reset because map or the expression check may have
								// set it false, and the map goes back to the snapshot before the
								// next candidate.
								mIso = true;
								// try again
								mMapping.clear();
								mMapping.putAll(aMappings);
							}
						}
						
						if (!aFound) {
							abort();
							return;
						}
					}
				}
			}
		}
		
		@Override
		public void visit(final ProjectionPlanNode theNode) {
			if (!assertType(theNode)) {
				return;
			}
			
			final ProjectionPlanNode aNode = (ProjectionPlanNode) mCurr;
			
			// Projected variables are compared as unordered collections after the child matches.
			if (unaryIso(theNode)) {				
				if (!map(aNode.getProjection().getProjectedVariables(), theNode.getProjection().getProjectedVariables())) {
					abort();
				}
			}
		}
		
		@Override
		public void visit(final FilterPlanNode theNode) {
			if (!assertType(theNode)) {
				return;
			}
			
			final FilterPlanNode aFilterPlanNode = (FilterPlanNode) mCurr;
			// The constraint is compared before the child, so variables first seen in the filter
			// fix the mapping that the child must then follow.
			mExprChecker.check(aFilterPlanNode.getConstraint(), theNode.getConstraint());

			if (isIsomorphic()) {
				unaryIso(theNode);
			}
		}

		@Override
		protected void defaultVisit(final PlanNode theNode) {
			assertType(theNode);
		}
		
		@Override
		public void visit(SortPlanNode theNode) {
			// After the base handling, sort keys are compared in order, so both the number of keys
			// and their positions must match under the variable map.
			super.visit(theNode);
			
			if (!sortIso(mCurr.getSortType(), theNode.getSortType())) {
				abort();
			}
		}
		
		private boolean sortIso(final SortType theCurrSort, final SortType theOtherSort) {
			if (theCurrSort.getSortKeys().size() != theOtherSort.getSortKeys().size()) {
				return false;
			}
			
			// The two iterators advance together, and the size check above keeps the second from
			// running out.
			for (final Iterator<Integer> aIter = theCurrSort.getSortKeys().iterator(), aOtherIter = theOtherSort.getSortKeys().iterator(); aIter.hasNext(); ) {
				if (!map(aIter.next(), aOtherIter.next())) {
					return false;
				}
			}
			
			return true;			
		}
		
		@Override
		public void visit(SlicePlanNode theNode) {
			super.visit(theNode);
			
			if (!isIsomorphic()) {
				return;
			}
			
			// Limit and offset must be equal; they take no part in the variable mapping.
			final SlicePlanNode aNode = (SlicePlanNode) mCurr;
			
			if (theNode.getLimit() != aNode.getLimit() || theNode.getOffset() != aNode.getOffset()) {
				abort();
			}
		}
		
		/**
		 * The query classes and silent flags must agree. When both queries are plan-body queries,
		 * their bodies are compared recursively with the same variable map; any other query kind
		 * is compared by equals. The finally block restores the cursor because the recursive call
		 * overwrites it.
		 */
		@Override
		public void visit(ServicePlanNode theNode) {
			if (!assertType(theNode)) {
				return;
			}
			
			final ServicePlanNode aNode = (ServicePlanNode) mCurr;			
			final PlanNode aOldNode = mCurr;
			try {
				if (!aNode.getQuery().getClass().equals(theNode.getQuery().getClass()) || aNode.isSilent() != theNode.isSilent()) {				
					abort();
				}
				
				if (aNode.getQuery() instanceof PlanNodeBodyServiceQuery && theNode.getQuery() instanceof PlanNodeBodyServiceQuery) {
					if (!isomorphic(((PlanNodeBodyServiceQuery) aNode.getQuery()).body(), ((PlanNodeBodyServiceQuery) theNode.getQuery()).body())) {
						abort();
					}
				}
				else if (!aNode.getQuery().equals(theNode.getQuery())) {
					abort();
				}
			}
			finally {
				mCurr = aOldNode;
			}							
		}
		
		@Override
		public void visit(ServiceJoinPlanNode theNode) {
			unaryVisit(theNode);
			if (!isIsomorphic()) {
				return;
			}

			final PlanNode aOldNode = mCurr;
			final Iterator<? extends PlanNode> aIter = ((ServiceJoinPlanNode) mCurr).getServiceNodes().iterator();
			final Iterator<? extends PlanNode> aOtherIter = theNode.getServiceNodes().iterator();
			while (isIsomorphic() && aIter.hasNext() && aOtherIter.hasNext()) {
				mCurr = aIter.next();
				aOtherIter.next().accept(this);
			}
			mCurr = aOldNode;

			if (aIter.hasNext() || aOtherIter.hasNext()) {
				abort();
			}
		}

		@Override
		public void visit(ReasoningPlanNode theNode) {
			// Decided by equals alone, with no variable renaming.
			mIso = mCurr.equals(theNode);
		}
		
		/**
		 * After the type check and the base handling, the path subtree is compared as a plan of
		 * its own. Then the context, start and end terms are mapped, and the minimum lengths must
		 * be equal.
		 */
		@Override
		public void visit(PropertyPathPlanNode theNode) {
			if (!assertType(theNode)) {
				abort();
				return;
			}
			
			super.visit(theNode);
			
			final PropertyPathPlanNode aPath = (PropertyPathPlanNode) mCurr;
			
			final PlanNode aOldNode = mCurr;
			mCurr = aPath.getPath();
			theNode.getPath().accept(this);
			mCurr = aOldNode;
			
			if (isIsomorphic() && !(map(aPath.getContext(), theNode.getContext()) &&
								  map(aPath.getPathStart(), theNode.getPathStart()) &&
								  map(aPath.getPathEnd(), theNode.getPathEnd()) &&
								  aPath.getMinLength() == theNode.getMinLength()))				
			{
				abort();
			}			
		}
		
		/**
		 * Order entries are compared by position. Entries that are not equal must have the same
		 * direction and expressions that match under the variable map; a direction mismatch
		 * aborts.
		 */
		@Override
		public void visit(OrderPlanNode theNode) {
			super.visit(theNode);
			
			if (isIsomorphic()) {
				final OrderPlanNode aNode = (OrderPlanNode) mCurr;

				if (theNode.getOrder().size() != aNode.getOrder().size()) {
					abort();
					return;
				}
				
				for (int i = 0; i < theNode.getOrder().size(); i++) {
					final OrderBy aOrderBy = aNode.getOrder().get(i);
					final OrderBy aOther = theNode.getOrder().get(i);
					if (!aOrderBy.equals(aOther)) {
						// handle the ordering of the ascending/descending and then the expression
						
						if ((aOrderBy.isAscending() && aOther.isAscending()) || (!aOrderBy.isAscending() && !aOther.isAscending())) {
							mExprChecker.check(aOrderBy.getExpression(), aOther.getExpression());
							
							if (!isIsomorphic()) {
								abort();
								return;
							}
						}
						else {
							abort();
							return;
						}
					}
				}				
			}
		}

		/**
		 * Move, load, create, copy, clear and add nodes are likewise compared by equals only.
		 */
		@Override
		public void visit(MovePlanNode theNode) {
			mIso = mCurr.equals(theNode);
		}

		/**
		 * The dataset must be equal. The insert, delete and where parts are compared as separate
		 * plans through isomorphic, where both being null counts as a match, and all three share
		 * the variable map.
		 */
		@Override
		public void visit(ModifyPlanNode theNode) {
			final ModifyPlanNode aNode = (ModifyPlanNode) mCurr;
			if (!aNode.getDataset().equals(theNode.getDataset())) {
				abort();
				return;
			}
			
			if (!(isomorphic(aNode.getInsert(), theNode.getInsert()) && isomorphic(aNode.getDelete(), theNode.getDelete()) && isomorphic(aNode.getWhere(), theNode.getWhere()))) {
				abort();
			}
		}

		/**
		 * Uses binaryIso without the swap retry, so the left and right operands must match in
		 * order.
		 */
		@Override
		public void visit(MinusPlanNode theNode) {
			if (!assertType(theNode)) {
				return;
			}
			
			binaryIso(theNode);
		}

		@Override
		public void visit(LoadPlanNode theNode) {
			mIso = mCurr.equals(theNode);
		}

		@Override
		public void visit(InsertDataPlanNode theNode) {
			super.visit(theNode);
			
			final InsertDataPlanNode aNode = (InsertDataPlanNode) mCurr;
			// Graphs.isomorphic compares the data graphs on its own, without the variable map.
			if (!Graphs.isomorphic(theNode.getGraph(), aNode.getGraph())) {
				abort();				
			}			
		}

		/**
		 * The describe strategy must be equal before the child is compared.
		 */
		@Override
		public void visit(DescribePlanNode theNode) {
			super.visit(theNode);
			
			final DescribePlanNode aNode = (DescribePlanNode) mCurr;
			if (!aNode.getDescribeStrategy().equals(theNode.getDescribeStrategy())) {
				abort();
			}
			
			if (isIsomorphic()) {
				unaryIso(theNode);
			}
		}

		@Override
		public void visit(DeleteDataPlanNode theNode) {
			super.visit(theNode);
			
			final DeleteDataPlanNode aNode = (DeleteDataPlanNode) mCurr;
			if (!Graphs.isomorphic(theNode.getGraph(), aNode.getGraph())) {
				abort();
			}		
		}

		@Override
		public void visit(CreatePlanNode theNode) {
			mIso = mCurr.equals(theNode);
		}

		@Override
		public void visit(CopyPlanNode theNode) {
			mIso = mCurr.equals(theNode);
		}

		@Override
		public void visit(ClearPlanNode theNode) {
			mIso = mCurr.equals(theNode);
		}
		
		/**
		 * Binding variables are paired by rank: both key sets are sorted, and the nth smallest key
		 * on one side meets the nth smallest on the other. For first keys {3, 7} and second keys
		 * {12, 5}, 3 pairs with 5 and 7 with 12, and each pair's expressions must then match.
		 */
		@Override
		public void visit(BindPlanNode theNode) {
			super.visit(theNode);
			
			if (isIsomorphic()) {
				final Map<Integer, Expression> aBindings = ((BindPlanNode) mCurr).getBindings();
				final Map<Integer, Expression> aOtherBindings = theNode.getBindings();
				
				if (aBindings.size() != aOtherBindings.size()) {
					abort();
					return;
				}
				
				final Set<Integer> aBindingsKeys = FluentIterable.from(aBindings.keySet()).toSortedSet(Comparator.<Integer>naturalOrder());
				final Iterator<Integer> aOtherBindingsKeys = FluentIterable.from(aOtherBindings.keySet()).toSortedSet(Comparator.<Integer>naturalOrder()).iterator();
				
				for (int aVar : aBindingsKeys) {
					// The size check above guarantees the second iterator has a key for every
					// first key.
					final int aOtherVar = aOtherBindingsKeys.next();
					
					if (map(aVar, aOtherVar)) {
						mExprChecker.check(aBindings.get(aVar), aOtherBindings.get(aOtherVar));
					}
					
					if (!isIsomorphic()) {
						abort();
						break;						
					}
				}
			}
		}

		@Override
		public void visit(AddPlanNode theNode) {
			mIso = mCurr.equals(theNode);
		}

		/**
		 * Rows are matched as an unordered collection with the same greedy rollback scheme used
		 * for nary children. Within each row, the individual bindings are also matched in any
		 * order by iso.
		 */
		@Override
		public void visit(ValuesPlanNode theNode) {
			super.visit(theNode);
			if (isIsomorphic()) {
				final ValuesPlanNode aCurr = (ValuesPlanNode) mCurr;
				
				if (theNode.getBindings().size() != aCurr.getBindings().size()) {
					abort();
					return;
				}
				
				final List<ValuesPlanNode.Bindings> aBindings = Lists.newArrayList(theNode.getBindings());
				
				final BiMap<Integer, Integer> aMappings = HashBiMap.create(mMapping);
				for (final ValuesPlanNode.Bindings aCurrBinding : aCurr.getBindings()) {
					boolean aFound = false;
					for (final Iterator<ValuesPlanNode.Bindings> aIter = aBindings.iterator(); aIter.hasNext(); ) {
						final ValuesPlanNode.Bindings aBinding = aIter.next();
						if (iso(aCurrBinding, aBinding)) {
							aFound = true;
							// remove it so we don't match it again and move onto the next one
							aIter.remove();
							
							// now update the mappings with the ones we found
							aMappings.putAll(mMapping);
							
							break;
						}
						else {
							mIso = true;
							// try again
							mMapping.clear();
							mMapping.putAll(aMappings);						
						}					
					}
					
					if (!aFound) {
						abort();
						return;
					}
				}
			}
		}
		
		/**
		 * The flag is reset after every failed try, including the last one. A false return
		 * therefore leaves the flag true, and the calling loop decides whether to abort.
		 */
		private boolean iso(final ValuesPlanNode.Bindings theCurrBindings, final ValuesPlanNode.Bindings theBindings) {									
			final Set<ValuesPlanNode.Binding> aOtherVars = Sets.newHashSet(theBindings);

			final BiMap<Integer, Integer> aMappings = HashBiMap.create(mMapping);

			for (final ValuesPlanNode.Binding aCurrBinding : theCurrBindings) {
				boolean aFound = false;
				for (final Iterator<ValuesPlanNode.Binding> aIter = aOtherVars.iterator(); aIter.hasNext();) {
					final ValuesPlanNode.Binding aBinding = aIter.next();
					if (iso(aCurrBinding, aBinding)) {
						aFound = true;
						aIter.remove();

						aMappings.putAll(mMapping);
						break;
					}
					else {
						mIso = true;
						// try again
						mMapping.clear();
						mMapping.putAll(aMappings);						
					}
				}

				if (!aFound) {
					return false;
				}
			}

			return true;
		}

		/**
		 * A binding matches when its variable maps and its value passes the value test. A failure
		 * also aborts, so the flag records it until the caller resets it.
		 */
		private boolean iso(final ValuesPlanNode.Binding theCurrBinding, final ValuesPlanNode.Binding theBinding) {
			if (!map(theCurrBinding.getVariable(), theBinding.getVariable()) || !iso(theCurrBinding.getValue(), theBinding.getValue())) {
				abort();
				return false;
			}
			
			return true;
		}

		/**
		 * Update sequences must have the same length and matching updates at each position, each
		 * compared through isomorphic with the shared map.
		 */
		@Override
		public void visit(UpdateSequencePlanNode theNode) {
			final UpdateSequencePlanNode aNode = (UpdateSequencePlanNode) mCurr;

			final Iterator<UpdatePlanNode> aIter = theNode.getUpdates().iterator();
			for (final UpdatePlanNode aUpdate : aNode.getUpdates()) {
				if (!aIter.hasNext() || !isomorphic(aUpdate, aIter.next())) {
					abort();
					break;
				}
			}
			if (aIter.hasNext()) {
				abort();
			}
		}

		/**
		 * Returns false when the flag is already false or exactly one term is null. Identical
		 * references, including two nulls, match. Two constants match only when their values are
		 * equal; in all other cases the names are mapped as variable ids.
		 */
		private boolean map(final QueryTerm theVar1, final QueryTerm theVar2) {
			if (!isIsomorphic() || (theVar1 == null && theVar2 != null) || (theVar1 != null && theVar2 == null)) {
				return false;
			}
			else if (theVar1 == theVar2) {
				return true;
			}
			else if (theVar1.isConstant() && theVar2.isConstant()) {
				return theVar1.getValue().equals(theVar2.getValue()) ? true : abort();
			}			
			
			return map(theVar1.getName(), theVar2.getName());
		}
		
		/**
		 * Negative ids are rejected. An unmapped first id is bound to the second, and
		 * HashBiMap.put throws IllegalArgumentException when the second id is already the image of
		 * another id; that exception is turned into a failure. For example, map(1, 5) followed by
		 * map(2, 5) fails, and so does map(1, 5) followed by map(1, 6).
		 */
		private boolean map(final int theVarName1, final int theVarName2) {
			if (!isIsomorphic()) {
				return false;
			}
			else if (theVarName1 < 0 || theVarName2 < 0) {
				return abort();
			}
			
			Integer aVar1Image = mMapping.get(theVarName1);
			if (aVar1Image == null) {
				try {
					mMapping.put(theVarName1, theVarName2);
				}
				catch (IllegalArgumentException theE) {
					return abort();
				}
			}
			else if (aVar1Image != theVarName2) {
				return abort();
			}
			
			return true;			
		}
		
		/**
		 * Compares the collections as unordered: each id from the first must find a partner among
		 * the unused ids of the second, with the map rolled back to the snapshot after each failed
		 * try. Because the failure branch also resets the flag, a false return here leaves the
		 * flag true, and callers abort themselves.
		 */
		private boolean map(final Collection<Integer> theVars1, final Collection<Integer> theVars2) {
			if (theVars1.size() != theVars2.size()) {
				return abort();
			}
			
			final Set<Integer> aOtherVars = Sets.newHashSet(theVars2);
			final BiMap<Integer, Integer> aMappings = HashBiMap.create(mMapping);
			
			for (int aVar : theVars1) {
				boolean aFound = false;
				for (final Iterator<Integer> aIter = aOtherVars.iterator(); aIter.hasNext(); ) {
					final int aOtherVar = aIter.next();
					if (map(aVar, aOtherVar)) {
						aFound = true;
						aIter.remove();
						
						aMappings.putAll(mMapping);
						break;						
					}
					else {
						mIso = true;
						// try again
						mMapping.clear();
						mMapping.putAll(aMappings);
					}
				}
				
				if (!aFound) {
					return false;
				}
			}
			
			return true;
	    }
		
		/**
		 * Equal values match. Two blank nodes that are not equal never match. Two literals with
		 * the same datatype object are compared by their double values, so different spellings of
		 * one number in that datatype can match; a literal that cannot be read as a double throws
		 * IllegalArgumentException and counts as a mismatch. All other combinations fail.
		 */
		private static boolean iso(Value theValue, Value theOtherValue) {		
			if (theValue.equals(theOtherValue)) {
				return true;
			}
			else if (theValue instanceof BNode && theOtherValue instanceof BNode) {
				return false;
			}
			else if (theValue instanceof Literal && theOtherValue instanceof Literal) {
				if (((Literal) theValue).datatype() == ((Literal) theOtherValue).datatype()) {
					try {
                        return (Literal.doubleValue((Literal)theValue) == Literal.doubleValue((Literal)theOtherValue));
					}
					catch (final IllegalArgumentException e) {
						return false;
					}
				}
			}
			
			return false;
		}
		
		/**
		 * Compares expressions of the first tree, held in mCurr, with the visited expressions of
		 * the second. It writes into the outer flag and variable map, so variables in expressions
		 * and in plan nodes share one renaming.
		 */
		private final class ExprIso extends BaseExpressionVisitor {
			private Expression mCurr;
			
			private void notIsomorphic() {
				mIso = false;
			}
			
			/**
			 * Saves and restores mCurr so that nested argument checks return the cursor to the
			 * parent. The result is the shared flag, so it is false if anything earlier has
			 * already failed.
			 */
			public boolean check(final Expression theConstraint, final Expression theOtherConstraint) {
				final Expression aOldCurr = mCurr;
				mCurr = theConstraint;
				
				theOtherConstraint.accept(this);
				
				mCurr = aOldCurr;
				return isIsomorphic();
			}

			@Override
			protected void defaultVisit(Expression theExpr) {
				abort();
			}
			
			@Override
			public void visit(Exists theExpr) {
				if (!(mCurr instanceof Exists)) {
					abort();
					return;
				}
				
				final Exists aExists = (Exists) mCurr;
				
				final PlanNode aPrev = NodeIso.this.mCurr;
				
				try {
					isomorphic(aExists.getNode(), theExpr.getNode());
				}
				finally {
					NodeIso.this.mCurr = aPrev;					
				}
			}
			
			@Override
			public void visit(Compare theExpr) {
				if (!(mCurr instanceof Compare)) {
					abort();
					return;
				}
				
				final Compare aCurr = (Compare) mCurr;
				if (aCurr.getOp() != theExpr.getOp()) {
					abort();
					return;
				}
				
				if (!(check(aCurr.getFirstArg(), theExpr.getFirstArg()) && check(aCurr.getSecondArg(), theExpr.getSecondArg()))) {
					abort();
				}
			}			
			
			@Override
			protected void visitWithArgs(Expression theExpr) {
				if (!theExpr.getClass().equals(mCurr.getClass())) {
					abort();
					return;
				}
				
				if (mCurr.getArgs().size() != theExpr.getArgs().size()) {
					abort();
					return;
				}
				
				Expression aCurr = mCurr;
				int aIndex = 0;
				for (final Expression aArg : theExpr.getArgs()) {
					check(aCurr.getArgs().get(aIndex++), aArg);
					if (!isIsomorphic()) {
						break;
					}
				}
				
				mCurr = aCurr;
			}
			@Override
			public void visit(And theExpr) {
				final BiMap<Integer, Integer> aMappings = HashBiMap.create(mMapping);
				super.visit(theExpr);
				if (!isIsomorphic() && mCurr instanceof And) {
					mIso = true;
					mMapping.clear();
					mMapping.putAll(aMappings);
					
					final Expression aOldNode = mCurr;
					mCurr = ((And) mCurr).getFirstArg();

					theExpr.getSecondArg().accept(this);

					mCurr = aOldNode;
		
					if (!isIsomorphic()) {
						return;
					}
		
					mCurr = ((And) mCurr).getSecondArg();
					theExpr.getFirstArg().accept(this);
		
					mCurr = aOldNode;
				}
			}
			
			@Override
			public void visit(Constant theExpr) {
				if (!(mCurr instanceof Constant)) {
					abort();
					return;
				}
				
				Constant aConstant = (Constant) mCurr;
				
				// Constant values are compared with the static value test.
				if (!iso(aConstant.getValue().value(), theExpr.getValue().value())) {
					notIsomorphic();
				}
			}
			
			@Override
			public void visit(final Variable theProvider) {
				if (!(mCurr instanceof Variable)) {
					abort();
					return;
				}
				
				// Both variables must map through the shared renaming.
				if (!map((Variable) mCurr, theProvider)) {
					notIsomorphic();
				}
			}
		}
	}
}
