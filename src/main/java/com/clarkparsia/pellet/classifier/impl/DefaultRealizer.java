package com.clarkparsia.pellet.classifier.impl;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.kb.PelletReasoningOptions;
import com.clarkparsia.pellet.api.kb.ReasoningTask;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.classifier.Realizer;
import com.clarkparsia.pellet.classifier.RealizerUtils;
import com.clarkparsia.pellet.hierarchy.Direction;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;
import com.clarkparsia.pellet.tableau.TableauKB;
import com.clarkparsia.pellet.util.Vars;
import com.clarkparsia.pellet.util.progress.ProgressMonitor;
import com.selrobex.common.timer.Timer;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>
 * Class which does the realization of individuals of a given knowledge base into the class taxonomy of the same
 * knowledge base using the results of the query answering procedure (namely the type method).
 * </p>
 */
public class DefaultRealizer implements Realizer {

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultRealizer.class);

	protected Hierarchy<NamedClass> hierarchy;

	protected KnowledgeBase kb;

	protected ProgressMonitor monitor;

	protected Timer realizeTimer;

	public DefaultRealizer(final KnowledgeBase kb) {
		this.kb = kb;
		hierarchy = kb.getClassHierarchy();

		// Without a tableau knowledge base a fresh timer is used, so check calls always have a
		// timer.
		realizeTimer = kb instanceof TableauKB ? ((TableauKB) kb).getTimer(ReasoningTask.REALIZATION) : new Timer("");
	}

	public void prepare() {
		// do nothing
	}

	/**
	 * Returns true when ind was stored at this node or below. Ind is stored only where no sub
	 * accepts it. For example, a type of both A and its sub B leads to storage at B only.
	 */
	private boolean realize(final Individual ind, final HierarchyNode<NamedClass> node, final NodeMarker<NamedClass> marker) {
		boolean realized = false;

		// Bottom never holds instances.
		if (node.isBottom()) {
			return false;
		}

		final boolean isType;
		if (marker.isMarked(node)) {
			isType = marker.getMark(node);
		}
		else {
			long time = 0;
			long count = 0;
			if (LOGGER.isTraceEnabled()) {
				time = System.currentTimeMillis();
				LOGGER.trace("Type checking for [{}, {}]...", ind, node); //$NON-NLS-1$
			}

			isType = kb.ask(ind.type(node.getElement()));
			marker.mark(node, isType ? Boolean.TRUE : Boolean.FALSE, Direction.NONE);

			if (LOGGER.isTraceEnabled()) {
				final String sign;
				time = System.currentTimeMillis() - time;
				sign = ""; //$NON-NLS-1$
				LOGGER.trace("done (" + (isType ? "+" : "-") + ") (" + sign + time + "ms)");
			}
		}

		if (isType) {
			// The non-short-circuit or visits every sub, so ind is stored under each most specific
			// type.
			for (final HierarchyNode<NamedClass> sub : node.getSubs()) {
				realized |= realize(ind, sub, marker);
			}

			if (!realized) {
				Set<Individual> instances = node.getData(INSTANCES);
				if (instances == null) {
					instances = new HashSet<>();
					node.setData(INSTANCES, instances);
				}
				instances.add(ind);
				realized = true;
			}
		}

		return realized;
	}

	@Override
	public void realize(final Individual ind) {
		realize(ind, hierarchy.getTop(), new NodeMarker<NamedClass>());
	}

	@Override
	public void realize() {
		monitor = kb.getOptions().get(PelletReasoningOptions.PROGRESS_MONITOR);
		monitor.setProgressTitle("Realizing"); //$NON-NLS-1$
		// Progress length is the class count, and each node increments progress once.
		monitor.setProgressLength(kb.getClasses().size());

		monitor.taskStarted();

		final Collection<Individual> individuals = kb.getIndividuals();

		if (!individuals.isEmpty()) {
			final NodeMarker<NamedClass> marker = new NodeMarker<>();

			realizeByConcept(hierarchy.getTop(), individuals, marker);

			marker.clearMarks();
		}

		monitor.taskFinished();
	}

	/**
	 * Realizes the given individuals to the given node.
	 *
	 * @param node the concept node
	 * @param individuals the individuals to be realized
	 * @param marker used to mark concepts
	 * @return the instances of the concept, or null if the realization was canceled
	 */
	private Set<Individual> realizeByConcept(final HierarchyNode<NamedClass> node, final Iterable<Individual> individuals, final NodeMarker<NamedClass> marker) {
		// Called for every node visited, including bottom.
		realizeTimer.check();

		if (node.isBottom()) {
			// return empty set, we don't want to mark bottom as realized because we don't want to "enter" it to realize
			// its sub classes
			return Collections.emptySet();
		}

		// Null propagates up to signal cancellation; partial results are abandoned.
		if (monitor.isCanceled()) {
			return null;
		}

		// A node already realized through another super is not queried again.
		if (marker.getMark(node) == Boolean.TRUE) {
			return RealizerUtils.getAllInstances(hierarchy, node.getElement());
		}
		monitor.incrementProgress();

		// Marked before descending so a sub reached by several paths is realized once.
		marker.mark(node, Boolean.TRUE, Direction.NONE);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Realizing concept {}", node.getElement()); //$NON-NLS-1$
		}

		final Set<Individual> instances = Sets.newHashSet(kb.selectIndividual(Vars.IND.type(node.getElement())));

		// for most specific instances we will start with the instances of the current node and then for each
		// sub-concept we will remove the intances of the sub-concept from the already set of most specifc instances
		final Set<Individual> mostSpecificInstances = Sets.newHashSet(instances);

		// Subs are only visited when this node has instances, since a sub's instances are among
		// them.
		if (!instances.isEmpty()) {
			for (final HierarchyNode<NamedClass> sub : node.getSubs()) {
				final Set<Individual> subInstances = realizeByConcept(sub, instances, marker);
				if (subInstances == null) {
					return null;
				}
				// For example, A with {a, b, c} and sub B with {b} leaves A holding {a, c}.
				mostSpecificInstances.removeAll(subInstances);
			}
			// Nodes without a most specific instance get no INSTANCES entry.
			if (!mostSpecificInstances.isEmpty()) {
				node.setData(INSTANCES, mostSpecificInstances);
			}
		}

		return instances;
	}
}
