/*
 * A term collection whose arguments are a Set, so duplicate arguments collapse and their order
 * carries no meaning.
 */
package com.clarkparsia.pellet.api.term;

import java.util.Set;

/**
 * The term set term of the OWL 2 structural model.
 */
public interface TermSet<T extends Term> extends TermCollection<T> {

	Set<T> getArgs();
}
