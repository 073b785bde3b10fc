/*
 * Holds one concept's working state for a saturation-style classification: an integer id, the
 * subsumers found so far, role edges to other concepts, a conjunct-to-conjunction map and a local
 * stack of pending superclasses. Role edges are stored on both ends, so every successor link here
 * has a matching predecessor link on the other concept. Each instance can also sit in an external
 * singly linked queue through its next pointer. Equality and hashing depend only on the id, so the
 * mutable sets never affect a concept's identity in hash-based collections.
 */
package com.clarkparsia.pellet.classifier.el;

import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.util.collections.ArrayStack;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.SetMultimap;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>
 * Bean used to hold information about a concept relevant to building the hierarchy.
 * </p>
 */
class ConceptInfo {

	private final int classID;

	/**
	 * Keyed by the other conjunct; a second conjunction stored for the same conjunct replaces the
	 * first.
	 */
	private final Map<ConceptInfo, ConceptInfo> conjunctions;

	private final SetMultimap<NamedObjectProperty, ConceptInfo> successors;

	private final SetMultimap<NamedObjectProperty, ConceptInfo> predecessors;

	private final Set<ConceptInfo> superClasses;

	// local additions to the work queue
	private ArrayStack<ConceptInfo> queue;

	// link to the next element when this concept is itself queued
	private ConceptInfo nextInQueue;

	/**
	 * Every collection starts empty and the concept is unlinked from any outer queue.
	 */
	ConceptInfo(int id) {
		classID = id;
		conjunctions = Maps.newHashMap();
		successors = HashMultimap.create();
		predecessors = HashMultimap.create();
		superClasses = Sets.newHashSet();
		nextInQueue = null;
		queue = new ArrayStack<ConceptInfo>();
	}

	void addSuperClassQueue(ConceptInfo superClass) {
		queue.add(superClass);
	}

	void addSuperClassQueue(Collection<ConceptInfo> superClasses) {
		for (ConceptInfo superClass : superClasses) {
			if (this.superClasses.contains(superClass))
				queue.add(superClass);
		}
	}

	boolean isSuperClassQueueEmpty() {
		return queue.isEmpty();
	}

	/**
	 * The queue is a stack, so superclasses come out in reverse order of insertion.
	 */
	ConceptInfo removeFromSuperClassQueue() {
		return queue.pop();
	}

	ConceptInfo getNextQueueElement() {
		return nextInQueue;
	}

	void setNextQueueElement(ConceptInfo next) {
		nextInQueue = next;
	}

	void addConjunction(ConceptInfo conjunct, ConceptInfo conjunction) {
		conjunctions.put(conjunct, conjunction);
	}

	Map<ConceptInfo, ConceptInfo> getConjunctions() {
		return conjunctions;
	}

	boolean addSuccessor(NamedObjectProperty p, ConceptInfo ci) {
		// The predecessor insert doubles as the duplicate check: an edge already recorded returns
		// false and leaves both multimaps unchanged, which keeps the two sides in step.
		if (ci.predecessors.put(p, this)) {
			successors.put(p, ci);

			return true;
		}
		else
			return false;
	}

	boolean addSuperClass(ConceptInfo sup) {
		return superClasses.add(sup);
	}

	@Override
	public boolean equals(final Object obj) {
		// Two instances with the same id are equal even when their sets differ, matching hashCode
		// below.
		return (obj instanceof ConceptInfo) && ((ConceptInfo) obj).classID == classID;
	}

	Integer getClassID() {
		return classID;
	}

	SetMultimap<NamedObjectProperty, ConceptInfo> getSuccessors() {
		return successors;
	}

	SetMultimap<NamedObjectProperty, ConceptInfo> getPredecessors() {
		return predecessors;
	}

	Set<ConceptInfo> getSuperClasses() {
		return superClasses;
	}

	Iterable<ConceptInfo> getSuperClassQueue() {
		return queue;
	}

	boolean hasSuccessor(NamedObjectProperty p, ConceptInfo ci) {
		// Answered from the other concept's predecessors, which addSuccessor fills together with
		// this concept's successors.
		return ci.predecessors.containsEntry(p, this);
	}

	@Override
	public int hashCode() {
		return classID;
	}

	boolean hasSuperClass(ConceptInfo ci) {
		return superClasses.contains(ci);
	}

	@Override
	public String toString() {
		return String.valueOf(classID);
	}
}
