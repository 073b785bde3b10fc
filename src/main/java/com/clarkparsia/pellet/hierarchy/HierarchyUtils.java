/*
 * Finds and collapses cycles in a hierarchy of nodes joined by sub links, merges nodes into one
 * equivalence node, finds lowest common ancestors, prints a hierarchy and sorts its elements
 * topologically. Cycle search runs Tarjan's algorithm downward from top or from given nodes. merge
 * and removeCycles pass the node sets they collect to mergeDirect, which moves links and elements
 * onto one surviving node. The merge paths change the hierarchy in place.
 */
package com.clarkparsia.pellet.hierarchy;

import com.clarkparsia.pellet.hierarchy.impl.IndentedHierarchyWriter;
import com.clarkparsia.pellet.util.collections.ArraySet;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import shadow.com.google.common.google.common.base.Predicates;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

public class HierarchyUtils {

	/**
	 * Per-node search state. index is the visit order, and lowlink is the smallest index reachable
	 * through nodes still on the stack. onStack starts true because a node is pushed as soon as
	 * its entry is created.
	 */
	private static class SCCInfo {
		private int index;

		private int lowlink;

		private boolean onStack;


		private SCCInfo(final int index) {
			this.index = index;
			this.lowlink = index;
			this.onStack = true;
		}
	}

	public static <T> List<Set<HierarchyNode<T>>> computeCycles(final Hierarchy<T> hierarchy) {
		return computeCycles(ImmutableList.of(hierarchy.getTop()));
	}

	/**
	 * Find all strongly connected components in a graph using Tarjan's algorithm.
	 *
	 * @param <T>
	 * @return all directed cycles in the graph
	 */
	private static <T> List<Set<HierarchyNode<T>>> computeCycles(final Iterable<HierarchyNode<T>> startNodes) {
		final List<Set<HierarchyNode<T>>> result = Lists.newArrayList();

		final ArrayList<HierarchyNode<T>> stack = Lists.newArrayList();
		final Map<HierarchyNode<T>, SCCInfo> nodeInfos = Maps.<HierarchyNode<T>, SCCInfo> newHashMap();

		for (final HierarchyNode<T> startNode : startNodes) {
			stronglyConnectedComponents(startNode, nodeInfos, stack, result);
		}

		return result;
	}

	private static <T> SCCInfo stronglyConnectedComponents(final HierarchyNode<T> node,
			final Map<HierarchyNode<T>, SCCInfo> nodeInfos,
			final ArrayList<HierarchyNode<T>> stack,
			final List<Set<HierarchyNode<T>>> result) {
		// The map only grows here, so its size before the put gives each newly visited node the
		// next index: the first node gets 0, the second gets 1, and so on.
		final int index = nodeInfos.size();
		final SCCInfo nodeInfo = new SCCInfo(index);
		nodeInfos.put(node, nodeInfo);
		stack.add(node);

		// Depth-first over sub links. An unvisited sub passes up its lowlink, while a sub still on
		// the stack lies on the current path and contributes its index. Subs already placed in a
		// finished component are ignored.
		for (final HierarchyNode<T> out : node.getSubs()) {
			SCCInfo outInfo = nodeInfos.get(out);
			if (outInfo == null) {
				outInfo = stronglyConnectedComponents(out, nodeInfos, stack, result);
				nodeInfo.lowlink = Math.min(nodeInfo.lowlink, outInfo.lowlink);
			} else if (outInfo.onStack) {
				nodeInfo.lowlink = Math.min(nodeInfo.lowlink, outInfo.index);
			}
		}

		// root node
		if (nodeInfo.lowlink == nodeInfo.index) {
			final Set<HierarchyNode<T>> connectedComponent = Sets.newHashSet();

			SCCInfo info = null;
			// Pops from the end until the root's own entry is reached. With stack [A, B, C] and
			// root A, the loop takes C, B, then A and leaves i at -1, so the clear below removes
			// positions 0 to 2.
			int i = stack.size() - 1;
			for (; info != nodeInfo; i--) {
				final HierarchyNode<T> other = stack.get(i);
				info = nodeInfos.get(other);
				info.onStack = false;
				connectedComponent.add(other);
			}

			// Single nodes are components too, but they are not cycles, so only components of two
			// or more nodes are reported.
			if (connectedComponent.size() > 1) {
				result.add(connectedComponent);
			}

			stack.subList(i + 1, stack.size()).clear();
		}

		return nodeInfo;
	}

	/**
	 * Each reported cycle is collapsed into one node, and the returned sets tell which nodes were
	 * merged together.
	 */
	public static <T> List<Set<HierarchyNode<T>>> removeCycles(final Hierarchy<T> hierarchy) {
		final List<Set<HierarchyNode<T>>> components = computeCycles(hierarchy);
		for (Iterator<Set<HierarchyNode<T>>> i = components.iterator(); i.hasNext();) {
			final Set<HierarchyNode<T>> component = i.next();
			if (component.size() <= 1) {
				i.remove();
			}
			else {
				mergeDirect(hierarchy, component);
			}
		}
		return components;
	}

	/**
	 * Merges the specified nodes into one node.
	 * 
	 * @param <T>
	 * @param nodes
	 * @return The merged nodes (i.e., the target node)
	 */
	@SuppressWarnings("unchecked")
	public static <T> HierarchyNode<T> merge(final Hierarchy<T> hierarchy, final HierarchyNode... nodes) {
		return merge(hierarchy, Arrays.asList(nodes));
	}

	/**
	 * Merges the specified nodes into one node.
	 * 
	 * @param <T>
	 * @param nodes
	 * @return The merged nodes (i.e., the target node).
	 */
	public static <T> HierarchyNode<T> merge(final Hierarchy<T> hierarchy, final Iterable<HierarchyNode<T>> nodes) {
		Set<HierarchyNode<T>> mergeList = null;

		// When top is among the nodes, everything found going up from each node is merged, so the
		// span between them and top becomes the top node. In the same way, bottom pulls in
		// everything found going down.
		if (Iterables.contains(nodes, hierarchy.getTop())) // merge supers
		{
			mergeList = Sets.newHashSet();
			for (final HierarchyNode<T> node : nodes) {
				Iterators.addAll(mergeList, node.nodeIterator().bottomUp().build());
			}
		} else if (Iterables.contains(nodes, hierarchy.getBottom())) // merge subs
		{
			mergeList = Sets.newHashSet();
			for (final HierarchyNode<T> node : nodes) {
				Iterators.addAll(mergeList, node.nodeIterator().topDown().build());
			}
		} else // possible cycles
		{
			int size = 0;

			// add all pairwise links to ensure that we cannot miss cycles
			for (final HierarchyNode<T> node : nodes) {
				size++;
				for (final HierarchyNode<T> other : nodes) {
					if (node == other) {
						continue;
					}

					node.addSub(other);
					other.addSub(node);
				}
			}

			// The count comes from the linking loop, so 0 means empty input. A single node is
			// returned unchanged with no links added.
			if (size == 0) {
				throw new IllegalArgumentException("No nodes to merge");
			}

			if (size == 1) {
				return Iterables.getFirst(nodes, null);
			}

			// compute cycles
			final List<Set<HierarchyNode<T>>> cycles = computeCycles(nodes);

			// take the first cycle that contains any of the nodes
			for (final Set<HierarchyNode<T>> cycle : cycles) {
				if (cycle.size() <= 1) {
					continue;
				}

				// Every pair was linked both ways, so the given nodes fall into one component,
				// which also holds any node on a path between two of them. For example, with B
				// under A and C under B, merging A and C also merges B.
				if (Iterables.any(nodes, Predicates.in(cycle))) {
					mergeList = cycle;
					break;
				}
			}
		}

		final int size = mergeList.size();
		if (size == 1) {
			return Iterables.getFirst(nodes, null);
		}

		return mergeDirect(hierarchy, mergeList);
	}
	
	/**
	 * The survivor is top if any member is top, bottom if any member is bottom, and otherwise the
	 * first member. The ArraySet drops repeated nodes, so a node is never merged into itself.
	 */
	private static <T> HierarchyNode<T> mergeDirect(final Hierarchy<T> hierarchy, final Iterable<HierarchyNode<T>> nodes) {
		final Set<HierarchyNode<T>> nodesToMerge = new ArraySet<>();

		Iterables.addAll(nodesToMerge, nodes);

		final HierarchyNode<T> top = hierarchy.getTop();
		final HierarchyNode<T> bottom = hierarchy.getBottom();

		HierarchyNode<T> node = Iterables.<HierarchyNode<T>> getFirst(nodesToMerge, null);
		if (node == null) {
			throw new IllegalArgumentException("No nodes to merge");
		}

		if (nodesToMerge.size() == 1) {
			return node;
		}

		if (nodesToMerge.contains(top)) // a member of this cycle is top, merge everything to top
		{
			if (nodesToMerge.contains(bottom)) {
				throw new IllegalArgumentException("Cannot merge top and bottom nodes");
			}

			node = top;
		} else if (nodesToMerge.contains(bottom)) // a member of this cycle is bottom, merge everything to bottom
		{
			node = bottom;
		}

		// Each absorbed node's links are copied to the survivor. Links to other members are
		// skipped because they would become self-links, and links to bottom or from top are
		// settled at the end.
		for (final HierarchyNode<T> other : nodesToMerge) {
			if (node == other) {
				continue;
			}

			for (final HierarchyNode<T> sub : other.getSubs()) {
				if (sub.isBottom() || nodesToMerge.contains(sub)) {
					continue;
				}

				node.addSub(sub);
			}

			for (final HierarchyNode<T> sup : other.getSupers()) {
				if (sup.isTop() || nodesToMerge.contains(sup)) {
					continue;
				}

				sup.addSub(node);
			}

			// The links are read before removal, since removal disconnects the node; its elements
			// are copied afterwards.
			hierarchy.remove(other);

			for (final T e : other.getElements()) {
				node.addElement(e);
			}
		}

		// Top links directly only to nodes with no other super. So the survivor's link from top is
		// dropped and restored only if no super remains. A merged node that inherited super P does
		// not stay under top.
		if (!node.isTop()) {
			top.removeSub(node);
			if (node.getSupers().isEmpty()) {
				top.addSub(node);
			}
		}

		// The mirror rule for bottom: bottom stays a direct sub only when the survivor has no
		// other sub.
		if (!node.isBottom()) {
			node.removeSub(bottom);
			if (node.getSubs().isEmpty()) {
				node.addSub(bottom);
			}
		}

		return node;

	}

	/**
	 * Intersects each element's ancestor sets from hierarchy.getSupers, stopping early once the
	 * intersection is empty, then keeps only the lowest common ones. Empty input gives an empty
	 * list.
	 */
	public static <T> Collection<HierarchyNode<T>> lowestCommonAncestors(
			final Hierarchy<T> hierarchy,
			final Iterable<? extends T> elements) {
		final Iterator<? extends T> i = elements.iterator();
		if (!i.hasNext()) {
			return Collections.<HierarchyNode<T>> emptyList();
		}

		T element = i.next();
		final Set<HierarchyNode<T>> ancestors = Sets.newHashSet(hierarchy.getSupers(element));

		while (i.hasNext() && !ancestors.isEmpty()) {
			element = i.next();
			final Set<HierarchyNode<T>> supers = Sets.newHashSet(hierarchy.getSupers(element));
			ancestors.retainAll(supers);
		}

		// drop ancestors that are supers of other common ancestors
		final Set<HierarchyNode<T>> toBeRemoved = Sets.newHashSet();
		// Each common ancestor marks its own supers for removal. Common ancestors {P, Q, top} with
		// P under Q lose Q and top and leave {P}. A node that is already marked can be skipped,
		// because its supers are also supers of the node that marked it.
		for (final HierarchyNode<T> ancestor : ancestors) {
			if (toBeRemoved.contains(ancestor)) {
				continue;
			}
			final Set<HierarchyNode<T>> supers = Sets.newHashSet(hierarchy.getSupers(ancestor.getElement()));
			toBeRemoved.addAll(supers);
		}

		ancestors.removeAll(toBeRemoved);

		return ancestors;
	}

	public static <T> void printHierarchy(final Hierarchy<T> hierarchy) {
		printHierarchy(hierarchy.getTop(), System.out);
	}

	public static <T> void printHierarchy(final Hierarchy<T> hierarchy, final OutputStream out) {
		printHierarchy(hierarchy.getTop(), out);
	}

	public static <T> void printHierarchy(final HierarchyNode<T> node, final OutputStream out) {
		new IndentedHierarchyWriter<T>().write(node, out);
	}
	
	/**
	 * Kahn's algorithm over the nodes reached by iterating the hierarchy. Each node's count of
	 * direct supers drops as those supers are emitted, and the node becomes pending at zero.
	 */
	public static <T> List<T> topologocialSort(final Hierarchy<T> hierarchy, final boolean includeEquivalents, final Comparator<? super T> comparator) {
		final
		Map<HierarchyNode<T>, Integer> degrees = new HashMap<>();

		// With a comparator, the TreeMap hands out the smallest pending element first, which makes
		// the order deterministic. Without one, the HashMap picks arbitrarily among ready nodes.
		Map<T, HierarchyNode<T>> nodesPending = comparator == null 
			? new HashMap<T, HierarchyNode<T>>()
			: new TreeMap<T, HierarchyNode<T>>(comparator);
		
		Set<HierarchyNode<T>> nodesLeft = new HashSet<>();
		List<T> nodesSorted = new ArrayList<>();
		
		for (final HierarchyNode<T> node : hierarchy) {
			nodesLeft.add(node);
			
			int degree = node.getSupers().size();
			if (degree == 0) {
				nodesPending.put(node.getElement(), node);
				degrees.put(node, 0);
			} else {
				degrees.put(node, degree);
			}			
		}
		
		int size = nodesLeft.size();
		
		// One node is emitted per round, so running out of pending nodes early means every
		// remaining node still waits on a super, as in a cycle.
		for (int i = 0; i < size; i++) {
			if (nodesPending.isEmpty()) {
				throw new RuntimeException("Cycle detected in the Hierarchy!");
			}
			
			HierarchyNode<T> node = nodesPending.values().iterator().next();
			
			int deg = degrees.get(node);
			if (deg != 0) {
				throw new RuntimeException("Cycle detected in the Hierarchy " + node + " " + deg + " " + nodesSorted.size() + " " + hierarchy.size());	
			}
			
			nodesPending.remove(node.getElement());
			nodesLeft.remove(node);
			
			if (includeEquivalents) {
				nodesSorted.addAll(node.getElements());
			}
			else {
				nodesSorted.add(node.getElement());
			}
			
			// Example: top above A and B, both above bottom. The counts are 0, 1, 1 and 2, so top
			// goes first, then A and B, and bottom only after both have lowered its count to 0.
			for (final HierarchyNode<T> sub : node.getSubs()) {
				int degree = degrees.get(sub);
				
				if (degree == 1) {
					nodesPending.put(sub.getElement(), sub);
					degrees.put(sub, 0);
				}
				else {
					degrees.put(sub, degree - 1);	
				}
			}
		}
		
		if (!nodesLeft.isEmpty()) {
			throw new RuntimeException("Failed to sort elements: " + nodesLeft);
		}
		return nodesSorted;
	}
}
