/*
 * Individuals, whether named, anonymous or variable, build assertions about themselves: class
 * types, direct types, property facts, and sameness or difference axioms. Each method passes this
 * individual as the subject or first member to TermFactory. isAnon defaults to false, and
 * AnonIndividual overrides it to true, so callers can distinguish the two without an instanceof
 * check.
 */
package com.clarkparsia.pellet.api.term.entity;

import com.clarkparsia.pellet.api.term.NamedTerm;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.DifferentIndividuals;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.SameIndividual;
import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.query.DirectTypeAssertion;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * The individual term of the OWL 2 structural model.
 */
public interface Individual extends Value, NamedTerm {

	/**
	 * Whether the individual is anonymous (a blank node).
	 */
	default boolean isAnon() {
		return false;
	}

	/**
	 * This individual is the subject and theType is the class it is asserted to belong to.
	 */
	default TypeAssertion type(ClassExpression theType) {
		return TermFactory.type(this, theType);
	}

	default DirectTypeAssertion directType(ClassExpression theType) {
		return TermFactory.directTypeAssertion(this, theType);
	}

	/**
	 * The overload is chosen by static types: an ObjectProperty with an Individual object makes an
	 * object assertion, and a DataProperty with a LiteralValue makes a data assertion. In both
	 * cases this individual is the subject.
	 */
	default ObjectPropertyAssertion fact(ObjectProperty theProperty, Individual theObject) {
		return TermFactory.assertion(this, theProperty, theObject);
	}

	default DataPropertyAssertion fact(DataProperty theProperty, LiteralValue theObject) {
		return TermFactory.assertion(this, theProperty, theObject);
	}

	/**
	 * This individual heads the list, so a.sameAs(b, c) passes [a, b, c]; with no others the list
	 * holds only a.
	 */
	default SameIndividual sameAs(Individual... theOthers) {
		return TermFactory.sameIndividual(Lists.asList(this, theOthers));
	}

	default DifferentIndividuals differentFrom(Individual... theOthers) {
		return TermFactory.differentIndividuals(Lists.asList(this, theOthers));
	}
}
