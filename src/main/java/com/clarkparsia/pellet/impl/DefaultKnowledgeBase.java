/*
 * Keeps axioms in the inherited store and answers reasoning queries with served reasoners. A fresh
 * ELK reasoner is built per query while the axioms lie in OWL 2 EL; otherwise a cached HermiT
 * reasoner is used. Every add or remove that changes the store clears all cached results, so they
 * are recomputed lazily from the current axioms. isEL builds both mOntology and, outside EL,
 * mHermit, so it must run before either is read. Property and datatype hierarchies are rebuilt
 * from told axioms on each call, and retrieval tries every candidate binding and asks each ground
 * atom.
 */
package com.clarkparsia.pellet.impl;

import com.clarkparsia.pellet.api.exceptions.InconsistentOntologyException;
import com.clarkparsia.pellet.api.kb.AxiomListener;
import com.clarkparsia.pellet.api.kb.AxiomStore;
import com.clarkparsia.pellet.api.kb.Expressivity;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.kb.ReasoningTask;
import com.clarkparsia.pellet.api.query.Binding;
import com.clarkparsia.pellet.api.query.Bindings;
import com.clarkparsia.pellet.api.query.ResultSet;
import com.clarkparsia.pellet.api.query.impl.NestedBinding;
import com.clarkparsia.pellet.api.query.impl.ResultSetStream;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.DatatypeDefinition;
import com.clarkparsia.pellet.api.term.axiom.Declaration;
import com.clarkparsia.pellet.api.term.axiom.DisjointClasses;
import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.axiom.EquivalentDataProperties;
import com.clarkparsia.pellet.api.term.axiom.EquivalentObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.axiom.SubDataPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.builtins.DataProperties;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.builtins.ObjectProperties;
import com.clarkparsia.pellet.api.term.builtins.Properties;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.ClassVariable;
import com.clarkparsia.pellet.api.term.entity.DataPropertyVariable;
import com.clarkparsia.pellet.api.term.entity.DatatypeVariable;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.IndividualVariable;
import com.clarkparsia.pellet.api.term.entity.Literal;
import com.clarkparsia.pellet.api.term.entity.LiteralVariable;
import com.clarkparsia.pellet.api.term.entity.NamedAnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedDataProperty;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.clarkparsia.pellet.api.term.entity.NamedIndividual;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectPropertyVariable;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.query.AtomicQueryAtom;
import com.clarkparsia.pellet.api.term.query.DirectSubClassOf;
import com.clarkparsia.pellet.api.term.query.DirectTypeAssertion;
import com.clarkparsia.pellet.api.term.query.StrictSubClassOf;
import com.clarkparsia.pellet.classifier.el.ELKClassifier;
import com.clarkparsia.pellet.classifier.el.ELKConverter;
import com.clarkparsia.pellet.datatypes.DatatypeReasoner;
import com.clarkparsia.pellet.datatypes.DatatypeReasonerImpl;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.hierarchy.HierarchyFactory;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;
import com.clarkparsia.pellet.tableau.rbox.DefaultRBox;
import com.clarkparsia.pellet.util.Substitution;
import com.clarkparsia.pellet.util.terms.TermCollector;
import com.selrobex.common.base.Options;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.elk.loading.AbstractAxiomLoader;
import org.semanticweb.elk.loading.AxiomLoader;
import org.semanticweb.elk.owl.interfaces.ElkAxiom;
import org.semanticweb.elk.owl.interfaces.ElkClass;
import org.semanticweb.elk.owl.interfaces.ElkNamedIndividual;
import org.semanticweb.elk.owl.visitors.ElkAxiomProcessor;
import org.semanticweb.elk.reasoner.Reasoner;
import org.semanticweb.elk.reasoner.ReasonerFactory;
import org.semanticweb.elk.reasoner.config.ReasonerConfiguration;
import org.semanticweb.elk.reasoner.stages.SimpleStageExecutor;
import org.semanticweb.elk.reasoner.taxonomy.model.Node;
import org.semanticweb.HermiT.Configuration;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLEntity;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.profiles.OWL2ELProfile;
import org.semanticweb.owlapi.reasoner.NodeSet;
import org.semanticweb.owlapi.reasoner.OWLReasoner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.SetMultimap;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * A knowledge base whose reasoning is handed on to served reasoners: consistency, class satisfiability, the class
 * hierarchy and the types of individuals are computed by ELK while the axioms lie in OWL 2 EL, and by HermiT, through
 * the OWL API, otherwise. The property hierarchies are the told ones. Entailment of other axioms is reduced to
 * satisfiability.
 */
public class DefaultKnowledgeBase extends AbstractKnowledgeBase {

	private static final Logger LOGGER = LoggerFactory.getLogger(DefaultKnowledgeBase.class);

	/**
	 * Listeners in registration order; being a set, registering the same listener twice notifies
	 * it once.
	 */
	private final Set<AxiomListener> mListeners = Sets.newLinkedHashSet();

	/**
	 * Tasks completed since the last change; changed() clears it.
	 */
	private final EnumSet<ReasoningTask> mPerformed = EnumSet.noneOf(ReasoningTask.class);

	/**
	 * Null means not computed since the last change; the boxed type lets null mark that.
	 */
	private Boolean mConsistent;

	/**
	 * Null until perform classifies. It is replaced wholesale, not updated in place.
	 */
	private Hierarchy<NamedClass> mClassHierarchy;

	/**
	 * All named types of each individual, filled together with mDirectTypes by realize.
	 */
	private Map<Individual, Set<NamedClass>> mTypes;

	private Map<Individual, Set<NamedClass>> mDirectTypes;

	/**
	 * Whether the axioms lie in OWL 2 EL; null until checked
	 */
	private Boolean mInEL;

	/**
	 * The reasoner for axioms outside OWL 2 EL
	 */
	private OWLReasoner mHermit;

	/**
	 * The axioms in the OWL API, as checked for OWL 2 EL
	 */
	private OWLOntology mOntology;

	public DefaultKnowledgeBase(final Options theOptions) {
		super(theOptions);
	}

	@Override
	protected boolean add(final Axiom theAxiom, final AxiomStore theStore) {
		// Only a real change invalidates caches and notifies listeners, so re-adding an axiom
		// already held keeps cached results.
		final boolean isAdded = super.add(theAxiom, theStore);
		if (isAdded) {
			changed();
			for (AxiomListener aListener : mListeners) {
				aListener.axiomAdded(theAxiom);
			}
		}
		return isAdded;
	}

	@Override
	protected boolean remove(final Axiom theAxiom, final AxiomStore theStore) {
		final boolean isRemoved = super.remove(theAxiom, theStore);
		if (isRemoved) {
			changed();
			for (AxiomListener aListener : mListeners) {
				aListener.axiomRemoved(theAxiom);
			}
		}
		return isRemoved;
	}

	private void changed() {
		// Drops every derived result, since any axiom may alter them. HermiT is disposed and
		// released because it was built on the old ontology. mOntology stays, but every path that
		// reads it goes through isEL first, which rebuilds it.
		mPerformed.clear();
		mConsistent = null;
		mClassHierarchy = null;
		mTypes = null;
		mDirectTypes = null;
		mInEL = null;
		if (mHermit != null) {
			mHermit.dispose();
			mHermit = null;
		}
	}

	@Override
	public void addListener(final AxiomListener theListener) {
		mListeners.add(theListener);
	}

	@Override
	public void removeListener(final AxiomListener theListener) {
		mListeners.remove(theListener);
	}

	@Override
	public KnowledgeBase copy() {
		// The copy gets copied options and the current axioms, but no listeners and no cached
		// results, so it reasons from scratch.
		final DefaultKnowledgeBase aCopy = new DefaultKnowledgeBase(options.copy());
		aCopy.add(getAxioms());
		return aCopy;
	}

	// --------------------------------------------------------------------------------------------- signature

	private <T extends Term> Set<T> collect(final Class<T> theClass) {
		// Rescans all axioms on each call and returns a fresh insertion-ordered set, so callers
		// may add to it, as candidates does.
		return Sets.newLinkedHashSet(TermCollector.collect(getAxioms(), theClass));
	}

	@Override
	public boolean contains(final NamedEntity theEntity) {
		// Built-in top and bottom classes, built-in properties and built-in datatypes count as
		// contained even when no axiom mentions them; any other entity must appear in some axiom.
		return Classes.THING.equals(theEntity) || Classes.NOTHING.equals(theEntity)
		       || (theEntity instanceof Property && Properties.isBuiltIn((Property) theEntity))
		       || (theEntity instanceof NamedDatatype && Datatypes.isBuiltIn((NamedDatatype) theEntity))
		       || TermCollector.collect(getAxioms(), NamedEntity.class).contains(theEntity);
	}

	@Override
	public Set<NamedClass> getClasses() {
		return collect(NamedClass.class);
	}

	@Override
	public Set<NamedObjectProperty> getObjectProperties() {
		return collect(NamedObjectProperty.class);
	}

	@Override
	public Set<NamedDataProperty> getDataProperties() {
		return collect(NamedDataProperty.class);
	}

	@Override
	public Set<NamedAnnotationProperty> getAnnotationProperties() {
		return collect(NamedAnnotationProperty.class);
	}

	@Override
	public Collection<NamedDatatype> getDatatypes() {
		// Comes from a datatype reasoner rebuilt from the axioms on each call.
		return getDatatypeReasoner().getDatatypes();
	}

	@Override
	public Set<Individual> getIndividuals() {
		return Sets.<Individual> newLinkedHashSet(collect(NamedIndividual.class));
	}

	@Override
	public Expressivity getExpressivity() {
		final Expressivity aExpressivity = new Expressivity();
		aExpressivity.updateWith(getAxioms());
		return aExpressivity;
	}

	@Override
	public DatatypeReasoner getDatatypeReasoner() {
		// Datatype definitions and declarations of named datatypes are fed in axiom order; other
		// axioms are ignored.
		final DatatypeReasoner aReasoner = new DatatypeReasonerImpl();
		for (Axiom aAxiom : getAxioms()) {
			if (aAxiom instanceof DatatypeDefinition) {
				aReasoner.define(((DatatypeDefinition) aAxiom).getDatatype(), ((DatatypeDefinition) aAxiom).getDefinition());
			}
			else if (aAxiom instanceof Declaration && ((Declaration) aAxiom).getEntity() instanceof NamedDatatype) {
				aReasoner.declare((NamedDatatype) ((Declaration) aAxiom).getEntity());
			}
		}
		return aReasoner;
	}

	// --------------------------------------------------------------------------------------------- reasoning

	private interface ElkTask<T> {
		T run(Reasoner theReasoner) throws Exception;
	}

	/**
	 * Runs the task on an ELK reasoner loaded with the axioms of this knowledge base.
	 */
	private <T> T withElk(final ElkTask<T> theTask) {
		Reasoner aReasoner = null;
		try {
			final ReasonerConfiguration aConfig = ReasonerConfiguration.getConfiguration();
			// Incremental mode is off because each reasoner is loaded once and then discarded.
			aConfig.setParameter("elk.reasoner.incremental.allowed", "false");
			// A new reasoner on each call, loaded through ElkLoader from the current axioms;
			// nothing is kept between calls.
			aReasoner = new ReasonerFactory().createReasoner(new ElkLoader(), new SimpleStageExecutor(), aConfig);
			return theTask.run(aReasoner);
		}
		catch (Exception e) {
			// Throwables.propagate rethrows runtime exceptions as they are and wraps checked ones
			// in a RuntimeException.
			throw Throwables.propagate(e);
		}
		finally {
			// The reasoner is shut down even when the task fails. An interrupt during shutdown is
			// restored on the thread's flag rather than lost.
			if (aReasoner != null) {
				try {
					aReasoner.shutdown();
				}
				catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * Loads the axioms of this knowledge base into ELK.
	 */
	private final class ElkLoader extends AbstractAxiomLoader implements AxiomLoader {

		/**
		 * Set once load has passed over the axioms or stopped early; ELK reads it through
		 * isLoadingFinished.
		 */
		private volatile boolean mFinished = false;

		@Override
		public void load(final ElkAxiomProcessor theInserter, final ElkAxiomProcessor theDeleter) {
			final ELKConverter aConverter = new ELKConverter();
			for (Axiom aAxiom : getAxioms()) {
				// Stops early when the loader reports an interrupt; mFinished is still set
				// afterwards.
				if (isInterrupted()) {
					break;
				}
				final ElkAxiom aElkAxiom = aConverter.convert(aAxiom);
				// Axioms with no ELK form convert to null and are skipped, so ELK sees only the
				// part it can represent.
				if (aElkAxiom != null) {
					theInserter.visit(aElkAxiom);
				}
			}
			mFinished = true;
		}

		@Override
		public boolean isLoadingFinished() {
			return mFinished;
		}

		@Override
		public void dispose() {
		}
	}

	/**
	 * Whether the axioms lie in OWL 2 EL, where ELK serves them; otherwise a HermiT reasoner is made for them.
	 */
	private boolean isEL() {
		// Runs once per change. It converts the axioms to an OWL API ontology and checks that
		// ontology against the OWL 2 EL profile. When the axioms are outside the profile, it
		// builds HermiT at once, because later code reads mHermit directly right after this check
		// returns false.
		if (mInEL == null) {
			final OWLOntologyManager aManager = OWLManager.createOWLOntologyManager();
			final OWLAPIConverter aConverter = new OWLAPIConverter(aManager.getOWLDataFactory());
			final OWLOntology aOntology;
			try {
				aOntology = aManager.createOntology();
			}
			catch (OWLOntologyCreationException e) {
				throw Throwables.propagate(e);
			}
			for (Axiom aAxiom : getAxioms()) {
				OWLAxiom aOWLAxiom;
				try {
					aOWLAxiom = aConverter.convert(aAxiom);
				}
				catch (UnsupportedOperationException | ClassCastException e) {
					// Axioms without an OWL API form are logged and left out of both the profile
					// check and HermiT's ontology.
					LOGGER.debug("No OWL API form for {}", aAxiom);
					aOWLAxiom = null;
				}
				if (aOWLAxiom != null) {
					aManager.addAxiom(aOntology, aOWLAxiom);
				}
			}
			// the profile asks for declared entities
			for (OWLEntity aEntity : aOntology.getSignature()) {
				// Only non-built-in entities get a declaration; built-ins such as owl:Thing are
				// left undeclared.
				if (!aEntity.isBuiltIn()) {
					aManager.addAxiom(aOntology, aManager.getOWLDataFactory().getOWLDeclarationAxiom(aEntity));
				}
			}
			// Stored before the check because getHermit builds its reasoner on this ontology.
			mOntology = aOntology;
			mInEL = new OWL2ELProfile().checkOntology(aOntology).isInProfile();
			if (!mInEL) {
				LOGGER.debug("Axioms outside OWL 2 EL: reasoning with HermiT");
				getHermit();
			}
		}
		return mInEL;
	}

	/**
	 * The HermiT reasoner for the axioms; in OWL 2 EL it is made on first use, for what ELK cannot serve.
	 */
	private OWLReasoner getHermit() {
		if (mHermit == null) {
			final Configuration aConfig = new Configuration();
			// Datatypes HermiT does not know are ignored instead of making it fail.
			aConfig.ignoreUnsupportedDatatypes = true;
			// Built over the mOntology of the last isEL run, so isEL must have run since the last
			// change; every caller calls it first.
			mHermit = new org.semanticweb.HermiT.ReasonerFactory().createReasoner(mOntology, aConfig);
		}
		return mHermit;
	}

	private static NamedClass namedClass(final OWLClass theClass) {
		return com.clarkparsia.pellet.api.term.TermFactory.namedClass(theClass.getIRI().toString());
	}

	private static Set<NamedClass> namedClasses(final NodeSet<OWLClass> theNodes) {
		final Set<NamedClass> aClasses = Sets.newLinkedHashSet();
		// Flattens all nodes, so equivalent classes appear together in the one set.
		for (OWLClass aClass : theNodes.getFlattened()) {
			aClasses.add(namedClass(aClass));
		}
		return aClasses;
	}

	/**
	 * The class hierarchy HermiT computes: unsatisfiable classes join owl:Nothing, classes equivalent to owl:Thing
	 * join it, the others stand under their direct super classes.
	 */
	private Hierarchy<NamedClass> classifyWithHermit() {
		mHermit.precomputeInferences(org.semanticweb.owlapi.reasoner.InferenceType.CLASS_HIERARCHY);
		final Set<NamedClass> aClasses = Sets.newLinkedHashSet();
		final Set<NamedClass> aUnsatisfiable = Sets.newLinkedHashSet();
		final Set<NamedClass> aTop = Sets.newLinkedHashSet();
		final SetMultimap<NamedClass, NamedClass> aSupers = HashMultimap.create();
		// Splits the classes of HermiT's root ontology into three groups. Unsatisfiable classes
		// form one group, and classes equivalent to owl:Thing another. The rest keep their direct
		// supers, except owl:Thing, which the hierarchy's top provides. owl:Thing and owl:Nothing
		// themselves are skipped because the hierarchy already holds them.
		for (OWLClass aClass : mHermit.getRootOntology().getClassesInSignature()) {
			final NamedClass aNamed = namedClass(aClass);
			if (aClass.isOWLThing() || aClass.isOWLNothing()) {
				continue;
			}
			if (!mHermit.isSatisfiable(aClass)) {
				aUnsatisfiable.add(aNamed);
			}
			else if (mHermit.getTopClassNode().contains(aClass)) {
				aTop.add(aNamed);
			}
			else {
				aClasses.add(aNamed);
				for (OWLClass aSuper : mHermit.getSuperClasses(aClass, true).getFlattened()) {
					if (!aSuper.isOWLThing()) {
						aSupers.put(aNamed, namedClass(aSuper));
					}
				}
				// Each class also lists its equivalents, itself included, as supers, so equivalent
				// classes point at one another in the multimap.
				for (OWLClass aEquivalent : mHermit.getEquivalentClasses(aClass).getEntities()) {
					aSupers.put(aNamed, namedClass(aEquivalent));
				}
			}
		}
		// Top and bottom members are added afterwards as equivalents of owl:Thing and owl:Nothing,
		// so they never enter the sub and super graph passed to buildHierarchy.
		final Hierarchy<NamedClass> aHierarchy = DefaultRBox.buildHierarchy(HierarchyFactory.createClassHierachy(), aClasses, aSupers);
		for (NamedClass aClass : aTop) {
			aHierarchy.addEquivalent(Classes.THING, aClass);
		}
		for (NamedClass aClass : aUnsatisfiable) {
			aHierarchy.addEquivalent(Classes.NOTHING, aClass);
		}
		return aHierarchy;
	}

	@Override
	public boolean isPerformed(final ReasoningTask theTask) {
		return mPerformed.contains(theTask);
	}

	@Override
	public boolean perform(final ReasoningTask theTask) {
		// An inconsistent knowledge base performs nothing and returns false.
		if (!isConsistent()) {
			return false;
		}
		// Marked here as well, because isConsistent may have answered from its cache.
		mPerformed.add(ReasoningTask.CONSISTENCY);

		// Every task other than consistency needs the class hierarchy, so both classification and
		// realization classify first. The hierarchy is reused until the next change.
		if (theTask != ReasoningTask.CONSISTENCY && mClassHierarchy == null) {
			mClassHierarchy = isEL() ? new ELKClassifier(this).classify() : classifyWithHermit();
			mPerformed.add(ReasoningTask.CLASSIFICATION);
		}

		// Types are computed once per change; realize does not read mClassHierarchy, but
		// classification has already run above because the task is not CONSISTENCY.
		if (theTask == ReasoningTask.REALIZATION && mTypes == null) {
			realize();
			mPerformed.add(ReasoningTask.REALIZATION);
		}
		return true;
	}

	private void realize() {
		// HermiT path: mHermit is ready because isEL has just returned false. Each individual gets
		// both its inferred types and its direct types.
		if (!isEL()) {
			final Map<Individual, Set<NamedClass>> aTypes = Maps.newHashMap();
			final Map<Individual, Set<NamedClass>> aDirectTypes = Maps.newHashMap();
			final OWLAPIConverter aConverter = new OWLAPIConverter(OWLManager.getOWLDataFactory());
			for (Individual aIndividual : getIndividuals()) {
				aTypes.put(aIndividual, namedClasses(mHermit.getTypes(aConverter.convert(aIndividual).asOWLNamedIndividual(), false)));
				aDirectTypes.put(aIndividual, namedClasses(mHermit.getTypes(aConverter.convert(aIndividual).asOWLNamedIndividual(), true)));
			}
			mTypes = aTypes;
			mDirectTypes = aDirectTypes;
			return;
		}
		final ELKConverter aConverter = new ELKConverter();
		final Map<Individual, Set<NamedClass>> aTypes = Maps.newHashMap();
		final Map<Individual, Set<NamedClass>> aDirectTypes = Maps.newHashMap();
		// ELK path: one reasoner answers for all individuals. The maps are filled inside the task
		// and published only after it returns.
		withElk(aReasoner -> {
			for (Individual aIndividual : getIndividuals()) {
				final ElkNamedIndividual aElkIndividual = (ElkNamedIndividual) aConverter.convert(aIndividual);
				aTypes.put(aIndividual, classes(aReasoner.getTypes(aElkIndividual, false)));
				aDirectTypes.put(aIndividual, classes(aReasoner.getTypes(aElkIndividual, true)));
			}
			return null;
		});
		mTypes = aTypes;
		mDirectTypes = aDirectTypes;
	}

	private static Set<NamedClass> classes(final Set<? extends Node<ElkClass>> theNodes) {
		final Set<NamedClass> aClasses = Sets.newLinkedHashSet();
		for (Node<ElkClass> aNode : theNodes) {
			for (ElkClass aClass : aNode.getMembers()) {
				// Members of every node are flattened into one set of named classes, keyed by full
				// IRI.
				aClasses.add(com.clarkparsia.pellet.api.term.TermFactory.namedClass(aClass.getIri().getFullIriAsString()));
			}
		}
		return aClasses;
	}

	@Override
	public boolean isConsistent() {
		if (mConsistent == null) {
			// ELK is asked afresh, while HermiT is ready from isEL. The answer is cached until the
			// next change, and CONSISTENCY is marked performed only when the answer is consistent.
			mConsistent = isEL() ? withElk(aReasoner -> !aReasoner.isInconsistent()) : mHermit.isConsistent();
			if (mConsistent) {
				mPerformed.add(ReasoningTask.CONSISTENCY);
			}
		}
		return mConsistent;
	}

	@Override
	public void ensureConsistency() {
		if (!isConsistent()) {
			throw new InconsistentOntologyException();
		}
	}

	@Override
	public Hierarchy<NamedClass> getClassHierarchy() {
		ensureConsistency();
		perform(ReasoningTask.CLASSIFICATION);
		return mClassHierarchy;
	}

	@Override
	public boolean isSatisfiable(final ClassExpression theClass) {
		if (!isConsistent()) {
			return false;
		}
		if (theClass instanceof NamedClass) {
			final HierarchyNode<NamedClass> aNode = getClassHierarchy().get((NamedClass) theClass);
			// A class missing from the hierarchy counts as satisfiable; only membership of the
			// bottom node means unsatisfiable.
			return aNode == null || !aNode.isBottom();
		}
		// Complex expressions go to HermiT outside EL and to a fresh ELK reasoner inside it.
		if (!isEL()) {
			return mHermit.isSatisfiable(new OWLAPIConverter(OWLManager.getOWLDataFactory()).convert(theClass));
		}
		return withElk(aReasoner -> aReasoner.isSatisfiable(new ELKConverter().convert(theClass)));
	}

	/**
	 * Whether the sub class is subsumed by the super class: for named classes from the class hierarchy, otherwise by
	 * the served reasoner.
	 */
	private boolean isSubClassOf(final ClassExpression theSub, final ClassExpression theSuper) {
		// Shortcuts: every class is under itself and under owl:Thing, and an unsatisfiable class
		// is under every class.
		if (theSub.equals(theSuper) || Classes.THING.equals(theSuper) || !isSatisfiable(theSub)) {
			return true;
		}
		if (theSub instanceof NamedClass && theSuper instanceof NamedClass) {
			final Hierarchy<NamedClass> aHierarchy = getClassHierarchy();
			// Both named classes must be in the hierarchy, and sharing a node counts as
			// subsumption.
			return aHierarchy.contains((NamedClass) theSub) && aHierarchy.contains((NamedClass) theSuper)
			       && (aHierarchy.isEquivalent((NamedClass) theSub, (NamedClass) theSuper) || aHierarchy.isSubNodeOf((NamedClass) theSub, (NamedClass) theSuper));
		}
		// For a named super in EL, ELK answers by checking the sub's equivalents and all of its
		// supers for the super class.
		if (theSuper instanceof NamedClass && isEL()) {
			final ELKConverter aConverter = new ELKConverter();
			return withElk(aReasoner -> {
				final ElkClass aSuper = (ElkClass) aConverter.convert(theSuper);
				return aReasoner.getEquivalentClasses(aConverter.convert(theSub)).getMembers().contains(aSuper)
				       || Iterables.any(aReasoner.getSuperClasses(aConverter.convert(theSub), false), n -> n.getMembers().contains(aSuper));
			});
		}
		// Otherwise sub ⊑ super holds exactly when sub ⊓ ¬super is unsatisfiable. The complement
		// is outside OWL 2 EL, so in EL, HermiT is asked directly; outside EL, isSatisfiable sends
		// the expression to HermiT.
		final ClassExpression aTest = com.clarkparsia.pellet.api.term.TermFactory.and(theSub, com.clarkparsia.pellet.api.term.TermFactory.not(theSuper));
		if (isEL()) {
			return !getHermit().isSatisfiable(new OWLAPIConverter(OWLManager.getOWLDataFactory()).convert(aTest));
		}
		return !isSatisfiable(aTest);
	}

	private Set<NamedClass> getTypes(final Individual theIndividual, final boolean theDirect) {
		perform(ReasoningTask.REALIZATION);
		final Set<NamedClass> aTypes = (theDirect ? mDirectTypes : mTypes).get(theIndividual);
		// An individual with no realized types, such as one not among getIndividuals, is given
		// owl:Thing alone.
		return aTypes == null ? ImmutableSet.of(Classes.THING) : aTypes;
	}

	@Override
	public boolean ask(final AtomicQueryAtom theAtom) throws UnsupportedOperationException {
		if (!isConsistent()) {
			// everything follows from an inconsistent knowledge base
			return true;
		}
		if (theAtom instanceof SubClassOf) {
			return isSubClassOf(((SubClassOf) theAtom).getSub(), ((SubClassOf) theAtom).getSuper());
		}
		else if (theAtom instanceof EquivalentClasses) {
			// Every ordered pair, each class with itself included, must be subsumed, so three
			// classes cost nine subsumption checks.
			final List<ClassExpression> aClasses = Lists.newArrayList((EquivalentClasses) theAtom);
			for (ClassExpression c1 : aClasses) {
				for (ClassExpression c2 : aClasses) {
					if (!isSubClassOf(c1, c2)) {
						return false;
					}
				}
			}
			return true;
		}
		else if (theAtom instanceof DisjointClasses) {
			final List<ClassExpression> aClasses = Lists.newArrayList((DisjointClasses) theAtom);
			// Classes are disjoint when every unordered pair's intersection is unsatisfiable;
			// three classes test three pairs, and the first satisfiable pair ends the loop.
			for (int i = 0; i < aClasses.size(); i++) {
				for (int j = i + 1; j < aClasses.size(); j++) {
					if (isSatisfiable(com.clarkparsia.pellet.api.term.TermFactory.and(aClasses.get(i), aClasses.get(j)))) {
						return false;
					}
				}
			}
			return true;
		}
		else if (theAtom instanceof StrictSubClassOf) {
			final StrictSubClassOf aAtom = (StrictSubClassOf) theAtom;
			// Strict means the sub is under the super but not the reverse, so equivalent classes
			// fail.
			return isSubClassOf(aAtom.getSub(), aAtom.getSuper()) && !isSubClassOf(aAtom.getSuper(), aAtom.getSub());
		}
		else if (theAtom instanceof DirectSubClassOf) {
			final DirectSubClassOf aAtom = (DirectSubClassOf) theAtom;
			// Direct subclass questions are supported only between named classes; anything else
			// throws.
			if (!(aAtom.getSub() instanceof NamedClass) || !(aAtom.getSuper() instanceof NamedClass)) {
				throw new UnsupportedOperationException("Direct subclasses of class expressions: " + theAtom);
			}
			final HierarchyNode<NamedClass> aNode = getClassHierarchy().get((NamedClass) aAtom.getSub());
			// Direct when the super is among the elements of a node immediately above the sub's
			// node; a sub missing from the hierarchy gives false.
			return aNode != null && Iterables.any(aNode.getSupers(), n -> n.getElements().contains(aAtom.getSuper()));
		}
		else if (theAtom instanceof TypeAssertion && ((TypeAssertion) theAtom).getType() instanceof NamedClass) {
			// Only named types are answered here, from the realization cache; other type
			// assertions fall through to the later branches.
			return getTypes(((TypeAssertion) theAtom).getIndividual(), false).contains(((TypeAssertion) theAtom).getType());
		}
		else if (theAtom instanceof DirectTypeAssertion && ((DirectTypeAssertion) theAtom).getType() instanceof NamedClass) {
			return getTypes(((DirectTypeAssertion) theAtom).getIndividual(), true).contains(((DirectTypeAssertion) theAtom).getType());
		}
		else if (theAtom instanceof Declaration) {
			return contains(((Declaration) theAtom).getEntity());
		}
		else if (theAtom instanceof SubObjectPropertyOf) {
			final SubObjectPropertyOf aAtom = (SubObjectPropertyOf) theAtom;
			// Property subsumption uses only the told hierarchy, with the top property above every
			// property.
			return aAtom.getSuper().equals(ObjectProperties.TOP) || isToldSub(getObjectPropertyHiearchy(), aAtom.getSub(), aAtom.getSuper());
		}
		else if (theAtom instanceof SubDataPropertyOf) {
			final SubDataPropertyOf aAtom = (SubDataPropertyOf) theAtom;
			return aAtom.getSuper().equals(DataProperties.TOP) || isToldSub(getDataPropertyHiearchy(), aAtom.getSub(), aAtom.getSuper());
		}
		else if (theAtom instanceof Axiom && contains((Axiom) theAtom)) {
			return true;
		}
		return super.ask(theAtom);
	}

	private static <T> boolean isToldSub(final Hierarchy<T> theHierarchy, final Object theSub, final Object theSuper) {
		@SuppressWarnings("unchecked")
		final T aSub = (T) theSub;
		@SuppressWarnings("unchecked")
		final T aSuper = (T) theSuper;
		// The generic casts are unchecked. An element counts as its own sub even when the
		// hierarchy lacks it.
		return aSub.equals(aSuper) || (theHierarchy.contains(aSub) && theHierarchy.contains(aSuper)
		                               && (theHierarchy.isEquivalent(aSub, aSuper) || theHierarchy.isSubNodeOf(aSub, aSuper)));
	}

	@Override
	public Set<Axiom> explain(final Axiom theAxiom) throws UnsupportedOperationException {
		// the axioms, less each one whose removal keeps the axiom entailed, leave a minimal set that entails it
		if (!ask(theAxiom)) {
			return ImmutableSet.of();
		}
		// Iterates over a copy so that the working set can shrink during the loop. Each try builds
		// a fresh knowledge base, so n axioms cost n full rounds of reasoning, and the order of
		// getAxioms decides which minimal set is found.
		final Set<Axiom> aJustification = Sets.newLinkedHashSet(getAxioms());
		for (Axiom aAxiom : Lists.newArrayList(aJustification)) {
			// The test knowledge base shares this one's options object rather than a copy.
			final DefaultKnowledgeBase aTest = new DefaultKnowledgeBase(options);
			// Tests against the current working set, not all axioms, so earlier removals stay
			// removed.
			aTest.add(Sets.filter(aJustification, a -> !a.equals(aAxiom)));
			if (aTest.ask(theAxiom)) {
				aJustification.remove(aAxiom);
			}
		}
		return aJustification;
	}

	// --------------------------------------------------------------------------------------------- hierarchies

	@Override
	public Hierarchy<NamedObjectProperty> getObjectPropertyHiearchy() {
		// Rebuilt on every call from told axioms. Each SubObjectPropertyOf between named
		// properties gives one edge, and an equivalence adds edges between every ordered pair of
		// its named members, each member with itself included.
		final SetMultimap<NamedObjectProperty, NamedObjectProperty> aSupers = HashMultimap.create();
		for (Axiom aAxiom : getAxioms()) {
			if (aAxiom instanceof SubObjectPropertyOf && ((SubObjectPropertyOf) aAxiom).getSub() instanceof NamedObjectProperty
			    && ((SubObjectPropertyOf) aAxiom).getSuper() instanceof NamedObjectProperty) {
				aSupers.put((NamedObjectProperty) ((SubObjectPropertyOf) aAxiom).getSub(), (NamedObjectProperty) ((SubObjectPropertyOf) aAxiom).getSuper());
			}
			else if (aAxiom instanceof EquivalentObjectProperties) {
				for (Object p1 : (EquivalentObjectProperties) aAxiom) {
					for (Object p2 : (EquivalentObjectProperties) aAxiom) {
						if (p1 instanceof NamedObjectProperty && p2 instanceof NamedObjectProperty) {
							aSupers.put((NamedObjectProperty) p1, (NamedObjectProperty) p2);
						}
					}
				}
			}
		}
		return DefaultRBox.buildHierarchy(HierarchyFactory.createObjectPropertyHierachy(), getObjectProperties(), aSupers);
	}

	@Override
	public Hierarchy<NamedDataProperty> getDataPropertyHiearchy() {
		// Built the same way as the object property hierarchy, from SubDataPropertyOf and
		// EquivalentDataProperties between named data properties.
		final SetMultimap<NamedDataProperty, NamedDataProperty> aSupers = HashMultimap.create();
		for (Axiom aAxiom : getAxioms()) {
			if (aAxiom instanceof SubDataPropertyOf && ((SubDataPropertyOf) aAxiom).getSub() instanceof NamedDataProperty
			    && ((SubDataPropertyOf) aAxiom).getSuper() instanceof NamedDataProperty) {
				aSupers.put((NamedDataProperty) ((SubDataPropertyOf) aAxiom).getSub(), (NamedDataProperty) ((SubDataPropertyOf) aAxiom).getSuper());
			}
			else if (aAxiom instanceof EquivalentDataProperties) {
				for (Object p1 : (EquivalentDataProperties) aAxiom) {
					for (Object p2 : (EquivalentDataProperties) aAxiom) {
						if (p1 instanceof NamedDataProperty && p2 instanceof NamedDataProperty) {
							aSupers.put((NamedDataProperty) p1, (NamedDataProperty) p2);
						}
					}
				}
			}
		}
		return DefaultRBox.buildHierarchy(HierarchyFactory.createDataPropertyHierachy(), getDataProperties(), aSupers);
	}

	@Override
	public Hierarchy<NamedDatatype> getDatatypeHiearchy() {
		final Hierarchy<NamedDatatype> aHierarchy = HierarchyFactory.createDatatypeHierachy();
		for (NamedDatatype aDatatype : getDatatypes()) {
			// Every datatype except rdfs:Literal, which is already the top, is added directly
			// under the top, so no datatype ends up under another.
			if (!aDatatype.equals(Datatypes.LITERAL)) {
				aHierarchy.add(aDatatype);
			}
		}
		return aHierarchy;
	}

	// --------------------------------------------------------------------------------------------- retrieval

	/**
	 * The candidate values of a variable: the entities of the knowledge base of the variable's kind.
	 */
	private Collection<? extends Term> candidates(final Variable theVariable) {
		if (theVariable instanceof ClassVariable) {
			final Set<NamedClass> aClasses = getClasses();
			// getClasses returns a fresh set, so adding owl:Thing and owl:Nothing here affects
			// nothing else; they are candidates even when no axiom mentions them.
			aClasses.add(Classes.THING);
			aClasses.add(Classes.NOTHING);
			return aClasses;
		}
		else if (theVariable instanceof IndividualVariable) {
			return getIndividuals();
		}
		else if (theVariable instanceof ObjectPropertyVariable) {
			return getObjectProperties();
		}
		else if (theVariable instanceof DataPropertyVariable) {
			return getDataProperties();
		}
		else if (theVariable instanceof DatatypeVariable) {
			return getDatatypes();
		}
		else if (theVariable instanceof LiteralVariable) {
			return collect(Literal.class);
		}
		// Any other kind of variable takes annotation properties as candidates.
		return getAnnotationProperties();
	}

	@Override
	public <T extends Entity> Iterable<T> selectEntity(final AtomicQueryAtom theAtom, final Class<T> theEntity) throws UnsupportedOperationException, ClassCastException {
		final List<T> aResult = Lists.newArrayList();
		for (Binding aBinding : selectAll(theAtom)) {
			final Iterator<Variable> aVars = aBinding.vars();
			// Only the first variable of each binding is kept. Bindings without variables add
			// nothing, and a value of the wrong class throws ClassCastException.
			if (aVars.hasNext()) {
				aResult.add(theEntity.cast(aBinding.apply(aVars.next())));
			}
		}
		return aResult;
	}

	@Override
	public ResultSet selectAll(final AtomicQueryAtom theAtom) throws UnsupportedOperationException {
		// Each variable takes every candidate in turn, so the number of asks is the product of the
		// candidate counts: two variables over 10 individuals ask 100 ground atoms.
		final List<Variable> aVars = Lists.newArrayList(TermCollector.collect(theAtom, Variable.class));
		final List<Binding> aBindings = Lists.newArrayList();
		select(theAtom, aVars, 0, Bindings.empty(), aBindings);
		return new ResultSetStream(Sets.newLinkedHashSet(aVars), aBindings.iterator());
	}

	private void select(final AtomicQueryAtom theAtom, final List<Variable> theVars, final int theIndex, final NestedBinding theBinding,
	                    final List<Binding> theResults) {
		// Once every variable is bound, the ground atom is asked, and the binding is kept only if
		// it is entailed.
		if (theIndex == theVars.size()) {
			if (ask(Substitution.createSubstitution(theBinding).apply(theAtom))) {
				theResults.add(theBinding);
			}
			return;
		}
		final Variable aVar = theVars.get(theIndex);
		for (Term aValue : candidates(aVar)) {
			// Bindings nest, and each level adds one variable on top of its parent binding.
			select(theAtom, theVars, theIndex + 1, Bindings.create(theBinding, aVar, aValue), theResults);
		}
	}
}
