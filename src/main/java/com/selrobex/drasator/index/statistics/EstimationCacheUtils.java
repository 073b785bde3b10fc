package com.selrobex.drasator.index.statistics;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.plan.AlgebraicBaseVisitor;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.LeafNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PatternPathTerminal;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.util.BGPEmbeddings;
import com.selrobex.drasator.plan.util.ExplainRenderer;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.lang3.mutable.MutableInt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.AbstractIterator;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterators;

/**
 * The utils to propagate the statistical information related to subqueries
 *
 * The estimations made for subqueries are embedded into the whole plan and used to pre-populate its cardinality
 * cache. The {@link #populate} methods are to facilitate this.
 */
public final class EstimationCacheUtils {

	/**
	 * Logs under the EstimationCache category, the same one InMemoryEstimationCache uses.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(EstimationCache.class);

	/**
	 * Pre-populate the {@code theCache} with the estimations
	 *
	 * @param theCache					cache to update
	 * @param theEstimations			map with estimations
	 * @param thePlan 					the full plan of the query
	 * @param theTransformation 		the transformation that takes the source BGP and the ids of the variables from the
	 *                          		estimation key and produces the target estimation key
	 * @param theScopeFilter			predicate for the set of {@link PlanNode plan nodes} to filter only relevant scopes
	 * @param <K1>
	 * 		The type of the estimation key for the {@code theCache}, keys are required to be immutable and hashable
	 * @param <K2>
	 * 		The type of the estimation key for the {@code theEstimations}, keys are required to be immutable and hashable
	 */
	public static <K1 extends EstimationKey, K2 extends EstimationKey> void populate(
			EstimationCache<K1> theCache,
			Iterable<Map.Entry<K2, Cardinality>> theEstimations,
			Plan thePlan,
			BiFunction<K2, Set<ScanNode>, K1> theTransformation,
			Predicate<Set<? extends PlanNode>> theScopeFilter
	) {
		// Lazy iterator. Each source key made only of scan nodes is embedded into every matching
		// scope of the plan, and each embedding becomes an entry carrying the source cardinality
		// under the transformed key.
		Iterator<Map.Entry<K1, Cardinality>> aEmbeddable = new AbstractIterator<Map.Entry<K1, Cardinality>>() {

			// The mappers are built once, when the iterator is created, not per estimation.
			private final BGPEmbeddings.Mapper[] mMappers = mappers(thePlan.getNode(), theScopeFilter);

			private Iterator<Map.Entry<K2, Cardinality>> mEstimations = theEstimations.iterator();
			private Iterator<Map.Entry<K1, Cardinality>> mReady = Collections.emptyIterator();

			@Override
			protected Map.Entry<K1, Cardinality> computeNext() {
				// Keep pulling because a source key may contain non-scan nodes or map nowhere. The
				// loop ends with an entry or with the end of the source.
				while (!mReady.hasNext()) {
					if (!mEstimations.hasNext()) {
						return endOfData();
					}

					final Map.Entry<K2, Cardinality> aNext = mEstimations.next();
					final K2 aSourceBGP = aBGP(aNext.getKey());
					if (aSourceBGP != null) {
						// The cast holds because aBGP returns non-null only when every node is a
						// ScanNode.
						@SuppressWarnings("unchecked")
						final Set<ScanNode> aBGP = (Set<ScanNode>) aSourceBGP.nodes();

						mReady = Iterators.transform(map(aBGP, mMappers), aMapped -> entry(
								theTransformation.apply(aSourceBGP, aMapped), aNext.getValue()));

						// The transformation may return null to reject a mapping; those entries
						// are dropped.
						mReady = Iterators.filter(mReady, e -> e.getKey() != null);
					}
				}
				return mReady.next();
			}
		};

		theCache.populate(aEmbeddable);

		// Guards rendering the plan, which is only needed for the message; an empty cache is not
		// logged.
		if (LOGGER.isDebugEnabled()) {
			final int aSize = theCache.estimatedSize();
			if (aSize > 0 && LOGGER.isDebugEnabled()) {
				LOGGER.debug("Estimation cache population for \n{}\ndone, contains {} entries",
				             new ExplainRenderer().render(thePlan), aSize);
			}
		}
	}


	static BGPEmbeddings.Mapper[] mappers(
			PlanNode theRoot,
			Predicate<Set<? extends PlanNode>> theScopeFilter)
	{
		AlgebraicBaseVisitor<? extends AlgebraicBaseVisitor.Scope> aScopeBuilder = getScopeVisitor();

		// The visitor must walk the plan before getScopes() has anything to return.
		theRoot.accept(aScopeBuilder);

		// Each scope that passes the filter becomes one partial mapper, built with
		// varToConstants(false).
		return aScopeBuilder.getScopes()
		                    .stream().filter(theScopeFilter)
		                    .map(s -> BGPEmbeddings.forQuery(s).varToConstants(false).partial())
		                    .toArray(BGPEmbeddings.Mapper[]::new);
	}

	private static AlgebraicBaseVisitor<AlgebraicBaseVisitor.Scope> getScopeVisitor() {
		// If the plan has more than 32 scopes, no scope is returned, so no mappers exist and
		// nothing is populated.
		return new AlgebraicBaseVisitor<AlgebraicBaseVisitor.Scope>(32,
		                                                            AlgebraicBaseVisitor.Scope::new) {

			@Override
			protected List<AlgebraicBaseVisitor.Scope> getScopes(List<AlgebraicBaseVisitor.Scope> theScopes,
			                                                     int theThreshold) {
				// limit the number of scopes that we try to map
				return theScopes.size() <= theThreshold ? theScopes : Collections.emptyList();
			}

			// Subqueries in EXISTS within the filter are walked too, so their scopes are collected
			// as well.
			@Override
			public void visit(FilterPlanNode theFilter) {
				super.visit(theFilter);
				visitExists(theFilter.getConstraint(), this);
			}

			@Override
			public void visitJoin(JoinPlanNode theJoin) {
				super.visitJoin(theJoin);
				// Join constraints may be null; visitExists skips them.
				visitExists(theJoin.getConstraint(), this);
			}

			@Override
			public void visit(BindPlanNode theBind) {
				super.visit(theBind);
				// Every bind expression is searched for EXISTS subqueries.
				theBind.getBindings().values().forEach(e -> visitExists(e, this));
			}

			private void visitExists(Expression theExpression, AlgebraicBaseVisitor<?> theScopeVisitor) {
				if (theExpression != null) {
					theExpression.accept(new BaseExpressionVisitor() {
						@Override
						public void visit(Exists theExpr) {
							theExpr.getNode().accept(theScopeVisitor);
						}
					});
				}
			}
		};
	}

	/**
	 * Flattens all mappings of all mappers. A BGP that matches several scopes, or one scope in
	 * several ways, yields several renamed sets.
	 */
	private static Iterator<Set<ScanNode>> map(Set<ScanNode> theBGP, BGPEmbeddings.Mapper[] theMappers) {
		return Stream.of(theMappers)
		             .flatMap(aMapper -> aMapper.map(theBGP)
		                                        .stream()
		                                        .map(aMapping -> rename(theBGP, aMapping))
		             ).iterator();
	}

	/**
	 * Pre-populate the {@code theCache} with the estimations
	 *
	 * @param theCache					cache to update
	 * @param theEstimations			map with estimations
	 * @param thePlan 					the full plan of the query
	 * @param theTransformation 		the transformation that takes the source BGP and the ids of the variables from the
	 *                          		estimation key and produces the target estimation key
	 * @param <K1>
	 * 		The type of the estimation key for the {@code theCache}, keys are required to be immutable and hashable
	 * @param <K2>
	 * 		The type of the estimation key for the {@code theEstimations}, keys are required to be immutable and hashable
	 */
	public static <K1 extends EstimationKey, K2 extends EstimationKey> void populate(
			EstimationCache<K1> theCache,
			Iterable<Map.Entry<K2, Cardinality>> theEstimations,
			Plan thePlan,
			BiFunction<K2, Set<ScanNode>, K1> theTransformation
	) {
		populate(theCache, theEstimations, thePlan, theTransformation, s -> true);
	}

	/**
	 * Returns the key only when every node is a ScanNode, otherwise null. A key with no nodes
	 * passes.
	 */
	private static <K extends EstimationKey> K aBGP(K thePattern) {
		for (PlanNode aNode : thePattern.nodes()) {
			if (!(aNode instanceof ScanNode)) {
				return null;
			}
		}

		return thePattern;
	}

	static <K extends EstimationKey> Map.Entry<K, Cardinality> entry(K thePattern, Cardinality theCardinality) {
		return new AbstractMap.SimpleImmutableEntry<>(thePattern, theCardinality);
	}

	private static Set<ScanNode> rename(Set<ScanNode> theBGP, IntFunction<QueryTerm> theMapping) {
		final ImmutableSet.Builder<ScanNode> aBuilder = ImmutableSet.builder();
		theBGP.forEach(s -> aBuilder.add(rename(s, theMapping)));
		return aBuilder.build();
	}

	/**
	 * Renamed scans always get SPOC order, whatever order the source scan had.
	 */
	private static ScanNode rename(ScanNode theScan, IntFunction<QueryTerm> theMapping) {
		return theScan.toBuilder()
		              .subject(rename(theScan.getSubject(), theMapping))
		              .predicate(rename(theScan.getPredicate(), theMapping))
		              .object(rename(theScan.getObject(), theMapping))
		              .context(rename(theScan.getContext(), theMapping))
		              .order(IndexOrder.SPOC)
		              .build();
	}

	private static QueryTerm rename(QueryTerm theTerm, IntFunction<QueryTerm> theMapping) {
		// Null and constant terms are kept; a variable is replaced by the mapping of its name.
		return theTerm == null || theTerm.isConstant() ? theTerm : theMapping.apply(theTerm.getName());
	}



	// the max weight is 2 * 2^{#leaf nodes}, with the power capped at 4K; -1 if there are no leaf nodes
	private static int calculateMaxWeight(PlanNode root) {
		// Leaves include patterns at path terminals, reached through the PathPlanNode override.
		// For example, 3 leaves give 2 * 8 = 16, and 12 or more leaves give 2 * 4096 = 8192.
		MutableInt aLeafNum = new MutableInt(0);
		root.accept(new BasePlanNodeVisitor() {
			@Override
			protected void defaultVisit(PlanNode theNode) {
				if (theNode instanceof LeafNode) {
					aLeafNum.increment();
				}

				super.defaultVisit(theNode);
			}

			@Override
			public void visit(PathPlanNode theNode) {
				// Only pattern terminals are walked; other terminals add no leaves.
				if (theNode.getPathStart() instanceof PatternPathTerminal) {
					((PatternPathTerminal) theNode.getPathStart()).getPattern().accept(this);
				}
				theNode.getPath().accept(this);
				if (theNode.getPathEnd() instanceof PatternPathTerminal) {
					((PatternPathTerminal) theNode.getPathEnd()).getPattern().accept(this);
				}
			}
		});

		return aLeafNum.intValue() == 0 ? -1 : (int) (2.0 * Math.min(Math.pow(2.0, aLeafNum.intValue()), 1 << 12 /* 4k */));
	}


	/**
	 * Create the in-memory cache suitable for a particular plan
	 *
	 * @param thePlanRoot root of the plan
	 * @return cache
	 */
	public static UpdateableEstimationCache<EstimationKeys.SimpleKey> inMemoryCache(PlanNode thePlanRoot) {
		int maxWeight = calculateMaxWeight(thePlanRoot);
		// A plan with no leaves gets the dummy cache. Otherwise verified cardinalities weigh 0, so
		// they stay out of the weight bound.
		return maxWeight <= 0 ? UpdateableEstimationCache.dummy()
		                      : InMemoryEstimationCache.<EstimationKeys.SimpleKey>builder(maxWeight).evictVerifiedCardinalities(false).build();
	}

	/**
	 * Resize the {@code cache} to be suitable for a particular plan
	 *
	 * @param cache cache to update
	 * @param root root of the plan
	 */
	public static void resize(EstimationCache<?> cache, PlanNode root) {
		int maxWeight = calculateMaxWeight(root);
		// A plan with no leaves leaves the cache bound unchanged.
		if (maxWeight > 0) {
			cache.resize(maxWeight);
		}
	}
}
