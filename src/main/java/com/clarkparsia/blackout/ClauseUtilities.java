/*
 * Static helpers for clauses: tests that classify a clause by its head and body atoms, variable
 * renaming, argument replacement, subsumption testing, derivation printing and comparators for
 * ordering clauses. Renaming and argument replacement both rebuild through getClause, so the
 * rebuilt clause keeps its concrete kind along with its original object or premises. Subsumption
 * indexes the other clause's atoms by predicate ID, then matches the subsuming clause's head and
 * body atoms in order, extending a variable substitution and backtracking when a branch fails. All
 * comparators share one term comparator that orders by type, then name, then arguments
 * recursively.
 */
package com.clarkparsia.blackout;

import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.LongObjectHashMap;
import com.clarkparsia.pellet.api.term.builtins.Classes;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ComparisonChain;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Ordering;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.common.google.common.primitives.Ints;

/**
 * <p>
 * A set of utility method for authoring and working with instances of {@link Clause}.
 * </p>
 *
 */
public final class ClauseUtilities {
	/**
	 * Not instantiable; the AssertionError also stops creation through reflection.
	 */
	private ClauseUtilities() {
		throw new AssertionError();
	}

	/**
	 * Only atoms outside the four excluded kinds are checked, and such an atom counts when its
	 * depth exceeds one, meaning it nests a functional term; an empty body gives false.
	 */
	protected static boolean containsFunctionalTermsInABoxBodyAtoms(final Clause theClause) {
		for (Term t : theClause.getBody()) {
			if (t.getType() != TermType.TYPE_ASSERTION &&
					t.getType() != TermType.DIRECT_TYPE_ASSERTION &&
					t.getType() != TermType.FACT_PROPERTY_ASSERTION &&
					t.getType() != TermType.SWRL_BUILTIN &&
					t.getDepth() > 1) {
				return true;
			}
		}

		return false;
	}

	protected static boolean hasBottomHead(Clause c) {
		// Compares only the head's name with the builtin Classes.NOTHING name; the head's
		// arguments play no part.
		return c.getHead().getName().equals(Classes.NOTHING.getName());
	}

	protected static boolean hasFunctionalTermsInHead(Clause clause) {
		return clause.getHead().getDepth() > 1;
	}

	protected static boolean hasEmptyBody(Clause clause) {
		return clause.getBody().size() == 0;
	}

	protected static boolean isQueryClause(Clause clause) {
		return clause.getHead().getType() == TermType.QUERY_HEAD;
	}

	protected static boolean containsBinaryBodyAtoms(final Clause theClause) {
		return Iterables.any(theClause.getBody(), Terms.isBinary());
	}

	/**
	 * Iterables.all is true on an empty body, so a clause with no body atoms counts as unary-only.
	 */
	protected static boolean containsUnaryBodyAtomsOnly(final Clause theClause) {
		return Iterables.all(theClause.getBody(), Terms.isUnary());
	}

	protected static boolean isTautology(Clause clause) {
		// Relies on Term equality, so the head must match a body atom exactly, arguments included.
		return clause.getBody().contains(clause.getHead());
	}

	public static Clause renameVariables(final Clause clause, final int offset) {
		// Every variable in head and body is shifted by offset; the body is passed on as a lazy
		// Iterables.transform view.
		Term headRenamed = clause.getHead()
				.offsetVariables(offset);

		return getClause(
				Iterables.transform(clause.getBody(), Terms.offsetVariables(offset)),
				headRenamed, clause);

	}

	/**
	 * ObjectClause is tested first, so a clause implementing both interfaces is rebuilt as
	 * ObjectClauseImpl; anything that is neither becomes a plain ClauseImpl.
	 */
	private static Clause getClause(Iterable<Term> body, Term headRenamed,
			Clause clause) {
		if (clause instanceof ObjectClause) {
			return new ObjectClauseImpl<>(body, headRenamed,
					((ObjectClause) clause).original());
		} else if (clause instanceof InferredClause) {
			return new InferredClauseImpl(body, headRenamed,
					((InferredClause) clause).mainPremise(),
					((InferredClause) clause).sidePremise());
		} else {
			return new ClauseImpl(body, headRenamed);
		}
	}

	protected static Clause renameVariables(final Clause clause, final Map<Variable, Integer> mapping) {
		Term headRenamed = clause.getHead().renameVariables(mapping);

		return getClause(
				Iterables.transform(clause.getBody(), Terms.renameVariables(mapping)),
				headRenamed, clause);
	}

	/**
	 * Numbers variables by their position in getVariables() starting at 1, e.g. variables [x, y]
	 * map to x→1, y→2.
	 */
	static Clause renameVariables(Clause clause) {
		List<Variable> variablesResolvent = clause.getVariables();
		Map<Variable, Integer> variableMapping = Maps.newHashMap();
		for (int i = 0; i < variablesResolvent.size(); i++) {
			variableMapping.put(variablesResolvent.get(i), i + 1);
		}

		return ClauseUtilities.renameVariables(clause, variableMapping);
	}

	public static boolean isUnfoldable(Clause clause) {
		// Casts the head and every body atom to FunctionalTerm, so other term kinds fail with
		// ClassCastException.
		FunctionalTerm head = (FunctionalTerm) clause.getHead();

		// A head without variables skips the check and gives true; otherwise a body atom on the
		// head's predicate may not bring a variable the head lacks, e.g. head p(x) with body p(y)
		// fails, body p(x) passes.
		if (!clause.getHead().getVariables().isEmpty()) {
			for (Term bodyAtom : clause.getBody()) {
				// recursive rule with covariant variables
				if (((FunctionalTerm) bodyAtom).getPredicateID() == head.getPredicateID()) {
					if (!head.getVariables().containsAll(bodyAtom.getVariables())) {
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * Only clauses whose head predicate is p are checked, and all of them must be unfoldable; an
	 * empty set or no clause for p gives true.
	 */
	static boolean isUnfoldable(long p, Set<Clause> clauses) {

		for (Clause c : clauses) {
			FunctionalTerm head = (FunctionalTerm) c.getHead();
			if ((head.getPredicateID()) == p && !isUnfoldable(c)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Cheap pre-filter before full matching: same head predicate and body predicates contained in
	 * the other body; passing it does not by itself mean subsumption.
	 */
	private static boolean canSubsume(Clause c1, Clause c2) {
		if (((FunctionalTerm) c1.getHead()).getPredicateID() == ((FunctionalTerm) c2
				.getHead()).getPredicateID()
				&& hasSubsetOfBodyAtoms(c1, c2)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Compares predicate IDs only, ignoring arguments and multiplicity, e.g. a body p(x),p(y)
	 * passes against a body p(a).
	 */
	private static boolean hasSubsetOfBodyAtoms(Clause c1, Clause c2) {
		LongHashSet superset = new LongHashSet();
		for (Term bodyTerm : c2.getBody()) {
			superset.add(((FunctionalTerm) bodyTerm).getPredicateID());
		}
		for (Term bodyTerm : c1.getBody()) {
			if (!superset.contains(((FunctionalTerm) bodyTerm).getPredicateID())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Starting substitution for each top-level test; findSubstitution copies it before adding
	 * bindings, so it is never modified.
	 */
	private static final Map<Variable, Term> EMPTY_SUBSTITUTION = ImmutableMap.of();

	@FunctionalInterface
	public interface Subsumption {
		boolean subsumes(Clause theClause, Clause theOtherClause);

	}

	static Subsumption clauseSubsumption() {
		return CLAUSE_SUBSUMPTION;
	}

	static Subsumption querySubsumption() {
		return QUERY_SUBSUMPTION;
	}

	/**
	 * Both strategies are stateless singletons; per-test matching state lives only in the
	 * AtomIndexNode flags, which are built fresh on each subsumes call.
	 */
	private static final Subsumption CLAUSE_SUBSUMPTION = new ClauseSubsumption();

	private static final Subsumption QUERY_SUBSUMPTION = new QuerySubsumption();

	private static abstract class AbstractSubsumption
			implements Subsumption {
		@Override
		public final boolean subsumes(final Clause theClause, final Clause theOtherClause) {
			if (!canSubsume(theClause, theOtherClause)) {
				return false;
			}
			// Heads are rebuilt from name and arguments only and placed first, so the head is
			// matched by the same rules as the body atoms.
			final FunctionalTerm head1 = TermFactory.functionalTerm(theClause.getHead().getName(),
					theClause.getHead().getArguments());

			final FunctionalTerm head2 = TermFactory.functionalTerm(theOtherClause.getHead().getName(),
					theOtherClause.getHead().getArguments());
			// The subsuming atoms stay an ordered list consumed head first, while the other
			// clause's atoms go into a predicate-keyed index so each step scans only
			// same-predicate candidates.
			return checkSubsumption(ImmutableList.<Term>builder().add(head1).addAll(theClause.getBody()).build(),
					buildAtomIndex(ImmutableList.<Term>builder().add(head2).addAll(theOtherClause.getBody()).build()),
					EMPTY_SUBSTITUTION);
		}

		protected final boolean checkSubsumption(final List<Term> subsumingAtoms,
												 final LongObjectHashMap<AtomIndexNode> subsumedAtomsIndex,
												 final Map<Variable, Term> substitution) {
			// An exhausted list means every subsuming atom has found a match under one consistent
			// substitution.
			if (subsumingAtoms.isEmpty()) {
				return true;
			}

			final Term subsumingAtom = subsumingAtoms.get(0);
			final long subsumingAtomPredicate = ((FunctionalTerm) subsumingAtom).getPredicateID();
			// Null when the subsumed clause has no atom with this predicate; both strategies then
			// loop zero times and return false.
			final AtomIndexNode candidates = subsumedAtomsIndex.get(subsumingAtomPredicate);
			return checkCandidatesForSubsumption(candidates, subsumingAtom, subsumingAtoms, subsumedAtomsIndex,
					substitution);
		}

		protected abstract boolean checkCandidatesForSubsumption(final AtomIndexNode theCandidates,
																 final Term theSubsumingAtom,
																 final List<Term> theSubsumingAtoms,
																 final LongObjectHashMap<AtomIndexNode> theSubsumedAtomsIndex,
																 final Map<Variable, Term> theSubstitution);
	}

	private static final class ClauseSubsumption extends AbstractSubsumption {
		@Override
		protected boolean checkCandidatesForSubsumption(final AtomIndexNode theCandidates,
														final Term theSubsumingAtom,
														final List<Term> theSubsumingAtoms,
														final LongObjectHashMap<AtomIndexNode> theSubsumedAtomsIndex,
														final Map<Variable, Term> theSubstitution) {
			// Each subsumed atom may be used by only one subsuming atom on the current search
			// path, e.g. p(x),p(y) against a lone p(a) fails because the second p finds its only
			// candidate taken.
			AtomIndexNode candidates = theCandidates;
			while (candidates != null) {
				if (!candidates.m_matched) {
					final Optional<Map<Variable, Term>> matchedSubstitution = findSubstitution(
							theSubsumingAtom,
							candidates.m_literal, theSubstitution);
					if (matchedSubstitution.isPresent()) {
						candidates.m_matched = true;
						if (checkSubsumption(theSubsumingAtoms.subList(1, theSubsumingAtoms.size()),
								theSubsumedAtomsIndex, matchedSubstitution.get())) {
							return true;
						}
						// Clears the mark before trying the next candidate so this atom is free
						// again for other branches.
						candidates.m_matched = false;
					}

				}
				candidates = candidates.m_next;
			}
			return false;
		}
	}

	private static final class QuerySubsumption extends AbstractSubsumption {
		@Override
		protected boolean checkCandidatesForSubsumption(final AtomIndexNode theCandidates,
														final Term theSubsumingAtom,
														final List<Term> theSubsumingAtoms,
														final LongObjectHashMap<AtomIndexNode> theSubsumedAtomsIndex,
														final Map<Variable, Term> theSubstitution) {
			// The m_matched flag is ignored here, so several subsuming atoms may map to the same
			// atom, e.g. p(x),p(y) against p(a) succeeds with x→a and y→a.
			AtomIndexNode candidates = theCandidates;
			while (candidates != null) {
				final Optional<Map<Variable, Term>> matchedSubstitution = findSubstitution(theSubsumingAtom,
						candidates.m_literal, theSubstitution);
				if (matchedSubstitution.isPresent()) {
					if (checkSubsumption(theSubsumingAtoms.subList(1, theSubsumingAtoms.size()),
							theSubsumedAtomsIndex, matchedSubstitution.get())) {
						return true;
					}
				}
				candidates = candidates.m_next;
			}
			return false;
		}
	}

	private static Optional<Map<Variable, Term>> findSubstitution(final Term subsumingAtom, final Term subsumedAtom,
																  final Map<Variable, Term> substitution) {
		// Works on a copy so a failed attempt leaves the caller's substitution untouched for
		// backtracking.
		final Map<Variable, Term> m = Maps.newHashMap(substitution);
		// Reads the subsumed argument at the same index, so the subsumed atom needs at least as
		// many arguments as the subsuming one.
		for (int argumentIndex = 0; argumentIndex < subsumingAtom.getArity(); argumentIndex++) {
			final Term subsumingArgument = subsumingAtom.getArgument(argumentIndex);
			final Term subsumedArgument = subsumedAtom.getArgument(argumentIndex);

			if (subsumingArgument instanceof Variable) {
				final Term existingBinding = m.get(subsumingArgument);
				if (existingBinding == null) {
					m.put((Variable) subsumingArgument, subsumedArgument);
				}
			}

			final Term subsumingArgumentSubstitutionApplied = applySubstitution(subsumingAtom.getArgument(argumentIndex), m);
			// Each argument must equal its counterpart after substitution, e.g. with {x→a}, p(x,y)
			// against p(a,b) yields {x→a, y→b}, while against p(b,b) it yields empty.
			if (!subsumingArgumentSubstitutionApplied.equals(subsumedArgument)) {
				return Optional.empty();
			}

		}

		return Optional.of(m);
	}

	/**
	 * One singly linked chain per predicate ID, each new atom pushed at the front, so candidates
	 * are visited in reverse input order.
	 */
	private static LongObjectHashMap<AtomIndexNode> buildAtomIndex(final Iterable<Term> atoms) {
		final LongObjectHashMap<AtomIndexNode> atomIndex = new LongObjectHashMap<>();
		for (final Term atom : atoms) {
			atomIndex.put(((FunctionalTerm) atom).getPredicateID(), new AtomIndexNode(atom, atomIndex.get(((FunctionalTerm) atom).getPredicateID())));
		}
		return atomIndex;
	}

	/**
	 * Only a term that is itself a bound Variable is replaced; variables nested inside functional
	 * terms and unbound variables come back unchanged.
	 */
	private static Term applySubstitution(final Term term, final Map<Variable, Term> substitution) {
		if (term instanceof Variable) {
			final Term replacement = substitution.get(term);
			if (replacement != null) {
				return replacement;
			}
		}

		return term;
	}

	/**
	 * The atom and link never change; m_matched is the only mutable state and only
	 * ClauseSubsumption reads or sets it.
	 */
	private static class AtomIndexNode {
		private final Term m_literal;
		private final AtomIndexNode m_next;
		private boolean m_matched;

		protected AtomIndexNode(final Term literal, final AtomIndexNode next) {
			m_literal = literal;
			m_next = next;
			m_matched = false;
		}
	}

	protected static String derivationTree(Clause clause) {
		return derivationTree(clause, 0);
	}

	/**
	 * Each clause takes one line, indented by one tab per level; for an InferredClause, the main
	 * then the side premise follow one level deeper.
	 */
	private static String derivationTree(Clause clause, int level) {

		StringBuilder result = new StringBuilder();

		for (int i = 0; i < level; i++) {
			result.append("\t");
		}
		Object object = null;
		if (clause instanceof ObjectClause) {
			object = ((ObjectClause) clause).original();
		}
		// An ObjectClause with a non-null original prints that object, with newlines flattened so
		// each clause stays on one line.
		if (object != null) {
			// if clause is an object clause
			// return the object
			result.append(object.toString().replace('\n', ' '));
		} else {
			result.append(clause.toString());
		}

		result.append("\n");
		if (clause instanceof InferredClause) {
			++level;

			result.append(derivationTree(
					((InferredClause) clause).mainPremise(), level));
			result.append(derivationTree(
					((InferredClause) clause).sidePremise(), level));
		}
		return result.toString();

	}

	/**
	 * Only top-level arguments equal to argumentToReplace are swapped, in body atoms and head
	 * alike; atoms are rebuilt with the same name and type, and getClause keeps the clause kind.
	 */
	public static Clause replaceArgument(Clause clause,
			Term argumentToReplace, Term replacement) {
		Term[] body = new Term[clause.getBody().size()];
		int i = 0;
		for (Term t : clause.getBody()) {
			List<Term> args = Lists.newArrayList();
			for (Term arg : t.getArguments()) {
				if (arg.equals(argumentToReplace)) {
					args.add(replacement);
				} else {
					args.add(arg);
				}
			}
			body[i++] = TermFactory.functionalTerm(t.getName(), t.getType(),
					args);
		}
		List<Term> headArgs = Lists.newArrayList();
		for (Term arg : clause.getHead().getArguments()) {
			if (arg.equals(argumentToReplace)) {
				headArgs.add(replacement);
			} else {
				headArgs.add(arg);
			}
		}

		Term head = TermFactory.functionalTerm(clause.getHead().getName(),
				clause.getHead().getType(), headArgs);
		return getClause(Lists.newArrayList(body), head, clause);

	}

	public static boolean isSubsumed(Clause clause, Set<Clause> clauses) {
		// Empty set gives false; uses clause subsumption, so each atom of the tested clause can be
		// matched only once per path.
		for (Clause unprocessedClause : clauses) {
			if (clauseSubsumption().subsumes(unprocessedClause, clause)) {
				return true;
			}
		}
		return false;
	}

	public static Comparator<Clause> orderByHead() {
		return ClauseHeadOrderingComparator;
	}

	public static Comparator<Clause> orderBySize() {
		return ClauseSizeOrderingComparator;
	}

	/**
	 * Orders by head first, and for equal heads by body size and then body atoms.
	 */
	public static Ordering<Clause> orderCompound() {
		return ClauseCompoundOrdering;
	}

	/** 
	 * Sort clauses by inserting each one right after the already placed clause whose body is most similar to it.
	 */
	public static List<Clause> sortBySimilarity(Iterable<Clause> theClauses) {

		List<Clause> aList = Lists.newArrayList();

		Iterator<Clause> aIterator = theClauses.iterator();
		if (aIterator.hasNext()) {
			aList.add(aIterator.next());
		}
		while (aIterator.hasNext()) {
			Clause aCurrClause = aIterator.next();
			// Starting at -1 with a >= test means any score, even 0, wins, and ties go to the last
			// best match, e.g. equal scores against [A, B] insert the new clause after B.
			int aMaxSimiliar = -1;
			int aIndexToInsert = -1;
			int i = 0;
			for (Clause aClause : aList) {
				int s = similarity(aCurrClause, aClause);
				if (s >= aMaxSimiliar) {
					aMaxSimiliar = s;
					aIndexToInsert = i;
				}
				i++;
			}
			if (aIndexToInsert == -1) {
				aList.add(aCurrClause);
			} else {
				aList.add(aIndexToInsert + 1, aCurrClause);
			}
		}
		return aList;

	}

	/**
	 * Each atom of theClause found in the other body scores 1, plus 1 if it is a CLASS_ASSERTION,
	 * plus 1 per LITERAL argument, e.g. a shared class assertion with one literal argument scores
	 * 3.
	 */
	private static int similarity(Clause theClause, Clause theOtherClause) {
		int aSimilarity = 0;
		Set<Term> aOtherClauseBodyAsSet = Sets.newHashSet(theOtherClause
				.getBody());
		for (Term aTerm : theClause.getBody()) {
			if (aOtherClauseBodyAsSet.contains(aTerm)) {
				++aSimilarity;
				if (aTerm.getType() == TermType.CLASS_ASSERTION) {
					++aSimilarity;
				}
				for (Term aArg : aTerm.getArguments()) {
					if (aArg.getType() == TermType.LITERAL) {
						++aSimilarity;
					}
				}
			}
		}
		return aSimilarity;
	}

	/**
	 * Orders by type, then name, then argument lists via TermListComparator, which recurses back
	 * into this comparator for nested terms.
	 */
	private static final Comparator<Term> TERM_COMPARATOR = new NewTermComparator();

	private static class NewTermComparator implements Comparator<Term> {
		@Override
		public int compare(final Term theTerm, final Term theOtherTerm) {
			return ComparisonChain.start()
					.compare(theTerm.getType(), theOtherTerm.getType())
					.compare(theTerm.getName(), theOtherTerm.getName())
					.compare(theTerm.getArguments(), theOtherTerm.getArguments(),
							new TermListComparator()).result();
		}
	}

	private static final class TermListComparator implements
			Comparator<List<Term>> {
		@Override
		public int compare(final List<Term> theTerms,
				final List<Term> theTerms2) {
			// Shorter argument lists sort first; equal lengths compare pairwise up to the first
			// difference.
			int aResult = Ints.compare(theTerms.size(), theTerms2.size());
			for (int i = 0; i < theTerms.size() && aResult == 0; i++) {
				aResult = TERM_COMPARATOR.compare(theTerms.get(i),
						theTerms2.get(i));
			}
			return aResult;
		}
	}

	private static final Comparator<Clause> ClauseHeadOrderingComparator = new Comparator<Clause>() {
		@Override
		public int compare(final Clause theClause, final Clause theClause2) {
			return TERM_COMPARATOR
					.compare(theClause.getHead(), theClause2.getHead());
		}
	};

	private static final Comparator<Clause> ClauseSizeOrderingComparator = new Comparator<Clause>() {
		@Override
		public int compare(final Clause o1, final Clause o2) {
			// Equal sizes compare body atoms pairwise in list order, so the same atoms in a
			// different order can compare non-zero.
			int aResult = Ints.compare(o1.getBody().size(), o2.getBody().size());
			if (aResult == 0) {
				for (int i = 0; i < o1.getBody().size() && aResult == 0; i++) {
					aResult = TERM_COMPARATOR.compare(o1.getBody().get(i),
							o2.getBody().get(i));
				}
			}
			return aResult;
		}
	};

	/**
	 * Must stay below both comparator fields: static initializers run in textual order, and
	 * orderByHead() or orderBySize() would return null if this ran first.
	 */
	private static final Ordering<Clause> ClauseCompoundOrdering = Ordering.from(orderByHead()).compound(orderBySize());

}
