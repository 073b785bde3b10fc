/*
 * A positive assertion that links an individual to a literal through a data property. It is also a
 * RuleAtom, so the same term can serve as a rule atom without conversion.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;

/**
 * The data property assertion term of the OWL 2 structural model.
 */
public interface DataPropertyAssertion extends PropertyAssertion<DataProperty, LiteralValue>, RuleAtom {

	Individual getSubject();

	DataProperty getProperty();

	LiteralValue getObject();
}
