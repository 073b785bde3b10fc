/*
 * Sets out the rule store of a tableau knowledge base. Rules are added, optionally with the axioms
 * they encode, and removed. prepare normalizes them before reasoning, and the explanation methods
 * map a rule back to the axioms it stands for.
 */
package com.clarkparsia.pellet.tableau.rule;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.tableau.TableauKB;

import java.util.Collection;
import java.util.Set;

/**
 * The rules of a tableau knowledge base, each with the axioms it stands for.
 */
public interface RuleBox {

	boolean add(Rule theRule);

	/**
	 * Adds the rule as the encoding of the given axioms.
	 */
	boolean add(Rule theRule, Set<Axiom> theExplanation);

	boolean remove(Rule theRule);

	Set<Axiom> getAxiomExplanation(Rule theRule);

	Set<Set<Axiom>> getAxiomExplanations(Rule theRule);

	Collection<Rule> getAxioms();

	TableauKB getKB();

	/**
	 * Normalizes the rules before reasoning.
	 */
	void prepare();
}
