/*
 * Declares an atom pairing a datatype with a literal value, usable in both queries and rules
 * through its two parent types.
 */
package com.clarkparsia.pellet.api.term.query;

import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;

/**
 * The datatype atom term of the OWL 2 structural model.
 */
public interface DatatypeAtom extends AtomicQueryAtom, RuleAtom {

	Datatype getDatatype();

	LiteralValue getLiteral();
}
