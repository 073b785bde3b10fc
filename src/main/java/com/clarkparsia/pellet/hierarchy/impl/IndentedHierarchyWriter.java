package com.clarkparsia.pellet.hierarchy.impl;

import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;
import com.clarkparsia.pellet.hierarchy.HierarchyWriter;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>
 * Strong-typed hierarchy writer that will traverse hierarchy nodes, visiting children of parent nodes and then print each into
 * a text format.  Attempts to detect cycles, and will mark a node with '*Cycle*' if it is reached again while already on the current path.
 * </p>
 *
 */
public class IndentedHierarchyWriter<T> implements HierarchyWriter<T> {

	/**
	 * {@inheritDoc}
	 */
	public void write(final Hierarchy<T> classHierarchy, OutputStream out) {
		write(classHierarchy.getTop(), out);
	}

	/**
	 * {@inheritDoc}
	 */
	public void write(final HierarchyNode<T> node, final OutputStream out) {
		final PrintStream ps = out instanceof PrintStream ? (PrintStream) out : new PrintStream(out);
		write(node, Sets.<HierarchyNode<T>>newHashSet(), ps, "");
	}

	private void write(final HierarchyNode<T> node, final Set<HierarchyNode<T>> visited, final PrintStream out, String indent) {
		// Bottom is left out of the output.
		if (node.isBottom()) {
			return;
		}

		out.print(indent);

		out.print(format(node));

		// Visited holds only the nodes on the current path, since each node is removed after its
		// subs are written. A node reached through two paths is printed twice, and only a real
		// cycle gets the marker.
		if (!visited.add(node)) {
			out.println(" *Cycle*");
			return;
		}


		out.println();

		// Each level adds two spaces; depth 3 means six spaces.
		indent += "  ";

		for (HierarchyNode<T> sub : node.getSubs()) {
			write(sub, visited, out, indent);
		}

		visited.remove(node);
	}

	protected String format(final HierarchyNode<T> node) {
		return node.toString();
	}
}
