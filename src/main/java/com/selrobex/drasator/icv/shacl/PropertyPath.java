/*
 * Abstraction over SHACL property paths; callers dispatch on the concrete path kind by passing a
 * PropertyPathVisitor to accept.
 */
package com.selrobex.drasator.icv.shacl;

import com.drasator.stark.IRI;

import java.util.Set;

/**
 * A SHACL property path (sh:path): a predicate or a path built from predicates.
 *
 * @see PropertyPaths
 */
public interface PropertyPath {

	/**
	 * The properties this path allows on its focus node (for sh:closed)
	 */
	Set<IRI> getAllowedProperties();

	void accept(final PropertyPathVisitor theVisitor);
}
