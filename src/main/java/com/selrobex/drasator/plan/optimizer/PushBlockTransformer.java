package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BinaryPlanNodeBuilder;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.BindingPlanNode;
import com.selrobex.drasator.plan.BlockBindJoinPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.LeafNode;
import com.selrobex.drasator.plan.MaterializedSolutionsPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeBuilder;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PropertyPathEvaluationInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReasoningOperatorType;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hint;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntPredicate;
import java.util.stream.IntStream;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.common.google.common.primitives.Ints;

/**
 * Plan node visitor that pushes empty blocks down a plan tree in an effort to find eligible join nodes.
 */
@VisibleForTesting
public final class PushBlockTransformer extends SortKeyVisitor {

	/**
	 * Negative so callers can reject it with a plain "< 0" test, since joinWithBlock only accepts
	 * keys >= 0. It differs from NO_SORTED_JOIN_KEY only to tell the two selection steps apart.
	 */
	private static final int NO_JOIN_KEY = -2;

	private static final int NO_SORTED_JOIN_KEY = -1;

	private static final Hint<?> GROUP_JOINS = new CoreHints.GroupJoins().create("");

	/**
	 * Leaves estimated below block size times this factor get no block. For example, with a block
	 * size of 1000, any leaf under 10000 rows is skipped.
	 */
	private static final int CARDINALITY_FACTOR = 10;

	public static final Option<Boolean> CARDINALITY_CONSTRAINTS = Option.create("optimizer.push.blocks.cardinality.checks", true);

	public static final class PushBlockResult {
		final PlanNode mRoot;
		final UUID mId;

		PushBlockResult(PlanNode root, UUID id) {
			mRoot = root;
			mId = id;
		}

		public PlanNode root() {
			return mRoot;
		}

		public UUID id() {
			return mId;
		}
	}

	@FunctionalInterface
	public interface BlockCreator {
		MaterializedSolutionsPlanNode createBlock(UUID id, int sortKey);
	}

	private final BlockCreator mBlockCreator;

	/**
	 * Unique identifier to tag the pushed nodes.
	 */
	private final UUID mId;

	/**
	 * Current join keys used for blocked matching.  this is built up based on binding semantics during the visit -- e.g., as we traverse
	 * deeper, variables will be pruned from the set
	 */
	private int[] mJoinKeys;

	/**
	 * Optimization context used
	 */
	private final OptimizationContext mContext;

	/**
	 * Block size to use
	 */
	private final int mBlockSize;

	/**
	 * Set of join key variables that have been pushed
	 */
	private Set<Integer> mKeysPushed = new HashSet<Integer>(2);

	/**
	 * Whether to perform cardinality constraint checks
	 */
	private final boolean mCardinalityChecks;

	private PushBlockTransformer(BlockCreator blockCreator, UUID id, PlanNode source, OptimizationContext context) {
		mBlockCreator = blockCreator;
		mId = id;
		// Join keys start as the source's assured variables and are narrowed on the way down.
		mJoinKeys = Ints.toArray(source.getAssuredVars());
		mContext = context;
		mBlockSize = mContext.getExecutionContext().get(ExecutionContext.BIND_JOIN_BLOCK);
		mCardinalityChecks = mContext.get(CARDINALITY_CONSTRAINTS);
	}

	@VisibleForTesting
	public static PushBlockResult pushEmptyBlocks(PlanNode root, PlanNode source, OptimizationContext context) {

		// The root must share an assured variable with the source, or no join key could survive
		// the filtering in transformNode.
		assert !Sets.intersection(source.getAssuredVars(), root.getAssuredVars()).isEmpty();

		return pushEmptyBlocks(root, context, source, (id, sortKey) -> PlanNodes.distinctBlock(id, source, sortKey));
	}

	/**
	 * Push blocks down through the plan to find viable join alternatives
	 */
	public static PushBlockResult pushEmptyBlocks(PlanNode root, OptimizationContext context, PlanNode source, BlockCreator blockCreator) {

		UUID id = UUID.randomUUID();

		PushBlockTransformer pusher = new PushBlockTransformer(blockCreator, id, source, context);

		PlanNode newRoot = TransformingPlanNodeVisitor.transform(root, pusher);

		// When nothing was pushed, the original root instance is returned, so createBlockBindJoin
		// can detect "not viable" by identity.
		return new PushBlockResult(pusher.mKeysPushed.isEmpty() ? root : newRoot, id);
	}

	/**
	 * Transform the node with the join keys according to the variables of the provided node.
	 * <p>
	 * This is intended for use with binary nodes (e.g., join) to make the transforms consistent
	 */
	private PlanNode transformChild(PlanNode node, PlanNode child) {
		// Have to track the join keys since they are maintained throughout the whole visit
		return transformNode(child, k -> node.getAssuredVars().contains(k) && child.getAssuredVars().contains(k));
	}

	private PlanNode transformNode(PlanNode child) {
		return transformNode(child, k -> child.getAssuredVars().contains(k));
	}

	private PlanNode transformNode(PlanNode child, IntPredicate keyCheck) {
		int[] joinKeys = IntStream.of(mJoinKeys).filter(keyCheck).toArray();

		// With no shared key there is nothing to push, so the subtree is not visited at all.
		if (joinKeys.length == 0) {
			return child;
		}

		else {
			// The narrowed keys apply only while visiting this child. Restoring them in finally
			// lets siblings and ancestors see the outer key set again, even if the visit throws.
			int[] old = mJoinKeys;
			try {
				mJoinKeys = joinKeys;
				return TransformingPlanNodeVisitor.transform(child, this);
			}
			finally {
				mJoinKeys = old;
			}
		}
	}

	@Override
	protected PlanNode unaryTransform(UnaryPlanNode unary) {
		PlanNode arg = transformNode(unary.getArg());
		// Pushed nodes carry unknown cardinality and infinite cost, so this marks every ancestor
		// of a block the same way.
		return resetEstimations(unary.toBuilder().arg(arg), !arg.getCardinality().isKnown()).build();
	}

	private PlanNodeBuilder<?> resetEstimations(PlanNodeBuilder<?> builder, boolean reset) {
		if (reset) {
			return builder.cost(Double.POSITIVE_INFINITY).cardinality(Cardinality.UNKNOWN);
		}
		else {
			return builder;
		}
	}

	@Override
	protected void binaryVisit(BinaryPlanNode binary, BinaryPlanNodeBuilder<?> builder) {

		PlanNode left = transformChild(binary, binary.getLeft());
		PlanNode right = transformChild(binary, binary.getRight());

		resetEstimations(builder.left(left).right(right), !left.getCardinality().isKnown() || !right.getCardinality().isKnown());
	}

	@Override
	protected PlanNode naryTransform(NaryPlanNode nary) {

		PlanNode[] children = new PlanNode[nary.getArity()];
		int i = 0;
		boolean reset = false;

		for (PlanNode child : nary.getChildNodes()) {

			PlanNode newChild = transformNode(child);

			children[i++] = newChild;

			reset |= !newChild.getCardinality().isKnown();
		}

		return resetEstimations(nary.toBuilder().children(children), reset).build();
	}

	@Override
	protected PlanNode transform(UnionPlanNode union) {

		PlanNode[] children = new PlanNode[union.getArity()];
		int i = 0;
		int pushed = 0;
		Set<Integer> keys = null;
		boolean reset = false;
		Set<Integer> outer = mKeysPushed;

		for (PlanNode child : union.getChildNodes()) {

			// Each branch records its own pushed keys so the branches can be compared with each
			// other.
			mKeysPushed = new HashSet<>(outer);

			PlanNode transformed = transformNode(child);
			mKeysPushed.removeAll(outer);
			children[i++] = transformed;

			reset |= !transformed.getCardinality().isKnown();

			keys = keys == null || keys.isEmpty() ? mKeysPushed : keys;
			// A branch counts only if it pushed a non-empty key set equal to the first non-empty
			// branch's set.
			pushed += mKeysPushed.isEmpty() || !keys.equals(mKeysPushed) ? 0 : 1;

			// Once one branch counts and an earlier one did not, the union is returned untouched,
			// and every branch's transform is discarded.
			if (pushed > 0 && pushed < i) {
				mKeysPushed = outer;
				return union;
			}
		}
		// either all or none of the branches need to push the keys for the keys to be pushed back down to the union level
		if (pushed > 0 && pushed < children.length) {
			mKeysPushed = outer;
			return union;
		}
		// The union adds the branches' common key set to the keys pushed before it.
		outer.addAll(keys);
		mKeysPushed = outer;

		return resetEstimations(union.toBuilder().children(children), reset).build();
	}

	@Override
	protected PlanNode transform(FilterPlanNode filter) {
		return unaryTransform(filter);
	}

	@Override
	protected PlanNode transform(BindPlanNode bind) {
		return unaryTransform(bind);
	}

	@Override
	protected PlanNode transform(OrderPlanNode order) {
		return unaryTransform(order);
	}

	/**
	 * Initialize the node's sort type with respect to the optimization context
	 */
	@SuppressWarnings("unchecked")
	private <T extends PlanNode> T initSortType(T node) {
		return (T) new InitSortTypeOptimizer().optimizeNode(node, mContext).setCardinality(node.getCardinality());
	}

	/**
	 * Select a join key from any of the bound variables.
	 */
	private int selectJoinKey(BindingPlanNode node) {

		// Skip leaf nodes whose cardinality is below the block size times the cardinality factor
		if (node instanceof LeafNode && mCardinalityChecks && node.getCardinality().value() < mBlockSize * CARDINALITY_FACTOR) {
			return NO_JOIN_KEY;
		}

		for (int var : mJoinKeys) {
			// A key qualifies only if this node binds it, it has not already been pushed, and it
			// is not a context variable.
			if (node.getBoundVars().contains(var) && !mKeysPushed.contains(var) && !node.getContextVars().contains(var)) {
				return var;
			}
		}

		return NO_JOIN_KEY;
	}

	/**
	 * Select a sorted join key
	 */
	private int selectJoinKeySorted(BindingPlanNode node) {

		Set<Integer> sortKeys = node.getSortType().getSortKeys();

		if (sortKeys.isEmpty()) {
			return NO_SORTED_JOIN_KEY;
		}

		// The first join key, in mJoinKeys order, that is also a sort key wins.
		for (int var : mJoinKeys) {
			if (sortKeys.contains(var)) {
				return var;
			}
		}

		return NO_SORTED_JOIN_KEY;
	}

	@Override
	protected PlanNode transform(JoinPlanNode join) {
		// don't do anything with blocked joins
		if (isBlock(join.getLeft()) || isBlock(join.getRight())) {
			return join;
		}
		PlanNode result = super.transform(join);
		// mark joins with unknown child estimates as unknown
		if (result instanceof JoinPlanNode) {
			PlanNode left = ((JoinPlanNode) result).getLeft();
			PlanNode right = ((JoinPlanNode) result).getRight();
			if (!left.getCardinality().isKnown() || !right.getCardinality().isKnown()) {
				result.setCardinality(Cardinality.UNKNOWN).setCost(Double.POSITIVE_INFINITY);
			}
		}
		return result;
	}

	private boolean isBlock(PlanNode node) {
		// A non-null id is what separates a pushed block from other materialized solutions.
		return node instanceof MaterializedSolutionsPlanNode && ((MaterializedSolutionsPlanNode) node).getId() != null;
	}

	@Override
	protected PlanNode transform(ScanNode scan) {

		// The scan is costed first so the size check in selectJoinKey has an estimate to compare.
		if (mCardinalityChecks && !scan.getCardinality().isKnown()) {
			mContext.getCosts().costOf(scan);
		}

		int joinKey = selectJoinKey(scan);
		if (joinKey < 0) {
			return scan;
		}

		ScanNode initd = initSortType(scan);

		// The scan passes only if, once its sort type is initialised, it is sorted on one of the
		// join keys, which the merge join below requires.
		joinKey = selectJoinKeySorted(initd);
		return joinKey >= 0 ? joinWithBlock(initd, joinKey, scan.getSortType()) : scan;
	}

	@Override
	protected PlanNode transform(PropertyPathPlanNode pp) {
		PropertyPathEvaluationInfo evalInfo = pp.getEvaluationInfo();
		// only paths with variable start and end and no fixed start nodes are considered

		if (pp.getPathStart().isVariable() && pp.getPathEnd().isVariable() && evalInfo.getPathStartNodes() == null) {
			// Block-based paths take the block as their start pattern instead of being joined. The
			// path is reversed when the key is its end variable.
			if (evalInfo.isBlockBased()) {
				// scan for a matching join key
				for (int joinKey : mJoinKeys) {
					if (joinKey == pp.getPathStart().getName() || joinKey == pp.getPathEnd().getName()) {
						mKeysPushed.add(joinKey);
						return pp.toBuilder().evaluationInfo(pp.getEvaluationInfo().toBuilder().startPattern(blockNode(joinKey))
						                                           .reversed(joinKey == pp.getPathEnd().getName()).build())
						         .cardinality(Cardinality.UNKNOWN).cost(Double.POSITIVE_INFINITY).build();
					}
				}
				return pp;
			}

			PropertyPathPlanNode initd = initSortType(pp);

			int joinKey = selectJoinKeySorted(initd);
			return joinKey < 0 ? pp : joinWithBlock(initd, joinKey, pp.getSortType());
		}
		else {
			return pp;
		}
	}

	@Override
	protected PlanNode transform(ReasoningPlanNode node) {
		int blockKey = selectJoinKey(node);
		if (blockKey < 0) {
			return node;
		}

		// The block replaces the argument only when that argument is a Singleton and the operator
		// is not TOP.
		if (PlanNodes.nodeOrScopeUnwrapped(node.getArg()).getType() == PlanNodeType.Singleton && node.getReasoningOpType() != ReasoningOperatorType.TOP) {
			mKeysPushed.add(blockKey);
			return node.toBuilder().cardinality(Cardinality.UNKNOWN).cost(Double.POSITIVE_INFINITY).arg(blockNode(blockKey)).build();
		}
		return node;
	}

	private PlanNode blockNode(int sortKey) {
		return mBlockCreator.createBlock(mId, sortKey);
	}

	@Override
	protected PlanNode transform(ServicePlanNode serviceNode) {
		// blocks are never pushed into service nodes
		return serviceNode;
	}

	private PlanNode joinWithBlock(BindingPlanNode node, int joinKey, SortType initSortType) {
		Preconditions.checkArgument(node instanceof LeafNode);
		Preconditions.checkArgument(joinKey >= 0);

		PlanNode candidate = PlanNodes.join().joinKey(joinKey).merge()
		                              .left(blockNode(joinKey)).right(node).build();

		// If the parent prefers another sort order, the result is re-sorted on the first preferred
		// key so that order is kept.
		if (!mPreferredSortKeys.isEmpty()) {
			if (!mPreferredSortKeys.getVarNames().contains(joinKey)) {
				candidate = PlanNodes.sort(candidate, (int) mPreferredSortKeys.getVarNames().iterator().next());
			}
		}

		mContext.getCosts().costOf(candidate);

		// With checks on, the block join is kept only if it is cheaper than the plain node.
		// Otherwise the key stays unpushed.
		if (mCardinalityChecks && candidate.getCost() >= node.getCost()) {
			return node;
		}

		mKeysPushed.add(joinKey);
		// Unknown cardinality and infinite cost here trigger the estimate resets in every
		// enclosing node.
		candidate.setCardinality(Cardinality.UNKNOWN)
		         .setCost(Double.POSITIVE_INFINITY);

		return PlanNodes.hint(candidate, GROUP_JOINS);
	}

	/**
	 * Check if the provided nodes can be joined using the block bind join algorithm.
	 *
	 * @return The created join node, or null if it's not viable
	 */
	public static JoinPlanNode createBlockBindJoin(PlanNode left, PlanNode right, OptimizationContext context) {

		PushBlockResult pushBlockResult = PushBlockTransformer.pushEmptyBlocks(right, left, context);

		// This relies on pushEmptyBlocks returning the same instance when nothing was pushed.
		if (pushBlockResult.root() != right) {
			return new BlockBindJoinPlanNode.BlockBindJoinBuilder().id(pushBlockResult.id()).left(left).right(pushBlockResult.root()).build();
		}
		else {
			return null;
		}
	}
}
