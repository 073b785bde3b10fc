/*
 * A reachability node that carries a set of entities. It starts with one entity, and merging adds
 * the entities of other nodes to it, keeping insertion order.
 */
package com.clarkparsia.pellet.reachability;

import java.util.Set;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * A node standing for a set of entities that reach each other.
 */
public class EntityNode<E> extends Node {

	/**
	 * getEntities returns this live set, and merging writes to it directly.
	 */
	private final Set<E> mEntities = Sets.newLinkedHashSet();

	public EntityNode(final E theEntity) {
		mEntities.add(theEntity);
	}

	public Set<E> getEntities() {
		return mEntities;
	}

	@Override
	public String toString() {
		return mEntities.toString();
	}
}
