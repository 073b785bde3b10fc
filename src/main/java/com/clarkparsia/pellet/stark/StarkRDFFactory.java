/*
 * Maps the RDF factory operations directly onto Stark values and statements. The shared INSTANCE
 * serves the graph input and the pattern factory, and the protected constructor lets subclasses
 * reuse the mapping. Stark has no variables, so creating one throws and isVariable is always
 * false. Literal inspection reads the language and datatype from the literal itself and returns
 * null for non-literals.
 */
package com.clarkparsia.pellet.stark;

import com.clarkparsia.pellet.rdf.RDFFactory;
import com.clarkparsia.pellet.rdf.RDFTerm;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

/**
 * The RDF factory over the Stark RDF model. Stark has no query variables, so {@link #createVariable} is not supported.
 */
public class StarkRDFFactory implements RDFFactory<Statement, Value, Resource, IRI> {

	public static final StarkRDFFactory INSTANCE = new StarkRDFFactory();

	protected StarkRDFFactory() {
	}

	@Override
	public Resource createResource() {
		return Values.bnode();
	}

	@Override
	public Resource createResource(final String theURI) {
		return Values.iri(theURI);
	}

	@Override
	public IRI createPredicate(final String theURI) {
		return Values.iri(theURI);
	}

	@Override
	public Value createPlainLiteral(final String theLexicalValue, final String theLanguage) {
		// A null or empty language gives a literal with no language tag. For example, ("chat", "")
		// and ("chat", null) both call the one-argument form.
		return theLanguage == null || theLanguage.isEmpty() ? Values.literal(theLexicalValue) : Values.literal(theLexicalValue, theLanguage);
	}

	@Override
	public Value createTypedLiteral(final String theLexicalValue, final String theDatatypeURI) {
		// The datatype string is turned into an IRI value before the literal is built.
		return Values.literal(theLexicalValue, Values.iri(theDatatypeURI));
	}

	@Override
	public Resource createVariable(final String theName) {
		throw new UnsupportedOperationException("Stark RDF has no variables: " + theName);
	}

	@Override
	public Statement createStatement(final Resource theSubject, final IRI thePredicate, final Value theObject) {
		return Values.statement(theSubject, thePredicate, theObject);
	}

	@Override
	public Resource getResource(final RDFTerm theTerm) {
		// Every vocabulary term becomes an IRI, with rdf:nil getting no special treatment.
		return Values.iri(theTerm.getURI());
	}

	@Override
	public IRI getPredicate(final RDFTerm theTerm) {
		return Values.iri(theTerm.getURI());
	}

	@Override
	public Resource getSubject(final Statement theStatement) {
		return theStatement.subject();
	}

	@Override
	public IRI getPredicate(final Statement theStatement) {
		return theStatement.predicate();
	}

	@Override
	public Value getObject(final Statement theStatement) {
		return theStatement.object();
	}

	@Override
	public boolean isURI(final Value theNode) {
		return theNode instanceof IRI;
	}

	@Override
	public boolean isBNode(final Value theNode) {
		return theNode instanceof BNode;
	}

	@Override
	public boolean isLiteral(final Value theNode) {
		return theNode instanceof Literal;
	}

	@Override
	public boolean isVariable(final Value theNode) {
		return false;
	}

	@Override
	public String getName(final Value theNode) {
		// Delegates to Value.lex for every kind of value.
		return Value.lex(theNode);
	}

	@Override
	public String getLanguage(final Value theNode) {
		// An absent language tag comes back as null rather than as an empty Optional.
		return theNode instanceof Literal ? ((Literal) theNode).lang().orElse(null) : null;
	}

	@Override
	public String getDatatypeURI(final Value theNode) {
		// The datatype IRI is returned as a string for every literal, so a literal with a language
		// tag also reports a datatype.
		return theNode instanceof Literal ? ((Literal) theNode).datatypeIRI().toString() : null;
	}
}
