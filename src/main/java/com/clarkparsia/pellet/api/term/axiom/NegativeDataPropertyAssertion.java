/*
 * A negative data property assertion. It has the same subject, property and literal shape as
 * DataPropertyAssertion, but it is not a RuleAtom, so it cannot be used where rule atoms are
 * expected.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;

/**
 * The negative data property assertion term of the OWL 2 structural model.
 */
public interface NegativeDataPropertyAssertion extends PropertyAssertion<DataProperty, LiteralValue> {

	Individual getSubject();

	DataProperty getProperty();

	LiteralValue getObject();
}
