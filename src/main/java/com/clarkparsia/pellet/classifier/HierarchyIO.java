package com.clarkparsia.pellet.classifier;

import com.clarkparsia.pellet.api.io.OntologySyntax;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.kb.Ontology;
import com.clarkparsia.pellet.api.kb.OntologyFactory;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.hierarchy.HierarchyFactory;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;
import com.clarkparsia.pellet.impl.DefaultKnowledgeBaseFactory;
import com.clarkparsia.pellet.util.Vars;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Iterables;

/**
 * Read and write for {@link Hierarchy}s. 
 */
public class HierarchyIO {

	/**
	 * Write the {@link Hierarchy} to an {@link OutputStream} 
	 *
	 * @param hierarchy the hierarchy to write
	 * @param outputStream the stream to write to
     * @throws java.io.IOException when there is a problem during writing
	 */
	public static void write(final Hierarchy<NamedClass> hierarchy, final OutputStream outputStream) throws IOException {
		final Ontology ontology  = createHierarchyOntology(hierarchy);

		// Uses the platform default charset, as read() does; the stream is flushed but left open
		// for the caller.
		ontology.write(new OutputStreamWriter(outputStream), OntologySyntax.RDF_XML );

		outputStream.flush();
	}
	
	/**
	 * Create an Ontology from the {@link Hierarchy}. Each class is declared and asserted as a subclass of the
	 * classes of its super nodes, classes sharing a node are asserted as equivalent, and the instances stored
	 * on a node are asserted as having the node's class as type.
	 * 
	 * Thus, this method only serves to record the classification results, and should not be considered as a way to
	 * save an ontology to disk
	 *
	 * @param h the hierarchy to convert
	 * @return the ontology recording the hierarchy
	 */
	private static Ontology createHierarchyOntology(final Hierarchy<NamedClass> h) {
		final Ontology ont  = OntologyFactory.createOntology();
		
		final HashSet<NamedClass> processedEquivalentClasses = new HashSet<NamedClass>();
		
		for (final HierarchyNode<NamedClass> taxonomyNode : h ) {
			// Each node is handled once. After its classes are recorded, a node whose
			// representative is among them is skipped.
			if (processedEquivalentClasses.contains(taxonomyNode.getElement())) {
				continue;
			}
			
			processedEquivalentClasses.addAll(taxonomyNode.getElements());
			
			// Every class of the node gets a declaration and a subclass axiom to the
			// representative class of each super node.
			for (final NamedClass owlClass2 : taxonomyNode.getElements()) {
				ont.add(owlClass2.declaration());

				for (final HierarchyNode<NamedClass> superNode : taxonomyNode.getSupers()) {
					ont.add(owlClass2.subClassOf(superNode.getElement()));
				}
			}

			// Equivalence is asserted only when the node holds more than one class.
			if (taxonomyNode.getElements().size() > 1) {
				ont.add((Axiom) TermFactory.equivalentClasses(taxonomyNode.getElements()));
			}
			
			{
				final Collection<Individual> individuals = taxonomyNode.getData( Realizer.INSTANCES );
				if (individuals != null && !individuals.isEmpty()) {
                    for( final Individual ind : individuals ) {
						// Instances are typed with the node's representative class only.
						ont.add( ind.type( taxonomyNode.getElement() ) );
					}
				}
			}
		}
		
		return ont;
	}

	/**
	 * <p>
	 * For a given class name, return a set containing the names of all the named superclasses.
	 * </p>
	 *
	 *
	 * @param kb the knowledge base
	 * @param owlClass the name of the class
	 * @return set contain the names of all the named superclasses of the given class
	 */
	private static Set<NamedClass> getSuperClasses(final KnowledgeBase kb, final NamedClass owlClass) {
		// Only asserted named superclasses are kept; complex superclass expressions are dropped.
		final HashSet<NamedClass> superClasses = new HashSet<NamedClass>();

		for (final SubClassOf superClassAxiom : kb.getAxioms(owlClass.subClassOf(Vars.CLS))) {
			final ClassExpression owlSuperDescription = superClassAxiom.getSuper();

			if (owlSuperDescription instanceof NamedClass) {
				superClasses.add((NamedClass) owlSuperDescription);
			}
		}

		return superClasses;
	}

	/**
	 * <p>
	 * Create a class Hierarchy from a knowledge base.
	 * </p>
	 *
	 *
	 * @param kb the kb to classify
	 * @return the classified hierarchy
	 */
	private static Hierarchy<NamedClass> createHierarchy(final KnowledgeBase kb) {
		final Hierarchy<NamedClass> hierarchy = HierarchyFactory.createClassHierachy();
		NamedClass owlClass;

		final HashSet<NamedClass> processedEquivalentClasses = new HashSet<NamedClass>();
		// Pre-marked so Thing and Nothing are never added as ordinary classes.
		processedEquivalentClasses.add(Classes.THING);
		processedEquivalentClasses.add(Classes.NOTHING);
		
		for (final Iterator<NamedClass> it = kb.getClasses().iterator(); it.hasNext();) {
			owlClass = it.next();

			if (processedEquivalentClasses.contains(owlClass)) {
				continue;
			}

			final HashSet<NamedClass> equivalentClasses = new HashSet<NamedClass>();

			boolean equivalentToThing = false;
			boolean equivalentToNothing = false;
			
			// Collects the named classes of every equivalence axiom that mentions owlClass.
			for (final EquivalentClasses equivalentAxiom : kb.getAxioms(owlClass.equivalentTo(Vars.CLS))) {
				Iterables.addAll(equivalentClasses, Iterables.filter(equivalentAxiom, NamedClass.class));
				
				if (equivalentAxiom.contains(Classes.NOTHING)) {
					equivalentToNothing = true;
				}
				if (equivalentAxiom.contains(Classes.THING)) {
					equivalentToThing = true;
				}
			}

			// Drops classes already placed, including Thing and Nothing, so none is added twice.
			equivalentClasses.removeAll(processedEquivalentClasses);

			// If the axioms tie the class to both Thing and Nothing, Thing wins.
			if (equivalentToThing) {
				for (final NamedClass c : equivalentClasses) {
					hierarchy.addEquivalent(Classes.THING, c);
				}
			}
			else if (equivalentToNothing) {
				for (final NamedClass c : equivalentClasses) {
					hierarchy.addEquivalent(Classes.NOTHING, c);
				}
			}
			else {
				// Removed so owlClass is not added as its own equivalent.
				if (equivalentClasses.contains(owlClass)) {
					equivalentClasses.remove(owlClass);
				}

				hierarchy.add(owlClass);

				for (final NamedClass c : equivalentClasses) {
					hierarchy.addEquivalent(owlClass, c);
				}
			}

			// Marks the whole equivalence group so later classes in it are skipped.
			processedEquivalentClasses.add(owlClass);
			processedEquivalentClasses.addAll(equivalentClasses);
		}

		// When Nothing has several supers and Top is one of them, the link from Top is removed.
		// For example, supers {Top, A} are reduced to {A}.
		for (final HierarchyNode<NamedClass> taxonomyNode : hierarchy) {
			if (!Classes.NOTHING.equals(taxonomyNode.getElement())
					|| taxonomyNode.getSupers().size() <= 1
					|| !taxonomyNode.getSupers().contains(hierarchy.getTop())) {
				continue;
			}
			hierarchy.getTop().removeSub(taxonomyNode);
		}

		// Superclass edges come from asserted SubClassOf axioms. Nodes without an element and the
		// Nothing node are skipped.
		for (final HierarchyNode<NamedClass> taxonomyNode : hierarchy ) {
			owlClass = taxonomyNode.getElement();

			if (owlClass == null || owlClass.equals(Classes.NOTHING)) {
				continue;
			}

			for (final NamedClass superClass : getSuperClasses(kb, owlClass)) {
				hierarchy.addSubNodeOf(owlClass, superClass);
			}
		}

		for( final TypeAssertion typeAssertion : kb.getAxioms( Vars.IND.type( Vars.CLS ) ) ) {

			final Individual individual = typeAssertion.getIndividual();
            // Variables and anonymous individuals are never recorded as instances.
            if (individual.isVariable() || individual.isAnon()) {
				continue;
			}

			// Assumes every asserted type is a named class.
			final HierarchyNode<NamedClass> node = hierarchy.get((NamedClass) typeAssertion.getType());

			Set<Individual> individuals = node.<Set<Individual>>getData(Realizer.INSTANCES);
			
			
			// The instance set is created on the first individual and stored on the node.
			if (individuals == null) {
				individuals = new HashSet<Individual>();
				node.setData( Realizer.INSTANCES, individuals );
			}
			
			individuals.add( individual );
		}
		
		return hierarchy;
	}


	/**
	 * Read the {@link Hierarchy} from an {@link InputStream}
	 *
	 * @param is the stream to read from
	 * @return the hierarchy that was read from the stream
     * @throws java.io.IOException when there is a problem during reading
	 */
	public static Hierarchy<NamedClass> read(final InputStream is) throws IOException {
		// Parses into a fresh knowledge base, then rebuilds the hierarchy from the axioms that
		// write() produces.
		final KnowledgeBase kb = DefaultKnowledgeBaseFactory.getInstance().create();
		
		kb.read(new InputStreamReader(is));

		return createHierarchy(kb);
	}

}
