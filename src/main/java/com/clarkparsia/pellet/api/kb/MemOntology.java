/*
 * An in-memory ontology that keeps its own axioms and its direct imports in hash sets. Adding or
 * removing an axiom tells the registered listeners only when the set actually changes. Reading and
 * writing are handed to a reader or writer chosen by syntax, with RDF_XML used when no syntax is
 * given. Axioms from imported ontologies are gathered on demand by walking the import graph.
 */
package com.clarkparsia.pellet.api.kb;

import com.clarkparsia.pellet.api.exceptions.VariableNotAllowedException;
import com.clarkparsia.pellet.api.io.OntologyReaders;
import com.clarkparsia.pellet.api.io.OntologySyntax;
import com.clarkparsia.pellet.api.io.OntologyWriters;
import com.clarkparsia.pellet.api.term.axiom.Axiom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;

import shadow.com.google.common.google.common.base.Function;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p> Provides an implementation of the {@link Ontology} which is strictly in-memory. </p>
 *
 */
public class MemOntology implements Ontology {

    private String name;

    /**
     * getAxioms returns this same set, so changes made directly on it reach no listener.
     */
    private Set<Axiom> axioms;

    /**
     * Holds only direct imports; transitive imports are found later by getImportClosure.
     */
    private Set<Ontology> imports;

    /**
     * A single composite listener that forwards each event to every registered listener.
     */
    private AxiomListenerCollection listener;

    /**
     * Leaves the name null until setName is called.
     */
    public MemOntology() {
        this(null);
    }

    public MemOntology(String theName) {
        name = theName;
        axioms = Sets.newHashSet();
        imports = Sets.newHashSet();
        listener = new AxiomListenerCollection();
    }

    /**
     * Returns true and fires axiomAdded only when the axiom was not already present; a duplicate
     * returns false and fires no event.
     */
    public boolean add(Axiom theAxiom) throws VariableNotAllowedException {
        if (axioms.add(theAxiom)) {
            listener.axiomAdded(theAxiom);
            return true;
        }

        return false;
    }

    /**
     * Every axiom is offered, even after one succeeds; for example, adding [a, a] to an empty
     * ontology gives true then false, so the result is true.
     */
    public boolean add(Iterable<? extends Axiom> theAxioms) throws VariableNotAllowedException {
        boolean modified = false;

        for (Iterator<? extends Axiom> e = theAxioms.iterator(); e.hasNext();) {
            if (add(e.next())) {
                modified = true;
            }
        }

        return modified;
    }

    public void addImport(Ontology theOntology) {
        imports.add(theOntology);
    }

    public void addListener(AxiomListener theListener) {
        listener.add(theListener);
    }

    public void removeListener(AxiomListener theListener) {
        listener.remove(theListener);
    }

    public boolean contains(Axiom theAxiom) {
        return axioms.contains(theAxiom);
    }

    /**
     * Built lazily from the import closure, which includes this ontology, so the axioms are read
     * when the result is iterated. An axiom stated in two ontologies of the closure appears twice.
     */
    public Iterable<Axiom> getAxiomClosure() {
        return Iterables.concat(Iterables.transform(getImportClosure(), new Function<Ontology, Iterable<Axiom>>() {
            public Iterable<Axiom> apply(Ontology input) {
                return input.getAxioms();
            }
        }));
    }

    public Set<Axiom> getAxioms() {
        return axioms;
    }

    /**
     * A breadth-first walk from this ontology. The add check stops cycles: if A imports B and B
     * imports A, then A is added, B is queued and added, A is queued again but rejected, and the
     * loop ends.
     */
    public Set<Ontology> getImportClosure() {
        Set<Ontology> importClosure = Sets.newHashSet();
        Queue<Ontology> queue = Lists.newLinkedList();
        queue.add(this);

        while (!queue.isEmpty()) {
            Ontology ont = queue.remove();
            if (importClosure.add(ont)) {
                queue.addAll(ont.getImports());
            }
        }

        return importClosure;
    }

    public Set<Ontology> getImports() {
        return imports;
    }

    public String getName() {
        return name;
    }

    /**
     * Uses RDF_XML when no syntax is given; the same default applies to the InputStream and write
     * overloads.
     */
    public void read(Reader theIn) throws IOException {
        read(theIn, OntologySyntax.RDF_XML);
    }

    public void read(Reader theIn, OntologySyntax theSyntax) throws IOException {
        OntologyReaders.create(theSyntax).read(this, theIn);
    }

    /**
     * The syntax is derived from the document string itself through OntologySyntax.forFile.
     */
    public void read(String theDocument) throws IOException {
        read(theDocument, OntologySyntax.forFile(theDocument));
    }

    public void read(String theDocument, OntologySyntax theSyntax) throws IOException {
        OntologyReaders.create(theSyntax).read(this, theDocument);
    }

    public void read(final InputStream theIn) throws IOException {
        read(theIn, OntologySyntax.RDF_XML);
    }

    public void read(InputStream theIn, OntologySyntax theSyntax) throws IOException {
        OntologyReaders.create(theSyntax).read(this, theIn);
    }

    /**
     * Mirrors add: returns true and fires axiomRemoved only if the axiom was present.
     */
    public boolean remove(Axiom theAxiom) {
        if (axioms.remove(theAxiom)) {
            listener.axiomRemoved(theAxiom);
            return true;
        }

        return false;
    }

    /**
     * True if at least one axiom was removed; every element is still tried.
     */
    public boolean remove(Iterable<? extends Axiom> theAxioms) {
        boolean modified = false;

        for (Iterator<? extends Axiom> e = theAxioms.iterator(); e.hasNext();) {
            if (remove(e.next())) {
                modified = true;
            }
        }

        return modified;
    }

    public void removeImport(Ontology theOntology) {
        imports.remove(theOntology);
    }

    public void setName(String theName) {
        name = theName;
    }

    /**
     * Writes only this ontology's own axioms, not those of its imports.
     */
    public void write(Writer theWriter) throws IOException {
        write(theWriter, OntologySyntax.RDF_XML);
    }

    public void write(Writer theWriter, OntologySyntax theSyntax) throws IOException {
        OntologyWriters.create(theSyntax).write(getAxioms(), theWriter);
    }

    public void write(OutputStream theOut) throws IOException {
        write(theOut, OntologySyntax.RDF_XML);
    }

    public void write(OutputStream theOut, OntologySyntax theSyntax) throws IOException {
        OntologyWriters.create(theSyntax).write(getAxioms(), theOut);
    }

    /**
     * Ensures that listeners added twice are kept once, because they are stored in a hash set.
     */
    private static class AxiomListenerCollection implements AxiomListener {

        private Set<AxiomListener> listeners = Sets.newHashSet();

        public void add(AxiomListener theListener) {
            listeners.add(theListener);
        }

        public void remove(AxiomListener theListener) {
            listeners.remove(theListener);
        }

        public void axiomAdded(Axiom theAxiom) {
            // Skips creating an iterator when no listener is registered.
            if (!listeners.isEmpty()) {
                for (AxiomListener listener : listeners) {
                    listener.axiomAdded(theAxiom);
                }
            }
        }

        public void axiomRemoved(Axiom theAxiom) {
            if (!listeners.isEmpty()) {
                for (AxiomListener listener : listeners) {
                    listener.axiomRemoved(theAxiom);
                }
            }
        }
    }
}
