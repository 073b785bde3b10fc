/*
 * Defines the operations of a subsumption hierarchy addressed by element. Queries go from an
 * element to its node and that node's neighbours. Changes add elements, merge them into existing
 * nodes, or rewire sub and super links between nodes. The knowledge base uses contains,
 * isEquivalent and isSubNodeOf together to decide subsumption between named elements.
 */
package com.clarkparsia.pellet.hierarchy;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * A hierarchy of elements (classes, properties, datatypes): nodes of equivalent elements ordered by subsumption,
 * between a top and a bottom node.
 */
public interface Hierarchy<T> extends Iterable<HierarchyNode<T>> {

	/**
	 * Adds the element as a new node directly below the top and above the bottom; false if it was there.
	 */
	boolean add(T theElement);

	/**
	 * Adds the element below the given sub nodes' supers, between the given nodes.
	 */
	boolean add(T theElement, Collection<HierarchyNode<T>> theSubs, Collection<HierarchyNode<T>> theSupers);

	/**
	 * Adds the new element to the node of the element.
	 */
	boolean addEquivalent(T theElement, T theNewElement);

	/**
	 * Puts the elements in one node.
	 */
	boolean addEquivalent(Iterable<T> theElements);

	/**
	 * Links the sub element's node below the super element's node.
	 */
	boolean addSubNodeOf(T theSub, T theSuper);

	boolean removeSubNodeOf(T theSub, T theSuper);

	boolean contains(T theElement);

	/**
	 * The node of the element, or null.
	 */
	HierarchyNode<T> get(T theElement);

	/**
	 * Top and bottom are fixed when the hierarchy is created; HierarchyFactory supplies their
	 * elements.
	 */
	HierarchyNode<T> getTop();

	HierarchyNode<T> getBottom();

	Set<T> getEquivalents(T theElement);

	/**
	 * getSubs may reach beyond the direct neighbours, whereas getDirectSubs gives only the nodes
	 * immediately below.
	 */
	Iterable<HierarchyNode<T>> getSubs(T theElement);

	Iterable<HierarchyNode<T>> getDirectSubs(T theElement);

	Iterable<HierarchyNode<T>> getSupers(T theElement);

	Iterable<HierarchyNode<T>> getDirectSupers(T theElement);

	/**
	 * A node outside the hierarchy with the given neighbours, for temporary elements.
	 */
	HierarchyNode<T> createExternalNode(Iterable<HierarchyNode<T>> theSubs, Collection<HierarchyNode<T>> theSupers);

	boolean isEquivalent(T theElement1, T theElement2);

	/**
	 * Callers in the knowledge base check isEquivalent alongside this, so elements sharing a node
	 * are tested separately.
	 */
	boolean isSubNodeOf(T theSub, T theSuper);

	@Override
	Iterator<HierarchyNode<T>> iterator();

	/**
	 * Removal by element or by whole node.
	 */
	boolean remove(T theElement);

	boolean remove(HierarchyNode<T> theNode);

	/**
	 * All elements across every node, including those of the top and bottom.
	 */
	Set<T> getElements();

	/**
	 * The number of elements.
	 */
	int size();
}
