/*
 * Classifies the named classes into a hierarchy, and places a single class expression against the
 * hierarchy computed earlier.
 */
package com.clarkparsia.pellet.classifier;

import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;

/**
 * Computes the hierarchy of the named classes of a knowledge base.
 */
public interface Classifier {

	/**
	 * Computes the whole hierarchy; placing a single expression depends on this having run first.
	 */
	Hierarchy<NamedClass> classify();

	/**
	 * The place of the class expression in the hierarchy computed before: its node if it is equivalent to a named
	 * class, otherwise a node outside the hierarchy between its direct sub and super nodes.
	 */
	HierarchyNode<NamedClass> classify(ClassExpression theClass);
}
