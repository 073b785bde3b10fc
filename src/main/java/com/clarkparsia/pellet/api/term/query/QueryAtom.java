package com.clarkparsia.pellet.api.term.query;

import com.clarkparsia.pellet.api.term.rule.RuleAtom;

/**
 * The query atom term of the OWL 2 structural model.
 */
public interface QueryAtom extends RuleAtom {
}
