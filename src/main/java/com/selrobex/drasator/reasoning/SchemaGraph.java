/*
 * Holds an immutable pair of a schema name and a graph IRI, with three codecs for it. The text
 * form is schema=graph. The RDF form is a literal whose label is the schema and whose datatype IRI
 * is the graph. The binary form is two strings, written schema first.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.drasator.metadata.ByteIO;
import com.selrobex.drasator.metadata.GraphIO;
import com.selrobex.drasator.metadata.TextIO;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.io.IOException;
import java.util.Set;
import java.util.function.Supplier;

import shadow.com.google.common.google.common.base.Splitter;
import shadow.com.google.common.google.common.collect.Iterables;

/**
 * Pairs a schema name with a graph IRI, with readers and writers for storing it.
 *
 */
public final class SchemaGraph {
	private final String schema;
	private final IRI graph;

	public SchemaGraph(final String theSchema, final IRI theGraph) {
		schema = theSchema;
		graph = theGraph;
	}

	public String getSchema() {
		return schema;
	}

	public IRI getGraph() {
		return graph;
	}

	/**
	 * Splitting stops after the first '=', so a graph IRI that contains '=' stays whole.
	 */
	private static final Splitter mSplitter = Splitter.on('=').limit(2);

	public static final TextIO<SchemaGraph> TEXT_IO = new TextIO<SchemaGraph>() {
		@Override
		public SchemaGraph _read(final String theValue) {
			final String[] aStr = Iterables.toArray(mSplitter.split(theValue), String.class);
			// Input without '=' gives one part and is rejected, while "a=b=c" gives schema a and
			// graph b=c.
			if (aStr.length != 2) {
				throw new IllegalArgumentException("Not a valid prefix definition: " + theValue);
			}
			return new SchemaGraph(aStr[0], Values.iri(aStr[1]));
		}

		@Override
		public String _write(final SchemaGraph theValue) {
			return theValue.getSchema() + "=" + theValue.getGraph();
		}
	};

	public static final GraphIO<SchemaGraph> GRAPH_IO = new GraphIO<SchemaGraph>() {
		@Override
		public SchemaGraph read(final Value theValue, final Set<Statement> theGraph) {
			// A value that is not a Literal throws ClassCastException at this cast.
			Literal aLiteral = (Literal) theValue;
			String aSchema = aLiteral.label();
			IRI aGraph = aLiteral.datatypeIRI();
			return new SchemaGraph(aSchema, aGraph);
		}

		@Override
		public Value _write(final SchemaGraph theValue, final Set<Statement> theGraph, final Supplier<IRI> theValueGenerator) {
			// Encodes the whole pair in one literal, with the schema as label and the graph IRI as
			// datatype, which read above reverses.
			return Values.literal(theValue.getSchema(), theValue.getGraph());
		}
	};

	public static final ByteIO<SchemaGraph> BYTE_IO = new ByteIO<SchemaGraph>() {
		@Override
		public SchemaGraph read(final ByteReader theReader) throws IOException {
			// Java evaluates the arguments left to right, so the schema is read before the graph,
			// matching the order write uses.
			return new SchemaGraph(theReader.readString(),
			                       Values.iri(theReader.readString()));
		}

		@Override
		public void write(final SchemaGraph theValue, final ByteWriter theByteWriter) throws IOException {
			theByteWriter.writeString(theValue.getSchema());
			theByteWriter.writeString(theValue.getGraph().toString());
		}
	};
}
