/*
 * Classifies a knowledge base by streaming its axioms into an ELK reasoner and copying the
 * resulting taxonomy into a Pellet class hierarchy. Named-class queries are answered from the
 * stored hierarchy. Queries for the negation of a named class are built from the told disjointness
 * pairs collected during loading. Any other expression gets a fresh reasoner over the same axioms.
 * Calling classify() first is required, because both the hierarchy and the disjointness map are
 * filled there.
 */
package com.clarkparsia.pellet.classifier.el;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.DisjointClasses;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.ObjectNot;
import com.clarkparsia.pellet.classifier.Classifier;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.hierarchy.HierarchyFactory;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.semanticweb.elk.loading.AbstractAxiomLoader;
import org.semanticweb.elk.loading.AxiomLoader;
import org.semanticweb.elk.owl.interfaces.ElkAxiom;
import org.semanticweb.elk.owl.interfaces.ElkClass;
import org.semanticweb.elk.owl.interfaces.ElkClassExpression;
import org.semanticweb.elk.owl.visitors.ElkAxiomProcessor;
import org.semanticweb.elk.reasoner.Reasoner;
import org.semanticweb.elk.reasoner.ReasonerFactory;
import org.semanticweb.elk.reasoner.config.ReasonerConfiguration;
import org.semanticweb.elk.reasoner.stages.SimpleStageExecutor;
import org.semanticweb.elk.reasoner.taxonomy.model.Taxonomy;
import org.semanticweb.elk.reasoner.taxonomy.model.TaxonomyNode;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Multimap;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>
 * Adapter from the ELK classifier to the pellet classifier to obtain a hierarchy for named concepts.
 * </p>
 */
public class ELKClassifier implements Classifier {

	private static final org.slf4j.Logger LOGGER = LoggerFactory.getLogger(ELKClassifier.class);

	static {
		// The ELK log4j logger follows this class's slf4j debug setting, so ELK output appears
		// only while debugging.
		Level level = LOGGER.isDebugEnabled() ? Level.DEBUG : Level.WARN;

		Logger.getLogger("org.semanticweb.elk").setLevel(level);
	}

	private final KnowledgeBase kb;

	private Hierarchy<NamedClass> hierarchy;

	private Multimap<NamedClass, NamedClass> disjoints;

	public ELKClassifier(KnowledgeBase kb) {
		this.kb = kb;
	}

	@Override
	public Hierarchy<NamedClass> classify() {
		Reasoner reasoner = null;

		try {
			// Reset on every full classification; the loader fills it while the reasoner pulls in
			// axioms.
			disjoints = HashMultimap.create();

			KBLoader loader = new KBLoader();
			ReasonerConfiguration config = ReasonerConfiguration.getConfiguration();
			// disable incremental processing
			config.setParameter("elk.reasoner.incremental.allowed", "false");

			reasoner = new ReasonerFactory().createReasoner(loader, new SimpleStageExecutor(), config);

			Taxonomy<ElkClass> taxonomy = reasoner.getTaxonomy();

			hierarchy = convertHierarchy(taxonomy);

			return hierarchy;
		}
		catch (Exception e) {
			// Checked exceptions are wrapped in a RuntimeException, and unchecked ones are
			// rethrown unchanged.
			throw Throwables.propagate(e);
		}
		finally {
			// Shutdown runs on success and failure alike; an interrupt during shutdown is
			// swallowed.
			if (reasoner != null) {
				try {
					reasoner.shutdown();
				}
				catch (InterruptedException e) {
					// ignored
				}
			}
		}
	}

	@Override
	public HierarchyNode<NamedClass> classify(ClassExpression c) {
		if (hierarchy == null)
			throw new IllegalStateException("Classification not performed yet");

		if (c.isNamed()) {
			return hierarchy.get((NamedClass) c);
		}
		else if (c instanceof ObjectNot && ((ObjectNot) c).getArg().isNamed()) {
			Set<HierarchyNode<NamedClass>> result = Sets.newHashSet();
			NamedClass namedClass = (NamedClass) ((ObjectNot) c).getArg();

			// The class's own node and its ancestors are flattened into their member classes,
			// excluding the end node of the upward walk.
			Iterable<NamedClass> supers =
					Iterables.concat(hierarchy.get(namedClass)
							.nodeIterator()
							.bottomUp()
							.excludeEnd()
							.buildIterable());

			// Every class told disjoint with A or one of its ancestors falls under not-A. For
			// example, with A below B and DisjointClasses(B, C), C's node becomes a subclass of
			// not-A.
			for (NamedClass sup : supers)
				for (NamedClass disjoint : disjoints.get(sup))
					result.add(hierarchy.get(disjoint));

			// With no disjoint classes found, only bottom lies under the negation.
			if (result.isEmpty())
				result.add(hierarchy.getBottom());

			return hierarchy.createExternalNode(result, ImmutableSet.of(hierarchy.getTop()));
		}
		else {
			// anonymous classes are classified with a separate reasoner instance
			Reasoner reasoner = null;

			try {
				KBLoader loader = new KBLoader();

				// Uses the default configuration and reloads every axiom. The told disjoints are
				// added again, and HashMultimap ignores the duplicates.
				reasoner = new ReasonerFactory().createReasoner(loader);

				Taxonomy<ElkClass> taxonomy = reasoner.getTaxonomy();

				ElkClassExpression elkClass = new ELKConverter().convert(c);

				TaxonomyNode<ElkClass> node = reasoner.getClassNode(elkClass);

				return convertAnonNode(hierarchy, taxonomy, node);
			}
			catch (Exception e) {
				throw Throwables.propagate(e);
			}
			finally {
				if (reasoner != null) {
					try {
						reasoner.shutdown();
					}
					catch (InterruptedException e) {
						// ignored
					}
				}
			}
		}
	}

	/**
	 * Classes are matched to Pellet named classes by their full IRI string.
	 */
	private NamedClass cls(ElkClass cls) {
		return TermFactory.namedClass(cls.getIri().getFullIriAsString());
	}

	public Hierarchy<NamedClass> convertHierarchy(Taxonomy<ElkClass> taxonomy) {
		Hierarchy hierarchy = HierarchyFactory.createClassHierachy();

		// The walk never adds members of the bottom node because convertNode returns the
		// hierarchy's bottom for it, so they are attached separately below.
		convertNode(hierarchy, taxonomy.getTopNode(), taxonomy.getBottomNode());

		// add bottom node equivalents here
		for (ElkClass c : taxonomy.getBottomNode().getMembers()) {
			hierarchy.addEquivalent(Classes.NOTHING, cls(c));
		}

		return hierarchy;
	}

	private HierarchyNode<NamedClass> convertNode(Hierarchy hierarchy, TaxonomyNode<ElkClass> elkNode,
	                                              TaxonomyNode<ElkClass> bottomNode) {
		if (elkNode == bottomNode) {
			return hierarchy.getBottom();
		}

		Iterator<ElkClass> i = elkNode.getMembers().iterator();
		// The first member serves as the lookup key for the whole equivalence group.
		NamedClass c = cls(i.next());

		HierarchyNode<NamedClass> node = hierarchy.get(c);

		// An existing node was reached earlier through another parent and is reused as is. The top
		// node exists from the start but still has to be expanded.
		if (node == null || node.isTop()) {
			List<NamedClass> classes = Lists.newArrayList();

			classes.add(c);

			while (i.hasNext()) {
				classes.add(cls(i.next()));
			}

			hierarchy.addEquivalent(classes);

			node = hierarchy.get(c);

			// The link to bottom is restored by the loop below if ELK lists its bottom node as a
			// direct subnode.
			node.removeSub(hierarchy.getBottom());

			for (TaxonomyNode<ElkClass> subElkNode : elkNode.getDirectSubNodes()) {
				HierarchyNode<NamedClass> subNode = convertNode(hierarchy, subElkNode, bottomNode);

				node.addSub(subNode);

				// remove the superclass between top and subNode
				if (!node.isTop())
					hierarchy.getTop().removeSub(subNode);
			}
		}

		return node;
	}

	private HierarchyNode<NamedClass> convertAnonNode(Hierarchy hierarchy, Taxonomy<ElkClass> taxonomy,
	                                                  TaxonomyNode<ElkClass> elkNode) {
		// If any member is already a named class in the hierarchy, the expression is equivalent to
		// that node.
		for (ElkClass elkClass : elkNode.getMembers()) {
			HierarchyNode<NamedClass> node = hierarchy.get(cls(elkClass));

			if (node != null)
				return node;
		}

		Set<HierarchyNode<NamedClass>> subs = Sets.newHashSet();

		for (TaxonomyNode<ElkClass> subElkNode : elkNode.getDirectSubNodes()) {
			// Only the first member of each neighbouring node is looked up; neighbours absent from
			// the hierarchy are dropped.
			HierarchyNode<NamedClass> subNode = hierarchy.get(cls(subElkNode.getMembers().iterator().next()));

			if (subNode != null)
				subs.add(subNode);
		}

		Set<HierarchyNode<NamedClass>> sups = Sets.newHashSet();

		for (TaxonomyNode<ElkClass> supElkNode : elkNode.getDirectSuperNodes()) {
			HierarchyNode<NamedClass> supNode = hierarchy.get(cls(supElkNode.getMembers().iterator().next()));

			if (supNode != null)
				sups.add(supNode);
		}

		return hierarchy.createExternalNode(subs, sups);
	}

	/**
	 * Only named arguments are paired. DisjointClasses(A, B, C) gives A to {B, C}, B to {A, C} and
	 * C to {A, B}.
	 */
	private void addToldDisjoints(Iterable<ClassExpression> classes) {
		Iterable<NamedClass> namedClasses = Iterables.filter(classes, NamedClass.class);

		for (NamedClass c1 : namedClasses)
			for (NamedClass c2 : namedClasses) {
				if (c1.equals(c2))
					continue;

				disjoints.put(c1, c2);
				disjoints.put(c2, c1);
			}
	}

	public class KBLoader extends AbstractAxiomLoader implements AxiomLoader {

		private volatile boolean finished = false;

		@Override
		public void load(ElkAxiomProcessor axiomInserter, ElkAxiomProcessor axiomDeleter) {
			ELKConverter converter = new ELKConverter();

			// Each axiom is converted once, and axioms the converter maps to null are neither sent
			// to ELK nor recorded as disjoints.
			for (Axiom axiom : kb.getAxioms()) {
				// An interrupt stops loading early, yet the loader still reports itself finished.
				if( isInterrupted() ) break;
				ElkAxiom elkAxiom = converter.convert(axiom);

				if (elkAxiom != null) {
					if (axiom instanceof DisjointClasses)
						addToldDisjoints(((DisjointClasses) axiom).getArgs());
					
					axiomInserter.visit(elkAxiom);
				}
			}

			// Volatile because the reasoner may poll this flag from another thread.
			finished = true;
		}

		@Override
		public boolean isLoadingFinished() {
			return finished;
		}

		@Override
		public void dispose() {
		}
	}
}
