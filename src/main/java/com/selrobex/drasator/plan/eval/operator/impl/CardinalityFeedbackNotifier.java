package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.plan.AlgebraicBaseVisitor;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.eval.operator.CardinalityListener;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * CardinalityFeedbackNotifier triggers the feedback process adjusting the statistics cache if the actual cardinalities for the query differ from our
 * estimations by more than a threshold
 */
public class CardinalityFeedbackNotifier {

	private static final Logger LOGGER = LoggerFactory.getLogger(CardinalityFeedbackNotifier.class);

	/**
	 * This is the ratio between the larger and the smaller of the estimated and actual cardinality
	 * above which a misestimation may be reported.
	 */
	private static final int MAX_ERROR_FACTOR = SystemUtil.getPropertyAsInt("com.drasator.optimizer.statistics.cache.max-error", 100);

	/**
	 * A misestimation is reported if the actual cardinality exceeds this number of elements.
	 */
	private static final int ACTUAL_UPPER_THRESHOLD = SystemUtil.getPropertyAsInt("com.drasator.optimizer.statistics.cache.threshold", 20_000);
	/**
	 * A misestimation is also reported if the estimated cardinality exceeds this number of elements.
	 */
	private static final int ESTIMATED_UPPER_THRESHOLD = SystemUtil.getPropertyAsInt("com.drasator.optimizer.statistics.cache.estimated.threshold", 1_000_000);

	private List<CardinalityListener> mListeners;

	public void register(CardinalityListener theListener) {
		// The list is created lazily, so a notifier without listeners allocates nothing.
		if (mListeners == null) {
			mListeners = Lists.newArrayListWithExpectedSize(2);
		}
		mListeners.add(theListener);
	}

	boolean hasListeners() {
		return mListeners != null && mListeners.size() > 0;
	}

	public void notify(long theCardinality, PlanNode theRoot) {
		// Nothing is compared when the estimate is unknown or no listener would receive it.
		if (!theRoot.getCardinality().isKnown() || !hasListeners()) {
			return;
		}
		double aEstimated = theRoot.getCardinality().value();
		// Math.max(1, ...) keeps a zero count from dividing by zero. For example, an estimate of
		// 500 against an actual 60,000 gives a ratio of 120, which is above 100. Since 60,000 is
		// also above 20,000, it is reported.
		if (Math.max(aEstimated, theCardinality) / Math.max(1, Math.min(aEstimated, theCardinality)) > MAX_ERROR_FACTOR
		    && (theCardinality > ACTUAL_UPPER_THRESHOLD || aEstimated > ESTIMATED_UPPER_THRESHOLD)) {
			// the estimation is off by more than the error factor and the cardinalities are large enough => report back

			List<Set<ScanNode>> aScopes = scopes(theRoot);

			// Only a single scope is reported. Two scopes, or the empty list from a cancelled
			// visit, are only traced.
			if (aScopes.size() == 1) {
				Set<ScanNode> aScope = aScopes.get(0);

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Reporting cardinality misestimation detected for \n{}\nactual number of results is {}",
					             PlanUtil.toString(theRoot),
					             theCardinality);
				}
				mListeners.forEach(l -> l.feedback(aScope, theCardinality));
			} else {
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("Misestimation detected for \n{}\nactual number of results is {},\nmultiple scopes, not reported",
					             PlanUtil.toString(theRoot),
					             theCardinality);
				}
			}
		}
	}

	/**
	 * Extracts the scopes of the given root node until a certain size threshold is exceeded
	 *
	 * @param theRoot the node to analyse
	 * @return a list with 1 or 2 scope entries containing the occurring {@link ScanNode}s
	 */
	private List<Set<ScanNode>> scopes(PlanNode theRoot) {
		// The visitor is given a threshold of 2, and getScopes keeps at most the first two scopes.
		AlgebraicBaseVisitor<Set<PlanNode>> aScopeVisitor = new AlgebraicBaseVisitor<Set<PlanNode>>(2, theNodes -> theNodes) {
			protected List<Set<PlanNode>> getScopes(List<Set<PlanNode>> theScopes, int theThreshold) {
				return theScopes.size() <= 2 ? theScopes : ImmutableList.of(theScopes.get(0), theScopes.get(1));
			}

			@Override
			public void visit(UnionPlanNode theNode) {
				// not supported in current model
				cancel();
			}

			protected void defaultVisit(PlanNode theNode) {
				// Any node other than a scan cancels the visit. Only plans made up entirely of
				// scans yield scopes.
				if (theNode instanceof ScanNode) {
					super.defaultVisit(theNode);
				} else {
					cancel();
				}
			}

			@Override
			public List<Set<PlanNode>> getScopes() {
				return isCancelled() ? Collections.emptyList() : super.getScopes();
			}
		};

		theRoot.accept(aScopeVisitor);
		assert aScopeVisitor.getScopes().size() <= 2 : "the visitor should avoid combinatorial explosion";

		// This is an unchecked cast, which is valid because a visit survives only when every node
		// it saw was a ScanNode.
		return (List<Set<ScanNode>>) (List<?>) aScopeVisitor.getScopes();
	}

}
