package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Stopwatch;
import shadow.com.google.common.google.common.collect.HashMultiset;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Multiset;
import shadow.com.google.common.google.common.collect.Multisets;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Static helpers only. The private constructor prevents instances.
 */
final class Saturator {

	protected static final Logger LOGGER = LoggerFactory.getLogger(Saturator.class);

	private Saturator() {
	}

	/**
	 * Implements a simple given clause algorithm to perform the resolution
	 */
	static LinkedHashSet<Clause> saturate(final Iterable<Clause> clauses, final SelectionFunction selectionFunction, final EmptyTermChecker oracle, final KnowledgeBase theKB, final CancelCheck theCancelCheck, final long theTimeout, final Options theOptions) {
		final Map<Clause, SelectionInfo> selectionInfoCache = Maps.newHashMap();
		final Set<Clause> activeClauses = Sets.newLinkedHashSet();
		final Set<SelectionInfo> activeClausesSelectionInfo = Sets.newLinkedHashSet();
		boolean timeout = false;

		final List<Clause> passiveClauses = Lists.newArrayList(clauses);

		final boolean redundantAtomsOptimization = theOptions.get(RewriterOptions.REDUNDANT_ATOMS_OPTIMIZATION);

		final Stopwatch timer = Stopwatch.createStarted();

		while (!passiveClauses.isEmpty()) {
			Clause currentClause = passiveClauses.remove(passiveClauses.size() - 1);

			// Tautologies, exact duplicates and clauses subsumed by an active clause are dropped
			// before they can produce resolvents.
			if (currentClause.isTautology() || activeClauses.contains(currentClause) || ClauseUtilities.isSubsumed(currentClause, activeClauses)) {
				continue;
			}

			activeClauses.add(currentClause);

			SelectionInfo currentClauseSelectionInfo = selectionInfoCache.get(currentClause);
			if (currentClauseSelectionInfo == null) {
				currentClauseSelectionInfo = selectionFunction.selectAtoms(currentClause);
				selectionInfoCache.put(currentClause, currentClauseSelectionInfo);
			}

			// The current clause's info is added before resolution, so it can also resolve with
			// itself.
			activeClausesSelectionInfo.add(currentClauseSelectionInfo);

			theCancelCheck.check();

			// A timeout of -1 disables the limit. After a timeout, the remaining passive clauses
			// are still made active but produce no new resolvents, so the loop drains and ends.
			if (theTimeout != -1 && timer.elapsed(TimeUnit.MILLISECONDS) > theTimeout) {
				timeout = true;
				continue;
			}

			final Set<Clause> newClauses = Resolution.generateResolvents(currentClauseSelectionInfo, activeClausesSelectionInfo);

			for (Clause resolvent : newClauses) {
				if (!resolvent.isTautology()) {
					// Try to optimize the new resolvent pruning redundant atoms:
					if (redundantAtomsOptimization) {
						// Pruning happens before the duplicate and subsumption test, so the test
						// sees the reduced clause.
						resolvent = Optimizer.pruneRedundantAtoms(resolvent, theKB, theCancelCheck);
					}

					// Only the clause itself is tested here. Subsumption by other passive clauses
					// is checked later, when they are taken.
					if (!activeClauses.contains(resolvent) && !ClauseUtilities.isSubsumed(resolvent, activeClauses)) {
						passiveClauses.add(resolvent);
					}
				}
			}
		}

		if (timeout) {
			LOGGER.warn("Saturation was interrupted. Query results might be incomplete.");
		}

		// Saturation has ended. We can remove all those clauses that are redundant w.r.t.
		// the predicate definitions:
		LinkedHashSet<Clause> result = Optimizer.prune(activeClausesSelectionInfo);

		// Additional optimizations if selected by the user:
		if (theOptions.get(RewriterOptions.DEPENDENCY_GRAPH_OPTIMIZATION)) {
			result = Optimizer.pruneWithDependencyGraph(TermFactory.QUERY_PREDICATE_ID, result, theCancelCheck);
		}

		if (theOptions.get(RewriterOptions.EMPTY_EDBS_OPTIMIZATION)) {
			result = Optimizer.pruneEmptyEDBs(result, oracle, theCancelCheck);
		}

		if (theOptions.get(RewriterOptions.QUERY_SUBSUMPTION_OPTIMIZATION)) {
			result = Optimizer.querySubsumptionCheck(result, theCancelCheck);
		}

		return result;
	}

	static LinkedHashSet<Clause> unfoldGreedily(final Iterable<Clause> clauses, final EmptyTermChecker oracle, final KnowledgeBase theKB, final Options theOptions, final CancelCheck theCancelCheck) {
		LinkedHashSet<Clause> result = Sets.newLinkedHashSet(clauses);
		// Overall unfolding budget in milliseconds. Each saturation gets what remains, so with
		// 1000 ms a first run of 300 ms leaves 700 ms for the next.
		long theRemainingAvailableTime = theOptions.get(RewriterOptions.UNFOLDING_TIMEOUT);
		int maxPredicatesToUnfold = theOptions.get(RewriterOptions.MAX_NUMBER_OF_PREDICATES_TO_UNFOLD);
		int unfoldedPredicates = 0;

		// The order is computed once from the initial clauses, so head predicates that only appear
		// after an unfolding are never visited.
		for (long aPredicate : getSortedIDBPredicates(result)) {
			// Never unfold the query predicate
			if (aPredicate == TermFactory.QUERY_PREDICATE_ID) {
				continue;
			}

			long timePerUnfolding = System.currentTimeMillis();

			// The limits are checked before each unfolding. A run that overshoots still finishes,
			// and the next iteration stops because the remaining time is negative.
			if (unfoldedPredicates >= maxPredicatesToUnfold || theRemainingAvailableTime < 0) {
				// If any of the cut-off condition is reached, we might terminate the process now.
				// However, we define the option REVERT_IF_UNFOLDING_NOT_COMPLETED
				if (theOptions.get(RewriterOptions.REVERT_IF_UNFOLDING_NOT_COMPLETED)) {
					// We had to stop the unfolding phase because of the cut-off conditions. By default, if any of the
					// limits is reached, Blackout returns the saturation as is. Here, we can define the option REVERT_IF_UNFOLDING_NOT_COMPLETED
					// to avoid that type of results and simply return the input clauses.
					return Sets.newLinkedHashSet(clauses);
				}
				else {
					return result;
				}
			}

			result = saturate(result,
							  new SelectionFunctionUnfoldGreedy(aPredicate, result),
							  oracle,
							  theKB,
							  theCancelCheck,
							  theRemainingAvailableTime,
							  theOptions);

			// Measured with wall-clock time, so the whole saturation call is charged against the
			// budget.
			timePerUnfolding = System.currentTimeMillis() - timePerUnfolding;

			theRemainingAvailableTime -= timePerUnfolding;
			unfoldedPredicates++;
		}

		return result;
	}

	private static Iterable<Long> getSortedIDBPredicates(final LinkedHashSet<Clause> clauses) {
		// Heads are counted by name. If two IDs share a name, the map keeps the last one seen.
		final Multiset<String> theIDBs = HashMultiset.create();
		final Map<String, Long> theIDMap = Maps.newHashMap();

		for (Clause aClause : clauses) {
			final Term head = aClause.getHead();
			final String name = head.getName();

			theIDBs.add(name);
			theIDMap.put(name, ((FunctionalTerm) head).getPredicateID());
		}

		// Among predicates with equal counts, the order follows the multiset's hash iteration
		// order.
		List<String> IDBPredicates = Lists.newArrayList(Multisets.copyHighestCountFirst(theIDBs).elementSet());

		// Least frequent head predicates come first
		Collections.reverse(IDBPredicates);

		// This is a lazy view: the ID map is read while the caller iterates.
		return Iterables.transform(IDBPredicates, arg -> theIDMap.get(arg));
	}
}
