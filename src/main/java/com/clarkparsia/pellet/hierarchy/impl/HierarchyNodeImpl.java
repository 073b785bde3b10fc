/*
 * Implements one node of a hierarchy: a node holds a set of equal elements, links to its direct
 * super and sub nodes, and a data map for values attached to the node. The factory methods build
 * top, bottom, ordinary and immutable nodes, and they differ only in which link sets can change.
 * Changes to elements are mirrored into the owning hierarchy's nodes map, and changes to links are
 * made on both nodes. Data can be set or removed on this node alone, or passed to the nodes
 * reached by walking up or down from it.
 */
package com.clarkparsia.pellet.hierarchy.impl;

import com.clarkparsia.pellet.hierarchy.Direction;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.hierarchy.HierarchyIterator;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;
import com.clarkparsia.pellet.hierarchy.HierarchyUtils;
import com.selrobex.common.base.DataKey;
import com.selrobex.common.base.DataMap;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

public class HierarchyNodeImpl<T> implements HierarchyNode<T> {

	/**
	 * The representative element of this node, null for an empty node
	 */
	private T element;

	/**
	 * The elements represented by this node
	 */
	private Set<T> elements;

	/**
	 * The hierarchy containing this node
	 */
	private HierarchyImpl<T> hierarchy;

	/**
	 * The direct super nodes of this node
	 */
	private Set<HierarchyNode<T>> supers;

	/**
	 * The direct sub nodes of this node
	 */
	private Set<HierarchyNode<T>> subs;
	
	private DataMap dataMap;

	/**
	 * The sub and super sets are used as given and not copied, so their mutability is decided by
	 * the factory method that calls this.
	 */
	private HierarchyNodeImpl(final HierarchyImpl<T> hierarchy, final T element, Set<HierarchyNode<T>> subs, Set<HierarchyNode<T>> supers) {
		this.element = element;
		// An empty or single-element node starts with an immutable set; addElement replaces it
		// with a HashSet before the first add.
		this.elements = element == null ? ImmutableSet.<T>of() : ImmutableSet.of(element);
		this.hierarchy = hierarchy;
		this.subs = subs;
		this.supers = supers;
		this.dataMap = DataMap.of();
	}
	
	static <T> HierarchyNode<T> createTop(final HierarchyImpl<T> hierarchy, final T element) {
		// The top node has an immutable empty super set, so nothing can be linked above it; sub
		// links use an identity set, so nodes are compared by reference.
		return new HierarchyNodeImpl<T>(hierarchy, element, Sets.<HierarchyNode<T>>newIdentityHashSet(), ImmutableSet.<HierarchyNode<T>>of());
	}
	
	static <T> HierarchyNode<T> createBottom(final HierarchyImpl<T> hierarchy, final T element) {
		// The reverse of createTop: the bottom node has an immutable empty sub set and a mutable
		// identity super set.
		return new HierarchyNodeImpl<T>(hierarchy, element, ImmutableSet.<HierarchyNode<T>>of(), Sets.<HierarchyNode<T>>newIdentityHashSet());
	}

	static <T> HierarchyNode<T> createNode(final HierarchyImpl<T> hierarchy, final T element){
		return new HierarchyNodeImpl<T>(hierarchy, element, Sets.<HierarchyNode<T>>newIdentityHashSet(), Sets.<HierarchyNode<T>>newIdentityHashSet());
	}

	static <T> HierarchyNode<T> createImmutableNode(final HierarchyImpl<T> hierarchy, Iterable<HierarchyNode<T>> subs, Iterable<HierarchyNode<T>> supers) {
		// Has no element, so isEmpty is true, and both link sets are fixed copies taken at
		// creation.
		return new HierarchyNodeImpl<T>(hierarchy, null, ImmutableSet.copyOf(subs), ImmutableSet.copyOf(supers));
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean addElement(final T element) {
		if (elements.contains(element)){
			return false;
		}

		// The element is known not to be in this node, so this throws IllegalArgumentException if
		// another node of the same hierarchy already holds it.
		Preconditions.checkArgument(!hierarchy.contains(element), "Element already exists: %s", element);

		// A set of size 0 or 1 can still be the immutable set from the constructor, so it is
		// copied first; for example a node {A} that gets B copies {A} into a HashSet and then
		// holds {A, B}.
		if (elements.size() <= 1){
			elements = Sets.newHashSet(elements);
		}

		elements.add(element);

		// Keeps the hierarchy's element-to-node map in step with this node's elements.
		hierarchy.nodes.put(element, this);

		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean removeElement(final T element) {
		if (!elements.contains(element)){
			return false;
		}

		if (elements.size() == 1){
			// The set is replaced instead of being changed, because a single-element set can be
			// immutable.
			elements = ImmutableSet.of();
		}
		else {
			elements.remove(element);
		}

		hierarchy.nodes.remove(element);

		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public HierarchyIterator<T> nodeIterator(){
		return HierarchyIterator.create(this);
	}

	/**
	 * {@inheritDoc}
	 */
	public Iterator<T> iterator() {
		return elements.iterator();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean addSub(final HierarchyNode<T> sub){
		// The link is added in both directions: this node's subs, and the sub's supers. The back
		// link is only added when the forward link is new.
		if (subs.add(sub)){
			HierarchyNodeImpl snode = (HierarchyNodeImpl) sub;
			snode.supers.add(this);

			return true;
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean removeSub(final HierarchyNode<T> sub){
		if (subs.remove(sub)) {
			HierarchyNodeImpl snode = (HierarchyNodeImpl) sub;
			snode.supers.remove(this);

			return true;
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public <V> V getData(DataKey<V> key) {
		return dataMap.get(key);
	}

	
	/**
	 * {@inheritDoc}
	 */
	public DataMap getDataMap() {
		return dataMap;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public T getElement() {
		return element;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<T> getElements() {
		return elements;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Hierarchy<T> getHierarchy() {
		return hierarchy;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<HierarchyNode<T>> getSubs() {
		return subs;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<HierarchyNode<T>> getSupers() {
		return supers;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isEmpty(){
		return element == null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isBottom() {
		return hierarchy.getBottom() == this;

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isTop() {
		return hierarchy.getTop() == this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isAboveBottom() {
		return subs.contains(hierarchy.getBottom());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isBelowTop() {
		return supers.contains(hierarchy.getTop());
	}

	/**
	 * {@inheritDoc}
	 */
	public <V> V removeData(DataKey<V> key) {
		return dataMap.remove(key);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <V> void removeData(DataKey<V> key, Direction propogate) {
		// Removal on this node happens first, then on each node the iterator reaches. Those calls
		// do not propagate, so each reached node is changed once.
		dataMap.remove(key);

		if (propogate != Direction.NONE) {
			// excludeBegin leaves out this node, which has already been handled.
			Iterator<HierarchyNode<T>> i = nodeIterator()
				.excludeBegin()
				.direction(propogate)
				.build();
			
			while (i.hasNext()) {
				i.next().removeData(key);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public <V> void setData(DataKey<V> key, V value) {
		dataMap.set(key, value);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <V> void setData(DataKey<V> key, V value, Direction propogate) {
		dataMap.set(key, value);

		if (propogate != Direction.NONE) {
			Iterator<HierarchyNode<T>> i = nodeIterator()
				.excludeBegin()
				.direction(propogate)
				.build();
			
			while (i.hasNext()) {
				// Uses the non-propagating overload, so the walk itself decides which nodes are
				// reached; with Direction.NONE only this node is set.
				i.next().setData(key, value);
			}
		}
	}

	/**
	 * Disconnects this node from all super/subclasses
	 */
	void diconnect() {

		// Removes through the iterator while looping, which avoids a concurrent modification
		// error, and drops the matching back link on each neighbour.
		Iterator<HierarchyNode<T>> j = subs.iterator();
		while (j.hasNext()) {
			HierarchyNodeImpl<T> sub = (HierarchyNodeImpl<T>) j.next();
			j.remove();
			sub.supers.remove(this);
		}

		j = supers.iterator();
		while (j.hasNext()) {
			HierarchyNodeImpl<T> sup = (HierarchyNodeImpl<T>) j.next();
			j.remove();
			sup.subs.remove(this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void print() {
		HierarchyUtils.printHierarchy(this, System.out);
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString(){
		return elements.toString();
	}
}
