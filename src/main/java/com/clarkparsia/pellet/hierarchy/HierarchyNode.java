/*
 * A node groups equivalent elements and links to neighbouring nodes. It also carries a data map
 * whose entries can be set or removed on this node alone, or spread along the hierarchy in a
 * Direction.
 */
package com.clarkparsia.pellet.hierarchy;

import com.selrobex.common.base.DataKey;
import com.selrobex.common.base.DataMap;

import java.util.Collection;
import java.util.Set;

/**
 * A node of a hierarchy: a set of equivalent elements with its direct sub and super nodes, and data attached to it.
 */
public interface HierarchyNode<T> extends Iterable<T> {

	/**
	 * One element of the node.
	 */
	T getElement();

	/**
	 * All equivalent elements of the node, where getElement gives just one of them.
	 */
	Set<T> getElements();

	boolean addElement(T theElement);

	boolean removeElement(T theElement);

	Hierarchy<T> getHierarchy();

	/**
	 * The direct sub nodes.
	 */
	Collection<HierarchyNode<T>> getSubs();

	/**
	 * The direct super nodes.
	 */
	Collection<HierarchyNode<T>> getSupers();

	boolean addSub(HierarchyNode<T> theSub);

	boolean removeSub(HierarchyNode<T> theSub);

	/**
	 * Iterates over the nodes below or above this one.
	 */
	HierarchyIterator<T> nodeIterator();

	/**
	 * An empty node holds no elements.
	 */
	boolean isEmpty();

	boolean isTop();

	boolean isBottom();

	boolean isAboveBottom();

	boolean isBelowTop();

	<V> V getData(DataKey<V> theKey);

	DataMap getDataMap();

	<V> void setData(DataKey<V> theKey, V theValue);

	<V> void setData(DataKey<V> theKey, V theValue, Direction thePropagation);

	<V> V removeData(DataKey<V> theKey);

	<V> void removeData(DataKey<V> theKey, Direction thePropagation);

	void print();
}
