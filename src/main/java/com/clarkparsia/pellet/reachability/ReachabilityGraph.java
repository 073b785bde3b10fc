/*
 * Holds entity nodes keyed by entity, plus a start node. simplify() finds strongly connected
 * components with an iterative Tarjan search, merges each multi-node component into its first
 * node, and then removes self-edges. After a merge, every entity of the component maps to the same
 * node, so node sets are deduplicated. All iteration follows insertion order, which keeps
 * component order and merge targets repeatable.
 */
package com.clarkparsia.pellet.reachability;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * A graph of which entities reach which, from a start node. {@link #simplify()} merges the entities on a cycle into
 * one node, so the graph has no cycles left.
 */
public class ReachabilityGraph<E> {

	/**
	 * A plain Node, not an EntityNode, so the component search skips it as an edge target.
	 */
	private final Node mStartNode = new Node();

	private final Map<E, EntityNode<E>> mEntityNodes = Maps.newLinkedHashMap();

	public Node getStartNode() {
		return mStartNode;
	}

	/**
	 * The node of the entity, or null.
	 */
	public EntityNode<E> getNode(final E theEntity) {
		return mEntityNodes.get(theEntity);
	}

	public EntityNode<E> createEntityNode(final E theEntity) {
		final EntityNode<E> aNode = new EntityNode<>(theEntity);
		// Replaces any node already mapped to this entity. The old node keeps its edges.
		mEntityNodes.put(theEntity, aNode);
		return aNode;
	}

	/**
	 * The distinct entity nodes.
	 */
	public Set<EntityNode<E>> getEntityNodes() {
		// A copy, so the map can be rewritten while callers iterate. It is also deduplicated,
		// because merged entities share one node.
		return Sets.newLinkedHashSet(mEntityNodes.values());
	}

	/**
	 * Merges each strongly connected set of entity nodes into one node holding all their entities, and drops the
	 * edges from a node to itself.
	 */
	public void simplify() {
		for (List<EntityNode<E>> aComponent : components()) {
			if (aComponent.size() > 1) {
				merge(aComponent);
			}
		}
		for (EntityNode<E> aNode : getEntityNodes()) {
			// Also covers one-node components, since the merge never sees those and a node's edge
			// to itself would otherwise survive.
			aNode.removeOutput(aNode);
		}
	}

	private void merge(final List<EntityNode<E>> theComponent) {
		// The first node popped in the component search. It takes over the other members' entities
		// and outside edges.
		final EntityNode<E> aTarget = theComponent.get(0);
		final Set<Node> aMembers = Sets.<Node> newHashSet(theComponent);
		for (EntityNode<E> aNode : theComponent.subList(1, theComponent.size())) {
			// Copies are iterated because removeOutput and addOutput change these sets. Edges
			// between members are dropped rather than redirected, so no self-loop is created
			// through the target.
			for (Node aInput : Lists.newArrayList(aNode.getInputs())) {
				aInput.removeOutput(aNode);
				if (!aMembers.contains(aInput)) {
					aInput.addOutput(aTarget);
				}
			}
			for (Node aOutput : Lists.newArrayList(aNode.getOutputs())) {
				aNode.removeOutput(aOutput);
				if (!aMembers.contains(aOutput)) {
					aTarget.addOutput(aOutput);
				}
			}
			aTarget.getEntities().addAll(aNode.getEntities());
			for (E aEntity : aNode.getEntities()) {
				// Repoints every entity of the absorbed node, so getNode never returns a node that
				// has left the graph.
				mEntityNodes.put(aEntity, aTarget);
			}
		}
	}

	/**
	 * The strongly connected components of the entity nodes (Tarjan's algorithm, without recursion).
	 */
	private List<List<EntityNode<E>>> components() {
		final Map<Node, Integer> aIndex = Maps.newHashMap();
		final Map<Node, Integer> aLow = Maps.newHashMap();
		final Deque<Node> aStack = new ArrayDeque<>();
		final Set<Node> aOnStack = Sets.newHashSet();
		final List<List<EntityNode<E>>> aComponents = Lists.newArrayList();
		int aCounter = 0;

		for (EntityNode<E> aRoot : getEntityNodes()) {
			if (aIndex.containsKey(aRoot)) {
				continue;
			}
			// Each frame is a node plus an iterator over a snapshot of its outputs. This stands in
			// for a recursion stack, so a long chain cannot overflow the call stack.
			final Deque<Object[]> aWork = new ArrayDeque<>();
			aWork.push(new Object[] { aRoot, Lists.newArrayList(aRoot.getOutputs()).iterator() });
			aIndex.put(aRoot, aCounter);
			aLow.put(aRoot, aCounter++);
			aStack.push(aRoot);
			aOnStack.add(aRoot);

			while (!aWork.isEmpty()) {
				final Object[] aFrame = aWork.peek();
				final Node aNode = (Node) aFrame[0];
				@SuppressWarnings("unchecked")
				final java.util.Iterator<Node> aOutputs = (java.util.Iterator<Node>) aFrame[1];
				if (aOutputs.hasNext()) {
					final Node aNext = aOutputs.next();
					// Only entity nodes take part, so edges to other node kinds are ignored.
					if (!(aNext instanceof EntityNode)) {
						continue;
					}
					if (!aIndex.containsKey(aNext)) {
						aIndex.put(aNext, aCounter);
						aLow.put(aNext, aCounter++);
						aStack.push(aNext);
						aOnStack.add(aNext);
						aWork.push(new Object[] { aNext, Lists.newArrayList(aNext.getOutputs()).iterator() });
					}
					else if (aOnStack.contains(aNext)) {
						// A successor still on the stack belongs to the current component, so its
						// index can lower this node's low-link.
						aLow.put(aNode, Math.min(aLow.get(aNode), aIndex.get(aNext)));
					}
				}
				else {
					aWork.pop();
					if (!aWork.isEmpty()) {
						final Node aParent = (Node) aWork.peek()[0];
						// Passes the finished child's low-link up to its parent, as the return of
						// a recursive call would.
						aLow.put(aParent, Math.min(aLow.get(aParent), aLow.get(aNode)));
					}
					// Example: with A→B and B→A, A gets index 0 and B index 1. B's edge back to A
					// lowers B's low-link to 0, so only A closes a component, popping B and then
					// A, which gives [B, A] with B as the merge target.
					if (aLow.get(aNode).equals(aIndex.get(aNode))) {
						final List<EntityNode<E>> aComponent = Lists.newArrayList();
						Node aMember;
						do {
							aMember = aStack.pop();
							aOnStack.remove(aMember);
							@SuppressWarnings("unchecked")
							final EntityNode<E> aEntityNode = (EntityNode<E>) aMember;
							aComponent.add(aEntityNode);
						} while (aMember != aNode);
						aComponents.add(aComponent);
					}
				}
			}
		}
		return aComponents;
	}
}
