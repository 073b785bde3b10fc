package com.clarkparsia.pellet.api.term.rule;

import com.clarkparsia.pellet.api.term.Term;

/**
 * The rule atom term of the OWL 2 structural model.
 */
public interface RuleAtom extends Term {
}
