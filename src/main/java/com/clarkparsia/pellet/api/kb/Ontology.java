/*
 * A named axiom store that can import other ontologies. getAxioms covers only this ontology's own
 * axioms as a Set. getAxiomClosure and getImportClosure reach through imports at any depth, and
 * addImport and removeImport change what those closures include.
 */
package com.clarkparsia.pellet.api.kb;

import com.clarkparsia.pellet.api.term.axiom.Axiom;

import java.util.Set;

/**
 * A named set of axioms with the ontologies it imports.
 */
public interface Ontology extends AxiomStore {

	String getName();

	void setName(String theName);

	@Override
	Set<Axiom> getAxioms();

	/**
	 * The axioms of this ontology and of all the ontologies it imports, directly or not.
	 */
	Iterable<Axiom> getAxiomClosure();

	Set<Ontology> getImports();

	/**
	 * This ontology and all the ontologies it imports, directly or not.
	 */
	Set<Ontology> getImportClosure();

	void addImport(Ontology theOntology);

	void removeImport(Ontology theOntology);
}
