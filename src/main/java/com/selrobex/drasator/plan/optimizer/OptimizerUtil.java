/*
 * Helper predicates and small rewrites that the query optimizer applies to plan-node trees:
 * choosing merge or hash join keys, detecting variables bound to constants, deciding whether a
 * subtree can be correlated or bind-joined, estimating cardinality and splitting conjunctions.
 * Most checks are visitors created fresh for each call. IsConstant descends only into subtrees
 * that assure the variable. SafeToCorrelateVisitor narrows its tracked variable set at each child
 * and cancels the walk once it finds something unsafe. safeForBindJoins extends that visitor so
 * that it also needs a scan, path or reasoning node that binds a join key.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.AlgebraicCardinalityEstimator;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.CancellablePlanNodeVisitor;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MaterializedSolutionsPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ReturnValuePlanNodeVisitor;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.aggregates.Sample;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.datetime.Now;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hints;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.IntStream;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.common.google.common.primitives.Ints;

/**
 * Utility methods for the optimizers
 *
 */
public final class OptimizerUtil {

	/**
	 * Used only by assertSortTypeInitialized, to warn when a node reaches it without a sort type.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(OptimizerUtil.class);

	private OptimizerUtil() {
		// Throwing here also blocks reflective instantiation; every member of the class is static.
		throw new AssertionError();
	}

	/**
	 * Empty and Singleton nodes count as sorted on any key, so they never stop a merge join
	 * whatever their SortType says.
	 */
	private static boolean triviallySorted(PlanNode theNode) {
		return theNode.getType() == PlanNodeType.Empty || theNode.getType() == PlanNodeType.Singleton;
	}

	/**
	 * Tests whether a merge join can be done on the given key given that both arguments are already sorted on
	 * it (or are trivially sorted).
	 */
	static boolean canMergeJoin(int theJoinVar, PlanNode theLeft, PlanNode theRight) {
		// -1 means "no key" in this class; getJoinKeyForDirectHashJoin returns it when nothing
		// qualifies.
		if (theJoinVar == -1) {
			return false;
		}
		// Each side qualifies if it is sorted and its sort is compatible with the key, or if it is
		// trivially sorted; both sides must qualify.
		final boolean aLeftOpMergeCompatible =
		    (theLeft.getSortType().isSorted() && theLeft.getSortType().isCompatible(theJoinVar)) || triviallySorted(theLeft);
		final boolean aRightOpMergeCompatible =
		    (theRight.getSortType().isSorted() && theRight.getSortType().isCompatible(theJoinVar)) || triviallySorted(theRight);
		return aLeftOpMergeCompatible && aRightOpMergeCompatible;
	}

	/**
	 * Compute the vars that are potential join keys, ie that are assured in both operators.
	 */
	public static Set<Integer> getCommonVars(PlanNode theLeft, PlanNode theRight) {
		// Guava's Sets.intersection returns a live unmodifiable view rather than a copy, so
		// callers see later changes to either assured-var set.
		return Sets.intersection(theLeft.getAssuredVars(),
		                         theRight.getAssuredVars());
	}

	/**
	 * Create a join choice strategy according to a config
	 */
	static JoinChoiceStrategy getJoinChoiceStrategy(OptimizationContext cxt, JoinChoiceStrategy.Config theConfig) {
		// Only Economic selects the memory-saving strategy; every other config value falls through
		// to MainJoinChoiceStrategy.
		switch (theConfig) {
			case Economic:
				return new MemorySavingJoinChoiceStrategy(cxt);
			default:
				return new MainJoinChoiceStrategy(cxt);
		}
	}

	/**
	 * optimize an outer join
	 */
	static PlanNode optimizeOuterJoin(JoinPlanNode theJoin, JoinChoiceStrategy theJoinChoiceStrategy,
	                                  OptimizationContext theContext) {
		// Inner joins come back as the same instance; only outer joins go through the transforming
		// visitor.
		if (theJoin.isOuter()) {
			return TransformingPlanNodeVisitor.transform(theJoin, new OuterJoinOptimize(theContext, theJoinChoiceStrategy));
		}
		else {
			return theJoin;
		}
	}

	/**
	 * Get the unsorted version of this operator, or null if it is already unsorted
	 */
	static PlanNode getUnsorted(PlanNode theNode) {
		SortType aSortType = theNode.getSortType();
		// The node is reset to sort key -1 only when its sort type is simple, not fixed, and
		// already lists -1 among its keys; in every other case null tells the caller that nothing
		// changed.
		if (aSortType.isSimpleSorted() && !aSortType.isFixed() && aSortType.getSortKeys().contains(-1)) {
				return PlanUtil.setSortKey(theNode, -1);
		}
		return null;
	}

	/**
	 * get all join keys of two plan nodes - the vars common to both plan nodes; if there are several, the ones that
	 * are real keys (see {@link #isSafeJoinKey} for a definition) are preferred, then the non-constant ones
	 */
	public static Iterable<Integer> getJoinKeys(final PlanNode theLeft, final PlanNode theRight) {
		final Set<Integer> allKeys = getCommonVars(theLeft, theRight);
		// Iterators.advance returns how many steps it actually took, capped at 2, so a value above
		// 1 means at least two common vars; with zero or one the set is returned unfiltered.
		if (Iterators.advance(allKeys.iterator(), 2) > 1) {
			// A lazy Iterable: each iterator() call re-runs the filters against the live view. It
			// prefers safe keys, then keys constant on neither side, then all keys. Example: with
			// common {x,y}, where x is a context var on the left and y is constant on the right,
			// no key is safe, and only x is yielded.
			return () -> {
				Iterator<Integer> restricted = Iterators.filter(allKeys.iterator(), key -> isSafeJoinKey(key, theLeft, theRight));
				if (restricted.hasNext()) {
					return restricted;
				}
				restricted = Iterators.filter(allKeys.iterator(), key -> !isConstant(theLeft, key) && !isConstant(theRight, key));
				return restricted.hasNext() ? restricted : allKeys.iterator();
			};
		}
		else {
			return allKeys;
		}
	}

	/**
	 * A key is safe when it is not a context or predicate var on either side and isConstant is
	 * false for it on both sides.
	 */
	public static boolean isSafeJoinKey(final int theKey, final PlanNode theLeft, final PlanNode theRight) {
		return
		!theLeft.getContextVars().contains(theKey) &&
		! theRight.getContextVars().contains(theKey) &&
        !theLeft.getPredicateVars().contains(theKey) &&
        !theRight.getPredicateVars().contains(theKey) &&
        !isConstant(theLeft, theKey) &&
		!isConstant(theRight, theKey);
	}

	/**
	 * @return true iff the given variable is a constant, ie there is a BIND, projection or VALUES that assigns a
	 * constant to var under root
	 */
	public static boolean isConstant(PlanNode root, int var) {
		return new IsConstant(var).check(root);
	}

	/**
	 * Accumulates mIsConstant by OR while walking only through nodes that assure mVar; nodes with
	 * no override add nothing.
	 */
	private static final class IsConstant extends BasePlanNodeVisitor {
		final int mVar;
		boolean mIsConstant = false;

		IsConstant(int var) {
			mVar = var;
		}

		boolean check(PlanNode root) {
			// A variable the subtree does not assure cannot be a constant there, and this also
			// stops descent into branches that never bind it.
			if (!root.getAssuredVars().contains(mVar)) {
				return false;
			}
			// check is re-entrant: visit methods call it on the same instance, so the flag is
			// saved and restored, and a child's result only reaches the parent through the
			// returned value it ORs in.
			boolean prev = mIsConstant;
			mIsConstant = false;
			root.accept(this);
			try {
				return mIsConstant;
			}
			finally {
				mIsConstant = prev;
			}
		}

		/**
		 * Generic binary nodes add nothing, so constants below them are not found; joins and MINUS
		 * have their own overrides.
		 */
		@Override
		protected void binaryVisit(BinaryPlanNode binary) {
		}

		@Override
		protected void unaryVisit(UnaryPlanNode node) {
			if (node.getArg().getAssuredVars().contains(mVar)) {
				node.getArg().accept(this);
			}
		}

		@Override
		public void visit(ScopeNode node) {
			if (!node.getAssuredVars().contains(mVar)) {
				return;
			}
			// For a scope, a single child that makes the variable constant is enough.
			mIsConstant |= node.getChildNodes().stream().anyMatch(this::check);
		}

		@Override
		public void visit(NaryJoinPlanNode node) {
			if (!node.getAssuredVars().contains(mVar)) {
				return;
			}
			mIsConstant |= node.getChildNodes().stream().anyMatch(this::check);
		}

		@Override
		public void visit(MinusPlanNode minus) {
			// Only the left operand of MINUS is checked, since its output rows come from the left
			// side.
			mIsConstant |= check(minus.getLeft());
		}

		@Override
		public void visitJoin(JoinPlanNode join) {
			mIsConstant |= check(join.getLeft()) || check(join.getRight());
		}

		@Override
		public void visit(UnionPlanNode union) {
			if (!union.getAssuredVars().contains(mVar)) {
				return;
			}
			// Every branch of a union must make the variable constant. Example: if two of three
			// branches bind it to a literal and the third scans it, the result is false.
			mIsConstant |= union.getChildNodes().stream().allMatch(this::check);
		}

		@Override
		public void visit(ProjectionPlanNode node) {
			Projection p = node.getProjection();
			// The variable must be projected, and every element yielded by iterating the
			// projection must hold an entry that targets mVar with a constant source; otherwise
			// the projection's argument is checked instead.
			boolean constantInProjection = p.getProjectedVariables().contains(mVar) &&
									 Iterables.all(p, expr -> expr.stream().anyMatch(e -> e.getProjectionTarget() == mVar &&
									                                                      Expressions.isConstant(e.getProjectionSource())));
			if (constantInProjection) {
				mIsConstant = true;
			}
			else {
				mIsConstant |= check(node.getArg());
			}
		}

		@Override
		public void visit(BindPlanNode node) {
			// A binding counts if its expression is effectively constant with respect to the
			// BIND's argument; otherwise the search goes on below.
			boolean boundToConst = node.getBindings().entrySet().stream().anyMatch(entry -> entry.getKey() == mVar &&
			                                                                                isEffectivelyConstant(entry.getValue(),
			                                                                                                      node.getArg()));
			if (boundToConst) {
				mIsConstant = true;
			}
			else {
				mIsConstant |= check(node.getArg());
			}
		}

		/**
		 * Literals are constant. A variable is checked again with a new visitor on root, so one
		 * that root does not assure is false. Argument-free expressions count only when they are
		 * Now. Anything else needs all of its arguments to be effectively constant, e.g. a
		 * function of a literal and a var bound to a literal below.
		 */
		private boolean isEffectivelyConstant(Expression expr, PlanNode root) {
			if (Expressions.isConstant(expr)) {
				return true;
			}
			if (Expressions.isVariable(expr)) {
				Variable v = (Variable) expr;
				return new IsConstant(v.getName()).check(root);
			}
			// now expressions that are always constants but not evaluated statically by the expression optimizer
			if (expr.getArgs().isEmpty()) {
				return expr instanceof Now;
			}
			return expr.getArgs().stream().allMatch(e -> isEffectivelyConstant(e, root));
		}

		@Override
		public void visit(ValuesPlanNode values) {
			// The variable must be a VALUES column and every row must bind it; a single unbound
			// row makes this false.
			mIsConstant |= values.getVars().contains(mVar) &&
					 values.getBindings().stream().allMatch(b -> b.isBound(mVar));
		}
	}

	/**
	 * Picks the sort key of the right operand, also assured by the left one, with the lowest multiplicity on the
	 * right; -1 if there is none.
	 */
	static int getJoinKeyForDirectHashJoin(PlanNode theLeft, PlanNode theRight, Costs theCosts) {
		// Starting from MAX_VALUE lets the first candidate win; the strict comparison keeps the
		// earlier key on ties, in the intersection's iteration order.
		double aMinMultiplicity = Double.MAX_VALUE;
		int aChosenSortKey = -1;
		for (int aSortKey : Sets.intersection(theRight.getSortType()
		                                              .getSortKeys(), theLeft.getAssuredVars())) {
			double aVarMultiplicity = theCosts.getVarMultiplicity(theRight, aSortKey);
			if (aVarMultiplicity < aMinMultiplicity) {
				aMinMultiplicity = aVarMultiplicity;
				aChosenSortKey = aSortKey;
			}
		}
		return aChosenSortKey;
	}

	/**
	 * Estimate the cardinality of a sequence of operators using an algebraic estimation.
	 */
	public static Cardinality estimateCardinality(Iterable<? extends PlanNode> theOperators, Costs theCosts) {
		// Iterables.size walks the whole iterable when it is not a collection. An empty sequence
		// yields cardinality 0, and a single node's own cardinality is used without running the
		// estimator.
		int aSize = Iterables.size(theOperators);
		if (aSize == 0) {
			return Cardinality.of(0.0);
		}
		else if (aSize == 1) {
			return Iterables.getOnlyElement(theOperators).getCardinality();
		}
		else {
			return new AlgebraicCardinalityEstimator().algebraicEstimation(theOperators, theCosts);
		}
	}

	/**
	 * Determines whether the given node will only return instances of the given resource for the node variable given.
	 * <p/>
	 * Essentially, this is true for any scan where the context matches the given context, which itself is an IRI and is
	 * syntactically equivalent to the given context.
	 */
	public static boolean matchesOnlyValidNodes(final PlanNode node, final int nodeVar, final QueryTerm context) {
		// This precondition is only checked when assertions are enabled.
		assert node.getAllVars()
			  .contains(nodeVar);
		// The result starts false and is ORed at each scan or path whose context equals the given
		// one (Objects.equal also treats two nulls as equal) and which mentions the variable.
		return new ReturnValuePlanNodeVisitor<Boolean>(false) {

			@Override
			public void visit(PropertyPathPlanNode pp) {
				mValue = mValue || Objects.equal(pp.getContext(), context) && pp.getAllVars()
				                                                                  .contains(nodeVar);
			}

			@Override
			public void visit(ScanNode scan) {
				mValue = mValue || Objects.equal(scan.getContext(), context) && scan.getAllVars()
				                                                                    .contains(nodeVar);
			}

			@Override
			public void visit(ScopeNode scope) {
				// Once a match is found, the rest of the scope is skipped.
				if (!mValue) {
					scope.getAllNodes().forEach(child -> child.accept(this));
				}
			}

			@Override
			public void visitJoin(JoinPlanNode join) {
				if (!mValue) {
					join.getLeft().accept(this);
					// The optional side of an outer join can leave the variable unbound, so it is
					// not searched.
					if (!join.isOuter()) {
						join.getRight().accept(this);
					}
				}
			}

			@Override
			protected void unaryVisit(UnaryPlanNode unary) {
				if (!mValue && unary.getArg().getAllVars().contains(nodeVar)) {
					unary.getArg().accept(this);
				}
			}

			@Override
			public void visit(BindPlanNode bind)
			{
				// If this BIND assigns the variable itself, its values come from the expression,
				// not from a scan, so the subtree below is not searched.
				if (!bind.getBindings().containsKey(nodeVar)) {
					unaryVisit(bind);
				}
			}

			@Override
			public void visit(MaterializedSolutionsPlanNode block) {
				// A materialized block is judged by the plan it was built from.
				block.getSource().accept(this);
			}
		}.computeValue(node);
	}

	static boolean isSortTypeInitialized(PlanNode node) {
		// Both null and the NOT_INITIALIZED marker count as uninitialized.
		return node.getSortType() != null && !SortType.NOT_INITIALIZED.equals(node.getSortType());
	}

	static PlanNode assertSortTypeInitialized(PlanNode node, OptimizationContext context) {

		if (!isSortTypeInitialized(node)) {
			// With assertions enabled this fails at once; without them a warning is logged, and
			// the result of InitSortTypeOptimizer is returned in place of the node.
			assert false : "Sort type not initialized for " + PlanUtil.toString(node);

			if (LOGGER.isWarnEnabled()) {
				LOGGER.warn("Sort type not initialized for {}", PlanUtil.toString(node));
			}

			return new InitSortTypeOptimizer().optimizeNode(node, context);
		}

		return node;
	}

	/**
	 * Determines if the given node is safe to correlate with a given set of variables.
	 * <p/>
	 * For example, we need to make sure there isn't a slice or group expression that occurs from which results don't
	 * propagate anyway (eg, slice(0, 1) )
	 */
	public static boolean safeToCorrelate(PlanNode node, Set<Integer> vars) {
		final SafeToCorrelateVisitor visitor = new SafeToCorrelateVisitor(vars);
		node.accept(visitor);
		return visitor.safe();
	}

	/**
	 * Determines whether a right join argument can be planned using the bind join algorithm, ie it is safe to
	 * correlate on the join keys and some scan, path or reasoning node under it binds one of them.
	 */
	static boolean safeForBindJoins(final PlanNode theRight, final Set<Integer> theJoinKeys)
	{
		// safe() needs both a node that binds a join key (mOkForBind) and no unsafe finding; a
		// tree without any scan, path or reasoning node that binds a key is rejected.
		final SafeToCorrelateVisitor visitor = new SafeToCorrelateVisitor(theJoinKeys)
		{

			final MutableBoolean mOkForBind = new MutableBoolean(false);

			// Rewritten while a BIND renames keys and restored afterward; only bindsJoinKey reads
			// it, while mVars keeps the original names.
			int[] mJoinKeys = Ints.toArray(theJoinKeys);

			@Override
			public boolean safe()
			{
				return mOkForBind.isTrue() && !mUnsafe.isTrue();
			}

			@Override
			public void visit(ServicePlanNode theNode)
			{
				// Overrides the base class, which would descend into a plan-body service; here any
				// service stops the walk and clears the OK flag.
				cancel();
				mOkForBind.setFalse();
			}

			private boolean bindsJoinKey(PlanNode node) {
				return IntStream.of(mJoinKeys).anyMatch(v -> node.getAssuredVars().contains(v));
			}

			@Override
			public void visit(PropertyPathPlanNode theNode)
			{
				mOkForBind.setValue(mOkForBind.booleanValue() || bindsJoinKey(theNode));
			}

			@Override
			public void visit(ScanNode theNode)
			{
				mOkForBind.setValue(mOkForBind.booleanValue() || bindsJoinKey(theNode));
			}

			@Override
			public void visit(ReasoningPlanNode theNode)
			{
				// The subtree is visited only when this node assures a join key; the node then
				// qualifies if its bound vars meet the currently narrowed mVars.
				if (bindsJoinKey(theNode)) {
					unaryVisit(theNode);
				}
				if (!isCancelled()) {
					mOkForBind.setValue(mOkForBind.booleanValue() || !Sets.intersection(theNode.getBoundVars(), mVars).isEmpty());
				}
			}

			@Override
			public void visit(ProjectionPlanNode theNode)
			{
				// A projection that does not assure a join key ends the walk, leaving mOkForBind
				// as set so far.
				if (bindsJoinKey(theNode)) {
					theNode.getArg().accept(this);
				}
				else {
					cancel();
				}
			}

			@Override
			public void visit(HintNode theNode) {
				// Standard is the default; a Streaming hint rules out bind joins for the whole
				// subtree.
				JoinChoiceStrategy.Config strategy = Hints.getHintValue(theNode, CoreHints.JOIN_CHOICE_STRATEGY_HINT, JoinChoiceStrategy.Config.Standard);
				if (strategy == JoinChoiceStrategy.Config.Streaming) {
					mOkForBind.setFalse();
					cancel();
				}
				else {
					theNode.getArg().accept(this);
				}
			}

			@Override
			public void visit(BindPlanNode theNode)
			{
				// This override replaces the base visit(BindPlanNode) entirely, so the
				// non-determinism check is repeated here.
				if (theNode.getBindings().values().stream().anyMatch(PlanUtil::containsNonDeterministicFunction)) {
					mUnsafe.setTrue();
					cancel();
					return;
				}

				if (bindsJoinKey(theNode.getArg())) {
					theNode.getArg().accept(this);
				}
				else {
					// When the argument does not assure a key, each key bound here to a plain
					// variable is renamed to that variable. Example: keys [k] with BIND(?a AS ?k)
					// become [a] for the argument, so a scan binding ?a qualifies; the old array
					// is restored afterward.
					int[] joinKeys = mJoinKeys;
					mJoinKeys = IntStream.of(mJoinKeys).map(var -> {
						Expression joinExpr = theNode.getBindings().get(var);
						if (Expressions.isVariable(joinExpr)) {
							return ((Variable)joinExpr).getName();
						}

						return var;
					}).toArray();
					theNode.getArg().accept(this);
					mJoinKeys = joinKeys;
				}
			}
		};

		theRight.accept(visitor);
		return visitor.safe();
	}

	/**
	 * Cancels the walk and marks it unsafe on the first construct whose result could change under
	 * correlation; mVars holds only the correlated vars still visible at the current node.
	 */
	static class SafeToCorrelateVisitor extends CancellablePlanNodeVisitor {

		private static final boolean NON_DETERMINISTIC_SLICE = false;
		protected final MutableBoolean mUnsafe =  new MutableBoolean(false);
		protected Set<Integer> mVars;

		public SafeToCorrelateVisitor(Set<Integer> theVars) {
			mVars = theVars;
		}

		public boolean safe() {
			return !mUnsafe.getValue();
		}

		protected void visitNode(PlanNode node) {
			// Example: with mVars {x,y} and a child using {y,z}, mVars is {y} while visiting the
			// child; the finally block restores it even on an exception.
			Set<Integer> vars = Sets.intersection(node.getAllVars(), mVars);
			Set<Integer> old = mVars;
			try {
				mVars = vars;
				node.accept(this);
			}
			finally {
				mVars = old;
			}
		}

		@Override
		protected void binaryVisit(BinaryPlanNode binary) {
			// Checked before each child, so a cancellation in the left subtree stops the right one
			// from being visited.
			if (!isCancelled()) {
				visitNode(binary.getLeft());
			}
			if (!isCancelled()) {
				visitNode(binary.getRight());
			}
		}


		@Override
		protected void unaryVisit(UnaryPlanNode unary) {
			if (!isCancelled()) {
				visitNode(unary.getArg());
			}
		}

		@Override
		protected void naryVisit(NaryPlanNode nary) {
			for (PlanNode child : nary.getChildNodes()) {
				if (isCancelled()) {
					break;
				}
				visitNode(child);
			}
		}
		
		@Override
		public void visit(ServicePlanNode theNode) {
			// A service whose query is a plan body is judged by walking that body; any other
			// service gets the default handling.
			if (theNode.getQuery() instanceof PlanNodeBodyServiceQuery) {
				visitNode(((PlanNodeBodyServiceQuery) theNode.getQuery()).body());
			}
			else {
				super.visit(theNode);
			}
		}

		void checkLimit(SlicePlanNode theNode) {
			// A slice with a limit or a positive offset that touches correlated vars is unsafe,
			// because correlating could change which rows it keeps; a slice with neither passes.
			if (theNode.hasLimit() || theNode.getOffset() > 0) {
				if (!Sets.intersection(theNode.getAllVars(), mVars).isEmpty()) {
					// Don't correlate if that might change the LIMIT
					mUnsafe.setTrue();
				}
			}
		}

		@Override
		public void visit(SlicePlanNode theNode) {
			checkLimit(theNode);
			// Keeps descending only while still safe; otherwise the whole walk stops.
			if (mUnsafe.isFalse()) {
				super.visit(theNode);
			}
			else {
				cancel();
			}
		}

		@Override
		public void visit(BindPlanNode theNode) {
			// A non-deterministic binding could produce different values when evaluated once per
			// correlated binding.
			if (theNode.getBindings().values().stream().anyMatch(PlanUtil::containsNonDeterministicFunction)) {
				mUnsafe.setTrue();
				cancel();
			}
			else {
				super.visit(theNode);
			}
		}

		@Override
		public void visit(FilterPlanNode theNode) {
			if (PlanUtil.containsNonDeterministicFunction(theNode.getConstraint())) {
				mUnsafe.setTrue();
				cancel();
			}
			else {
				super.visit(theNode);
			}
		}

		@Override
		public void visit(GroupPlanNode theNode) {
			//We check if any grouping var matches the relevant vars of the incoming stream
			if (!Sets.intersection(mVars, theNode.getGroupVars()).isEmpty() || theNode.getAggregates().values().stream().anyMatch(Sample.class::isInstance)) {
				mUnsafe.setTrue();
				cancel();
			}
			else {
				super.visit(theNode);
			}
		}

		/**
		 * Marks the visitor as unsafe if the join constraint contains a non-deterministic function.
		 */
		protected final boolean safeForJoin(JoinPlanNode join) {
			// A join without a constraint is acceptable here.
			if (join.getConstraint() != null && PlanUtil.containsNonDeterministicFunction(join.getConstraint())) {
				mUnsafe.setTrue();
				cancel();
				return false;
			}
			return true;
		}

		@Override
		public void visitJoin(JoinPlanNode theNode) {
			if (safeForJoin(theNode)) {
				super.visitJoin(theNode);
			}
		}
	}

	/**
	 * A non-And root yields an immutable single-element set; otherwise nested Ands are flattened
	 * into a mutable HashSet, where equal conjuncts collapse into one.
	 */
	static Set<Expression> decomposeConjunctions(Expression root) {
		if (!(root instanceof And)) {
			return Set.of(root);
		}
		final Set<Expression> expressions = new HashSet<>();
		root.accept(new BaseExpressionVisitor() {
			Set<Expression> mConjuncts  = expressions;
			@Override
			protected void defaultVisit(Expression expr) {
				mConjuncts.add(expr);
			}
			@Override
			protected void visitWithArgs(Expression expr) {
				// Routing to defaultVisit adds a non-And expression with arguments whole, instead
				// of splitting it into its arguments.
				defaultVisit(expr);
			}

			@Override
			public void visit(And expr) {
				Expression left = expr.getFirstArg();
				Expression right = expr.getSecondArg();
				decompose(left);
				decompose(right);
			}

			// Swaps in a fresh set, visits the operand, then merges the results into the previous
			// set and restores it.
			void decompose(Expression expr) {
				Set<Expression> prev = mConjuncts;
				mConjuncts = new HashSet<>();
				expr.accept(this);
				prev.addAll(mConjuncts);
				mConjuncts = prev;
			}
		});
		return expressions;
	}
}
