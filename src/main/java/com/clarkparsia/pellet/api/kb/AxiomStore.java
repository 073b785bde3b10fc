/*
 * Defines a changeable set of axioms with change notification and document input and output.
 * Changes go through add and remove, whose boolean results tell whether the set changed, and
 * registered AxiomListeners hear about them. The read methods add the axioms of a document and the
 * write methods emit the whole set. Overloads with an OntologySyntax name the format; those
 * without one leave the choice to the implementation.
 */
package com.clarkparsia.pellet.api.kb;

import com.clarkparsia.pellet.api.io.OntologySyntax;
import com.clarkparsia.pellet.api.term.axiom.Axiom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Collection;

/**
 * A set of axioms that can be changed, read from and written to documents.
 */
public interface AxiomStore {

	/**
	 * Adds the axiom; true if it was not present before.
	 */
	boolean add(Axiom theAxiom);

	/**
	 * Adds the axioms; true if any of them was not present before.
	 */
	boolean add(Iterable<? extends Axiom> theAxioms);

	/**
	 * Removes the axiom; true if it was present.
	 */
	boolean remove(Axiom theAxiom);

	boolean remove(Iterable<? extends Axiom> theAxioms);

	boolean contains(Axiom theAxiom);

	/**
	 * The full current content; Ontology narrows this to a Set.
	 */
	Collection<Axiom> getAxioms();

	void addListener(AxiomListener theListener);

	void removeListener(AxiomListener theListener);

	/**
	 * Reads the axioms of the document at the path (a file name or URL); the syntax follows from the name.
	 */
	void read(String thePath) throws IOException;

	void read(String thePath, OntologySyntax theSyntax) throws IOException;

	void read(InputStream theIn) throws IOException;

	void read(InputStream theIn, OntologySyntax theSyntax) throws IOException;

	void read(Reader theReader) throws IOException;

	void read(Reader theReader, OntologySyntax theSyntax) throws IOException;

	void write(Writer theWriter) throws IOException;

	void write(Writer theWriter, OntologySyntax theSyntax) throws IOException;

	void write(OutputStream theOut) throws IOException;

	void write(OutputStream theOut, OntologySyntax theSyntax) throws IOException;
}
