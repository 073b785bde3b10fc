package com.clarkparsia.blackout;

import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.LongIntHashMap;
import com.carrotsearch.hppc.LongIntMap;
import com.carrotsearch.hppc.LongSet;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.NamedProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.query.AtomicQueryAtom;
import com.selrobex.common.cancellation.CancelCheck;

import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Stopwatch;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Ordering;
import shadow.com.google.common.google.common.collect.Queues;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Static pruning and condensation passes over clauses; every pass returns a new insertion-ordered
 * set.
 */
final class Optimizer {

	protected static final Logger LOGGER = LoggerFactory.getLogger(Optimizer.class);

	private Optimizer() {
	}

	/**
	 * pruning of all clauses that completely use the predicates not needed for answering the query
	 * optimized for many initial predicates
	 *
	 * @param theClauses the input
	 * @return pruned output
	 */
	static LinkedHashSet<Clause> pruneWithDependencyGraph(Iterable<Clause> theClauses,
																												ClausificationResult theClausificationResult,
																												CancelCheck theCancelCheck) {
		LinkedHashSet<Clause> result = Sets.newLinkedHashSet();

		LongSet visited = new LongHashSet();

		Queue<Long> queue = Queues.newArrayDeque();

		// All input clauses are kept, and their body predicates seed the search.
		for (Clause aClause : theClauses) {
			addTermsToQueue(aClause, queue, visited, result);
		}

		while (!queue.isEmpty()) {
			long aPredicateID = queue.remove();
			// Pulls in every clause the result registers for a reached predicate, so the result
			// holds the input plus every clause transitively defining a body predicate.
			for (Clause aClause : theClausificationResult.getClauses(aPredicateID)) {
				addTermsToQueue(aClause, queue, visited, result);
			}
		}
		return result;
	}

	private static void addTermsToQueue(Clause theClause,
																			Queue<Long> queue,
																			LongSet visited,
																			Set<Clause> result) {
		result.add(theClause);
		for (Term aTerm : theClause.getBody()) {
			// Every body term must be a FunctionalTerm, or the cast throws.
			long aPredicateID = ((FunctionalTerm) aTerm).getPredicateID();
			// add() is true only on first sight, so each predicate is queued and expanded once,
			// even when definitions are cyclic.
			if (visited.add(aPredicateID)) {
				queue.add(aPredicateID);
			}
		}
	}

	/**
	 * pruning of all clauses that completely use the predicates not needed for answering the query
	 * optimized for small number of initial predicates
	 *
	 * @return pruned output
	 */
	static LinkedHashSet<Clause> pruneWithDependencyGraph(long thePredicateID, Iterable<Clause> theClauses,
																												CancelCheck theCancelCheck) {
		LinkedHashSet<Clause> result = Sets.newLinkedHashSet();

		LinkedHashSet<Long> predicatesToProcess = Sets.newLinkedHashSet();
		LinkedHashSet<Long> reachablePredicates = Sets.newLinkedHashSet();

		predicatesToProcess.add(thePredicateID);

		while (!predicatesToProcess.isEmpty()) {
			theCancelCheck.check();
			// The set is non-empty here, so the -1 default is never returned; taking the first
			// element gives FIFO order.
			long aPredicateID = Iterables.getFirst(predicatesToProcess, -1L);
			predicatesToProcess.remove(aPredicateID);
			// Already reached predicates are not expanded again, which ends the loop on recursive
			// definitions.
			if (!reachablePredicates.contains(aPredicateID)) {
				reachablePredicates.add(aPredicateID);
				// Each expansion rescans every clause, so the cost grows with reached predicates
				// times clauses.
				predicatesToProcess.addAll(getDirectReachablePredicates(aPredicateID, theClauses));
			}
		}
		// A clause is kept when its head predicate is reachable, including the start predicate's
		// own clauses, in input order.
		for (Clause aClause : theClauses) {
			if (reachablePredicates.contains(((FunctionalTerm) aClause.getHead()).getPredicateID())) {
				result.add(aClause);
			}
		}
		return result;
	}

	/**
	 * get all predicates which are directly reachable from the given predicate ID
	 */
	private static LinkedHashSet<Long> getDirectReachablePredicates(long thePredicateID,
																																 Iterable<Clause> theClauses) {
		LinkedHashSet<Long> result = Sets.newLinkedHashSet();

		for (Clause aClause : theClauses) {
			if (thePredicateID == ((FunctionalTerm) aClause.getHead()).getPredicateID()) {
				for (Term aBodyTerm : aClause.getBody()) {
					result.add(((FunctionalTerm) aBodyTerm).getPredicateID());
				}
			}
		}
		return result;
	}

	/**
	 * pruning of all query clauses that are subsumed by another query clause
	 *
	 * @param theClauses the input
	 * @return pruned output
	 */
	static LinkedHashSet<Clause> querySubsumptionCheck(Set<Clause> theClauses, CancelCheck theCancelCheck) {
		LinkedHashSet<Clause> result = Sets.newLinkedHashSet();
		for (Clause c1 : theClauses) {
			boolean c1IsSubsumed = false;
			Clause toBeAdded = c1;
			for (Clause c2 : theClauses) {
				// Compares against the current candidate, which may already have been swapped for
				// an equivalent clause.
				if (c2.equals(toBeAdded)) {
					continue;
				}
				theCancelCheck.check();
				boolean c1SubsumesC2 = ClauseUtilities.querySubsumption().subsumes(toBeAdded, c2);
				boolean c2SubsumesC1 = ClauseUtilities.querySubsumption().subsumes(c2, toBeAdded);
				// Mutual subsumption means the two are equivalent. A strictly smaller candidate
				// keeps scanning; otherwise c2 replaces it, and on equal size c2 wins.
				if (c2SubsumesC1 && c1SubsumesC2) {
					// both subsumed, keep the one with the smaller body
					if (toBeAdded.getBody().size() < c2.getBody().size()) {
						continue;
					}
					toBeAdded = c2;
				}
				else if (c2SubsumesC1) {
					// c2 subsumes c1, remove c1 and ignore further check
					c1IsSubsumed = true;
				}
				else {
					// Only c1 subsumes c2, or neither subsumes the other: keep scanning.
					continue;
				}
				break;
			}
			if (!c1IsSubsumed) {
				result.add(toBeAdded);
			}
		}
		return result;
	}

	/**
	 * pruning of all clauses that completely use EDB terms that are known to be EMPTY lists
	 * these tests are performed on the fly
	 *
	 * @param theClauses         the input
	 * @param theOracle the requester for term lists
	 * @return pruned output
	 */
	static LinkedHashSet<Clause> pruneEmptyEDBs(Set<Clause> theClauses, EmptyTermChecker theOracle, CancelCheck theCancelCheck) {
		// Any predicate with a count here heads at least one clause (IDB); every other predicate
		// is treated as EDB.
		LongIntMap IDBPredicates = computeIDBs(theClauses);

		Set<Clause> pruned = Sets.newHashSet();

		// A live view: adding to pruned drops the clause from notPruned at once.
		Set<Clause> notPruned = Sets.difference(theClauses, pruned);

		boolean fixpoint;
		do {
			fixpoint = true;
			for (Clause aClause : notPruned) {
				theCancelCheck.check();
				for (Term bodyTerm : aClause.getBody()) {
					long aPred = ((FunctionalTerm) bodyTerm).getPredicateID();
					// A head whose last clause is pruned leaves the map, so its atoms count as EDB
					// and reach the oracle on a later pass. The loop repeats until a pass prunes
					// nothing.
					if (!IDBPredicates.containsKey(aPred)) {
						// this is an EDB predicate
						if (theOracle.isEmpty(bodyTerm)) {
							pruned.add(aClause);

							// update IDB hashmap
							long aHeadPred = ((FunctionalTerm) aClause.getHead()).getPredicateID();
							int aIDBClauseCount = IDBPredicates.getOrDefault(aHeadPred, 0);
							// Example: head p with 2 clauses, one pruned, leaves p at 1; pruning
							// the second removes p.
							if (aIDBClauseCount > 1) {
								IDBPredicates.put(aHeadPred, aIDBClauseCount - 1);
							}
							else {
								IDBPredicates.remove(aHeadPred);
							}
							// the fixpoint has not been reached yet
							fixpoint = false;
							// One empty atom is enough to prune the clause, so the rest of its
							// body is not checked.
							break;
						}
					}
				}
			}
		} while (!fixpoint);

		// Copies the view, keeping the input's iteration order.
		return Sets.newLinkedHashSet(notPruned);
	}

	/**
	 * computing a HashMap of all IDB predicates with the number of relevant clauses as value
	 *
	 * @param theClauses the input
	 * @return HashMap of all IDB predicates with their number of clauses
	 */
	static LongIntMap computeIDBs(Iterable<Clause> theClauses) {
		LongIntMap IDBPredicates = new LongIntHashMap();

		for (Clause aClause : theClauses) {
			long aPred = ((FunctionalTerm) aClause.getHead()).getPredicateID();
			// Inserts 1 for a new head and adds 1 otherwise; heads p, p, q give {p:2, q:1}.
			IDBPredicates.putOrAdd(aPred, 1, 1);
		}
		return IDBPredicates;
	}

	/**
	 * condensation of all query clauses in order to make them more specific than also still cover their
	 * candidates and results of the original queries
	 *
	 * @param theClauses the input
	 * @return condensed output
	 */
	static LinkedHashSet<Clause> condensate(Iterable<Clause> theClauses, long timeout, CancelCheck theCancelCheck) {
		LinkedHashSet<Clause> result = Sets.newLinkedHashSet();

		for (Clause aClause : theClauses) {
			// The timeout is a budget shared by all clauses. Example: 1000 ms with 700 spent on
			// the first clause leaves 300 for the next. Once it reaches 0 or less, the remaining
			// clauses pass through unchanged.
			long time = System.currentTimeMillis();

			if (timeout > 0) {
				result.add(condensate(aClause, timeout, theCancelCheck));
			}
			else {
				result.add(aClause);
			}

			time = System.currentTimeMillis() - time;

			timeout -= time;
		}

		return result;
	}

	/**
	 * condensates down one clause if possible
	 * operates on each clause separately
	 * making the given clause more specific
	 *
	 * @param theClause the clause to be condensed
	 * @return the condensed clause
	 */
	private static Clause condensate(Clause theClause, long timeoutInMillis, CancelCheck theCancelCheck) {
		// A single-atom body has no pair of atoms to unify.
		if (theClause.getBody().size() == 1) {
			return theClause;
		}

		Stopwatch timer = Stopwatch.createStarted();

		Deque<Clause> unprocessed = Queues.newArrayDeque();
		// Holds every query generated so far, so each one is expanded once. It includes the input,
		// so min() below always has an element.
		Set<Clause> condensed = Sets.newHashSet();
		unprocessed.add(theClause);
		condensed.add(theClause);

		while (true) {
			Clause givenClause = unprocessed.poll();

			if (givenClause == null) {
				break;
			}

			theCancelCheck.check();

			for (int i = 0; i < givenClause.getBody().size() - 1; i++) {
				Term left = givenClause.getBody().get(i);

				if (!hasAcceptableTypeForCondensation(left)) {
					continue;
				}

				for (int j = i + 1; j < givenClause.getBody().size(); j++) {
					Term right = givenClause.getBody().get(j);
					if (!hasAcceptableTypeForCondensation(right)) {
						continue;
					}

					// Null when the two atoms do not unify.
					Substitution unifier = Substitution.mostGeneralUnifier(left, right);

					if (unifier != null) {
						Clause newQuery = getNewQuery(unifier, givenClause);

						// only keep the new query if it still subsumes the original clause
						if (ClauseUtilities.querySubsumption().subsumes(newQuery, theClause)) {
							if (condensed.add(newQuery)) {
								unprocessed.add(newQuery);
							}
						}

					}
				}
			}

			// The timer is checked only after all pairs of one clause are tried, so a run can
			// exceed the timeout by one round.
			if (timer.elapsed(TimeUnit.MILLISECONDS) > timeoutInMillis) {
				LOGGER.warn("Condensation timed out on " + theClause);
				break;
			}
		}

		// The smallest body wins; ties go to whichever comes first in HashSet iteration order.
		return Ordering.from(Comparator.comparing((Clause c) -> c.getBody().size())).min(condensed);
	}

	/**
	 * returns true if this term has types which are acceptable for condensation
	 */
	private static boolean hasAcceptableTypeForCondensation(Term term) {
		return term.getType() == TermType.CLASS_ASSERTION
		       || term.getType() == TermType.PROPERTY_ASSERTION
		       || term.getName().equals("http://www.w3.org/ns/sparql#UUID");
	}


	/**
	 * returns the new query obtained by applying the substitution to the clause, with its variables renamed
	 *
	 * @param theSubstitution the substitution applied to the head and body terms
	 * @param theClause       the clause the new query is derived from
	 * @return the new query which is derived
	 */
	private static Clause getNewQuery(Substitution theSubstitution, Clause theClause) {
		// A set, so atoms that become identical under the unifier collapse into one; this is how
		// condensation shortens the body.
		Set<Term> newBody = Sets.newLinkedHashSet();

		for (int index = 0; index < theClause.getBody().size(); index++) {
			newBody.add(theClause.getBody().get(index).apply(theSubstitution));
		}

		FunctionalTerm head = (FunctionalTerm) theClause.getHead().apply(theSubstitution);
		Clause newQuery = new InferredClauseImpl(newBody, head, theClause, theClause);
		List<Variable> variablesNewQuery = newQuery.getVariables();
		HashMap<Variable, Integer> variableMapping = Maps.newHashMap();

		// Each variable is mapped to its index in getVariables() before renaming.
		for (int i = 0; i < variablesNewQuery.size(); i++) {
			variableMapping.put(variablesNewQuery.get(i), i);
		}

		return ClauseUtilities.renameVariables(newQuery, variableMapping);
	}

	/**
	 * returns the clauses of all selection infos that are not marked to be pruned
	 *
	 * @param theSelectionInfos the input
	 * @return the non-pruned clauses
	 */
	static LinkedHashSet<Clause> prune(Set<SelectionInfo> theSelectionInfos) {
		LinkedHashSet<Clause> result = Sets.newLinkedHashSet();

		for (SelectionInfo aSelectionInfo : theSelectionInfos) {
			if (!aSelectionInfo.isToBePruned()) {
				result.add(aSelectionInfo.clause());
			}
		}
		return result;
	}

	/**
	 * Pruning of all clauses that contain redundant atoms.
	 *
	 * @return pruned clauses
	 */
	static LinkedHashSet<Clause> pruneRedundantAtoms(Iterable<Clause> theClauses, KnowledgeBase theKB, CancelCheck theCancelCheck) {
		LinkedHashSet<Clause> result = Sets.newLinkedHashSet();
		for (Clause aClause : theClauses) {
			result.add(pruneRedundantAtoms(aClause, theKB, theCancelCheck));
		}

		return result;
	}

	/**
	 * Prunes single clause that contain redundant atoms.
	 *
	 * @return pruned clause
	 */
	static Clause pruneRedundantAtoms(Clause aClause, KnowledgeBase theKB, CancelCheck theCancelCheck) {
		int size = aClause.getBody().size();

		// && binds tighter than ||: single-atom bodies and query heads of depth above 1 are
		// returned unchanged.
		if (size <= 1 || aClause.getHead().getType() == TermType.QUERY_HEAD && aClause.getHead().getDepth() > 1) {
			return aClause;
		}
		else {
			Map<Term, Set<Term>> boundTermsMap = collectBoundTerms(aClause);
			List<Term> bodyAtoms = aClause.getBody();
			List<Term> newBodyAtoms = Lists.newArrayList();
			List<Term> coveredAtoms = Lists.newArrayList();
			for (int i = 0; i < size; i++) {
				theCancelCheck.check();
				// Covered atoms are recorded so they cannot cover later atoms. If A(x) and B(x)
				// are equivalent, A is dropped for B, but B is then kept.
				if (isCovered(i, bodyAtoms, coveredAtoms, boundTermsMap, theKB)) {
					coveredAtoms.add(bodyAtoms.get(i));
				}
				else {
					newBodyAtoms.add(bodyAtoms.get(i));
				}
			}

			// Nothing dropped: the same instance is returned.
			if (newBodyAtoms.size() == size) {
				return aClause;
			}
			else {
				Clause result;

				// Rebuilding keeps the provenance: the original object, or the two premises.
				if (aClause instanceof ObjectClause) {
					result = ClauseBuilder.newClause()
						.original(((ObjectClause) aClause).original())
						.head(aClause.getHead())
						.body(newBodyAtoms)
						.buildClause();
				}
				else if (aClause instanceof InferredClause) {
					result = ClauseBuilder.newClause()
						.mainPremise(((InferredClause) aClause).mainPremise())
						.sidePremise(((InferredClause) aClause).sidePremise())
						.head(aClause.getHead())
						.body(newBodyAtoms)
						.buildClause();
				}
				else {
					result = ClauseBuilder.newClause()
						.head(aClause.getHead())
						.body(newBodyAtoms)
						.buildClause();
				}
				return result;
			}
		}
	}

	/**
	 * Returns a HashMap with all body atoms of the clause as keys and the set of their bindings in the clause.
	 */
	private static Map<Term, Set<Term>> collectBoundTerms(Clause aClause) {
		Map<Term, Set<Term>> result = Maps.newHashMap();
		Set<Term> boundTerms = BlackoutUtilities.getBoundTerms(aClause);

		for (Term aBodyAtom : aClause.getBody()) {
			// Each atom maps to those of its arguments that are among the clause's bound terms.
			result.put(aBodyAtom, Sets.intersection(Sets.newHashSet(aBodyAtom.getArguments()), boundTerms));
		}

		return result;
	}

	/**
	 * Returns a boolean encoding whether the body atom on the given index is covered by any other atom in the clause.
	 */
	private static boolean isCovered(int candidateIndex,
	                                 List<Term> bodyAtoms,
	                                 List<Term> theCoveredAtoms,
	                                 Map<Term, Set<Term>> boundTermsMap,
	                                 KnowledgeBase theKB) {
		for (int i = 0; i < bodyAtoms.size(); i++) {
			if (candidateIndex != i) {
				Term aCandidateAtom = bodyAtoms.get(candidateIndex);
				Term aCoveringAtom = bodyAtoms.get(i);
				// Atoms already dropped, or equal to one, cannot serve as cover.
				if (!theCoveredAtoms.contains(aCoveringAtom)) {
					if (canBeCovered(aCandidateAtom, aCoveringAtom, boundTermsMap)) {
						if (isCovered(aCandidateAtom, aCoveringAtom, boundTermsMap, theKB)) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Returns a boolean encoding whether the candidate atom is covered by the covering term in the KB.
	 */
	private static boolean isCovered(Term theCandidateAtom,
	                                 Term theCoveringTerm,
	                                 Map<Term, Set<Term>> boundTermsMap,
	                                 KnowledgeBase theKB) {
		Axiom axiom = getAxiom(theCandidateAtom, theCoveringTerm, boundTermsMap, theKB);

		if (axiom == null) {
			return false;
		}
		else {
			// The cast requires the axioms built by getAxiom to be AtomicQueryAtom instances.
			return theKB.ask((AtomicQueryAtom) axiom);
		}
	}

	/**
	 * Checks whether the candidate atom can be covered by the covering atom.
	 */
	private static boolean canBeCovered(Term theCandidateAtom, Term theCoveringAtom, Map<Term, Set<Term>> boundTermsMap) {
		Set<Term> theCandidateBoundTerms = boundTermsMap.get(theCandidateAtom);

		// Both atoms must be depth 1, the candidate must have a bound argument, and the covering
		// atom must hold all of those arguments.
		return theCandidateAtom.getDepth() == 1
		       && theCoveringAtom.getDepth() == 1
		       && !theCandidateBoundTerms.isEmpty()
		       && theCoveringAtom.getArguments().containsAll(theCandidateBoundTerms);
	}

	/**
	 * Returns the axiom to be asked in order to check whether the candidate atom can be covered by the covering term.
	 */
	private static Axiom getAxiom(Term theCandidateTerm, Term theCoveringTerm, Map<Term, Set<Term>> boundTermsMap, KnowledgeBase theKB) {
		Set<Term> candidateBoundTerms = boundTermsMap.get(theCandidateTerm);

		Entity candidateEntity = getOrtizEntity(theCandidateTerm, candidateBoundTerms, theKB);
		Entity coveringEntity = getOrtizEntity(theCoveringTerm, candidateBoundTerms, theKB);
		if (candidateEntity == null || coveringEntity == null) {
			return null;
		}
		else {
			if (candidateEntity instanceof ClassExpression && coveringEntity instanceof ClassExpression) {
				// Covering is a subclass of candidate, so any match for the covering atom
				// satisfies the candidate.
				return TermFactory.subClassOf((ClassExpression) coveringEntity, (ClassExpression) (candidateEntity));
			}
			else if (candidateEntity instanceof ObjectProperty && coveringEntity instanceof ObjectProperty) {
				// Same first argument: plain subproperty. Otherwise the covering property is used
				// inverted.
				if (theCandidateTerm.getArgument(0).equals(theCoveringTerm.getArgument(0))) {
					return TermFactory.subPropertyOf((ObjectProperty) coveringEntity, (ObjectProperty) candidateEntity);
				}
				else {
					return TermFactory.subPropertyOf(TermFactory.inverse((ObjectProperty) coveringEntity), (ObjectProperty) candidateEntity);
				}
			}
			else if (candidateEntity instanceof DataProperty && coveringEntity instanceof DataProperty) {
				if (theCandidateTerm.getArgument(0).equals(theCoveringTerm.getArgument(0))) {
					return TermFactory.subPropertyOf((DataProperty) coveringEntity, (DataProperty) candidateEntity);
				}
				else {
					// Data properties have no inverse, so reversed arguments cannot be checked.
					return null;
				}
			}
			else {
				return null;
			}
		}
	}

	/**
	 * Creates the ortiz entities, for this we differ if we have a class or property term
	 */
	private static Entity getOrtizEntity(Term theTerm, Set<Term> boundTerms, KnowledgeBase theKB) {
		switch (theTerm.getType()) {
			case CLASS_ASSERTION:
				if (boundTerms.contains(theTerm.getArgument(0))) {
					return TermFactory.namedClass(theTerm.getName());
				}
			case PROPERTY_ASSERTION:
				// both arguments bound: the property itself
				if (boundTerms.contains(theTerm.getArgument(0)) && boundTerms.contains(theTerm.getArgument(1))) {
					return getOrtizProperty(theTerm, theKB);
				}
				else if (boundTerms.contains(theTerm.getArgument(0))) {
					NamedProperty aProp = getOrtizProperty(theTerm, theKB);
					if (aProp != null) {
						return TermFactory.some(aProp, aProp instanceof ObjectProperty ? Classes.THING : Datatypes.TOP);
					}
				}
				else if (boundTerms.contains(theTerm.getArgument(1))) {
					NamedProperty aProp = getOrtizProperty(theTerm, theKB);
					if (aProp != null && aProp instanceof ObjectProperty) {
						return TermFactory.some(TermFactory.inverse((ObjectProperty) aProp), Classes.THING);
					}
				}
			default:
				return null;
		}
	}

	/**
	 * returns the ortiz property or data property object or null for the given term
	 */
	private static NamedProperty getOrtizProperty(Term theTerm, KnowledgeBase theKB) {
		String aName = theTerm.getName();
		NamedProperty aProp = TermFactory.namedObjectProperty(aName);

		// Object properties are checked first, so a name declared as both is treated as an object
		// property. A name in neither list gives null, and no axiom is asked.
		if (theKB.getObjectProperties().contains(aProp)) {
			return aProp;
		}

		aProp = TermFactory.namedDataProperty(aName);

		if (theKB.getDataProperties().contains(aProp)) {
			return aProp;
		}

		return null;
	}
}
