package com.clarkparsia.blackout;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>
 * This class implements resolution between clauses
 * </p>
 */
final class Resolution {

	/**
	 * Prevent instantiation
	 */
	private Resolution() {
	}

	/**
	 * Resolves the given clause against the worked-off clauses, in both directions, on the selected atoms whose
	 * predicates match.
	 */
	protected static Set<Clause> generateResolvents(	final SelectionInfo givenClauseSelectionInfo,
														final Collection<SelectionInfo> workedOffClausesSelectionInfo) {
		// Linked set: duplicate resolvents are kept once, and order follows generation order.
		final Set<Clause> result = Sets.newLinkedHashSet();

		// First direction: the given clause is the side premise and resolves its selected head
		// into selected body atoms of worked-off clauses.
		if (givenClauseSelectionInfo.isHeadSelected()) {
			for (final SelectionInfo workedOffClauseSelectionInfo : workedOffClausesSelectionInfo) {
				for (int mainPremiseIndex = 0; mainPremiseIndex < workedOffClauseSelectionInfo.clause()
																							.getBody()
																							.size(); mainPremiseIndex++) {
					// Matching predicate IDs only pre-filter; unification in resolve can still
					// fail and yield null.
					if (workedOffClauseSelectionInfo.isBodyAtomSelected(mainPremiseIndex)
							&& ((FunctionalTerm) workedOffClauseSelectionInfo	.clause()
																				.getBody()
																				.get(mainPremiseIndex)).getPredicateID() == ((FunctionalTerm) givenClauseSelectionInfo	.clause()
																																										.getHead()).getPredicateID()) {
						final Clause resolvent = resolve(	workedOffClauseSelectionInfo.clause(),
															givenClauseSelectionInfo.clause(), mainPremiseIndex);
						if (resolvent != null) {
							result.add(resolvent);
						}
					}
				}
			}
		}

		// Second direction: the given clause is the main premise and each of its selected body
		// atoms is resolved with selected heads of worked-off clauses.
		for (int mainPremiseIndex = 0; mainPremiseIndex < givenClauseSelectionInfo	.clause()
																					.getBody()
																					.size(); mainPremiseIndex++) {
			if (givenClauseSelectionInfo.isBodyAtomSelected(mainPremiseIndex)) {
				for (final SelectionInfo workedOffClauseSelectionInfo : workedOffClausesSelectionInfo) {
					if (workedOffClauseSelectionInfo.isHeadSelected()
							&& ((FunctionalTerm) workedOffClauseSelectionInfo.clause().getHead()).getPredicateID() == ((FunctionalTerm) givenClauseSelectionInfo.clause()
																																				.getBody()
																																				.get(mainPremiseIndex)).getPredicateID()) {
						final Clause resolvent = resolve(	givenClauseSelectionInfo.clause(),
															workedOffClauseSelectionInfo.clause(), mainPremiseIndex);
						if (resolvent != null) {
							result.add(resolvent);
						}
					}
				}
			}
		}

		return result;
	}

	private static Clause resolve(	Clause mainPremise,
									Clause sidePremise,
									int mainPremiseTermIndex) {

		// rename variables in sidePremiseRenamed
		int numberOfVariablesMainPremise = mainPremise.getVariables().size();
		// The side premise's variables are moved past the main premise's, numbered from 1 (renamed resolvents and
		// queries) or from 0, so the two premises share no variables before unification; rules and property
		// chains number their side premise variables from 0.
		Clause sidePremiseRenamed = ClauseUtilities.renameVariables(sidePremise, numberOfVariablesMainPremise + 1);

		// get terms to be resolved
		Term mainTerm = mainPremise.getBody().get(mainPremiseTermIndex);
		Term sideTerm = sidePremiseRenamed.getHead();

		// unify sidePremiseRenamed and premise and applying the substitution
		// to sidePremiseRenamed and premise
		final Substitution unifier = Substitution.mostGeneralUnifier(mainTerm, sideTerm);

		// if terms can not be unified, return null
		if (unifier == null) {
			// No unifier means no resolvent; callers drop the null.
			return null;
		}
		else {
			// The new body is the main premise's body without the resolved atom, then the side
			// premise's body, all with the unifier applied.
			List<Term> newBody = Lists.newArrayList();
			for (int index = 0; index < mainPremise.getBody().size(); index++) {
				if (index != mainPremiseTermIndex) {
					Term t = mainPremise.getBody().get(index).apply(unifier);
					newBody.add(t);
				}
			}

			for (int index = 0; index < sidePremiseRenamed.getBody().size(); index++) {
				newBody.add(sidePremiseRenamed.getBody().get(index).apply(unifier));
			}

			Term newHead = mainPremise.getHead().apply(unifier);

			// The resolvent records both original premises, and its variables are renumbered
			// before it is returned.
			return ClauseUtilities.renameVariables(new InferredClauseImpl(newBody, newHead, mainPremise, sidePremise));
		}
	}
}
