/*
 * Rule and query atom carrying a single expression, read through getValue; it usable both in rule
 * bodies and in queries.
 */
package com.clarkparsia.pellet.api.term.function;

import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;

/**
 * The filter atom term of the OWL 2 structural model.
 */
public interface FilterAtom extends RuleAtom, QueryAtom {

	Expression getValue();
}
