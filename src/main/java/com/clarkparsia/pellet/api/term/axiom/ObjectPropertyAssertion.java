/*
 * An assertion that links two individuals through an object property. It is also a RuleAtom, so it
 * can stand as a rule atom as well.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;

/**
 * The object property assertion term of the OWL 2 structural model.
 */
public interface ObjectPropertyAssertion extends PropertyAssertion<ObjectProperty, Individual>, RuleAtom {

	Individual getSubject();

	ObjectProperty getProperty();

	Individual getObject();
}
