package com.selrobex.drasator.index.statistics;

import com.carrotsearch.hppc.LongHashSet;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.trie.PrefixTree;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexCount;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.AlgebraicCardinalityEstimator;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.DistinctValuesEstimator;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.LeafNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.optimizer.ScopeExpand;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.drasator.stark.Value;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * A collection of static methods for estimating the cardinality of a set of {@link com.selrobex.drasator.plan.PlanNode}s.
 */
public class CardinalityEstimations {

	protected static final Logger LOGGER = LoggerFactory.getLogger(CardinalityEstimations.class);

	/**
	 * The cardinality is refined up to this many named graphs.
	 */
	private static final int NAMED_GRAPH_LIMIT = 1000;
	/**
	 * The cardinality is approximated on the basis of only this many index(-context) entries.
	 */
	private static final int PROBE_LIMIT = 100;

	/**
	 * This falls back to the context cardinality, which must be known when no all-graph value is.
	 */
	private static Cardinality allGraphCardinality(final ScanNode aNode) {
		if (aNode.getAllGraphCardinality().isKnown()) {
			return aNode.getAllGraphCardinality();
		}
		else {
			assert aNode.getCardinality().isKnown();
			return aNode.getCardinality(); // Cardinality was set from the context.
		}
	}

	/**
	 * Estimate the selectivity of a star-join between the provided scan nodes,
	 * based on characteristic sets.
	 *
	 * @param theReader the current reader.
	 * @param theCharSetTrie the characteristic sets, may be null.
	 * @param theNodes  the nodes in the star-join.
	 * @return the selectivity of the star-join.
	 */
	/*package*/ static Selectivity estimateStarJoin(final IndexReader theReader, final PrefixTree<? extends CharacteristicSet> theCharSetTrie, final Iterable<ScanNode> theNodes) {
		// start with accuracy, we'll pessimize where needed
		Accuracy aAccuracy = Accuracy.MOSTLY_ACCURATE;

		final PropertyStatistics pstats = theReader.getStatistics().getPropertyStatistics();

		Collection<ScanNode> allmatches = null; // scans with a variable predicate

		// constant predicates of the star-query
		LongHashSet preds = new LongHashSet();
		double subjCorrection = 1.0;  // multiplier for bound subject constraints
		long estTotalSize = theReader.estimatedSize();

		// product of the all-graph cardinalities of the scans
		double crossProduct = 1.0;
		// Every scan must have a variable subject. crossProduct multiplies their all-graph
		// cardinalities, so a single zero makes the result 0.
		for (ScanNode aNode : theNodes) {
			assert aNode.getSubject().isVariable();
			Cardinality c = allGraphCardinality(aNode);
			crossProduct *= c.value();

			if (aNode.getPredicate().isConstant()) {
				if (-3 == aNode.getPredicate().getIndex()) {
					// a predicate with the reserved id -3 never matches
					return new Selectivity(0.0, 1.0, Selectivity.Rank.Chain, Accuracy.ACCURATE);
				} else {
					preds.add(aNode.getPredicate().getIndex());
					if (aNode.getObject().isConstant()) {
						aAccuracy = Accuracy.takeLessAccurate(aAccuracy, Accuracy.POSSIBLY_OFF);
					}
				}
			}
			else {
				// The list is created lazily. Null means no scan had a variable predicate, which
				// the check after the loop relies on.
				allmatches = allmatches == null ? Lists.newArrayList() : allmatches;
				allmatches.add(aNode);
			}
		}
		// The set removes duplicate predicates, and the array is sorted before the trie lookup.
		long[] aPreds = preds.toArray();
		Arrays.sort(aPreds);

		double cardinality = 0.0;    // estimated resulting cardinality

		Collection<? extends CharacteristicSet> matchingSets = getMatchingSets(theCharSetTrie, aPreds);
		// A null trie also yields an empty collection and therefore 0.
		if (matchingSets.isEmpty()) {
			LOGGER.trace("No characteristic sets found for predicates {}", Arrays.toString(aPreds));
			return new Selectivity(0.0, 1.0, Selectivity.Rank.Star, Accuracy.MOSTLY_ACCURATE); // they definitely don't overlap
		}

		// the upper bound given by the min object count for the charset is approached from below when many data points are considered,
		// but with few data point the non-constrained value can go below the bound
		double minBoundObjectCard  = Double.MAX_VALUE;

		// entity in the star query can multiply the estimate also with the maximal number of repetitions seen for a used property
		double maxMultCorrection  = 1.0;

		// work each of the characteristic sets that can match the query
		// we assign each charset an estimate of how many result can it produce, based on the specifics of the charset
		// and how the query selects from that charset
		// the estimate is the sum of what we get from the charsets
		for(CharacteristicSet cs : matchingSets) {
			long aDistinctSubjectCount = cs.distinctSubjects();

			double multCorrection = 1.0;  // multiplier for multiple object with same predicate and subject, e.g. on p1($x, o1), p1($x, o2)
			double boundObjectCorrection = 1.0;  // multiplier for bound object constraints

			// then go over the nodes one more time to gather the costs over this subset
			for (ScanNode aNode : theNodes) {
				// Accuracy can only drop, across every node and every charset.
				aAccuracy = Accuracy.takeLessAccurate(aAccuracy, aNode.getCardinality().accuracy());
				if (!aNode.getPredicate().isConstant()) {
					continue;
				}
				else if (aNode.getObject().isConstant()) {
					long aPredicate = aNode.getPredicate().getIndex();

					SinglePropertyStatistics propStats = pstats.forProperty(aPredicate);

					long aObject = aNode.getObject().getIndex();
					// the exact object count, any selectivity should operate on this
					minBoundObjectCard = Math.min(minBoundObjectCard, propStats.getObjectCount(aObject));

					// The range is capped by the charset's own property count, so the default
					// object count is max(1, propertyCount / range). For example, count 50 with
					// range 10 gives 5, while any range of 50 or more gives 1.
					double aPredicateRange = Math.min(cs.propertyCount(aPredicate), propStats.getRangeSize());
					double aObjSel = 1.0 / aPredicateRange;
					// for external properties end for properties with large range objSel is too low
					long aDefaultObjectCount = (long) Math.max(1.0, cs.propertyCount(aPredicate) * aObjSel);

					// Only the smallest multiplier over all bound-object scans is kept.
					double aObjMultiplier = getObjectMultiplier(cs, propStats.getRangeType(), aObject, aDefaultObjectCount);

					aAccuracy = Accuracy.takeLessAccurate(Accuracy.PROBABLY_ACCURATE, aAccuracy);
					if (aObjMultiplier < boundObjectCorrection) {
						boundObjectCorrection = aObjMultiplier;
					}
				}
				else {  //  ?subj p ?obj -- this can still produce many results
					long aPropertyCount = cs.propertyCount(aNode.getPredicate().getIndex());

					// This is the average number of values of the predicate per subject in this
					// charset. For example, 300 occurrences over 100 subjects multiply the
					// estimate by 3.
					double aMultipleSubjectsCorrection = 1.0 * aPropertyCount / aDistinctSubjectCount;

					multCorrection *= aMultipleSubjectsCorrection;
				}
			}

			// Each charset contributes its subjects times the repetition factor times the smallest
			// bound-object multiplier. For example, 100 subjects, factor 3 and multiplier 0.1 give
			// 30.
			maxMultCorrection = Math.max(maxMultCorrection, multCorrection);

			// add the cardinality of the matches for the examined characteristic set as scaled by characteristic set independent subject, object constraints
			cardinality += cs.distinctSubjects() * multCorrection * boundObjectCorrection;
		}

		// This caps the charset sum by the smallest exact count of any bound object, scaled by the
		// largest repetition factor. For example, a sum of 500, a minimum object count of 40 and a
		// factor of 3 give 120. The cap applies only when at least one scan had a constant object.
		if (minBoundObjectCard != Double.MAX_VALUE && cardinality > minBoundObjectCard * maxMultCorrection) {
			LOGGER.trace("Applying upper bound in cardinality estimation with bound object.");
			cardinality = minBoundObjectCard * maxMultCorrection;
		}

		if (allmatches != null) {
			aAccuracy = Accuracy.POSSIBLY_OFF;  // extrapolating with the s-o relation frequency implies its uniform distribution

			double objSelectivity = 1.0;

			// The SC index size serves as the subject count. Each variable-predicate scan
			// multiplies by the average triples per subject. For example, 1,000,000 triples over
			// 50,000 subjects give x20 per scan, so two scans give x400.
			long aNumOfSubjects = theReader.getStatistics().getIndexSizeStatistics().getIndexSize(theReader, IndexOrder.SC);
			for (ScanNode aScan : allmatches) {
				objSelectivity = Math.min(objSelectivity, aScan.getBoundObjectSelectivity());
				cardinality *= 1.0 * estTotalSize / aNumOfSubjects;
			}
			assert objSelectivity <= 1.0;
			cardinality *= objSelectivity;
		}

		return new Selectivity(crossProduct > 0 ? cardinality * subjCorrection : 0.0, crossProduct, Selectivity.Rank.Star, aAccuracy);
	}

	/**
	 * This returns the fraction of the charset's subjects expected to have the bound object. For
	 * example, 20 of 200 gives 0.1. Only resource ranges consult the charset's per-object count.
	 */
	private static double getObjectMultiplier(final CharacteristicSet starSet,
			                                  final PropertyStatistics.RangeType rangeType,
			                                  final long object,
			                                  final long defaultObjectCount) {
		if (rangeType != PropertyStatistics.RangeType.RESOURCE) {
			return 1.0 * defaultObjectCount / starSet.distinctSubjects();
		}

		return 1.0 * starSet.objectCount(object, defaultObjectCount) / starSet.distinctSubjects();
	}

	private static boolean isApproximatelyFunctional(final PropertyStatistics thePropertyStatistics,
	                                                 final long theProperty) {

		SinglePropertyStatistics aStats = thePropertyStatistics.forProperty(theProperty);
		if (aStats == null) {
			return false;
		}
		else {
			// consider a predicate to be "functional" when both its average out-degree
			// and its average in-degree are at most 1.2
			return 1.2 >= aStats.getAverageOutDegree() 
				          && 1.2 >= aStats.getAverageInDegree();
		}
	}

	private static Collection<? extends CharacteristicSet> getMatchingSets(final PrefixTree<? extends CharacteristicSet> theCharSetTrie, final long[] thePreds) {
		return theCharSetTrie == null ? Collections.emptySet() : theCharSetTrie.getAllMatchingValues(thePreds);
	}

	/*package*/ static Selectivity estimateChain(final ScanNode theLeft, final ScanNode theRight, final IndexReader theReader) {
		if (theReader.isEmpty()) {
			return new Selectivity(0.0, 1.0, Selectivity.Rank.Chain, Accuracy.ACCURATE);
		}

		SelectivityStatistics aStatistics = theReader.getStatistics();
		PropertyStatistics aPropertyStatistics = aStatistics.getPropertyStatistics();

		long leftProperty  = theLeft.getPredicate().getIndex();
		long rightProperty = theRight.getPredicate().getIndex();

		// A bound selectivity applies only to an end that is constant. Otherwise it is 1.0.
		double leftSubjSelectivity  = theLeft.getSubject().isConstant() ? theLeft.getBoundSubjectSelectivity() : 1.0;
		double rightObjSelectivity = theRight.getObject().isConstant()    ? theRight.getBoundObjectSelectivity() : 1.0;

		double dataSize = theReader.estimatedSize();

		if (theLeft.getPredicate().isVariable()) {
			if (theRight.getPredicate().isVariable()) {
				double crossProduct = theLeft.getCardinality().value() * theRight.getCardinality().value();
				// With both predicates variable, the estimate is the smaller of left times the
				// average out-degree and right times the average in-degree.
				return new Selectivity(Math.min(theLeft.getCardinality().value() * aPropertyStatistics.getAvgOutDegree(), theRight.getCardinality().value() * aPropertyStatistics.getAvgInDegree()), crossProduct, Selectivity.Rank.Other, Accuracy.PROBABLY_OFF);
			}

			// With a variable left predicate, the right chain count is used against the data size
			// times the right size. A zero right size means no chain.
			double rightSize = aPropertyStatistics.forProperty(rightProperty).getSize();
			if (rightSize == 0) {
				return new Selectivity(0.0, 1.0, Selectivity.Rank.Chain, Accuracy.POSSIBLY_OFF);
			}

			// variable predicate on the left, constant predicate on the right
			return new Selectivity(aPropertyStatistics.getRightChainsCount(rightProperty), dataSize * rightSize,
				                   isApproximatelyFunctional(aPropertyStatistics, theRight.getPredicate().getIndex())
				                   ? Selectivity.Rank.FunctionalChain
				                   : Selectivity.Rank.Chain,
				                   Accuracy.POSSIBLY_OFF);
		}

		if (theRight.getPredicate().isVariable()) {
			// constant predicate on the left, variable predicate on the right
			double leftSize = aPropertyStatistics.forProperty(leftProperty).getSize();
			if (leftSize == 0) {
				return new Selectivity(0.0, 1.0, Selectivity.Rank.Chain, Accuracy.POSSIBLY_OFF);
			}

			return new Selectivity(aPropertyStatistics.getLeftChainsCount(leftProperty), leftSize * dataSize, Selectivity.Rank.Chain, Accuracy.POSSIBLY_OFF);
		}

		Selectivity.Rank rank = isApproximatelyFunctional(aPropertyStatistics, theRight.getPredicate().getIndex()) ? Selectivity.Rank.FunctionalChain : Selectivity.Rank.Chain;
        double chainCardinality = leftSubjSelectivity * aPropertyStatistics.countCompositions(leftProperty, rightProperty, theRight.getObject().getIndex());

		// both predicates are constant
		double leftSize  = aPropertyStatistics.forProperty(leftProperty).getSize();
		double rightSize = aPropertyStatistics.forProperty(rightProperty).getSize();

		if (leftSize <= 0.0 || rightSize <= 0.0) {
			return new Selectivity(0.0, 1.0, rank, Accuracy.POSSIBLY_OFF); // if either of them contains 0 statements the chain is empty
		}

		// The cross product is scaled by the same bound selectivities as the estimate.
		return new Selectivity(chainCardinality, leftSubjSelectivity * leftSize * rightSize * rightObjSelectivity, rank, Accuracy.POSSIBLY_OFF);
	}

	/**
	 * Get the approximate cardinality of the specified locator.
	 * @param theReader          the index reader.
	 * @param theOrder           the index order.
	 * @param theFirst           the first term of the index locator.
	 * @param theNamedGraphs     the graphs which further restrict the cardinality.
	 * @param theCheck           the cancellation check.
	 * @return the approximated cardinality.
	 */
	/*package*/ static Cardinality getApproximateUnaryCardinality(final IndexReader theReader, final IndexOrder theOrder, final long theFirst, final QuadContexts theNamedGraphs, final CancelCheck theCheck) {
		// Only a wildcard graph set combined with a context-first order switches to flipContext().
		// Every other combination scans theOrder as given. The iterator is closed on return.
		try (SkippingIterator<Quad> aCounts = IteratorBuilder.create(theReader, theNamedGraphs.isWildcard() && theOrder.isContextFirst() ? theOrder.flipContext() : theOrder, theCheck).first(theFirst).contexts(theNamedGraphs).iterator()) {
			return getApproximateCardinality(theReader, aCounts);
		}
	}


	/**
	 * Get the approximate cardinality from the scan of the specified iterator.
	 *
	 * @param theIndex   the index reader.
	 * @param theCounts  the iterator to scan.
	 * @param <T>        the type of index counts.
	 * @return the approximated cardinality.
	 */
	/*package*/
	static <T extends IndexCount> Cardinality getApproximateCardinality(final IndexReader theIndex, final SkippingIterator<T> theCounts) {
		long aTotalCardinality = 0L;

		// no need to evaluate more than PROBE_LIMIT scans
		for (int i = 0; i < PROBE_LIMIT && theCounts.hasNext(); i++) {
			aTotalCardinality += theCounts.next().getCount();
		}

		// Entries past PROBE_LIMIT are neither counted nor extrapolated. The sum of the first 100
		// is only capped at 10% of the data size. For example, a sum of 5,000 with an estimated
		// size of 20,000 gives 2,000.
		if (theCounts.hasNext()) {
			// we can't know how many we are missing, we could count them, but that's expensive
			// so approximate, capped at 10% of the data size
			return Cardinality.of(Cardinality.round(Math.min(0.1 * theIndex.estimatedSize(), aTotalCardinality), theIndex.estimatedSize()), Accuracy.POSSIBLY_OFF);
		}
		else {
			return Cardinality.of(aTotalCardinality);
		}
	}

	/**
	 * Get the cardinality of the assigned named graphs.
	 * @param theReader the index reader.
	 * @param theContextSizes context sizes statistics.
	 * @param theNamedGraphs the graphs which further restrict the cardinality.
	 * @param theCheck the cancellation check.
	 * @return the cardinality of all the named graphs.
	 */
	public static Cardinality getContextCardinality(final IndexReader theReader,
	                                                final ContextStatistics theContextSizes,
	                                                final QuadContexts theNamedGraphs,
	                                                final CancelCheck theCheck) {
		// An empty graph set matches nothing.
		if (theNamedGraphs.isEmpty()) {
			return Cardinality.of(0.0);
		}

		// The full graph set, or a single graph equal to the reader's only context, covers every
		// quad, so the reader size is exact.
		if (Arrays.equals(ID.ALL_GRAPHS, theNamedGraphs.included) || (theNamedGraphs.isSingleton() && theReader.getSingleContext() == theNamedGraphs.included[0])) {
			return Cardinality.of(theReader.estimatedSize(), Accuracy.ACCURATE);
		}

		double aEstimation = 0.0;
		if (Arrays.equals(ID.ALL_NAMED_GRAPHS, theNamedGraphs.included)) {
			// All named graphs are the whole reader minus the NO_CONTEXT cardinality. For example,
			// 10,000 total with 2,500 in the default graph gives 7,500.
			aEstimation = theReader.estimatedSize() - getContextCardinality(theReader, theContextSizes, QuadContexts.NO_CONTEXT, theCheck).value();
		}
		else {
			// With a C order the context counts are scanned directly, and this path returns with
			// getCardinality's accuracy. Otherwise per-graph sizes are summed, skipping excluded
			// graphs.
			if (theReader.getOrders().contains(IndexOrder.C)) {
				try (SkippingIterator<ContextCount> aCounts = IteratorBuilder.create(theReader, IndexOrder.C, theCheck).contexts(theNamedGraphs).iterator()) {
					return getCardinality(theReader, aCounts, theNamedGraphs);
				}
			}
			else {
				for (long aGraph : theNamedGraphs.included) {
					// skip the excluded graphs
					if (theNamedGraphs.excluded.contains(aGraph)) {
						continue;
					}

					aEstimation += theContextSizes.getContextSize(theReader, aGraph, theCheck);
				}
			}
		}

		return Cardinality.of(aEstimation, Accuracy.PROBABLY_ACCURATE);
	}


	/**
	 * Get the cardinality from the scan of the specified named graphs.
	 *
	 * @param theIndex        the index reader.
	 * @param theCounts       the iterator to scan.
	 * @param theNamedGraphs  the graphs which further restrict the cardinality.
	 * @return the cardinality of all the named graphs.
	 */
	/*package*/ static <T extends IndexCount> Cardinality getCardinality(final IndexReader theIndex, final SkippingIterator<T> theCounts, final QuadContexts theNamedGraphs) {
		Accuracy aAccuracy = Accuracy.ACCURATE;
		int aContextCount = 0;

		long aTotalCardinality = 0;
		for (int i = 0; i < NAMED_GRAPH_LIMIT && theCounts.hasNext(); i++) {
			aTotalCardinality += theCounts.next().getCount();
			aContextCount++;
		}

		// Reaching this branch means the loop ran all NAMED_GRAPH_LIMIT iterations, so
		// aContextCount is 1000 and the average never divides by zero. The estimate is the mean
		// count times the total number of contexts. For example, 50,000 over 1000 contexts with
		// 3000 included graphs gives 150,000.
		if (theCounts.hasNext()) {
			boolean aWildcardContext = theNamedGraphs.isWildcard();
			float aTotalContextCount = aWildcardContext
			                           ? (theCounts.estimatedSize() == -1 ? (float) theIndex.estimatedSize() : (float) theCounts.estimatedSize())
			                           : theNamedGraphs.included.length;

			// Use an average of the probed cardinalities.
			float aAvgContextCardinality = ((float) aTotalCardinality) / ((float) aContextCount);
			aTotalCardinality = (long) (aAvgContextCardinality * aTotalContextCount);
			aAccuracy = Accuracy.MOSTLY_ACCURATE;
		}

		return Cardinality.of(Cardinality.round(aTotalCardinality, theIndex.estimatedSize()), aAccuracy);
	}

	/**
	 * Compute the cardinality of a property path by finding one length paths and joining them
	 * @param theNode node to be evaluated
	 * @param theCosts current costs of the plan
	 * @return the computed cardinality
	 */
	public static Cardinality forPropertyPath(PropertyPathPlanNode theNode, Costs theCosts) {
		IndexReader reader = theCosts.getReader();

		PlanNode path = MoreObjects.firstNonNull(theNode.getEvaluationInfo().getOriginalPath(), theNode.getPath());

		if (theNode.getPathStart().isConstant() && theNode.getPathEnd().isConstant()) { // both ends bound
			return path.getCardinality();
		}
		boolean zlp = theNode.getMinLength() == 0;

		double estimation;

		// With a maximum length of 1 the path's own cardinality is used and no two-hop join is
		// built.
		final double connectedPairs = theNode.getMaxLength() == 1 ? path.getCardinality().value() : estimateConnectedPairs(theNode, path, theCosts);

		if (theNode.getPathStart().isVariable() && theNode.getPathEnd().isVariable()) { // open path
			final int startVar = PlanNodes.getPathStart(theNode).getName();

			PlanNode startPattern = theNode.getEvaluationInfo().getPathStartNodes();
			if (startPattern != null) { // we trust the path start matcher to give us a good estimate
				final double startValues = startPattern.getCardinality().value();
				final double distinctStartValuesInPath = DistinctValuesEstimator.estimate(startVar, path, reader);
				theCosts.costOf(startPattern);
				// Path pairs are scaled by the share of distinct path start values the start
				// pattern supplies, capped at 1. A zero-length path adds one pair per start value.
				// For example, 100 start values, 400 distinct starts and 2000 pairs give 500, or
				// 600 with zero-length paths.
				estimation = (zlp ? startValues : 0)
				             + Math.min(startValues / distinctStartValuesInPath, 1.0)
				               * connectedPairs;
			}
			else if (zlp) {
				// Zero-length paths pair every node with itself, so the count of all nodes is
				// added.
				double zeroLengthPaths = theCosts.estimateAllNodesCardinality();

				estimation = zeroLengthPaths + connectedPairs;
			}
			else { // non-zlp open paths with no start node
				estimation = connectedPairs;
			}
		}
		else { // at least one end is fixed
			estimation = connectedPairs;
		}

		return Cardinality.of(Cardinality.round(estimation, reader.estimatedSize()), Accuracy.POSSIBLY_OFF);
	}

	/**
	 * Estimates the number of node pairs in the path that are connected, i.e. lie on a path,
	 * as the sum of the one-hop and two-hop path cardinalities.
	 * @return number of connected pairs in path
	 */
	private static double estimateConnectedPairs(PropertyPathPlanNode theNode, PlanNode path, Costs theCosts) {
		PlanNode oneHop = PlanNodes.nodeOrScopeUnwrapped(path);

		// If only the end is constant, it becomes the start. The end is always the other term.
		final QueryTerm start = theNode.getPathStart().isVariable() && theNode.getPathEnd().isConstant() ? theNode.getPathEnd() : theNode.getPathStart();
		final QueryTerm end = start == theNode.getPathStart() ? theNode.getPathEnd() : theNode.getPathStart();
		// The fresh variable starts one above the largest variable of oneHop, or at 2 when it has
		// none. For example, variables {3, 7} give 8, so renamed variables cannot collide.
		int freshVar = oneHop.getAllVars().stream().max(Comparator.naturalOrder()).orElse(1) + 1;

		// The scope is expanded and costed first so the memo holds entries for the later join
		// estimate.
		if (oneHop instanceof ScopeNode) { // appearing in nested property paths
			oneHop = ScopeExpand.expand(oneHop);
			theCosts.costOf(oneHop); // we need memo to be filled up for the oneHop join
		}

		// The copy renames start to end, end to a fresh variable and every other variable to a
		// fresh one, so it shares only the end variable with oneHop and the join below is a
		// two-hop chain. For example, ?a p ?b with start ?a and end ?b becomes ?b p ?8.
		PlanNodeVarReplacer replacer = new VarReplacer().insertBind(false)
		                                                .term(start, end)
		                                                .term(end, Expressions.variable(freshVar++));
		for (int var : oneHop.getAllVars()) {
			if (var != start.getName() && var != end.getName()) {
				replacer.var(var, Expressions.variable(freshVar++));
			}
		}

		PlanNode pathToJoin = replacer.replace(oneHop);

		// For a leaf with a variable start the renamed copy keeps the original cardinality instead
		// of being costed.
		if (start.isVariable() && oneHop instanceof LeafNode) {
			pathToJoin.setCardinality(oneHop.getCardinality());
		}
		else {
			theCosts.costOfAll(pathToJoin);
		}

		JoinPlanNode twoHops = PlanNodes.join(oneHop, pathToJoin);

		twoHops.setCardinality(new AlgebraicCardinalityEstimator().estimateInnerBinaryJoinCardinality(theCosts, twoHops, PlanVarInfo.EMPTY));

		// The result is one-hop plus two-hop pairs. Paths longer than two hops add nothing.
		return oneHop.getCardinality().value() + twoHops.getCardinality().value();
	}

	/**
	 * Can the predicate statistics be used for the given join.
	 *
	 * @param theNode     the node in question.
	 * @param theJoinKey  the join key.
	 * @return true iff the statistics can be used.
	 */
	public static boolean canUsePredicateStatistics(final PlanNode theNode, final int theJoinKey) {
		if (!(theNode instanceof ScanNode)) {
			return false;
		}

		ScanNode scan = (ScanNode) theNode;
		return scan.getSubject().getName() == theJoinKey || scan.getObject().getName() == theJoinKey;
	}

	/**
	 * Estimate the join cardinality using the predicate statistics.
	 *
	 * @param theScan        the scan by which to estimate.
	 * @param theOther       the cardinality of the other node to be used.
	 * @param theJoinKey     the join key in question.
	 * @param theReader      the reader to use.
	 * @return the selectivity of the join.
	 */
	public static Selectivity estimateByPredicate(final ScanNode theScan, final Cardinality theOther, final int theJoinKey, final IndexReader theReader) {
		PropertyStatistics propStats = theReader.getStatistics().getPropertyStatistics();

		final double joinCardinality;
		// A subject key uses the out-degree and an object key the in-degree. A variable predicate
		// falls back to the global average out-degree, or to 1 for the in-degree.
		if (theScan.getSubject().getName() == theJoinKey) {
			// the out-degree of the predicate, scaled by the selectivity of the bound object
			joinCardinality = getPredicateOutDegree(propStats, theScan.getPredicate()) * theScan.getBoundObjectSelectivity();
		}
		else if (theScan.getObject().getName() == theJoinKey) {
			joinCardinality = getPredicateInDegree(propStats, theScan.getPredicate()) * theScan.getBoundSubjectSelectivity();
		}
		else {
			// With assertions off, this falls back to the smaller of the two cardinalities.
			assert false : "cannot use the property statistics for " + theScan;
			double crossProduct = theScan.getCardinality().value() * theOther.value();
			return new Selectivity(uninformedJoinEstimation(theScan, theOther), crossProduct, Selectivity.Rank.Other, Accuracy.RANDOM);
		}

		return new Selectivity(joinCardinality, theScan.getCardinality().value(), Selectivity.Rank.Other, Accuracy.takeLessAccurate(Accuracy.POSSIBLY_OFF, Accuracy.takeLessAccurate(theScan.getCardinality().accuracy(), theOther.accuracy())));
	}



	/*package*/ static double getPredicateInDegree(final PropertyStatistics propStats, final QueryTerm predicate) {
		return predicate.isConstant() ? propStats.forProperty(predicate.getIndex()).getAverageInDegree() : 1;
	}

	/*package*/ static double getPredicateOutDegree(final PropertyStatistics propStats, final QueryTerm predicate) {
		return predicate.isConstant() ? propStats.forProperty(predicate.getIndex()).getAverageOutDegree() : propStats.getAvgOutDegree();
	}

	/**
	 * An uninformed join estimate of the two provided nodes.
	 *
	 * @param l  the left node.
	 * @param r  the right node.
	 * @return an uninformed estimate of the join result size.
	 */
	/*package*/
	static double uninformedJoinEstimation(final PlanNode l, final Cardinality r) {
		// simple estimate that assumes that all the rows of the smaller relation are matched
		return Math.min(l.getCardinality().value(), r.value());
	}

	/**
	 * Estimate the join cardinality of a service query and a plan node from the distinct values of the join variables.
	 *
	 * @param theServiceQuery the service query
	 * @param thePlanNode the plan node joined with the service query
	 * @param theReader the reader to use
	 * @return the estimated join cardinality
	 */
	public static Cardinality defaultServiceQueryJoinCardinality(ServiceQuery theServiceQuery, PlanNode thePlanNode,
	                                                             IndexReader theReader) {
		// Variables which are in the join (i.e. required input bindings or assured vars of the ServiceQuery, assured by the given PlanNode)
		Set<Integer> joinVars = Sets.intersection(Sets.union(theServiceQuery.getRequiredInputBindings(), theServiceQuery.getAssuredVars()),
		                                          thePlanNode.getAssuredVars());

		double serviceCardinalityValue = theServiceQuery.getCardinality().value();
		double planNodeCardinalityValue = thePlanNode.getCardinality().value();

		//If there is no join, return the cross product
		if (joinVars.isEmpty()) {
			return Cardinality.of(serviceCardinalityValue * planNodeCardinalityValue, Accuracy.PROBABLY_OFF);
		}

		double minCardinality = Double.MAX_VALUE;

		// For each join variable A the estimate is card(SQ) * card(PN) * min(distv(SQ, A), distv(PN, A)) / (distv(SQ, A) * distv(PN, A)),
		// where distv is the distinct value estimation; the smallest estimate over the join variables is used
		for (int joinKey : joinVars) {
			double distinctValuesSQ = theServiceQuery.distinctValues(joinKey).value();
			double distinctValuesPN = DistinctValuesEstimator.estimate(joinKey, thePlanNode, theReader);
			double minDistinctValues = Math.min(distinctValuesPN, distinctValuesSQ);

			double cardinality;
			if (distinctValuesSQ * distinctValuesPN > 0) {
				// For example, cardinalities 1000 and 500 with 100 and 50 distinct values give
				// 1000 * 500 * 50 / 5000 = 5000. A zero distinct count on either side falls back
				// to the smaller cardinality instead of dividing.
				cardinality = serviceCardinalityValue * planNodeCardinalityValue * minDistinctValues / (distinctValuesSQ * distinctValuesPN);
			}
			else {
				cardinality = Math.min(serviceCardinalityValue, planNodeCardinalityValue);
			}


			minCardinality = Math.min(minCardinality, cardinality);
		}

		return Cardinality.of(minCardinality, Accuracy.PROBABLY_OFF);
	}

	/**
	 * Calculate the join cardinality based on the predicate statistics of a (ScanNode like) PlanNode and traditional default join cardinality
	 *
	 * @param theServiceQuery the service query
	 * @param theScan the plan node joined with the service query
	 * @param theReader the reader to use
	 * @return the predicate based cardinality if applicable, otherwise the default one
	 */
	public static Cardinality scanBasedServiceQueryJoinCardinality(ServiceQuery theServiceQuery, PlanNode theScan, IndexReader theReader) {

		// This starts above 1.0, so the default estimate is used unless some join variable yields
		// a predicate value of at most 1.0.
		double minSel = 1.01;

		Set<Integer> joinVars = Sets.intersection(Sets.union(theServiceQuery.getRequiredInputBindings(), theServiceQuery.getAssuredVars()),
		                                          theScan.getAssuredVars());
		for (int joinKey : joinVars) {

			if (canUsePredicateStatistics(theScan, joinKey)) {
				minSel = Math.min(minSel,
				                  estimateByPredicate((ScanNode) theScan, theServiceQuery.getCardinality(), joinKey, theReader).value());
			}
		}

		// The estimate is the product of both cardinalities scaled by the smallest predicate
		// value, with the lesser of the two accuracies.
		if (minSel <= 1.0) {
			return Cardinality.of(theScan.getCardinality().value() * theServiceQuery.getCardinality().value() * minSel,
			                      Accuracy.takeLessAccurate(theServiceQuery.getCardinality().accuracy(), theScan.getCardinality().accuracy()));
		}
		else {
			// use default
			return defaultServiceQueryJoinCardinality(theServiceQuery, theScan, theReader);
		}
	}

	/**
	 * Get the selectivity of the join between the given scan nodes w.r.t. a join on the object variables.
	 * Does not perform checks on the structure, we rely on the correct extraction of the join.
	 *
	 * @param theLeft the left node.
	 * @param theRight the right node.
	 * @param reader the reader to use.
	 * @return the selectivity of the join.
	 */
	public static Selectivity estimateObjectJoin(final ScanNode theLeft, final ScanNode theRight, IndexReader reader) {
		final int joinKey = theLeft.getObject().getName();

		// pScan takes the scan with the smaller predicate id, except that a variable left
		// predicate always stays in pScan. The assert in the constant branch relies on this
		// ordering.
		ScanNode pScan = theLeft.getPredicate().getIndex() > theRight.getPredicate().getIndex()  && !theLeft.getPredicate().isVariable() ? theRight : theLeft;
		ScanNode qScan = pScan == theLeft ? theRight : theLeft;

		final QueryTerm p = pScan.getPredicate();
		final QueryTerm q = qScan.getPredicate();

		PropertyStatistics propStats = reader.getStatistics().getPropertyStatistics();
		if (p.isVariable() && q.isVariable()) {
			// ?s ?p1 ?o . ?s2 ?p2 ?o . should be quadratic in the data size
			if (pScan.getCardinality().value() == 0.0) {
				// empty scan, we don't compute the statistics for those
				return new Selectivity(0.0, 1.0, Selectivity.Rank.Other, Accuracy.PROBABLY_ACCURATE);
			}

			if (propStats.getObjectJoinCardinalitySum() > 0) {
				// we know the actual data
				return new Selectivity(propStats.getObjectJoinCardinalitySum(), Math.pow(pScan.getCardinality().value(), 2), Selectivity.Rank.Other, Accuracy.MOSTLY_ACCURATE);
			}

			long distinctObjects = reader.getStatistics().getIndexSizeStatistics().getIndexSize(reader, IndexOrder.O);
			// Squaring the average in-degree per object and multiplying by the distinct object
			// count gives the object-object pairs. For example, 1,000,000 triples over 100,000
			// objects give 10, so the estimate is 100 * 100,000 = 10,000,000.
			double avgInDegree = distinctObjects > 0 ? (double) reader.estimatedSize() / distinctObjects : 0;

			return new Selectivity(Cardinality.round(Math.pow(avgInDegree, 2), reader.estimatedSize()) * distinctObjects, Math.pow(pScan.getCardinality().value(), 2), Selectivity.Rank.Other, Accuracy.PROBABLY_ACCURATE);
		}

		SinglePropertyStatistics pStats = propStats.forProperty(p.getIndex());
		SinglePropertyStatistics qStats = propStats.forProperty(q.getIndex());

		double pCardinality = 0.0, qCardinality = 0.0;

		if (p.isVariable()) {
			// ?s ?p ?o . ?s2 q ?o .
			if (qStats.getObjectJoinStatistics().getMarker() == 0) {
				double cardinality = qStats.getObjectJoinStatistics().getTotalJoinCardinality();
				return new Selectivity(cardinality, pScan.getCardinality().value() * qScan.getCardinality().value(), Selectivity.Rank.Chain, Accuracy.MOSTLY_ACCURATE);
			}
			else {
				return estimateByPredicate(qScan, pScan.getCardinality(), joinKey, reader);
			}
		}
		else {
			assert p.isConstant() && q.isConstant() && p.getIndex() <= q.getIndex();

			pCardinality = Cardinality.round(pStats.getSize(), reader.estimatedSize());
			qCardinality = Cardinality.round(qStats.getSize(), reader.estimatedSize());

			// ?s1 p ?o . ?s2 p ?o . same predicate in both the scans
			if (p.isConstant() && p.getIndex() == q.getIndex()) {
				return new Selectivity(pStats.getSize() > 0 ? pStats.getObjectObjectCardinality() : 0.0, Math.pow(pCardinality, 2), Selectivity.Rank.Chain, Accuracy.POSSIBLY_OFF);
			}
			else {
				if (pStats.getSize() == 0 || qStats.getSize() == 0) {
					return new Selectivity(0.0, 1.0, Selectivity.Rank.Other, Accuracy.PROBABLY_OFF);
				}

				ObjectJoinCardinality pObjectJoinCardinality = pStats.getObjectJoinStatistics();
				if (pObjectJoinCardinality.getMarker() == 0) {
					return new Selectivity(pObjectJoinCardinality.getJoinCardinality(q.getIndex()), pCardinality * qCardinality, Selectivity.Rank.Other, Accuracy.MOSTLY_ACCURATE);
				}

				// Ranges are clamped to at least 1 so the divisions below never use zero.
				double pRange = Math.max(1.0, pStats.getRangeSize());
				double qRange = Math.max(1.0, qStats.getRangeSize());

				double cardinality;
				// This averages the mean in-degree with an upper bound that assumes each extra
				// object of the wider range occurs once. For example, with p size 1000 and range
				// 100, and q size 5000, range 400 and mean in-degree 12.5: inMax = (5000-300)/100
				// = 47, in = 29.75, and the estimate is 1000 * 29.75 = 29,750.
				if (pRange <= qRange) {
					// ?s1 p1 ?o . ?s2 p2 ?o . joining on  pRange <= qRange
					double inMax = (qStats.getSize() - (qRange - pRange)) / pRange;
					double in = (qStats.getAverageInDegree() + inMax) / 2;

					cardinality = pStats.getSize() * in;
				}
				else {
					double inMax = (pStats.getSize() - (pRange - qRange)) / qRange;
					double in = (pStats.getAverageInDegree() + inMax) / 2;

					cardinality = qStats.getSize() * in;
				}

				return new Selectivity(cardinality, pCardinality * qCardinality, Selectivity.Rank.Other, Accuracy.PROBABLY_OFF);
			}
		}
	}

	public static Selectivity estimateJoinWithValues(final ValuesPlanNode values, final ScanNode scan, final int joinKey, final IndexReader reader, final CancelCheck theCheck) {
		if (values.getBindings().isEmpty()) {
			return new Selectivity(0.0, 1.0, Selectivity.Rank.Other, Accuracy.ACCURATE);
		}
		final boolean subjectJoin = scan.getSubject().getName() == joinKey;
		final MappingDictionary mappings = reader.getMappings();
		final Cardinality allGraphsCard = Costs.getScanCardinality(scan, reader, QuadContexts.LOCAL, theCheck);
		final double scanCard = Math.max(1, scan.getCardinality().value());
		// This is the ratio of the scan's own cardinality to its local all-graph cardinality,
		// applied to each per-value estimate. For example, 200 over 1000 gives 0.2. The floor of 1
		// above keeps an empty scan from yielding a zero factor.
		final double factor = scanCard / allGraphsCard.value();
		double result = 0.0;

		assert subjectJoin || scan.getObject().getName() == joinKey;
		for (ValuesPlanNode.Bindings b : values.getBindings()) {
			Value constant = b.get(joinKey);
			long id = constant != null ? mappings.getID(constant) : 0L;

			if (id < 0) {
				// we don't produce results that are not in the source
				continue;
			}
			else if (id == 0) {
				// unbound in this row, every row of the scan matches
				result += scanCard;
			}
			else {
				ScanNode.ScanNodeBuilder builder = scan.toBuilder();
				ScanNode replaced = (subjectJoin ? builder.subject(Expressions.constant(constant, id)) : builder.object(Expressions.constant(constant, id))).build();
				result += factor * Costs.getScanCardinality(replaced, reader, QuadContexts.LOCAL, theCheck).value();
			}
		}

		// The estimate is capped at the scan cardinality. The cross product is the number of rows
		// times the scan cardinality.
		return new Selectivity(Math.min(result, scanCard), values.getBindings().size() * scanCard, Selectivity.Rank.Other, Accuracy.PROBABLY_ACCURATE);
	}

	/**
	 * Estimate the cardinality of a semi join
	 *
	 * A join is created and its estimate is used for the semi join.
	 *
	 * @param theId id of the variable
	 * @param theNode left side
	 * @param theOther right side
	 * @param theVisit what to do with the built join
	 * @return the cardinality estimate
	 */
	public static Cardinality estimateSemiJoin(Integer theId, PlanNode theNode, PlanNode theOther, Consumer<PlanNode> theVisit) {
		assert theId != null;
		JoinPlanNode aSemiJoin = PlanNodes.join().joinKey(theId).left(theNode).right(theOther).build();

		// The visitor is expected to set the join's cardinality. Whatever it leaves there is
		// returned.
		theVisit.accept(aSemiJoin);

		return aSemiJoin.getCardinality();
	}

	private static final class VarReplacer extends PlanNodeVarReplacer {

		@Override
		protected ScanNode transform(ScanNode scan) {
			// The replacer must be built with insertBind(false), as estimateConnectedPairs does.
			assert !isInsertBind();

			PlanNode replaced = super.transform(scan);

			assert replaced instanceof ScanNode;

			ScanNode result = (ScanNode) replaced;
			// The original cardinality is reused only when subject and object keep their variable
			// or constant status. A renamed variable still matches the same quads.
			if (scan.getSubject().isVariable() == result.getSubject().isVariable() && scan.getObject().isVariable() == result.getObject().isVariable()) {
				result.setCardinality(scan.getCardinality());
			}

			return result;
		}

		@Override
		protected PlanNode transform(JoinPlanNode join) {
			// Non-hash joins are rebuilt as hash joins before their variables are replaced.
			if (join.getJoinType() != JoinType.Hash) {
				// replace non-hash joins by hash joins
				return super.transform(join.toBuilder().hash().build());
			}
			else {
				return super.transform(join);
			}
		}
	}
}
