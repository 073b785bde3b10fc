package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.LeafNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ReturnValuePlanNodeVisitor;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.filter.Expressions;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Queues;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.common.google.common.primitives.Doubles;

@OptionalOptimizer
public class PushDownRewriter extends AlgebraicRewriter {
	protected static final Logger LOGGER = LoggerFactory.getLogger(PushDownRewriter.class);
	public static final String NAME = "patterns.push";

	private static final Set<PlanNodeType> KEY_TYPES = Sets.immutableEnumSet(PlanNodeType.Values, PlanNodeType.Bind, PlanNodeType.Scan, PlanNodeType.Service, PlanNodeType.ServiceJoin);
	private static final Set<PlanNodeType> SERVICE_KEY_TYPES = Sets.immutableEnumSet(PlanNodeType.Service, PlanNodeType.ServiceJoin);

	/**
	 * This is the initial cardinality (as in TRIPLES) ratio between key and scope
	 * below which we start joining the scope with the key.
	 */
	static final int KEY_CARDINALITY_SCOPE_RATIO = 1000;

	private static final int KEY_CARDINALITY_INDEX_RATIO = 1000;

	/**
	 * Minimum ratio of the service cardinality to the key cardinality for pushing a key into a service.
	 */
	private static final int SERVICE_TO_KEY_SCAN_MIN_CARDINALITY_RATIO = 2;

	/**
	 * Accuracy for services to treat as cheap
	 */
	static final Accuracy SERVICE_MINIMAL_ACCURACY = Accuracy.ACCURATE;

	private final Set<PlanNodeType> mKeyTypes;

	private final String mName;

	public PushDownRewriter() {
		this(KEY_TYPES, NAME);
	}

	private PushDownRewriter(Set<PlanNodeType> theKeyTypes, String theName) {
		mKeyTypes = theKeyTypes;
		mName = theName;
	}

	/**
	 * Rewriter pushing down keys other than service nodes.
	 */
	public static PushDownRewriter exceptServices() {
		// The difference is a view, so it is copied into a concrete enum set.
		return new PushDownRewriter(Sets.newEnumSet(Sets.difference(KEY_TYPES, SERVICE_KEY_TYPES), PlanNodeType.class), NAME);
	}

	/**
	 * Rewriter pushing down service nodes only.
	 */
	public static PushDownRewriter forServices() {
		return new PushDownRewriter(Sets.newEnumSet(SERVICE_KEY_TYPES, PlanNodeType.class), "services.push");
	}

	@Override
	public String name() {
		return mName;
	}

	@Override
	public PlanNode optimizeNode(PlanNode theNode, OptimizationContext theContext) throws DrasatorException {
		PushDownVisitor v = new PushDownVisitor(theContext, mKeyTypes);
		theNode.accept(v);
		return v.getNode();
	}

	/**
	 * Filter out key nodes from the stack and replace them with new scope info with filtered entries.
	 */
	static Deque<ScopeInfo> filterScopes(Deque<ScopeInfo> theScopeStack, Predicate<Pair<PlanNode, PlanNode>> thePredicate) {
		Deque<ScopeInfo> aFiltered = Queues.newArrayDeque();
		for (ScopeInfo aScopeInfo : theScopeStack) {
			List<Pair<PlanNode, PlanNode>> aKeys = aScopeInfo.getKeyNodes().stream().filter(thePredicate).collect(Collectors.toList());
			// Scopes left with no keys are dropped, so the stack never holds an entry without
			// keys. The relative order of the entries is kept.
			if (!aKeys.isEmpty()) {
				aFiltered.addLast(new ScopeInfo(aScopeInfo.getJoinGraph(), aKeys));
			}
		}
		return aFiltered;
	}

	/**
	 * Recursively traverse the plan and push keys into scopes with less expensive leaves
	 */
	private static class PushDownVisitor extends JoinStrategyAwareOptimizer {
		private final Costs mCosts;

		/** 
		 * It seems like the best solution ATM is to maintain stack of all available keys.
		 * We start pushing down only if one of the keys will be present in the scope.
		 * 
		 * Keeping track of join graph is expensive for the sub-scopes.
		 * So use single join graph for every scope we have going up, and search for 
		 * a minimal connection to it.
		 */
		private Deque<ScopeInfo> mScopeStack = new ArrayDeque<>();

		/**
		 * Scope rewriter instance to perform scope trasforms.
		 */
		private final ScopeRewriter mScopeRewriter;

		private final Set<PlanNodeType> mKeyTypes;

		private PushDownVisitor(OptimizationContext theContext, Set<PlanNodeType> theKeyTypes) {
			super(EnumSet.of(OptimizingVisitor.Flag.SINGLETON_SCOPES), theContext);
			mCosts = theContext.getCosts();
			mScopeRewriter = new ScopeRewriter(mCosts);
			mKeyTypes = theKeyTypes;
		}

		@Override
		protected PlanNode transform(ServicePlanNode theNode) {
			ServiceQuery q = theNode.getQuery();
			// A service whose body is not a SPARQL query is returned unchanged.
			if (!q.isBodySparqlQuery()) {
				// XXX: nested service queries can be simplified to FO calculus yet unsupported
				return theNode;
			}
			ScopeRewriter aServiceScopeRewriter = new ScopeRewriter(mCosts) {
				@Override
				PlanNodePath cheapestPath(PlanNode theParentKey, SimpleJoinGraph theParentJoinGraph, ScopeNode theChildScope) {
					// Unlike the default, the path may end at any node of the service scope, not
					// only at leaf nodes.
					return PlanNodePath.findPathToTarget(theParentKey, theParentJoinGraph, theChildScope.getAllNodes(), new PlanNodePath.AddedCost());
				}

				@Override
				boolean parentKeyIsSelective(PlanNode theParentKey, ScopeNode theChildScope) {
					Cardinality queryCard = theNode.getCardinality();
					if (queryCard.isKnown()) {
						// TODO: scope cost
						return queryCard.value() > theParentKey.getCardinality().value() * SERVICE_TO_KEY_SCAN_MIN_CARDINALITY_RATIO;
					}
					// unknown service cardinality for now is always considered as worth enough..
					return true;
				}

				@Override
				protected boolean joinsWell(ScopeNode theScope, PlanNodePath theExternalOperators) {
					// a join involving a service scope without requiring inputs
					// join cardinality is no better then the smaller of the operands, so quite surely this will be joined well..
					return true;
				}
			};
			ScopeNode result = findSelectiveJoins(PlanNodes.scopeOf(theNode), aServiceScopeRewriter);
			// Rewrap only when findSelectiveJoins changed the scope. Otherwise the original node
			// is returned as is.
			if (PlanNodes.nodeOrScopeUnwrapped(result) != theNode) {
				return PlanNodes.scopeOf(theNode, result);
			}
			return theNode;
		}

		@Override
		protected PlanNode transform(ScopeNode theScope) {
			// use scope rewriter for this scope, aware of all parent nodes
			ScopeNode aThisScope = Iterables.isEmpty(theScope.getLeafNodes()) ? theScope : findSelectiveJoins(theScope, mScopeRewriter);

			ScopeInfo aScopeInfo = buildScopeInfo(aThisScope.getAllNodes(), mCosts.getReader().estimatedSize());
			// A scope is pushed only if it has keys. The matching pop below depends on the same
			// flag.
			boolean aUseScope = !aScopeInfo.getKeyNodes().isEmpty();
			if (aUseScope) {
				mScopeStack.push(aScopeInfo);
			}

			// all cheap key nodes are now in the stack, so we need to optimize all children now
			ScopeNode.ScopeNodeBuilder aBuilder = aThisScope.toBuilder().clearJoins();
			for (PlanNode aChild : aThisScope.getJoined()) {
				// aChild could be ScopeNode or JoinPlanNode
				// Unwrap the scope if any, it was already traversed
				PlanNode aOptimizedChild = new ReturnValuePlanNodeVisitor<PlanNode>() {
					@Override
					public void visit(BindPlanNode theNode) {
						// Always traverse
						mValue = unaryTransform(theNode);
					}

					@Override
					protected void defaultVisit(PlanNode theNode) {
						// should create a separated scope for arbitrary operators 
						Deque<ScopeInfo> aStackCopy = mScopeStack;
						mScopeStack = Queues.newArrayDeque();

						mValue = transform(theNode, PushDownVisitor.this);
						// restore original stack
						mScopeStack = aStackCopy;
					}

					@Override
					public void visitJoin(JoinPlanNode theJoin) {
						// Left child of optional join can see mandatory variables of the right child
						if (theJoin.isOuter()) {
							Deque<ScopeInfo> aStackCopy = mScopeStack;
							Set<Integer> aJoinVars = Sets.intersection(theJoin.getLeft().getAssuredVars(), theJoin.getRight().getAssuredVars());

							// A key may go into the left side of an optional join only if each of
							// its assured variables is assured by the left side or does not occur
							// in the join at all. Otherwise it would constrain a variable that
							// only the optional side binds.
							mScopeStack = filterScopes(aStackCopy, pair -> pair.first.getAssuredVars().stream().allMatch(v -> theJoin.getLeft().getAssuredVars().contains(v) || !theJoin.getAllVars().contains(v)));
							// unwrap or wrap left and right
							// TODO: This could be done simpler.. based on the rewriting results!
							PlanNode aLeft = transform(PlanNodes.scopeOrNodeWrapped(theJoin.getLeft()), PushDownVisitor.this);
							// The optional side gets only keys whose variables are assured on both
							// sides or are absent from the join. This keeps rows where the
							// optional part does not match.
							mScopeStack = filterScopes(aStackCopy, pair -> (pair.first).getAssuredVars().stream().allMatch(v -> aJoinVars.contains(v) || !theJoin.getAllVars().contains(v)));
							PlanNode aOptional = transform(PlanNodes.scopeOrNodeWrapped(theJoin.getRight()), PushDownVisitor.this);
							// Restore the full stack so that later children of this scope see
							// every key again.
							mScopeStack = aStackCopy;

							mValue = theJoin.toBuilder().left(aLeft).right(aOptional).build();
						} else {
							mValue = transform(theJoin, PushDownVisitor.this);
						}
					}

					@Override
					public void visit(UnionPlanNode theNode) {
						// TODO:
						// this is suboptimal and may increase union arity
						PlanNode value = transform(PlanNodes.union(theNode.getChildNodes().stream().map(PlanNodes::scopeOrNodeWrapped).toArray(PlanNode[]::new)), PushDownVisitor.this);
						// A verified cardinality from the original union is carried over to the
						// rebuilt node.
						mValue = theNode.getCardinality().isVerified() ? value.setCardinality(theNode.getCardinality()) : value;
					}

					@Override
					public void visit(FilterPlanNode theNode) {
						mValue = transform(theNode.toBuilder().arg(PlanNodes.scopeOrNodeWrapped(theNode.getArg())).build(), PushDownVisitor.this);
					}

					@Override
					public void visit(ServicePlanNode theNode) {
						// root node or depends on inpur variables from outside.
						// Either way, the node is isolated, so let's treat as regular operator
						mValue = transform(theNode, PushDownVisitor.this);
					}

					@Override
					protected void binaryVisit(BinaryPlanNode theNode) {
						defaultVisit(theNode);
					}

					@Override
					protected void unaryVisit(UnaryPlanNode theNode) {
						defaultVisit(theNode);
					}

					@Override
					protected void naryVisit(NaryPlanNode theNode) {
						defaultVisit(theNode);
					}
				}.computeValue(aChild);

				aBuilder.join(aOptimizedChild);
			}
			if (aUseScope) {
				mScopeStack.pop();
			}
			return aBuilder.build();
		}

		/**
		 * Try to find selective join paths among parent scopes and join them
		 * with the top entries scope child nodes.
		 */
		private ScopeNode findSelectiveJoins(ScopeNode theScope, ScopeRewriter theScopeRewriter) {
			ScopeNode result = theScope;

			// push() adds at the head of the deque, so this loop visits the innermost enclosing
			// scope first and the outermost last.
			for (ScopeInfo aParentScopeInfo : mScopeStack) {
				for (Pair<PlanNode, PlanNode> aKeyCandidate : aParentScopeInfo.getKeyNodes()) {
					// The match is by identity, so an equal but different instance does not count
					// as already present.
					if (PlanNodes.find(theScope, n -> n == aKeyCandidate.second).isPresent()) {
						// Candidate is already rewritten in the scope, skip it.
						continue;
					}
					// The last argument is true only while nothing has been joined yet. After the
					// first push, only keys that can be inlined are added.
					Iterable<PlanNode> aToCopyFromParent = theScopeRewriter.tryRewrite(aKeyCandidate.first, aParentScopeInfo.getJoinGraph(), result, result == theScope);

					if (!Iterables.isEmpty(aToCopyFromParent)) {
						if (LOGGER.isTraceEnabled()) {
							LOGGER.trace("Pushing {} from parent scope to join with {} ", Iterables.toString(aToCopyFromParent), theScope.getAllNodes() + "\n");
						}

						// Re-join with the scope
						result =  result.toBuilder().join(Streams.stream(aToCopyFromParent).map(n -> n.copy()).iterator()).build();
					}
				}
			}
			return result;
		}

		/**
		 * Walk the scope to capture nodes which could be pushed into subscopes..
		 */
		ScopeInfo buildScopeInfo(Iterable<PlanNode> theScopeNodes, long theIndexSize) {
			SimpleJoinGraph aJoinGraph = new SimpleJoinGraph();
			// When streaming is preferable, service nodes are never keys. For the forServices()
			// rewriter this leaves no key types, so no keys are collected.
			Set<PlanNodeType> aKeyTypes = streamingPreferable() ? Sets.difference(mKeyTypes, SERVICE_KEY_TYPES) : mKeyTypes;
			if (aKeyTypes.isEmpty()) {
				return new ScopeInfo(aJoinGraph, Collections.emptyList());
			}
			// Choose all cheap enough nodes
			List<Pair<PlanNode, PlanNode>> aKeys = Lists.newArrayListWithExpectedSize(1);

			// TODO: value incompatibilities?
			double aKeyCardinalityThreshold = 1d * theIndexSize / KEY_CARDINALITY_SCOPE_RATIO;
			JoinedOperators.of(theScopeNodes.iterator(), n -> true).forEachRemaining(theCandidatePair -> {
				PlanNode aCandidate = theCandidatePair.first;
				if (suitableAsKey(aKeyTypes, aCandidate, aKeyCardinalityThreshold)) {
					aKeys.add(theCandidatePair);
					aJoinGraph.addPlanNode(aCandidate);
				} else if (aCandidate instanceof LeafNode) {
					aJoinGraph.addPlanNode(aCandidate);
				}
			});

			// Push down join keys
			if (aKeys.size() > 1) {
				// TODO: filter statistics
				aKeys.sort((c1, c2) -> Doubles.compare(c1.first.getCardinality().value(), c2.first.getCardinality().value()));
			}

			return new ScopeInfo(aJoinGraph, aKeys);
		}

		private boolean suitableAsKey(Set<PlanNodeType> keyTypes, PlanNode candidate, double cardinalityThreshold) {
			PlanNodeType type = candidate.getType();
			Cardinality cardinality = candidate.getCardinality();

			if (!keyTypes.contains(type)) {
				return false;
			}
			switch (type) {
				case Values:
					return true;
				case Bind:
					// optimizer expects only VALUES in this situation..
					return ((BindPlanNode) candidate).getArg() instanceof SingletonNode;
				// Services below the minimal accuracy are rejected. The others fall through to the
				// cardinality threshold check.
				case Service:
					if (!cardinality.accuracy().isAtLeastAsAccurateAs(SERVICE_MINIMAL_ACCURACY)) {
						return false;
					}
					// otherwise, fall-through
				default:
					// Scan and ServiceJoin candidates, and services that pass, must have a known
					// cardinality within the threshold.
					return cardinality.isKnown() && cardinality.value() <= cardinalityThreshold;
			}
		}
	}

	/**
	 * Given <code>theParentKey</code> perform scope transform 
	 * if <code>childScope</code> contains leaf nodes suitable as a replacement for this key.
	 */
	private static class ScopeRewriter {
		private final Costs mCosts;

		/**
		 * This value is set by parentKeyIsSelective and read by joinsWell. tryRewrite always calls
		 * them in that order.
		 */
		private double mScopeCardinality;

		ScopeRewriter(Costs theCosts) {
			mCosts = theCosts;
		}

		Iterable<PlanNode> tryRewrite(PlanNode theParentKey, SimpleJoinGraph theParentJoinGraph, ScopeNode theChildScope, boolean theFirstRewriting) {
			// (data*, bindings*) @ service : can be always inlined into the scope

			/**
			 * If the key may be inlined, just rewrite with it anyway
			 */
			if (willInline(theChildScope, theParentKey)) {
				return Collections.singleton(theParentKey);
			}

			// all nodes are already pushed in ..
			if (!theFirstRewriting) {
				return Collections.emptyList();
			}

			if (!parentKeyIsSelective(theParentKey, theChildScope)) {
				return Collections.emptyList();
			}

			// TODO: choose better
			PlanNodePath aPathToKey = cheapestPath(theParentKey, theParentJoinGraph, theChildScope);
			// A null path means the key has no connection to the child scope in the join graph.
			if (aPathToKey == null) {
				return Collections.emptyList();
			}

			// remove service imput binding nodes??
			if (theParentKey instanceof ServicePlanNode) {
				ServicePlanNode aService = (ServicePlanNode) theParentKey;
				// we don't support nested services yet
				assert aService.getQuery().getRequiredInputBindings().isEmpty();
			}
			// if new number of leaves is greater then old number of leaves divided by 2, skip
			if (joinsWell(theChildScope, aPathToKey)) {
				return aPathToKey;
			}

			return Collections.emptyList();
		}

		PlanNodePath cheapestPath(PlanNode theParentKey, SimpleJoinGraph theParentJoinGraph, ScopeNode theChildScope) {
			return PlanNodePath.findPathToTarget(theParentKey, theParentJoinGraph, theChildScope.getLeafNodes(), new PlanNodePath.AddedCost());
		}

		boolean parentKeyIsSelective(PlanNode theParentKey, ScopeNode theChildScope) {
			// TODO: scope cost
			mScopeCardinality = OptimizerUtil.estimateCardinality(theChildScope.getLeafNodes(), mCosts).value();
			// For example, a key of 10 is selective only if the scope's estimated cardinality
			// exceeds 10,000.
			return mScopeCardinality > theParentKey.getCardinality().value() * KEY_CARDINALITY_SCOPE_RATIO;
		}

		/**
		 * Check if all the operators together will join faster then a plain scope.
		 */
		protected boolean joinsWell(ScopeNode theScope, PlanNodePath theExternalOperators) {
			Set<PlanNode> aConcatenated = ImmutableSet.copyOf(Iterables.concat(theScope.getLeafNodes(), theExternalOperators));
			Cardinality aCombinedCardinality = OptimizerUtil.estimateCardinality(aConcatenated, mCosts);
			// For example, with a scope estimate of 10,000 the combined estimate must be below
			// 5,000.
			return aCombinedCardinality.value() < mScopeCardinality / 2d;
		}

		/**
		 * Check if pushCandidate will be inlined into a scope
		 */
		private boolean willInline(ScopeNode scope, PlanNode pushCandidate) {
			Set<Integer> candidateVars = inlineableVars(pushCandidate);
			// Empty for any node other than a Bind or VALUES, and for a Bind with no constant
			// bindings. Such keys are never inlined.
			if (candidateVars.isEmpty()) {
				return false;
			}
			return scope.getAllNodes().stream().filter(n -> n instanceof LeafNode).anyMatch(n -> !Sets.intersection(candidateVars, n.getAssuredVars()).isEmpty());
		}

		/**
		 * Extract only those variables which correspond to an index leaf
		 */
		private Set<Integer> inlineableVars(PlanNode pushCandidate) {
			// The empty set is the result for every node type not handled below.
			return new ReturnValuePlanNodeVisitor<Set<Integer>>(Collections.emptySet()) {
				@Override
				public void visit(BindPlanNode bind) {
					// TODO: can we actually use variables as well?
					mValue = bind.getBindings().entrySet().stream().filter(pair -> Expressions.isConstant(pair.getValue())).map(Map.Entry::getKey).collect(Collectors.toSet());
				}

				@Override
				public void visit(ValuesPlanNode values) {
					mValue = values.getVars();
				}
			}.computeValue(pushCandidate);
		}
	}

	/**
	 * Candidate keys with a scope containing index operators only.
	 */
	private static class ScopeInfo {
		private final SimpleJoinGraph mScopeGraph;
		private final List<Pair<PlanNode, PlanNode>> mKeysAndScopes;

		ScopeInfo(SimpleJoinGraph theGraph, List<Pair<PlanNode, PlanNode>> theKeysAndScopes) {
			mScopeGraph = theGraph;
			mKeysAndScopes = theKeysAndScopes;
		}

		List<Pair<PlanNode, PlanNode>> getKeyNodes() {
			return mKeysAndScopes;
		}

		SimpleJoinGraph getJoinGraph() {
			return mScopeGraph;
		}
	}
}
