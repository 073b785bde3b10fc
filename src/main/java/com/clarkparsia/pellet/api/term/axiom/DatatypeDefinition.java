/*
 * An axiom that gives a datatype its definition. The defined name is typed as NamedDatatype, while
 * the definition is typed only as a general Datatype.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;

/**
 * The datatype definition term of the OWL 2 structural model.
 */
public interface DatatypeDefinition extends Axiom {

	NamedDatatype getDatatype();

	Datatype getDefinition();
}
