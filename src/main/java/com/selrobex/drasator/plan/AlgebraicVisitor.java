package com.selrobex.drasator.plan;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.optimizer.NoOpProjection;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableObject;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * This visitor populates a {@link CardinalityScope} instance.
 *
 * Important notes for developers:
 * <ul>
 * <li>In most cases worst case cardinality should be used. </li>
 * <li> The only exception is the {@link FilterPlanNode} which is usually expected to reduce results very aggressively although this is not always the case,
 * i.e. when used with not equal (!=, <>, etc) operator. Visitor's current behavior is not ideal and not consistent in that matter and results are usually
 * a bit off when filters with not equal are present but should be good enough in most cases.</li>
 * <li>{@link Filter#getCost()}'s semantics is different from any other plan nodes. Filters act as coefficients and will multiply scope's tuple count.</li>
 * </ul>
 */
public class AlgebraicVisitor extends AlgebraicBaseVisitor<CardinalityScope> {

	/**
	 * If the number of patterns in a scope is more than this, then we'll
	 * assume things may get hairy and stop estimating cardinality.
	 */
	static final int SIMPLE_PATTERN_LIMIT = 3;

	private final Costs mCoster;
	private final PlanNode mRoot;
	private final double mLowAbsoluteDifference;
	private final Set<Object> mBlockBindJoinIDs = new HashSet<>();

	/**
	 * The absolute tolerance for applyCoefficient is 0.01% of the index's estimated size, but
	 * never below 100. For example, 10,000,000 statements give 1,000, and 50,000 give 100.
	 */
	private AlgebraicVisitor(int theMaxScopeSize, Costs theCoster, PlanNode theRoot) {
		super(theMaxScopeSize, CardinalityScope::new);
		mCoster = theCoster;
		mRoot = theRoot;
		mLowAbsoluteDifference = Math.max(100, theCoster.getReader().estimatedSize() * 0.0001);
	}

	public static List<CardinalityScope> scopesOf(PlanNode theRoot, Costs theCosts) {
		return scopesOf(theRoot, theCosts, 32);
	}

	/**
	 * Given a static cost estimator, analyze relations under a given root node returning a collection of CardinalityScope
	 * instances to be optimized separately. This is because operators like optional and minus act as fences and cannot form a single scope that
	 * can be optimized holistically.
	 */
	public static List<CardinalityScope> scopesOf(PlanNode theRoot, Costs theCosts, int theMaxScopeSize) {
		final AlgebraicVisitor visitor = new AlgebraicVisitor(theMaxScopeSize, theCosts, theRoot);
		theRoot.accept(visitor);
		return visitor.getScopes();
	}

	/**
	 * Given a pattern from which sub-pattern groups should be derived, returns the proper group by type to be
	 * composed and planned.
	 */
	public static ScopeNode unroll(PlanNode root) {
		MutableObject<ScopeNode> result = new MutableObject<>();
		root.accept(new CancellablePlanNodeVisitor() {
			// These node types are stepped through. The first node of any other type is the one
			// wrapped and returned.
			final EnumSet<PlanNodeType> mNodesToUnroll = EnumSet.of(PlanNodeType.Bind, PlanNodeType.Sort, PlanNodeType.Projection, PlanNodeType.Unnest);

			@Override
			protected void defaultVisit(PlanNode node) {
				result.setValue(PlanNodes.scopeOrNodeWrapped(node));
				cancel();
			}

			@Override
			protected void unaryVisit(UnaryPlanNode node) {
				if (mNodesToUnroll.contains(node.getType())) {
					node.getArg().accept(this);
				} else {
					defaultVisit(node);
				}
			}
		});

		// When assertions are disabled, the whole root is wrapped instead of returning null.
		assert result.getValue() != null;
		return result.getValue() != null ? result.getValue() : PlanNodes.scopeOrNodeWrapped(root);
	}

	@Override
	protected CardinalityScope scopeOf(CardinalityScope theFirst, CardinalityScope theSecond) {
		return CardinalityScope.combine(theFirst, theSecond);
	}

	@Override
	public void visit(PropertyPathPlanNode theNode) {
		PropertyPathEvaluationInfo evalInfo = theNode.getEvaluationInfo();
		// Clearing the id and restoring the original path makes each copy distinct.
		if (evalInfo.id() != null) {
			// We need unique boundPathStart and boundPathEnd for each ppp node
			theNode = theNode.toBuilder().path(evalInfo.getOriginalPath())
				.evaluationInfo(evalInfo.toBuilder().id(null).originalPath(null).build())
				.build();
		}

		// If we have ppp(?x, ?, 0, ?y) without a start pattern, then we should visit as a
		// binary scope and see if the relation is useful
		PlanNode startPattern = theNode.getEvaluationInfo().getPathStartNodes();
		// A possibly zero-length path with no start pattern and two variable ends becomes two
		// scopes. One is the path with length of at least one (or the bare path when the maximum
		// length is 1). The other is an all-nodes binary relation between start and end.
		if (theNode.getMinLength() <= 0 && startPattern == null && !theNode.getPathStart().isConstant() && !theNode.getPathEnd().isConstant()) {
			PlanNode right = theNode.getMaxLength() == 1L ? theNode.getPath() : theNode.toBuilder().minLength(1).cardinality(Cardinality.UNKNOWN).build();
			AllNodesPlanNode zlp = mCoster.costOf(PlanNodes.allNodes(theNode.getPathStart().getName(), theNode.getPathEnd().getName()));

			List<CardinalityScope> newScopes = Lists.newArrayListWithExpectedSize(2);
			// In either case, we want to use the scopes of the alternative and the zero length path which is a
			// binary relation between the two variables.
			right.accept(this);
			newScopes.addAll(mScopes);
			// Add the scope for the zero path which is equivalent to a binary relation between start and end variable of any node in the graph.
			newScopes.add(new CardinalityScope(Collections.singleton(zlp)));
			// The previous scopes are replaced, not merged.
			mScopes = newScopes;
		} else if (startPattern != null) {
			/* It is safe to assume that the start pattern which also specifies start values will result in tighter
			 * bindings which will result fewer bindings for path start or path end */
			visitInnerJoin(PlanNodes.join(
				theNode.toBuilder().evaluationInfo(theNode.getEvaluationInfo().toBuilder().startPattern(null).build())
					//Let's use unknown as we don't really know what the ppp will be joined with represented by startPattern.
					.cardinality(Cardinality.UNKNOWN)
					.build(), startPattern));
		} else {
			// Costing first fills in the cardinalities that applyCoefficient requires. A path that
			// is not a single scan is treated as opaque.
			mCoster.costOf(theNode);
			if (!(PlanNodes.nodeOrScopeUnwrapped(theNode.getPath()) instanceof ScanNode)) {
				defaultVisit(theNode);
			} else if (applyCoefficient(theNode, theNode.getPath())) {
				visitArg(theNode, theNode.getPath());
			} else {
				theNode.getPath().accept(this);
			}
		}
	}

	/**
	 * Visits the argument and then rescales every resulting scope by the node's cardinality
	 * divided by the argument's. For example, a node of 50 over an argument of 200 multiplies each
	 * coefficient by 0.25. Max(1, …) keeps an argument cardinality of 0 from dividing by zero. If
	 * either cardinality is unknown, the scopes are left unscaled.
	 */
	private void visitArg(PlanNode theNode, PlanNode theArgument) {
		theArgument.accept(this);
		if (theNode.getCardinality().isKnown() && theArgument.getCardinality().isKnown()) {
			double coeff = (theNode.getCardinality().value() / Math.max(1, theArgument.getCardinality().value()));
			getScopes().forEach(theScope -> theScope.mCardinalityCoefficient = coeff * theScope.getCardinalityCoefficient());
		}
	}

	/**
	 * Should be used with ppp, with care as this method won't work for all plan nodes.
	 *
	 * Uses heuristics to decide whether PPP's cardinality can be trusted or not. Returns false if parent and child cardinality differs too much.
	 * Parent and child cardinality estimates are not necessarily useful, unless they are close to each other.
	 * As the child is a single scan or join of scans, normal propagation isn't trustworthy nor applicable.
	 * However in simple case, where both of the estimates are close to each other, this is useful.
	 */
	private boolean applyCoefficient(PlanNode parent, PlanNode child) {
		if (parent.getCardinality().isKnown() && child.getCardinality().isKnown()) {
			double parentEst = parent.getCardinality().value();
			double childEst = child.getCardinality().value();
			return Math.abs(parentEst - childEst) < mLowAbsoluteDifference || Math.max(parentEst, childEst) / Math.min(parentEst, childEst) < 10.0;
		} else {
			assert false;
			/* It doesn't make sense to use costs to apply this heuristics, since optimizer calculates costs from bottom-up.
			  We wouldn't have a cost for ppp without executing the ppp. Returning false. */
			return false;
		}
	}

	@Override
	protected void unaryVisit(UnaryPlanNode theNode) {
		visitArg(theNode, theNode.getArg());
	}


	@Override
	public void visit(ReasoningPlanNode theNode) {
		PlanNode arg = theNode.getArg();
		// A reasoning node over a singleton, bare or in a scope, is estimated as an opaque node.
		if (arg instanceof SingletonNode || arg.equals(PlanNodes.scopeOf(PlanNodes.singleton()))) {
			defaultVisit(theNode);
		} else {
			unaryVisit(theNode);
		}
	}

	@Override
	public void visit(DistinctPlanNode theNode) {
		unaryVisit(theNode);
	}

	@Override
	public void visit(FilterPlanNode theFilter) {
		// An unknown filter cardinality leaves the argument's scopes unscaled.
		if (theFilter.getCardinality().isKnown()) {
			visitArg(theFilter, theFilter.getArg());
		} else {
			theFilter.getArg().accept(this);
		}
	}

	@Override
	public void visitJoin(JoinPlanNode theJoin) {
		// Ids of enclosing bind joins are tracked only while the children are visited.
		// Materialized solutions carrying one of these ids are then counted as a singleton rather
		// than as a block.
		if (theJoin instanceof BlockBindJoinPlanNode) {
			mBlockBindJoinIDs.add(((BlockBindJoinPlanNode)theJoin).getId());
		}
		boolean joinCardKnown = theJoin.getCardinality().isKnown();
		// With a known cardinality, an outer join that does not grow beyond its left side is
		// counted from the left side alone. Only a larger result is modelled as an inner join.
		if (theJoin.isOuter() && joinCardKnown) {
			if (theJoin.getCardinality().value() > theJoin.getLeft().getCardinality().value()) {
				visitInnerJoin(theJoin);
			} else {
				theJoin.getLeft().accept(this);
			}
		} else if (joinCardKnown && isBlock(theJoin.getLeft())) {
			visitArg(theJoin, theJoin.getRight());
		} else if (joinCardKnown && isBlock(theJoin.getRight())) {
			visitArg(theJoin, theJoin.getLeft());
		} else {
			visitInnerJoin(theJoin);
		}

		if (theJoin instanceof BlockBindJoinPlanNode) {
			mBlockBindJoinIDs.remove(((BlockBindJoinPlanNode)theJoin).getId());
		}
	}

	private boolean isBlock(PlanNode node) {
		// A block is materialized solutions with an id that does not belong to an enclosing bind
		// join.
		if (!(node instanceof MaterializedSolutionsPlanNode))
			return false;

		Object id = ((MaterializedSolutionsPlanNode)node).getId();
		return id != null && !mBlockBindJoinIDs.contains(id);
	}

	@Override
	public void visit(MaterializedSolutionsPlanNode theNode) {
		final Object id = theNode.getId();
		// Inside its own bind join, these solutions are counted as a singleton. Anywhere else, the
		// source is visited and scaled to this node's cardinality.
		if (id != null && mBlockBindJoinIDs.contains(id)) {
			defaultVisit(PlanNodes.singleton());
		} else {
			visitArg(theNode, unwrapSource(theNode.getSource()));
		}
	}

	private PlanNode unwrapSource(PlanNode node) {
		// Strips a Distinct and, directly beneath it, a Projection. Any other shape is returned
		// unchanged.
		if (!(node instanceof DistinctPlanNode)) {
			return node;
		}

		node = ((DistinctPlanNode)node).getArg();
		return node instanceof ProjectionPlanNode ? ((ProjectionPlanNode)node).getArg() : node;
	}

	/**
	 * Optimization to ensure that we do not keep the stats falsely small or unknown for too long and to make this analysis spend roughly constant work when analyzing larger queries
	 */
	@Override
	protected List<CardinalityScope> getScopes(List<CardinalityScope> theScopes, int theThreshold) {

		// Above the threshold, all non-empty scopes collapse into one opaque node. Its cardinality
		// is the sum of each scope's estimate times its coefficient, its variables are the union
		// of all variables, and its accuracy is the least accurate one seen. Empty scopes add
		// nothing.
		if (theScopes.size() <= theThreshold) {
			return theScopes;
		}

		ImmutableSet.Builder<Integer> varsBuilder = ImmutableSet.builder();
		double result = 0;
		Accuracy accuracy = Accuracy.values()[0];
		final IndexReader reader = mCoster.getReader();
		for (CardinalityScope scope : theScopes) {
			if (!scope.isEmpty()) {
				List<PlanNode> nodes = Lists.newArrayList();
				for (PlanNode node : scope.nodes()) {
					varsBuilder.addAll(node.getAllVars());
					nodes.add(mCoster.costOf(node));
				}

				Cardinality cardinality = reader.getStatistics().getCardinality(nodes, mCoster.getExecutionContext().getConnection(), mCoster.getExecutionContext());
				result = Cardinality.add(result, cardinality.value() * scope.getCardinalityCoefficient(), cardinality.accuracy());
				accuracy = Accuracy.takeLessAccurate(accuracy, cardinality.accuracy());
			}
		}

		return Collections.singletonList(new CardinalityScope(Collections.singleton(new OpaquePlanNode(varsBuilder.build(), Cardinality.of(result, accuracy)))));
	}

	@Override
	public void visit(EmptyNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(ScopeNode theNode) {
		visitNaryScope(theNode.getAllNodes());
	}

	@Override
	public void visit(ServicePlanNode theNode) {
		defaultVisit(theNode);
	}

	@Override
	public void visit(ServiceJoinPlanNode theNode) {
		visitServiceJoin(theNode);
	}

	@Override
	public void visit(BindPlanNode bind) {
		/*
		If the bind is a join key, then we can replace any other join keys with
		this value in the other patterns to give a better estimate.
		 */
		Set<Integer> joinKeys = Sets.newHashSet();
		// Join keys are the bound variables of every binding node under the root, except this
		// bind.
		mRoot.accept(new CancellablePlanNodeVisitor() {
			@Override
			protected void defaultVisit(PlanNode node) {
				if (node instanceof BindingPlanNode) {
					joinKeys.addAll(((BindingPlanNode)node).getBoundVars());
				}
			}

			@Override
			public void visit(BindPlanNode node) {
				if (!node.equals(bind)) {
					super.visit(node);
				}
			}
		});

		Set<Integer> bindJoinKeys = Sets.intersection(bind.getBoundVars(), joinKeys);
		if (bindJoinKeys.isEmpty()) {
			bind.getArg().accept(this);
		} else {
			// Check to see if the bind can be viewed as a simple replacement
			if (bindJoinKeys.size() == 1) {
				Integer joinKey = bindJoinKeys.iterator().next();
				Expression expr = bind.getBindings().get(joinKey);
				if (Expressions.isVariable(expr)) {
					replaceVariable(bind.getArg(), (Variable) expr, Expressions.variable(joinKey))
						.accept(this);
					return;
				}
			}

			defaultVisit(bind);
		}
	}

	@Override
	public void visit(ProjectionPlanNode projection) {
		/*
		Projections may drop variables, which cannot be modeled as simple replacements. Long term we should extend
		PlanNodeVarReplacer to be able to do this. For now, though, we can handle some simple and very common cases:
		(1) Projection does not modify anything. Make visit calls for non-variable projections get routed to defaultVisit,
		then skip calls to projections that are able to be entirely collapsed.
		(2) Replacing a join key with another variable (like ?x AS ?y or TPP 1.0)
		 */
		if (projection.getProjection() instanceof NoOpProjection) {
			// Note that this check is not enough to eliminate all potential root Projections, but coupled with the
			// multiplexing check below should suffice
			projection.getArg().accept(this);
			return;
		} else if (projection.getProjection().isMultiplexed() || complexAndBlockFree(projection.getArg())) {
			// Coster does not currently support multiplexing
			defaultVisit(projection);
			return;
		}

		final Set<Integer> joinKeys = collectJoinKeys(projection);
		// A join key that is both projected and present in the argument needs no renaming.
		if (joinKeys.stream().anyMatch(v -> projection.getProjection().getProjectedVariables().contains(v) && projection.getArg().getAllVars().contains(v))) {
			// We're requesting cardinality and the join key is output and input
			projection.getArg().accept(this);
			return;
		}

		// Check to see if this is a replacement projection
		ProjectionExpression projExpr = projection.getProjection().iterator().next();
		// The first projected join key whose source is a plain variable is handled by renaming
		// that source to the key in the argument.
		for (int joinKey : joinKeys) {
			if (projection.getProjection().getProjectedVariables().contains(joinKey)) {
				// This is an output join key
				Optional<?> source = Streams.stream(projExpr).filter(e -> e.getProjectionTarget() == joinKey).map(ProjectionElement::getProjectionSource).findFirst();
				if (source.isPresent() && source.get() instanceof Variable) {
					replaceVariable(projection.getArg(), (Variable) source.get(), Expressions.variable(joinKey))
						   .accept(this);
					return;
				}
			}
		}

		defaultVisit(projection);
	}

	private Set<Integer> collectJoinKeys(final ProjectionPlanNode projection) {
		final Set<Integer> joinKeys = Sets.newHashSet();
		mRoot.accept(new CancellablePlanNodeVisitor() {
			@Override
			protected void defaultVisit(PlanNode node) {
				if (node instanceof BindingPlanNode) {
					joinKeys.addAll(((BindingPlanNode)node).getBoundVars());
				}
			}

			@Override
			public void visit(ProjectionPlanNode node) {
				if (!node.equals(projection)) {
					super.visit(node);
				}
			}
		});
		return joinKeys;
	}

	private boolean complexAndBlockFree(PlanNode root) {
		final MutableBoolean simple = new MutableBoolean(true);
		final MutableBoolean containsBlock = new MutableBoolean(false);
		root.accept(new BasePlanNodeVisitor() {

			private int mSize = 0;
			private HashSet<Object> mBbjIds = new HashSet<>();
			private int mStarSubject = -1;

			private void inc() {
				// The post-increment means the fourth counted pattern sets the result to not
				// simple (limit 3).
				if (mSize++ >= SIMPLE_PATTERN_LIMIT) {
					simple.setFalse();
				}
			}

			@Override
			public void visit(MaterializedSolutionsPlanNode theNode) {
				containsBlock.setValue(!mBbjIds.contains(theNode.getId()) || containsBlock.isTrue());
				super.visit(theNode);
			}

			@Override
			public void visitJoin(JoinPlanNode theNode) {
				if (theNode instanceof BlockBindJoinPlanNode) {
					mBbjIds.add(((BlockBindJoinPlanNode)theNode).getId());
				}
				super.visitJoin(theNode);
			}

			@Override
			protected void defaultVisit(PlanNode node) {
				if (simple.getValue()) {
					switch (node.getType()) {
						case Scan: {
							int subject = ((ScanNode) node).getSubject().getName();
							if (subject >= 0) {
								// Only the first variable subject seen is tracked. Later scans on
								// that same subject are not counted, so a star on one subject
								// counts once.
								if (mStarSubject < 0) {
									mStarSubject = subject;
								} else if (mStarSubject == subject) {
									// further patterns of the same star subject are not counted
									break;
								}
							}
							inc();
							break;
						}
						case NaryJoin:
						case Join:
						case Scope:
						case Bind:
						case Hint:
						case Order:
						case Singleton:
						case Empty:
						case MaterializedSolutions:
							break;
						case PropertyPath:
							inc();
							break;
						// Any node type not listed makes the tree not simple.
						default:
							simple.setFalse();
							break;
					}
				}
			}
		});
		// True only for a tree that is not simple and holds no materialized solutions outside a
		// bind join with the same id.
		return !simple.isTrue() && !containsBlock.getValue();
	}

	private PlanNode replaceVariable(PlanNode node, final Variable source, final Variable target) {
		return new KeepCardinalityReplacer()
				.term(source, target)
				.replace(node);
	}

	@Override
	public void visit(MinusPlanNode theNode) {
		visitArg(theNode, theNode.getLeft());
	}

	@Override
	public void visit(AllNodesPlanNode theNode) {
		mScopes = Lists.newArrayListWithExpectedSize(1);
		mScopes.add(new CardinalityScope(Collections.singleton(theNode)));
	}

	@Override
	public void visit(OpaquePlanNode theNode) {
		defaultVisit(theNode);
	}

	private static final class KeepCardinalityReplacer extends PlanNodeVarReplacer{
		KeepCardinalityReplacer() {
			insertBind(false).join();
		}

		/**
		 * Renaming keeps the original estimate, so a renamed pattern is costed like the pattern it
		 * came from.
		 */
		@Override
		protected PlanNode transform(ScanNode scan) {
			PlanNode replaced = super.transform(scan);
			replaced.setCardinality(scan.getCardinality());
			return replaced;
		}

		@Override
		protected PlanNode transform(PropertyPathPlanNode pp) {
			PlanNode replaced = super.transform(pp);
			replaced.setCardinality(pp.getCardinality());
			return replaced;
		}
	}
}
