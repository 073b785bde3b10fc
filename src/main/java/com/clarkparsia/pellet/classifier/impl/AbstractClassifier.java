package com.clarkparsia.pellet.classifier.impl;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.classifier.Classifier;
import com.clarkparsia.pellet.hierarchy.Direction;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;
import com.clarkparsia.pellet.util.progress.ProgressMonitor;
import com.selrobex.common.timer.Timer;
import com.selrobex.common.timer.Timers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.Maps;

/**
 * <p>
 * For a given class expression C, first a top search is done to find the direct super classes of that expression.
 * Then a bottom search is done to find the direct sub classes of the expression. Results of subsumption checks are
 * cached as marks on the hierarchy nodes.
 * </p>
 */
public abstract class AbstractClassifier implements Classifier {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractClassifier.class.getName());

	protected Hierarchy<NamedClass> hierarchy;

	protected KnowledgeBase kb;

	protected ProgressMonitor monitor;

	protected ClassificationMarker marker;

	protected Timers timers;

	public AbstractClassifier(KnowledgeBase kb) {
		this(kb, new Timers());
	}

	public AbstractClassifier(KnowledgeBase kb, Timers timers) {
		this.kb = kb;
		this.timers = timers;
		marker = new ClassificationMarker(hierarchy, null, Maps.<NamedClass, Set<NamedClass>> newHashMap());
	}

	@Override
	public HierarchyNode<NamedClass> classify(final ClassExpression c) {
		// Searches read node marks and structure from the hierarchy, so classification must have
		// built it first.
		if (hierarchy == null) {
			throw new IllegalStateException("Classification not performed yet"); //$NON-NLS-1$
		}

		// A named class already has its own node, so no search is needed.
		if (c.isNamed()) { // just find the node if c is named and in the hierarchy
			return hierarchy.get((NamedClass) c);
		}

		// An unsatisfiable expression is below every class, so it maps to bottom. Testing this
		// first keeps the searches from treating it as a subclass of every node.
		if (!kb.isSatisfiable(c)) {
			return hierarchy.getBottom();
		}

		// Top Search
		final List<HierarchyNode<NamedClass>> supers = doTopSearch(c);
		// only with a single super class, check whether the class is equivalent to it
		if (supers.size() == 1) {
			// With exactly one direct super S, c is already below S, so only S below c has to be
			// checked to prove equivalence and reuse S's node.
			final HierarchyNode<NamedClass> supNode = supers.iterator().next();
			final NamedClass sup = supNode.getElement();

			final boolean isEq = isSubClassOf(sup, c);
			if (isEq) {
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace("{} = {}", c, sup); //$NON-NLS-1$
				}
				return supNode;
			}
		}

		// Bottom Search
		final List<HierarchyNode<NamedClass>> subs = doBottomSearch(c, supers);

		// Otherwise c gets a new node placed between its direct subs and its direct supers.
		return hierarchy.createExternalNode(subs, supers);
	}

	/**
	 * Bottom search for expression "c". First collecting an lower search starting point from the given super nodes and
	 * using the told subsumeds of the class expression "c" to get the initial mark for each node.
	 */
	protected List<HierarchyNode<NamedClass>> doBottomSearch(final ClassExpression c,
	                                                         final Iterable<HierarchyNode<NamedClass>> supers) {
		// The upward search starts from the nodes directly above bottom that lie under the supers.
		final Set<HierarchyNode<NamedClass>> searchFrom = new HashSet<>();
		for (final HierarchyNode<NamedClass> sup : supers) {
			collectLeafs(sup, searchFrom);
		}

		// With no such leaves, nothing named lies between the supers and bottom.
		if (searchFrom.isEmpty()) {
			return Collections.singletonList(hierarchy.getBottom());
		}

		// initial marks
		marker.mark(hierarchy.getTop(), Boolean.FALSE, Direction.NONE);
		// For this search, a true mark means "node is below c": bottom always is, top never is for
		// a satisfiable c.
		marker.mark(hierarchy.getBottom(), Boolean.TRUE, Direction.NONE);
		if (c.isNamed()) {
			marker.markToldSubsumeds((NamedClass) c, Boolean.TRUE);
		}
		// In classify the supers are above c and, when there is a single one, not equivalent to
		// it, so they are pre-marked as not below c.
		for (final HierarchyNode<NamedClass> sup : supers) {
			marker.mark(sup, Boolean.FALSE, Direction.NONE);
		}

		LOGGER.trace("Bottom search..."); //$NON-NLS-1$

		final List<HierarchyNode<NamedClass>> subs = new ArrayList<>();
		// Visited is shared by all start points, so a node reached from two leaves is expanded
		// once.
		final Set<HierarchyNode<NamedClass>> visited = new HashSet<>();

		// Only leaves that are below c can lead up to c's direct subs.
		for (final HierarchyNode<NamedClass> n : searchFrom) {
			if (isSubClassOf(n, c)) {
				search(false, c, n, visited, subs);
			}
		}

		// Marks hold results for this expression only and must be cleared before the marker is
		// reused.
		marker.clearMarks();

		if (subs.isEmpty()) {
			return Collections.singletonList(hierarchy.getBottom());
		}

		return subs;
	}

	/**
	 * Get the lower most (buttom nodes) of the given node.
	 *
	 * @param node
	 */
	private void collectLeafs(final HierarchyNode<NamedClass> node, final Collection<HierarchyNode<NamedClass>> leafs) {
		// Only nodes under the given node are collected, never the node itself; a sub whose subs
		// include bottom counts as a leaf.
		for (final HierarchyNode<NamedClass> sub : node.getSubs()) {
			if (sub.getSubs().contains(hierarchy.getBottom())) {
				leafs.add(sub);
			}
			else {
				collectLeafs(sub, leafs);
			}
		}
	}

	protected List<HierarchyNode<NamedClass>> doTopSearch(final ClassExpression c) {
		final List<HierarchyNode<NamedClass>> supers = new ArrayList<>();

		// initial marks
		marker.mark(hierarchy.getTop(), Boolean.TRUE, Direction.NONE);
		marker.mark(hierarchy.getBottom(), Boolean.FALSE, Direction.NONE);
		if (c.isNamed()) {
			marker.markToldSubsumers((NamedClass) c);
			marker.markToldDisjoints(Collections.singleton((NamedClass) c), true);
		}

		LOGGER.trace("Top search..."); //$NON-NLS-1$

		search(true, c, hierarchy.getTop(), new HashSet<HierarchyNode<NamedClass>>(), supers);

		marker.clearMarks();

		return supers;
	}

	/**
	 * Depth-first search along subs (top) or supers (bottom). A node is added to the result when
	 * none of its next nodes passes the test, which makes it a direct super or direct sub of c.
	 */
	private Collection<HierarchyNode<NamedClass>> search(final boolean topSearch,
	                                                     final ClassExpression c,
	                                                     final HierarchyNode<NamedClass> x,
	                                                     final Set<HierarchyNode<NamedClass>> visited,
	                                                     final List<HierarchyNode<NamedClass>> result) {
		final Timer t = timers.startTimer("search" + (topSearch ? "Top" : "Bottom"));

		final List<HierarchyNode<NamedClass>> posSucc = new ArrayList<>();

		// Marking before recursing ensures each node is expanded at most once per search.
		visited.add(x);

		final Iterable<HierarchyNode<NamedClass>> list = topSearch ? x.getSubs() : x.getSupers();

		for (final HierarchyNode<NamedClass> next : list) {
			if (topSearch) {
				if (isSubClassOf(c, next)) {
					posSucc.add(next);
				}
			}
			else {
				if (isSubClassOf(next, c)) {
					posSucc.add(next);
				}
			}
		}

		if (posSucc.isEmpty()) {
			result.add(x);
		}
		else {
			for (final HierarchyNode<NamedClass> y : posSucc) {
				if (!visited.contains(y)) {
					search(topSearch, c, y, visited, result);
				}
			}
		}

		t.stop();
		return result;
	}

	/**
	 * Marks act as a cache of earlier answers. When the node has several parents, a false mark on
	 * any ancestor decides the answer without asking the reasoner. With one parent, the search can
	 * only have arrived through that parent, which passed.
	 */
	private boolean subCheckWithCache(final HierarchyNode<NamedClass> node, final ClassExpression c, final boolean topDown) {
		final Boolean cached = marker.getMark(node);
		if (cached != null) {
			return cached;
		}
		final Collection<HierarchyNode<NamedClass>> others = topDown ? node.getSupers() : node.getSubs();
		if (others.size() > 1) {
			// Insertion order makes this breadth-first. Each entry maps a node to the node it was
			// reached from, so a path back to the start can be rebuilt.
			final Map<HierarchyNode<NamedClass>, HierarchyNode<NamedClass>> visited = new LinkedHashMap<>();
			visited.put(node, null);
			final Map<HierarchyNode<NamedClass>, HierarchyNode<NamedClass>> toBeVisited = new LinkedHashMap<>();
			for (final HierarchyNode<NamedClass> n : others) {
				toBeVisited.put(n, node);
			}
			while (!toBeVisited.isEmpty()) {
				final HierarchyNode<NamedClass> relative = toBeVisited.keySet().iterator().next();
				final HierarchyNode<NamedClass> reachedFrom = toBeVisited.get(relative);
				final Boolean ancestorMark = marker.getMark(relative);
				if (Boolean.FALSE.equals(ancestorMark)) {
					// mark all the nodes on the search path to be false
					for (HierarchyNode<NamedClass> n = reachedFrom; n != null; n = visited.get(n)) {
						marker.mark(n, Boolean.FALSE, Direction.NONE);
					}
					return false;
				}
				else {
					// A true ancestor cannot lead to a false one further up, so expansion stops at
					// marked nodes.
					if (ancestorMark == null) {
						final Iterable<HierarchyNode<NamedClass>> moreRelatives = topDown ? relative.getSupers() : relative
						                                                                                     .getSubs();
						for (final HierarchyNode<NamedClass> n : moreRelatives) {
							if (!visited.keySet().contains(n) && !toBeVisited.keySet().contains(n)) {
								toBeVisited.put(n, relative);
							}
						}
					}
					toBeVisited.remove(relative);
					visited.put(relative, reachedFrom);
				}
			}
		}
		// assert no ancestor is marked negative
		final boolean calcdMark = topDown ? isSubClassOf(c, node.getElement()) : isSubClassOf(node.getElement(), c);
		marker.mark(node, calcdMark, Direction.NONE);
		return calcdMark;
	}

	private boolean isSubClassOf(final ClassExpression c, final HierarchyNode<NamedClass> node) {
		return subCheckWithCache(node, c, true);
	}

	private boolean isSubClassOf(final HierarchyNode<NamedClass> node, final ClassExpression c) {
		return subCheckWithCache(node, c, false);
	}

	/**
	 * Test if "sub" is a sub class of "sup".
	 *
	 * @param sub
	 * @param sup
	 * @return true if sub is sub class of sup false otherwise
	 */
	protected boolean isSubClassOf(final ClassExpression sub, final ClassExpression sup) {
		// One reasoner query per call, with no caching here.
		return kb.ask(sub.subClassOf(sup));
	}
}
