/*
 * Explains a requested axiom through the wrapped axiom explainer. The inconsistency marker is
 * mapped to a fixed THING-subclass-of-NOTHING axiom. Any other axiom is converted, its
 * declarations are dropped, and the single remaining axiom is explained. Failures are logged and
 * give an empty proof list.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.Declaration;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.ReasonerExplainer;
import com.selrobex.drasator.reasoning.ReasoningUtils;
import com.selrobex.drasator.reasoning.DrasatorExplainer;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Predicates;
import shadow.com.google.common.google.common.collect.Collections2;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Iterables;

/**
 * explainer implementation
 */
final class ReasonerExplainerImpl implements ReasonerExplainer {

	private static final Logger LOGGER = LoggerFactory.getLogger(ReasonerExplainerImpl.class);
	private static final Axiom INCONSISTENCY_AXIOM = Classes.THING.subClassOf(Classes.NOTHING); 

	private final DrasatorAxiomExplainer mExplanation;

	ReasonerExplainerImpl(DrasatorAxiomExplainer theAxiomExplainer) {
		mExplanation = theAxiomExplainer;
	}
	
	@Override
	public Iterable<Proof> explain(com.drasator.stark.Axiom theExpr, Options theOptions) {
		try {
			// Reference comparison, so only the INCONSISTENCY constant itself takes this branch,
			// not an equal axiom.
			if(theExpr == DrasatorExplainer.INCONSISTENCY) {
				return mExplanation.explain(theExpr, INCONSISTENCY_AXIOM, theOptions);
			} else {
				Axiom aAxiom = getExplanationAxiom(theExpr);
				// Null means conversion left no non-declaration axiom, so the method falls through
				// to the empty result.
				if(aAxiom != null) {
					return mExplanation.explain(theExpr, aAxiom, theOptions);
				}
			}
		}
		catch (Exception e) {
			// Also catches the UnsupportedOperationException for multiple axioms, so that case
			// returns no proofs instead of propagating.
			LOGGER.error("Explanation failed", e);
		}
		return ImmutableList.of();
	}
	
	private static Axiom getExplanationAxiom(final com.drasator.stark.Axiom theExpr) {
		Collection<Axiom> aAxioms = ReasoningUtils.convertToAxioms(theExpr);
		// Dropping declarations lets, say, one declaration plus one subclass axiom still count as
		// a single axiom to explain.
		aAxioms = Collections2.filter(aAxioms, Predicates.not(Predicates.instanceOf(Declaration.class)));
		if(aAxioms.size() > 1) {
			throw new UnsupportedOperationException("Cannot complete, multiple axioms to explain were found: " + aAxioms);
		}
		return Iterables.getFirst(aAxioms, null);
	}
}
