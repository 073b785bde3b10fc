/*
 * Renders either a whole hierarchy or the part below one node as text to an output stream.
 */
package com.clarkparsia.pellet.hierarchy;

import java.io.OutputStream;

/**
 * Writes a hierarchy, or the part of it below a node, as text.
 */
public interface HierarchyWriter<T> {

	void write(Hierarchy<T> theHierarchy, OutputStream theOut);

	void write(HierarchyNode<T> theNode, OutputStream theOut);
}
