/*
 * Walks a query plan tree bottom-up and turns each subtree into a native relational query
 * (RelQuery) where the translator can; otherwise it keeps or rebuilds plan nodes around the
 * translated children. Each visit method stores its outcome in mResult, which the caller reads
 * right after accept, so every recursive accept overwrites it and values must be copied out before
 * the next child is visited. Unary and binary nodes whose inputs translated are handed to nested
 * dispatchers, which route each node type to the matching VirtualTranslator method and copy a
 * known cardinality onto the result. Scope, union, hint and service nodes have their own logic for
 * merging translated and untranslated parts.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BinaryPlanNodeBuilder;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.LeafNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ReducedPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServiceJoinPlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.ServiceTranslationResultPlanNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNodeBuilder;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.UnnestPlanNode;
import com.selrobex.drasator.plan.ValidatePlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.service.EntityLabelService;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Queues;

/**
 * Used by constructing it with a translator and context, calling accept on the root plan node,
 * then reading getResult.
 */
public class LocalFallbackTranslator extends BasePlanNodeVisitor {

	/**
	 * The log for this class
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(LocalFallbackTranslator.class);

	/**
	 * The translator used for this instance
	 */
	private final VirtualTranslator mTranslator;

	/**
	 * The execution context currently being used, if non-null
	 */
	private final ExecutionContext mContext;

	/**
	 * The result for set for the last visit method
	 */
	private TranslationResult mResult;

	/**
	 * Handles one unary node whose argument already translated to a RelQuery. The node's accept
	 * picks a visit method, which either asks the translator to extend mArg, or rebuilds the node
	 * over a plan node made from mArg (sort, reasoning, describe). Node types without a visit
	 * method here reach defaultVisit and throw.
	 */
	static class UnaryPlanNodeDispatcher extends BasePlanNodeVisitor {

		/**
		 * The translator to use
		 */
		private final VirtualTranslator mTranslator;

		/**
		 * The argument for this dispatcher
		 */
		private final RelQuery mArg;

		/**
		 * The result for set for the last visit method
		 */
		private TranslationResult mResult;

		/**
		 * The cardinality of the the node being visited
		 */
		private Cardinality mCardinality;

		public UnaryPlanNodeDispatcher(VirtualTranslator theTranslator, RelQuery theArg, Cardinality theCardinality) {
			mTranslator = theTranslator;
			mArg = theArg;
			mCardinality = theCardinality;
		}

		/**
		 * Puts the node's cardinality on the result only when it is known; otherwise the result
		 * keeps whatever cardinality the translator gave it. A visit method must have set mResult
		 * before this is called.
		 */
		protected TranslationResult getResult() {
			if (mCardinality != null && mCardinality.isKnown()) {
				mResult.setCardinality(mCardinality);
			}
			return mResult;
		}

		@Override
		protected void defaultVisit(PlanNode theNode) {
			throw new IllegalArgumentException("Unrecognized operator: " + theNode.getType());
		}

		/**
		 * Keeps theNode itself as a plan node and replaces only its argument with the plan node
		 * built from the translated RelQuery, so the argument's translation is kept even though
		 * this node is not translated.
		 */
		public TranslationResult dontTranslate(UnaryPlanNode theNode) {
			return TranslationResult.of(theNode.toBuilder().arg(mTranslator.toPlanNode(mArg)).build());
		}

		/**
		 * Filter, order, reduced, distinct, slice, projection, bind, group, service join and
		 * unnest nodes are each passed to the translator together with the translated argument.
		 */
		@Override
		public void visit(FilterPlanNode theNode) {
			mResult = mTranslator.translate(theNode, mArg);
		}

		@Override
		public void visit(OrderPlanNode theNode) {
			mResult = mTranslator.translate(theNode, mArg);
		}

		@Override
		public void visit(ReducedPlanNode theNode) {
			mResult = mTranslator.translate(theNode, mArg);
		}

		@Override
		public void visit(DistinctPlanNode theNode) {
			mResult = mTranslator.translate(theNode, mArg);
		}

		@Override
		public void visit(SortPlanNode theNode) {
			mResult = dontTranslate(theNode);
		}

		@Override
		public void visit(ReasoningPlanNode theNode) {
			mResult = dontTranslate(theNode);
		}

		@Override
		public void visit(SlicePlanNode theNode) {
			mResult = mTranslator.translate(theNode, mArg);
		}

		@Override
		public void visit(ProjectionPlanNode theNode) {
			mResult = mTranslator.translate(theNode, mArg);
		}

		@Override
		public void visit(BindPlanNode theNode) {
			mResult = mTranslator.translate(theNode, mArg);
		}

		@Override
		public void visit(GroupPlanNode theNode) {
			mResult = mTranslator.translate(theNode, mArg);
		}

		@Override
		public void visit(DescribePlanNode theNode) {
			mResult = dontTranslate(theNode);
		}

		@Override
		public void visit(ServiceJoinPlanNode theNode) {
			mResult = mTranslator.translate(theNode, mArg);
		}

		@Override
		public void visit(ServicePlanNode theNode) {
			mTranslator.translate(theNode);
		}

		@Override
		public void visit(UnnestPlanNode theNode) {
			mResult = mTranslator.translate(theNode, mArg);
		}

		/**
		 * Builds a dispatcher with the node's own cardinality, lets the node choose its visit
		 * method, and returns the result. An UnsupportedTranslation thrown by the translator is
		 * not caught here; unaryVisit catches it.
		 */
		public static TranslationResult translate(VirtualTranslator theTranslator, RelQuery theArg, UnaryPlanNode theNode) {
			UnaryPlanNodeDispatcher dispatcher = new UnaryPlanNodeDispatcher(theTranslator, theArg, theNode.getCardinality());
			theNode.accept(dispatcher);
			return dispatcher.getResult();
		}
	}

	/**
	 * Same scheme for binary nodes whose two sides both translated to RelQueries. Only minus and
	 * left outer joins are routed; any other binary node type throws from defaultVisit.
	 */
	static class BinaryPlanNodeDispatcher extends BasePlanNodeVisitor {
		/**
		 * The translator to use
		 */
		private final VirtualTranslator mTranslator;

		/**
		 * The left argument for this dispatcher
		 */
		private final RelQuery mLeft;

		/**
		 * The right argument for this dispatcher
		 */
		private final RelQuery mRight;

		/**
		 * The result for set for the last visit method
		 */
		private TranslationResult mResult;

		/**
		 * The cardinality of the the node being visited
		 */
		private Cardinality mCardinality;

		public BinaryPlanNodeDispatcher(VirtualTranslator theTranslator, RelQuery theLeft, RelQuery theRight,
		                                Cardinality theCardinality) {
			mTranslator = theTranslator;
			mLeft = theLeft;
			mRight = theRight;
			mCardinality = theCardinality;
		}

		protected TranslationResult getResult() {
			if (mCardinality != null && mCardinality.isKnown()) {
				mResult.setCardinality(mCardinality);
			}
			return mResult;
		}

		@Override
		protected void defaultVisit(PlanNode theNode) {
			throw new IllegalArgumentException("Unrecognized operator: " + theNode.getType());
		}

		@Override
		public void visit(MinusPlanNode theNode) {
			mResult = mTranslator.translate(theNode, mLeft, mRight);
		}

		@Override
		public void visitJoin(JoinPlanNode theNode) {
			// Only left outer joins are expected here; any other outer type fails the precondition
			// with IllegalArgumentException.
			Preconditions.checkArgument(theNode.getOuterType() == OuterType.LeftOuter);
			mResult = mTranslator.translate(theNode, mLeft, mRight);
			if (mRight instanceof UnionRelQuery) {
				// this is left join(A, union(u1, u2)): keep only the union branches that can be joined with the left side
				Optional<RelQuery> newRightOpt = ((UnionRelQuery) mRight).filterArgs(arg -> RelQuery.join(arg, mLeft)
				                                                                                    .isPresent());
				// if there is no branch that can be joined => ignore right
				if (newRightOpt.isPresent()) {
					RelQuery newRight = newRightOpt.get();
					// When branches were dropped, the first translation is discarded and the join
					// is translated again against the smaller right side. For example, with
					// union(u1, u2, u3) where only u1 and u3 can join the left side, the join is
					// redone with the filtered union.
					if (!mRight.equals(newRight)) {
						mResult = translate(mTranslator, mLeft, newRight, theNode);
					}
				} else {
					// No branch can join with the left side, so the left outer join keeps every
					// left row unmatched and the result is the left query alone.
					mResult = TranslationResult.of(mLeft, mTranslator::toPlanNode);
				}
			}
		}

		public static TranslationResult translate(VirtualTranslator theTranslator,
		                                          RelQuery theLeft,
		                                          RelQuery theRight,
		                                          BinaryPlanNode theNode) {
			BinaryPlanNodeDispatcher dispatcher = new BinaryPlanNodeDispatcher(theTranslator,
			                                                                   theLeft,
			                                                                   theRight,
			                                                                   theNode.getCardinality());
			theNode.accept(dispatcher);
			return dispatcher.getResult();
		}

	}

	/**
	 * theContext may be null; it is needed only when an entity label service node is visited.
	 */
	public LocalFallbackTranslator(VirtualTranslator theTranslator, ExecutionContext theContext) {
		mTranslator = theTranslator;
		mContext = theContext;
	}

	@Override
	protected void defaultVisit(PlanNode theNode) {
		throw new IllegalArgumentException("Cannot translate plan node of type " + theNode.getClass());
	}

	/**
	 * Decompose the {@link BinaryPlanNode} and translate it into a {@link RelQuery} if both of its sides were
	 * translated.
	 * </p>
	 * Otherwise, a {@link PlanNode} will be produced for the subtree.
	 * 
	 * @param theNode the current binary node that must be decomposed
	 */
	@Override
	protected void binaryVisit(BinaryPlanNode theNode) {
		// Both children are visited before anything is decided, and mResult is copied to a local
		// after each visit because the next accept overwrites it.
		theNode.getLeft().accept(this);
		TranslationResult leftResult = mResult;
		theNode.getRight().accept(this);
		TranslationResult rightResult = mResult;

		// For a left outer join, an empty right side adds nothing, so the left result stands. An
		// empty left side makes the whole join empty, and returning leftResult passes that empty
		// result up.
		if ((theNode instanceof JoinPlanNode) && ((JoinPlanNode) theNode).getOuterType() == OuterType.LeftOuter) {
			if (leftResult.isEmpty()) {
				mResult = leftResult;
				return;
			}
			if (rightResult.isEmpty()) {
				mResult = leftResult;
				return;
			}
		}

		// Only when both sides are RelQueries can the dispatcher combine them. Otherwise the node
		// is rebuilt with each side turned into a plan node: a translated left side and an
		// untranslated right side give the original node over the left RelQuery's plan node and
		// the right plan node.
		if (leftResult.getType() == TranslationResult.Type.RelQuery
		    && rightResult.getType() == TranslationResult.Type.RelQuery) {
			mResult = BinaryPlanNodeDispatcher.translate(mTranslator,
			                                             leftResult.getRelQuery().get(),
			                                             rightResult.getRelQuery().get(),
			                                             theNode);
		} else {
			BinaryPlanNodeBuilder<? extends BinaryPlanNode> builder = theNode.toBuilder();
			builder.left(leftResult.toPlanNode());
			builder.right(rightResult.toPlanNode());
			mResult = TranslationResult.of(builder.build());
		}
	}

	/**
	 * Decompose the {@link UnaryPlanNode} and translate it into a {@link RelQuery} if its argument was translated
	 * and the node is supported. </p>
	 * Otherwise, a {@link PlanNode} will be produced for the subtree.
	 * 
	 * @param theNode the current unary node that must be decomposed
	 */
	@Override
	protected void unaryVisit(UnaryPlanNode theNode) {
		theNode.getArg().accept(this);
		// If the argument translated, the dispatcher tries to extend it. An UnsupportedTranslation
		// leaves this node untranslated but still over the translated argument.
		if (mResult.getType() == TranslationResult.Type.RelQuery) {
			try {
				mResult = UnaryPlanNodeDispatcher.translate(mTranslator, mResult.getRelQuery().get(), theNode);
			} catch (UnsupportedTranslation ex) {
				// Logged only at debug level and only when the exception carries a non-empty
				// message.
				if (LOGGER.isDebugEnabled() && ex.getMessage() != null && !ex.getMessage().isEmpty()) {
					LOGGER.debug("Unable to translate plan node to native query for plan:\n{}", PlanUtil.toString(theNode), ex);
				}

				// mResult still holds the argument's result here, because the failed dispatcher
				// call threw before its assignment happened.
				mResult = new UnaryPlanNodeDispatcher(mTranslator,
				                                      mResult.getRelQuery().get(),
				                                      theNode.getCardinality()).dontTranslate(theNode);
			}
		} else {
			// The argument did not translate, so this node is rebuilt over the argument's plan
			// node without trying the dispatcher.
			UnaryPlanNodeBuilder<? extends UnaryPlanNode> builder = theNode.toBuilder();
			builder.arg(mResult.toPlanNode());
			mResult = TranslationResult.of(builder.build());
		}
	}

	protected void leafVisit(LeafNode theNode) {
		mResult = TranslationResult.of(theNode);
	}

	@Override
	public void visit(ScopeNode theNode) {
		// A scope with no scans starts from SINGLETON, the neutral element for joins; otherwise
		// all of its scans are translated together in one call.
		if (Iterables.isEmpty(theNode.getScans())) {
			mResult = TranslationResult.SINGLETON;
		} else {
			mResult = mTranslator.translate(theNode.getScans());
		}
		// Each joined child is visited inside the stream, and mResult is read right after its
		// accept. The results are then grouped by whether they became RelQueries or plan nodes;
		// streamUnion drops SINGLETON entries so they take no part in the joins.
		Map<TranslationResult.Type, List<TranslationResult>> toJoin = streamUnion(Stream.of(mResult),
		                                                                          Streams.stream(theNode.getJoined())
		                                                                                 .map(n -> {
			                                                                                 n.accept(this);
			                                                                                 return mResult;
		                                                                                 }))
			.collect(Collectors.groupingBy(TranslationResult::getType));

		// All RelQuery results are joined by the translator in one call; if there are none,
		// SINGLETON stands for the empty join.
		TranslationResult joinedRelQueries = TranslationResult.SINGLETON;
		if (toJoin.get(TranslationResult.Type.RelQuery) != null) {
			joinedRelQueries = mTranslator.join(toJoin.get(TranslationResult.Type.RelQuery)
			                                          .stream()
			                                          .map(TranslationResult::getRelQuery)
			                                          .map(Optional::get)
			                                          .collect(Collectors.toList()));
		}
		// if one planNode is joined to a native query
		if (toJoin.get(TranslationResult.Type.PlanNode) != null) {
			// Untranslated parts are nested in scopes together with the joined query's plan node,
			// reduced left to right. For a joined query Q and plan nodes P1 and P2 this gives
			// scopeOf(scopeOf(Q, P1), P2), which is then passed to nodeOrScopeUnwrapped.
			mResult = TranslationResult.of(Stream
				                                          .concat(Stream.of(joinedRelQueries.toPlanNode()),
				                                                  toJoin.get(TranslationResult.Type.PlanNode)
				                                                        .stream()
				                                                        .map(TranslationResult::toPlanNode))
				                                          .reduce((left, right) -> PlanNodes.scopeOf(left, right))
				                                          .map(PlanNodes::nodeOrScopeUnwrapped)
				                                          .get());
		} else {
			mResult = joinedRelQueries;
		}
	}

	/**
	 * Concatenate the two streams, dropping singleton results unless nothing else is left
	 * 
	 * @param theLeft the left stream
	 * @param theRight the right stream
	 * @return the concatenated stream without singleton results, or a singleton result if it would be empty
	 */
	private Stream<TranslationResult> streamUnion(Stream<TranslationResult> theLeft, Stream<TranslationResult> theRight) {
		// The comparison is by identity, so only the shared SINGLETON instance is removed. For
		// example, [SINGLETON, A] gives [A], while [SINGLETON] gives [SINGLETON] again, so the
		// grouping in visit(ScopeNode) always has at least one entry.
		List<TranslationResult> l = com.selrobex.common.base.Streams.concat(theLeft, theRight)
		                                                               .filter(tr -> tr != TranslationResult.SINGLETON)
		                                                               .collect(Collectors.toList());

		return l.isEmpty() ? Stream.of(TranslationResult.SINGLETON) : l.stream();
	}

	@Override
	public void visit(PathPlanNode theNode) {
		// The path sub-plan is visited only to process the nodes nested in it; the path node
		// itself is not translated and is rebuilt over the plan node of that result.
		theNode.getPath().accept(this);
		mResult = TranslationResult.of(theNode.toBuilder().path(mResult.toPlanNode()).build());
	}

	@Override
	public void visit(PropertyPathPlanNode theNode) {
		// The translator receives a callback that visits a sub-node with this visitor and returns
		// what that visit left in mResult, so the translator can process parts of the property
		// path recursively.
		mResult = mTranslator.translate(theNode, n -> {
			n.accept(this);
			return mResult;
		});
	}

	@Override
	public void visit(ScanNode theNode) {
		// A single scan goes through the same set-based translate call that scopes use for their
		// scans.
		mResult = mTranslator.translate(Collections.singleton(theNode));
	}

	@Override
	public void visit(ValuesPlanNode theNode) {
		mResult = mTranslator.translate(theNode);
	}
	
	@Override
	public void visit(SingletonNode theNode) {
		leafVisit(theNode);
	}
	
	@Override
	public void visit(EmptyNode theNode) {
		leafVisit(theNode);
	}
	
	@Override
	public void visit(ServicePlanNode theNode) {
		// Entity label service calls are rewritten into a graph pattern using the context, and
		// that pattern is visited instead. If no rewrite is produced, the service node goes to the
		// translator like any other service.
		if (EntityLabelService.IS_ENTITY_SERVICE.test(theNode)) {
			assert mContext != null: "Context must be set to translate the label service";
			Optional<PlanNode> aNode = EntityLabelService.asGraphPattern(theNode, mContext);
			if (aNode.isPresent()) {
				aNode.get().accept(this);
				return;
			}
		}
		mResult = mTranslator.translate(theNode);
	}
		
	@Override
	public void visit(HintNode theNode) {
		// Hints are opened before the child is visited and closed after it, so translation of the
		// subtree sees them. If the child translated to a RelQuery, the hint node is dropped;
		// otherwise it is rebuilt over the child's plan node.
		mTranslator.beginHint(theNode.hints());
		theNode.getArg().accept(this);
		if (mResult.getType() != TranslationResult.Type.RelQuery) {
			mResult = TranslationResult.of(theNode.toBuilder().arg(mResult.toPlanNode()).build());
		}
		mTranslator.endHint(theNode.hints());
	}
	
	@Override
	public void visit(ServiceTranslationResultPlanNode theNode) { theNode.getArg().accept(this); }

	@Override
	public void visit(UnionPlanNode union) {
		// translated collects RelQuery results to be merged, and others collects plan nodes, with
		// nested unions flattened into their children. selector drops empty results.
		Deque<TranslationResult> translated = Queues.newArrayDeque();
		List<PlanNode> others = new ArrayList<>();
		Consumer<TranslationResult> selector = tr -> {
			if (!tr.isEmpty()) {
				if (tr.getType() == TranslationResult.Type.RelQuery) {
					translated.add(tr);
				} else {
					PlanNode trPlanNode = tr.toPlanNode();
					if (trPlanNode instanceof UnionPlanNode) {
						others.addAll(((UnionPlanNode) trPlanNode).getChildNodes());
					} else {
						others.add(trPlanNode);
					}

				}
			}
		};
		union.getChildNodes().forEach(child -> {
			child.accept(this);
			selector.accept(mResult);
		});
		// RelQuery results are merged pairwise from the front, and each merged result passes
		// through selector again. It therefore goes back to the end of the deque, or into others
		// if the translator returns a plan node. For example, with A, B, C the deque becomes C, AB
		// and then ABC.
		while (translated.size() > 1) {
			selector.accept(mTranslator.union(translated.poll().getRelQuery().get(),
			                                  translated.poll().getRelQuery().get()));
		}
		// With no RelQuery left, EMPTY is used. If there are plan nodes, the merged query (when it
		// is not empty) is added to them and all of them form a single union through unionReduced.
		mResult = translated.isEmpty() ? TranslationResult.EMPTY : translated.getFirst();
		if (!others.isEmpty()) {
			if (!mResult.isEmpty()) {
				others.add(mResult.toPlanNode());
			}
			mResult = TranslationResult.of(PlanNodes.unionReduced(others));
		}
		// The union's own cardinality replaces the result's cardinality only when it is verified.
		mResult = union.getCardinality().isVerified() ? mResult.setCardinality(union.getCardinality()) : mResult;
	}

	@Override
	public void visit(UpdateSequencePlanNode theNode) {
		// Update sequences are passed through whole as plan nodes, with no translation of their
		// contents.
		mResult = TranslationResult.of(theNode);
	}

	@Override
	public void visit(ValidatePlanNode theNode) {
		// Validation nodes are likewise passed through whole, with nothing inside them translated.
		mResult = TranslationResult.of(theNode);
	}
	
	/**
	 * Returns the result of the latest accept call on this visitor; it is null before any node has
	 * been visited.
	 */
	public TranslationResult getResult() {
		return mResult;
	}
}
