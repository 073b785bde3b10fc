/*
 * Adapts a caller-owned collection into an RDFOutput. Every triple passed to add is turned into a
 * Statement by an RDFFactory and appended to the collection, and the caller reads the statements
 * from the collection afterwards. The one-argument overload uses the shared StarkRDFFactory
 * instance.
 */
package com.clarkparsia.pellet.stark;

import com.clarkparsia.pellet.rdf.RDFFactory;
import com.clarkparsia.pellet.rdf.RDFOutput;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

import java.util.Collection;

/**
 * RDF outputs that collect Stark statements.
 */
public final class StarkRDFOutputs {

	private StarkRDFOutputs() {
	}

	public static RDFOutput<Value, Resource, IRI> forCollection(final Collection<? super Statement> theStatements) {
		// Delegates with the shared factory instance, so every output made this way builds its
		// statements the same way.
		return forCollection(theStatements, StarkRDFFactory.INSTANCE);
	}

	/**
	 * An output adding each triple to the collection as a statement made by the factory.
	 */
	public static RDFOutput<Value, Resource, IRI> forCollection(final Collection<? super Statement> theStatements,
	                                                            final RDFFactory<Statement, Value, Resource, IRI> theFactory) {
		return new RDFOutput<Value, Resource, IRI>() {
			@Override
			public RDFFactory<?, Value, Resource, IRI> getFactory() {
				return theFactory;
			}

			@Override
			public void add(final Resource theSubject, final IRI thePredicate, final Value theObject) {
				// Each call adds exactly one statement, and the collection's own add rules decide
				// what happens to a duplicate: a Set drops a repeated triple, while a List keeps
				// both copies.
				theStatements.add(theFactory.createStatement(theSubject, thePredicate, theObject));
			}
		};
	}
}
