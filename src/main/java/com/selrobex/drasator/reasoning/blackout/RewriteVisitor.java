/*
 * Abstract plan visitor that replaces the scan patterns of each scope with what the subclass's
 * rewriteScans produces, after first transforming the scope's joined children. rewrite must be
 * called to set the rewriting strategy before the walk. Hint nodes can switch reasoning off or
 * change the strategy for their subtree. Scans are rewritten either one at a time, or grouped by
 * graph context and by connected join components. Unexpected failures are kept in a field and
 * thrown from getNode, so they stop the walk at the next parent that reads a child result.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.query.hints.Toggle;
import com.selrobex.drasator.reasoning.RewritingStrategy;
import com.selrobex.drasator.reasoning.hints.ReasoningHints;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.Lists;

import static com.selrobex.common.graph.GraphUtils.getConnectedComponents;
import static com.selrobex.drasator.query.hints.Toggle.OFF;
import static com.selrobex.drasator.query.hints.Toggle.ON;
import static com.selrobex.drasator.reasoning.RewritingStrategy.PER_PATTERN;
import static java.util.stream.Collectors.groupingBy;

public abstract class RewriteVisitor extends OptimizingVisitor {

	private static final Logger LOGGER = LoggerFactory.getLogger(RewriteVisitor.class);

	/**
	 * This holds the first failure that callers will see, because getNode throws as soon as it is
	 * set.
	 */
	private Exception mException;

	private Toggle mReasoning = ON;

	/**
	 * Stays null until rewrite sets it, so transforming before rewrite leaves the strategy unset.
	 */
	private RewritingStrategy mRewritingStrategy;

	@Override
	public abstract ReuseDecisionFunction getReuseDecisionFunction();

	public RewriteVisitor() {
		super(Flag.OPTIMIZE_SERVICE_BODY);
	}

	public PlanNode rewrite(PlanNode theNode, final RewritingStrategy theRewritingStrategy, final OptimizationContext theContext) throws DrasatorException {
		mRewritingStrategy = getDefaultRewritingMode(theRewritingStrategy, theContext);
		return transform(theNode, this);
	}

	private RewritingStrategy getDefaultRewritingMode(RewritingStrategy theRewritingStrategy, OptimizationContext theContext) {
		return theRewritingStrategy;
	}

	@Override
	public PlanNode getNode() {
		// Failures recorded during the transform surface here. A DrasatorException is rethrown as
		// it is; anything else is wrapped.
		if (mException != null) {
			Throwables.throwIfInstanceOf(mException, DrasatorException.class);
			throw new DrasatorException(mException);
		}

		return super.getNode();
	}

	@Override
	protected PlanNode transform(ScanNode theNode) {
		// A bare scan is wrapped in a scope so that it goes through the same rewriting path as
		// scans inside scopes.
		return transform(PlanNodes.scopeOf(theNode));
	}

	@Override
	protected PlanNode transform(ScopeNode theNode) {
		final ScopeNode.ScopeNodeBuilder aScopeNodeBuilder = theNode.toBuilder();
		final List<PlanNode> aJoinedNodes = Lists.newArrayList(aScopeNodeBuilder.getJoined());
		final List<ScanNode> aScans = Lists.newArrayListWithExpectedSize(theNode.getSize());

		aScopeNodeBuilder.clearJoins();

		for (PlanNode aNode : aJoinedNodes) {
			// Each child is visited and its result read through getNode, so a failure recorded in
			// a child is thrown here.
			aNode.accept(this);
			aScopeNodeBuilder.join(getNode());
		}

		// Snapshot of the transformed joins, taken before rewrites are added, so the
		// unsupported-query fallback can restore exactly these.
		final List<PlanNode> aTransformedJoins = Lists.newArrayList(aScopeNodeBuilder.getJoined());

		if (mReasoning == OFF) {
			// With reasoning off, the scans stay in the scope unchanged and only the children have
			// been transformed.
			return aScopeNodeBuilder.build();
		}

		try {
			theNode.getScans().forEach(aScans::add);

			aScopeNodeBuilder.clearScans();

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Rewriting\n {}\n, rewriting approach: {}",
				             Joiner.on(System.lineSeparator()).join(aScans), mRewritingStrategy.name());
			}

			return mRewritingStrategy == PER_PATTERN ? rewritePiecewise(aScans, aScopeNodeBuilder) : rewriteTogether(aScans, aScopeNodeBuilder);
		}
		catch (UnsupportedQueryException e) {
			LOGGER.warn("Exception during query rewriting", e);
			// Partial rewrites already joined are discarded. The original scans are then joined
			// back unrewritten, so an unsupported pattern leaves the query without reasoning
			// instead of failing.
			aScopeNodeBuilder.clearJoins();
			aTransformedJoins.forEach(aScopeNodeBuilder::join);
			aScopeNodeBuilder.join(theNode.getScans());
		}
		catch (Exception e) {
			// The partly built scope is still returned, but getNode will throw this failure at the
			// next read.
			mException = e;
		}

		return aScopeNodeBuilder.build();
	}

	private PlanNode rewriteTogether(final Iterable<ScanNode> theScans,
	                                 final ScopeNode.ScopeNodeBuilder theBuilder) throws Exception {
		Map<Optional<QueryTerm>, List<ScanNode>> aGroupedScans = Streams.stream(theScans)
		                                                                .collect(groupingBy(theScan -> theScan.getContext() == null ? Optional.empty() : Optional.of(theScan.getContext())));

		for (Map.Entry<Optional<QueryTerm>, List<ScanNode>> aEntry : aGroupedScans.entrySet()) {
			SimpleJoinGraph aJoinGraph = new SimpleJoinGraph(aEntry.getValue());
			// Scans that share variables form one component and are rewritten together, while
			// unconnected groups are rewritten separately.
			Set<Set<ScanNode>> aConnectedComponents = (Set) getConnectedComponents(aJoinGraph.getGraph());

			for (Set<ScanNode> aConnectedComponent : aConnectedComponents) {
				PlanNode aRewrite = rewriteScans(aConnectedComponent);

				if (aRewrite == null || aRewrite.getType() == PlanNodeType.Empty) {
					// One component with no result makes the whole scope empty and drops
					// everything joined so far, since the scans are all joined.
					return createEmpty();
				}

				theBuilder.join(aRewrite);
			}
		}

		return theBuilder.build();
	}

	private PlanNode rewritePiecewise(Iterable<ScanNode> theScans, final ScopeNode.ScopeNodeBuilder theBuilder) throws Exception {
		for (ScanNode aScan : theScans) {
			// Each scan is rewritten alone, and an empty result for any single scan empties the
			// scope as in rewriteTogether.
			PlanNode aRewrite = rewriteScans(Collections.singleton(aScan));

			if (aRewrite == null || aRewrite.getType() == PlanNodeType.Empty) {
				return createEmpty();
			}

			theBuilder.join(aRewrite);
		}

		return theBuilder.build();
	}

	@Override
	protected PlanNode pathVisit(final PathPlanNode theOldNode, final PathPlanNode.PathPlanNodeBuilder theBuilder) {
		// The builder is ignored, and the path node is replaced by its original path subplan.
		return theOldNode.getPath();
	}

	@Override
	protected PlanNode transform(HintNode theNode) {
		RewritingStrategy aPreviousStrategy = mRewritingStrategy;
		Toggle aPrevious = mReasoning;
		mRewritingStrategy = Hints.getHintValue(theNode, ReasoningHints.REWRITING_STRATEGY, mRewritingStrategy);
		// Both values fall back to the enclosing settings when the hint does not set them.
		mReasoning = Hints.getHintValue(theNode, CoreHints.REASONING, mReasoning);

		try {
			return super.transform(theNode);
		}
		finally {
			mRewritingStrategy = aPreviousStrategy;
			mReasoning = aPrevious;
		}
	}

	/**
	 * Contract for subclasses: return null or an Empty node when the scans can have no answers, or
	 * throw UnsupportedQueryException to keep the scans unrewritten.
	 */
	protected abstract PlanNode rewriteScans(Collection<ScanNode> theScans) throws Exception;
}
