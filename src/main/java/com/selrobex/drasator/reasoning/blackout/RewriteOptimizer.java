/*
 * Plan optimizer that, for each scope, folds selective neighbouring patterns into the argument of
 * reasoning plan nodes so that reasoning runs on a narrower input. The visitor walks the plan, and
 * hint nodes set the push strategy for their subtree. Each scope collects candidate reasoning
 * nodes and orders them by rank. For each candidate, it asks SelectivePatterns for a joinable set
 * of siblings and uses shallJoin to decide whether to move them under the candidate. The strategy
 * field is the only mutable state, and it is restored after each hint subtree.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.selrobex.common.base.Streams;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.SelectivePatterns;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.reasoning.ConnectableReasonerConnection;
import com.selrobex.drasator.reasoning.hints.ReasoningHints.PushReasoning.Strategy;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

import static com.selrobex.drasator.reasoning.hints.ReasoningHints.PUSH_REASONING;
import static com.selrobex.drasator.reasoning.hints.ReasoningHints.PushReasoning.Strategy.AGGRESSIVE;
import static com.selrobex.drasator.reasoning.hints.ReasoningHints.PushReasoning.Strategy.DEFAULT;
import static com.selrobex.drasator.reasoning.hints.ReasoningHints.PushReasoning.Strategy.OFF;
import static java.util.Comparator.comparing;
import static shadow.com.google.common.google.common.collect.Iterables.filter;

final class RewriteOptimizer extends VisitingPlanNodeOptimizer {

	static final String NAME = "reasoning.rewrite";

	private static final Logger LOGGER = LoggerFactory.getLogger(RewriteOptimizer.class);

	/**
	 * Upper limit handed to SelectivePatterns.findJoined for each candidate's joined pattern, read
	 * from a system property with a default of 3.
	 */
	private final static int DEFAULT_MAX = SystemUtil.getPropertyAsInt("com.drasator.reasoner.optimizer.push.max_pattern_size", 3);

	@Override
	public String name() {
		return NAME;
	}

	@Override
	protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
		return new Optimizer(theContext);
	}

	private static final class Optimizer extends OptimizingVisitor {

		private final OptimizationContext mContext;

		/**
		 * Current push strategy for the node being visited; it starts at DEFAULT until a hint
		 * overrides it.
		 */
		private Strategy mStrategy = DEFAULT;

		Optimizer(final OptimizationContext theContext) {
			mContext = theContext;
		}

		@Override
		protected PlanNode transform(HintNode theNode) {
			// A hint without a PUSH_REASONING value inherits the enclosing strategy, because the
			// current value is passed as the default.
			final Strategy aStrategy = Hints.getHintValue(theNode, PUSH_REASONING, mStrategy);
			final Strategy aOld = mStrategy;
			mStrategy = aStrategy;
			try {
				return super.transform(theNode);
			}
			finally {
				// Restoring in finally limits the hint's strategy to its own subtree, even if the
				// transform throws.
				mStrategy = aOld;
			}
		}
		

		@Override
		protected PlanNode transform(ScopeNode theNode) {
			if (mStrategy == OFF) {
				return super.transform(theNode);
			}
			else {
				final boolean aNested = nestedScopes(theNode);
				// Only scopes with joined children have them transformed first, so nested scopes
				// are optimized bottom-up before this level looks at its children.
				final Iterable<PlanNode> aChildren = /* optimized children for nested scopes, the same set of children
					   otherwise */
					aNested ? optimizeChildren(theNode) : theNode.getAllNodes();

				List<ReasoningPlanNode> aReasoningNodes = null;

				final Predicate<PlanNode> aCanOptimize = canOptimize();
				final Costs aCosts = mContext.getCosts();

				for (PlanNode aNode : aChildren) {
					// Children without a known cardinality are given to the cost model here,
					// because shallJoin and findJoined later compare cardinalities of these same
					// nodes.
					if (!aNode.getCardinality().isKnown()) {
						aCosts.costOf(aNode);
					}

					if (aCanOptimize.test(aNode)) {
						// The list is created lazily, and null later means no candidate was found
						// in this scope.
						aReasoningNodes = aReasoningNodes == null ? Lists.newArrayList() : aReasoningNodes;
						aReasoningNodes.add((ReasoningPlanNode) aNode);
					}
				}

				if (aReasoningNodes == null) {
					// With no candidates, a nested scope is rebuilt from its transformed children,
					// while a flat scope is returned untouched because nothing changed.
					return aNested ? theNode.toBuilder().clearNodes().join(aChildren).build() : theNode;
				}

				// The result is a new scope built from a hash set of all children, so the original
				// child order is not kept.
				return PlanNodes.scopeOf(optimize(aReasoningNodes, Sets.newHashSet(aChildren)));
			}
		}

		private boolean nestedScopes(final ScopeNode theNode) {
			return theNode.getJoined().iterator().hasNext();
		}

		private Iterable<PlanNode> optimizeChildren(final ScopeNode theNode) {
			return Streams.stream(theNode.getAllNodes()).map(theChild -> transform(theChild, this)).collect(Collectors.toList());
		}

		private Predicate<PlanNode> canOptimize() {
			return theNode -> {
				if (!(theNode instanceof ReasoningPlanNode)) {
					return false;
				}

				ReasoningPlanNode aReasoningNode = (ReasoningPlanNode) theNode;
				if (aReasoningNode.getReasoningOpType() == ReasoningOperatorType.TOP) {
					return false;
				}

				/* only reasoning nodes which don't have a child pattern yet are candidates */
				if (!isSingleton(aReasoningNode.getArg())) {
					LOGGER.warn("Reasoning plan node already has a child node: {}", aReasoningNode.getArg());
					return false;
				}

				ReasoningOperatorType aType = aReasoningNode.getReasoningOpType();
				if (aType != ReasoningOperatorType.Canonicalize && aType == ReasoningOperatorType.Pellet) {
					LOGGER.warn("Unexpected reasoner operator type: {}", aType);
					return false;
				}

				// A reasoning node with no assured variables has nothing for findJoined to join
				// on, so it is not a candidate.
				return !aReasoningNode.getAssuredVars().isEmpty();
			};
		}

		/**
		 * A node counts as a singleton if it is one directly, or if it is a chain of scopes that
		 * each have no scans and exactly one joined child ending in a singleton.
		 */
		private boolean isSingleton(final PlanNode theNode) {
			if (theNode.getType() == PlanNodeType.Singleton) {
				return true;
			}
			else if (theNode.getType() == PlanNodeType.Scope) {
				final ScopeNode aScopeNode = (ScopeNode) theNode;
				return Iterables.isEmpty(aScopeNode.getScans()) && Iterables.size(aScopeNode.getJoined()) == 1 && isSingleton(Iterables.getOnlyElement(aScopeNode.getJoined()));
			}
			else {
				return false;
			}
		}

		private Collection<PlanNode> optimize(final List<ReasoningPlanNode> theNonOptimizedNodes,
		                                      final Set<PlanNode> theScope) {
			// Absorbed nodes only need tracking when more than one candidate exists, because with
			// a single candidate nothing later in the loop can meet them.
			final Set<PlanNode> removed = theNonOptimizedNodes.size() > 1 ? Sets.newHashSet() : Collections.emptySet();

			// Ascending rank puts the most negative ranks first, so property patterns with two
			// variables claim their neighbours before type, TOP and TBox patterns do.
			theNonOptimizedNodes.sort(comparing(this::rank));

			theNonOptimizedNodes.forEach(theNode -> {
				// A candidate already pulled into an earlier candidate's argument is skipped, so
				// no pattern ends up under two reasoning nodes.
				if (!removed.contains(theNode)) {
					// The candidate itself is excluded from the search so that it cannot be joined
					// into its own argument.
					final ScopeNode aJoined = SelectivePatterns.findJoined(filter(theScope, n -> n != theNode),
					                                                              theNode.getAssuredVars(),
					                                                              mContext.getCosts(),
					                                                              DEFAULT_MAX);
					if (shallJoin(theNode, aJoined)) {
						PlanNode aArg = PlanNodes.scopeOf(aJoined);
						if (theNonOptimizedNodes.size() > 1) {
							removed.addAll(aJoined.getAllNodes());
						}
						// The joined nodes and the old candidate leave the scope, and the
						// candidate is added back with the joined nodes as its argument, so the
						// scope stays a set of disjoint subplans.
						theScope.removeAll(aJoined.getAllNodes());
						theScope.remove(theNode);
						theScope.add(theNode.toBuilder().arg(aArg).build());
					}
				}
			});

			return theScope;
		}

		/**
		 * It is decided in following order:
		 * <ul>
		 *     <li>
		 *         Provided strategy is aggressive
		 *     </li>
		 *     <li>
		 *         provided candidate is empty (never joined)
		 *     </li>
		 *     <li>
		 *         provided candidate is a single reasoning node
		 *     </li>
		 *     <li>
		 *         a generic property assertion is to be converted
		 *     </li>
		 *     <li>
		 *         a generic type assertion is to be converted
		 *     <ol>
		 *         <li>
		 *             and the generic class is among the join variables
		 *         </li>
		 *         <li>
		 *             and the generic resource is among the join variables
		 *         </li>
		 *     </ol>
		 *     </li>
		 *     <li>The size of the reasoning node is greater than the cost of the candidate set</li>
		 * </ul>
		 */
		private boolean shallJoin(final ReasoningPlanNode theNode,
		                          final ScopeNode theCandidate) {
			if (mStrategy == AGGRESSIVE) {
				return true;
			}
			else {
				// An empty candidate set is never joined, because there is nothing to move under
				// the reasoning node.
				if (theCandidate.getSize() == 0) {
						return false;
					}
					else {
						if (theCandidate.getSize() == 1 && (Iterables.getFirst(theCandidate.getAllNodes(),
						                                                                PlanNodes.empty()) instanceof ReasoningPlanNode)) {
							return true;
						} else {
							switch (theNode.getReasoningOpType()) {
								case Hybrid_Type_Direct:
								case Hybrid_Type:
									// For type patterns, term 0 is checked first; if it is a join
									// variable, the join happens with no cost check.
									if (theCandidate.getAllVars().contains(theNode.getTerms().get(0).getName())) {
										return true;
									} else {
										// If only term 1 is shared, the join is decided by
										// comparing the candidate's cardinality with the number of
										// classes in the knowledge base. For example, 50 rows
										// against 200 classes joins, while 500 against 200 does
										// not; any failure reading the count also counts as a
										// join.
										if (theCandidate.getAllVars().contains(theNode.getTerms().get(1).getName())) {
											return tryDecide(() -> theCandidate.getCardinality().value() < getClassCount(),
											                 true);
										}
									}
									// A type pattern that shares neither term falls through to the
									// cardinality comparison below.
									break;
								case Hybrid_Property:
									return true;
								default:
									break;
							}

							// Joining pays off only when the reasoning node would produce more
							// rows than the candidate. For example, 10000 against 40 joins, while
							// 40 against 10000 does not.
							return theNode.getCardinality().value() > theCandidate.getCardinality().value();
						}
					}
			}
		}

		/**
		 * Any exception from the decision, including a failed connection cast or an empty Optional
		 * in getClassCount, is logged and replaced by the fallback value.
		 */
		private boolean tryDecide(final BooleanSupplier theDecisionFunction, boolean theIfError) {
			try {
				return theDecisionFunction.getAsBoolean();
			}
			catch (Exception e) {
				LOGGER.warn("Error during optimization of reasoning patterns", e);
				return theIfError;
			}
		}

		private int getClassCount() {
			BlackoutConnection aConn = (BlackoutConnection) mContext.getConnection()
			                                                        .as(ConnectableReasonerConnection.class)
			                                                        .get()
			                                                        .getReasonerConnection();
			return aConn.getKB().getClasses().size();
		}

		/**
		 * The lower the rank, the earlier the node is processed. The order is: property with
		 * variable subject and object (-6), other property (-5), type with variable subject (-4),
		 * TOP (-3), type with constant subject (-2), TBox (-1), and everything else (0).
		 */
		private int rank(ReasoningPlanNode node) {
			switch (node.getReasoningOpType()) {
				case Hybrid_Type_Direct:
				case Hybrid_Type:
					return node.getTerms().get(0).isConstant() ? -2 : -4;
				case TBox:
					return -1;
				case Hybrid_Property:
					return !node.getTerms().get(0).isConstant() && !node.getTerms().get(2).isConstant() ? -6 : -5;
				case TOP:
					return -3;
				default:
					return 0;
			}
		}
	}
}
