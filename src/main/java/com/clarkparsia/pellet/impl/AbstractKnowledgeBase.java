/*
 * Keeps a knowledge base as a multimap from each axiom to the stores that supplied it: either the
 * knowledge base itself or a loaded ontology. An axiom stays present while at least one store
 * still holds it. Loading an ontology walks its imports recursively and records who imports whom.
 * Unloading uses that record to drop each import that is no longer reachable from a directly
 * loaded ontology. Reading and writing go through the syntax-specific readers and writers, with
 * RDF/XML as the default, and queries filter the live axiom set lazily.
 */
package com.clarkparsia.pellet.impl;

import com.clarkparsia.pellet.api.io.OntologyReaders;
import com.clarkparsia.pellet.api.io.OntologySyntax;
import com.clarkparsia.pellet.api.io.OntologyWriters;
import com.clarkparsia.pellet.api.kb.AxiomStore;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.kb.Ontology;
import com.clarkparsia.pellet.api.kb.ReasoningTask;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedDataProperty;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.api.term.query.AtomicQueryAtom;
import com.clarkparsia.pellet.util.SatisfiabilityConverter;
import com.clarkparsia.pellet.util.terms.TermCollector;
import com.clarkparsia.pellet.util.terms.TermMatcher;
import com.selrobex.common.base.Options;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import shadow.com.google.common.google.common.base.Predicate;
import shadow.com.google.common.google.common.collect.Collections2;
import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.SetMultimap;
import shadow.com.google.common.google.common.collect.Sets;

public abstract class AbstractKnowledgeBase implements KnowledgeBase {

	protected final Options options;
	
	/**
	 * Holds every loaded ontology, whether loaded directly or only through imports.
	 */
	private final Set<Ontology> ontologies;
	private final Set<Ontology> directlyLoaded;
	/**
	 * Maps an imported ontology to the loaded ontologies that import it.
	 */
	private final Map<Ontology, Set<Ontology>> importedBy;
	private final SetMultimap<Axiom, AxiomStore> axioms;

	public AbstractKnowledgeBase(Options options) {
		this.options = options;
		this.ontologies = Sets.newHashSet();
		this.directlyLoaded = Sets.newHashSet();
		this.importedBy = Maps.newHashMap();
		this.axioms = HashMultimap.create();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean add(Iterable<? extends Axiom> axioms) {
		boolean added = false;
		for(Axiom axiom : axioms) {
			if(add(axiom)) {
				added = true;
			}
		}
		return added;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean add(Axiom axiom) {
		return add(axiom, this);
	}
	
	protected boolean add(Axiom axiom, AxiomStore store) {
		// Checked before the put, so the result says whether the axiom is new to the knowledge
		// base, not whether this store is new. For example, axiom X from ontology O1 and then from
		// O2 gives true and then false, and both stores are recorded.
		boolean added = !axioms.containsKey(axiom);
		axioms.put(axiom, store);
		return added;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<Axiom> getAxioms() {
		// The key set is a live view, so an axiom disappears from it once its last store is
		// removed.
		return axioms.keySet();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<Axiom> getAxioms(final NamedEntity entity) {
		// Returns a lazy filtered view, so the entities of every axiom are collected again each
		// time the result is iterated.
		return Collections2.filter(getAxioms(), new Predicate<Axiom>() {
			@Override
			public boolean apply(Axiom axiom) {
				return TermCollector.collect(axiom, NamedEntity.class).contains(entity);
			}
		});
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T extends Axiom> Collection<T> getAxioms(T pattern) {
		// The raw double cast is needed because the filter works on Axiom; elements are treated as
		// T only because TermMatcher accepted them for the pattern.
		return (Collection<T>) (Collection) Collections2.filter(getAxioms(), new TermMatcher(pattern));
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean contains(Axiom axiom) {
		return axioms.containsKey(axiom);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<AxiomStore> getStores(Axiom axiom) {
		return axioms.get(axiom);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean remove(Axiom axiom) {
		return remove(axiom, this);
	}

	protected boolean remove(Axiom axiom, AxiomStore store) {
		// Removes only this axiom-store pair, so an axiom supplied by other stores stays. This
		// means remove(Axiom) drops the knowledge base's own copy and leaves copies from loaded
		// ontologies.
		return axioms.remove(axiom, store);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean remove(Iterable<? extends Axiom> axioms) {
		boolean removed = false;
		for(Axiom axiom : axioms) {
			if(remove(axiom)) {
				removed = true;
			}
		}
		return removed;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean ask(AtomicQueryAtom atom) throws UnsupportedOperationException {
		if(atom instanceof Axiom) {
			// The answer is true when the converted form of the axiom is not satisfiable. Any atom
			// that is not an Axiom is rejected.
			return !isSatisfiable(SatisfiabilityConverter.convert((Axiom) atom));
		}
		else {
			throw new UnsupportedOperationException("Axiom not supported: " + atom);
		}
	}
	
	private void addIfContains(Collection<NamedEntity> result, NamedEntity entity) {
		if(contains(entity)) {
			result.add(entity);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<NamedEntity> getEntities(String name) {
		// Tries the name as each of six entity kinds in a fixed order and keeps those the
		// knowledge base contains, so a name used both as a class and as an individual gives two
		// results, with the class first.
		Collection<NamedEntity> result = Lists.newArrayList();
		addIfContains(result, TermFactory.namedClass(name));
		addIfContains(result, TermFactory.namedObjectProperty(name));
		addIfContains(result, TermFactory.namedDataProperty(name));
		addIfContains(result, TermFactory.namedAnnotationProperty(name));
		addIfContains(result, TermFactory.namedIndividual(name));
		addIfContains(result, TermFactory.namedDatatype(name));
		return result;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public NamedEntity getEntity(String name) {
		// Gives the first kind in the order of getEntities, or null when the name matches nothing.
		return Iterables.getFirst(getEntities(name), null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<ReasoningTask> getPerformedTasks() {
		EnumSet<ReasoningTask> performed = EnumSet.noneOf(ReasoningTask.class);
		for(ReasoningTask task : ReasoningTask.values()) {
			if(isPerformed(task)) {
				performed.add(task);
			}
		}
		return performed;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Options getOptions() {
		return options;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<Ontology> getOntologies(boolean onlyDirectlyLoaded) {
		// Returns the internal sets themselves, so later loads and unloads show through them.
		return onlyDirectlyLoaded ? directlyLoaded : ontologies;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Ontology getOntology(String name) {
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void load(Ontology ontology) {
		load(ontology, true);
	}
	
	private void load(Ontology ontology, boolean direct) {
		if(direct) {
			// The direct mark is set before the duplicate check, so an ontology that first came in
			// as an import and is later loaded directly gets marked without reloading its axioms.
			directlyLoaded.add(ontology);
		}
		// Stops import cycles and repeat loads: the axioms and imports of an ontology are
		// processed only once.
		if(!ontologies.add(ontology)) {
			return;
		}
		for(Axiom axiom : ontology.getAxioms()) {
			add(axiom, ontology);
		}
		for(Ontology importedOnt : ontology.getImports()) {
			load(importedOnt, false);

			// The importer is recorded even when the imported ontology was already loaded, so
			// every importer is counted.
			Set<Ontology> importees = importedBy.get(importedOnt);
			if (importees == null) {
				importees = Sets.newHashSet();
				importedBy.put(importedOnt, importees);
			}
			
			importees.add(ontology);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void unload(Ontology ontology) {
		
		// Only directly loaded ontologies can be unloaded; a call for an ontology present only as
		// an import does nothing.
		if (!directlyLoaded.remove( ontology ) ) {
			return;
		}
		
		// An ontology still imported by another loaded ontology stays loaded with its axioms, and
		// only loses its direct mark. Its import records are still cleared below.
		if (!importedBy.containsKey( ontology )) {
			ontologies.remove( ontology );
			removeAxioms( ontology );
		}
		
		unloadImports(ontology);
	}

	private void removeAxioms(Ontology ontology) {
		// Iterates over a copy because removing an axiom's last store takes it out of the live key
		// set.
		for (Axiom axiom : Lists.newArrayList(axioms.keySet())) {
			remove(axiom, ontology);
		}
	}

	protected void unloadImports(Ontology ontology) {
		// Drops this ontology as an importer of each of its imports. An import left with no
		// importers, and not directly loaded, is unloaded and its own imports are processed in
		// turn. For example, if A imports B and B imports C, unloading A removes B and then C.
		for(Ontology importOnt : ontology.getImports()) {
            Set<Ontology> importees = importedBy.get( importOnt );

            if (importees != null) {
                importees.remove( ontology );
                if (importees.isEmpty()) {
                    importedBy.remove( importOnt );
                    if (!directlyLoaded.contains( importOnt ) ) {
                        ontologies.remove( importOnt );
                        removeAxioms( importOnt );
                        unloadImports( importOnt );
                    }
                }
            }
		}
			
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void read(String path) throws IOException {
		// The syntax is chosen from the file path.
		read(path, OntologySyntax.forFile(path));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void read(String path, OntologySyntax syntax) throws IOException {
		OntologyReaders.create(syntax, options).read(this, path);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void read(InputStream in) throws IOException {
		// Streams and readers carry no file name, so they default to RDF/XML.
		read(in, OntologySyntax.RDF_XML);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void read(InputStream in, OntologySyntax syntax) throws IOException {
		OntologyReaders.create(syntax, options).read(this, in);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void read(Reader reader) throws IOException {
		read(reader, OntologySyntax.RDF_XML);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void read(Reader reader, OntologySyntax syntax) throws IOException {
		OntologyReaders.create(syntax, options).read(this, reader);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void write(Writer writer) throws IOException {
		write(writer, OntologySyntax.RDF_XML);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void write(Writer writer, OntologySyntax syntax) throws IOException {
		// Writes every axiom in the knowledge base, both those added directly and those from
		// loaded ontologies.
		OntologyWriters.create(syntax, options).write(getAxioms(), writer);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void write(OutputStream out) throws IOException {
		write(out, OntologySyntax.RDF_XML);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void write(OutputStream out, OntologySyntax syntax) throws IOException {
		OntologyWriters.create(syntax, options).write(getAxioms(), out);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterable<NamedClass> selectClass(AtomicQueryAtom term) throws UnsupportedOperationException, IllegalArgumentException {
		return selectEntity(term, NamedClass.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterable<NamedDataProperty> selectDataProperty(AtomicQueryAtom term) throws UnsupportedOperationException {
		return selectEntity(term, NamedDataProperty.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterable<NamedDatatype> selectDatatype(AtomicQueryAtom term) throws UnsupportedOperationException {
		return selectEntity(term, NamedDatatype.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterable<Individual> selectIndividual(AtomicQueryAtom term) throws UnsupportedOperationException {
		return selectEntity(term, Individual.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterable<LiteralValue> selectLiteral(AtomicQueryAtom term) throws UnsupportedOperationException {
		return selectEntity(term, LiteralValue.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterable<NamedObjectProperty> selectObjectProperty(AtomicQueryAtom term) throws UnsupportedOperationException {
		return selectEntity(term, NamedObjectProperty.class);
	}

}
