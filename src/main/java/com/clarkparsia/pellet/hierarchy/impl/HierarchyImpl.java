/*
 * Stores a hierarchy as a map from every element to the node holding it, with fixed top and bottom
 * nodes and a node count. New nodes go between top and bottom, or between given supers and subs.
 * An equivalent joins an existing node, or triggers HierarchyUtils.merge when both elements
 * already live in different nodes. Removal takes a node's elements out of the map before
 * disconnecting it. Queries look up the node and walk its links, giving an empty set for unknown
 * elements.
 */
package com.clarkparsia.pellet.hierarchy.impl;

import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;
import com.clarkparsia.pellet.hierarchy.HierarchyUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Predicates;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;

public class HierarchyImpl<T> implements Hierarchy<T> {
	/**
	 * Holds every element, including equivalents that share a node. remove(node) relies on this to
	 * drop all of a node's keys.
	 */
	protected Map<T, HierarchyNode<T>> nodes;
	
	/**
	 * Counts nodes rather than elements, top and bottom included, so a new hierarchy has size 2.
	 */
	private int size;

	private HierarchyNode<T> top;

	private HierarchyNode<T> bottom;

	public HierarchyImpl(T top, T bottom) {
		this.top = HierarchyNodeImpl.createTop(this, top);
		this.bottom = HierarchyNodeImpl.createBottom(this, bottom);
		this.top.addSub(this.bottom);

		this.nodes = Maps.newHashMap();
		this.nodes.put(top, this.top);
		this.nodes.put(bottom, this.bottom);
		
		this.size = 2;
	}

	@Override
	public boolean add(final T element) {
		// Returns true only when addNode created a node, which shows as a change in size.
		final int oldSize = size();

		addNode(element);

		return size() != oldSize;
	}

	protected HierarchyNode<T> addNode(final T element) {
		HierarchyNode<T> node = nodes.get(element);

		if (node == null) {
			node = HierarchyNodeImpl.createNode(this, element);
			nodes.put(element, node);

			// The new node sits between top and bottom. Top drops its direct link to bottom once
			// it has another sub.
			top.addSub(node);
			top.removeSub(bottom);
			node.addSub(bottom);
			
			size++;
		}

		return node;
	}

	@Override
	public boolean addEquivalent(final T element, final T newElement) {
		// If neither element is known, a node is created for element and newElement joins it. If
		// one is known, the other joins its node. If both are known in different nodes, those
		// nodes merge and may pull in nodes between them. False only when both already share a
		// node.
		final HierarchyNode<T> node1 = get(element);
		final HierarchyNode<T> node2 = get(newElement);

		if (node1 == null) {
			if (node2 == null) {
				addNode(element).addElement(newElement);
			} else {
				node2.addElement(element);
			}
		} else if (node2 == null) {
			node1.addElement(newElement);
		} else {
			if (node1 == node2) {
				return false;
			}

			HierarchyUtils.merge(this, ImmutableList.of(node1, node2));
		}

		return true;
	}

	@Override
	public boolean addEquivalent(final Iterable<T> elements) {
		// Known elements contribute their nodes, and several nodes are merged. Unknown elements
		// then join the result, or, if none is known, the first new element starts a node.
		final List<T> newElements = Lists.newArrayList();
		final List<HierarchyNode<T>> nodes = Lists.newArrayList();

		for (final T element : elements) {
			final HierarchyNode<T> node = get(element);

			if (node == null) {
				newElements.add(element);
			} else {
				nodes.add(node);
			}
		}

		HierarchyNode<T> node = null;

		final int nodesSize = nodes.size();
		if (nodesSize == 0) {
			if (newElements.isEmpty()) {
				return false;
			}

			node = addNode(newElements.get(0));
		} else if (nodesSize == 1) {
			node = nodes.get(0);
		} else {
			node = HierarchyUtils.merge(this, nodes);
		}

		for (final T newElement : newElements) {
			node.addElement(newElement);
		}

		// False when the input was empty, or when it named one existing node and nothing new.
		return nodesSize != 1 || newElements.size() > 0;
	}

	@Override
	public boolean addSubNodeOf(final T sub, final T sup) {
		// getExisting throws IllegalArgumentException for an unknown element. The link is added as
		// given, without touching the top or bottom links.
		final HierarchyNode<T> parent = getExisting(sup);
		final HierarchyNode<T> child = getExisting(sub);

		return parent.addSub(child);
	}

	@Override
	public boolean removeSubNodeOf(final T sub, final T sup) {
		final HierarchyNode<T> parent = get(sup);
		final HierarchyNode<T> child = get(sub);

		return parent.removeSub(child);
	}

	@Override
	public boolean contains(final T element) {
		return nodes.containsKey(element);
	}

	@Override
	public HierarchyNode<T> get(final T element) {
		return nodes.get(element);
	}

	protected HierarchyNode<T> getExisting(final T element) {
		final HierarchyNode<T> node = nodes.get(element);
		Preconditions.checkArgument(node != null, "Element does not exist: %s", element);

		return node;
	}

	@Override
	public HierarchyNode<T> getBottom() {
		return bottom;
	}

	@Override
	public Set<T> getEquivalents(final T element) {
		final HierarchyNode<T> node = get(element);
		return node == null ? ImmutableSet.<T> of() : node.getElements();
	}

	@Override
	public Iterable<HierarchyNode<T>> getSubs(final T element) {
		final HierarchyNode<T> node = get(element);
		// getSubs and getSupers follow links transitively and skip the start node. The Direct
		// variants return only the immediate links.
		return node == null ? ImmutableSet.<HierarchyNode<T>> of() : node.nodeIterator().excludeBegin().buildIterable();
	}

	@Override
	public Iterable<HierarchyNode<T>> getDirectSubs(final T element) {
		final HierarchyNode<T> node = get(element);
		return node == null ? ImmutableSet.<HierarchyNode<T>> of() : node.getSubs();
	}

	@Override
	public Iterable<HierarchyNode<T>> getSupers(final T element) {
		final HierarchyNode<T> node = get(element);
		return node == null ? ImmutableSet.<HierarchyNode<T>> of() : node.nodeIterator().bottomUp().excludeBegin().buildIterable();
	}

	@Override
	public Iterable<HierarchyNode<T>> getDirectSupers(final T element) {
		final HierarchyNode<T> node = get(element);
		return node == null ? ImmutableSet.<HierarchyNode<T>> of() : node.getSupers();
	}

	@Override
	public HierarchyNode<T> getTop() {
		return top;
	}

	@Override
	public boolean add(final T element, Collection<HierarchyNode<T>> subs, Collection<HierarchyNode<T>> sups) {
		// An element that already has a node leaves the hierarchy unchanged.
		if (nodes.containsKey(element)) {
			return false;
		}

		final HierarchyNode<T> node = HierarchyNodeImpl.createNode(this, element);
		nodes.put(element, node);

		// without sups, the node goes directly under top
		if (sups.isEmpty()) {
			sups = ImmutableList.of(top);
		}

		// add element as a subnode of all sups
		for (final HierarchyNode<T> sup : sups) {
			sup.addSub(node);

			// sup now has a subnode other than bottom
			sup.removeSub(bottom);

			// remove all direct links between sup and subs
			for (final HierarchyNode<T> sub : subs) {
				sup.removeSub(sub);
			}
		}

		// without subs, bottom becomes the only subnode
		if (subs.isEmpty()) {
			subs = ImmutableList.of(bottom);
		}
		// add all subs as subnodes of element
		for (final HierarchyNode<T> sub : subs) {
			node.addSub(sub);
		}

		size++;

		return true;
	}

	@Override
	public HierarchyNode<T> createExternalNode(
			final Iterable<HierarchyNode<T>> subs,
			final Collection<HierarchyNode<T>> sups) {
		// The node is built from the given links but is neither put in the element map nor counted
		// in size.
		return HierarchyNodeImpl.createImmutableNode(this, subs, sups);
	}

	@Override
	public boolean isEquivalent(final T element1, final T element2) {
		final HierarchyNode<T> node = get(element1);

		return node != null && node.getElements().contains(element2);
	}

	@Override
	public boolean isSubNodeOf(final T sub, final T sup) {
		final HierarchyNode<T> subNode = get(sub);
		final HierarchyNode<T> supNode = get(sup);

		// Walks upward from sub's node and tests each node reached against sup's node, so the cost
		// grows with the number of ancestors.
		return subNode != null && supNode != null && Iterators.any(subNode.nodeIterator().bottomUp().build(), Predicates.equalTo(supNode));
	}

	@Override
	public Iterator<HierarchyNode<T>> iterator() {
		// Starts at top, so only nodes reachable from top through sub links are visited.
		return top.nodeIterator().build();
	}

	@Override
	public boolean remove(final T element) {
		final HierarchyNode<T> node = get(element);
		if (node == null) {
			return false;
		}

		// An element that shares its node is only taken out of it. The last element removes the
		// whole node.
		if (node.getElements().size() > 1) {
			node.removeElement(element);
		} else {
			remove(node);
		}

		return true;
	}

	@Override
	public boolean remove(final HierarchyNode<T> node) {
		final int keyCount = nodes.size();

		for (final T element : node) {
			nodes.remove(element);
		}

		// If none of the node's elements were in the map, the node was not part of this hierarchy,
		// so nothing is disconnected or counted.
		if (keyCount == nodes.size()) {
			return false;
		}

		// The former subs and supers are not relinked to top or bottom here.
		disconnect(node);

		size--;

		return true;
	}

	@Override
	public Set<T> getElements() {
		// The key set is a view of the map, so it reflects later additions and removals.
		return nodes.keySet();
	}

	protected void disconnect(final HierarchyNode<T> node) {
		if (node instanceof HierarchyNodeImpl) {
			((HierarchyNodeImpl<T>) node).diconnect();
		} else {
			// The links are copied into lists first, so removing links does not change the
			// collections during iteration.
			for (final HierarchyNode<T> sub : Lists.newArrayList(node.getSubs())) {
				node.removeSub(sub);
			}

			for (final HierarchyNode<T> sup : Lists.newArrayList(node.getSupers())) {
				sup.removeSub(node);
			}
		}
	}

	@Override
	public int size() {
		return size;
	}
}
