/*
 * One visit overload per path class in PropertyPaths, reached through PropertyPath.accept. Adding
 * a path kind means adding an overload here, which every visitor must then implement.
 */
package com.selrobex.drasator.icv.shacl;

/**
 * Visitor of the kinds of {@link PropertyPath property paths}.
 */
public interface PropertyPathVisitor {

	void visit(final PropertyPaths.PredicatePath thePath);

	void visit(final PropertyPaths.InversePath thePath);

	void visit(final PropertyPaths.ZeroOrMorePath thePath);

	void visit(final PropertyPaths.OneOrMorePath thePath);

	void visit(final PropertyPaths.ZeroOrOnePath thePath);

	void visit(final PropertyPaths.SequencePath thePath);

	void visit(final PropertyPaths.AlternativePath thePath);
}
