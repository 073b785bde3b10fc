/*
 * Rule and query atom that pairs a variable with an expression; getVar returns the variable and
 * getValue returns the expression whose value it takes.
 */
package com.clarkparsia.pellet.api.term.function;

import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;

/**
 * The bind atom term of the OWL 2 structural model.
 */
public interface BindAtom extends RuleAtom, QueryAtom {

	Variable getVar();

	Expression getValue();
}
