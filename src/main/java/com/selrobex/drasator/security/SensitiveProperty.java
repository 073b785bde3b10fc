/*
 * Pairs a group name with a property IRI and supplies three codecs that turn the pair into text,
 * an RDF literal or a byte stream and back. Both fields are required and fixed at construction.
 * Equality and hashing use both fields, so two instances with the same group and IRI are
 * interchangeable as set members or map keys. Each codec reads back exactly the form its own write
 * produces, and the forms differ between codecs.
 */
package com.selrobex.drasator.security;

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
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import shadow.com.google.common.google.common.base.Splitter;
import shadow.com.google.common.google.common.collect.Iterables;

/**
 * <p>
 * Representation of a sensitive property, which is a property in a namespace that contains sensitive information, like a password.
 * </p>
 */
public final class SensitiveProperty {

	/**
	 * Default group for a property, not part of a specific configuration
	 */
	public static final String DEFAULT_GROUP = "";

	/**
	 * Name of the group to which this property belongs
	 */
	private final String group;

	/**
	 * IRI for the configuration property
	 */
	private final IRI iri;

	/**
	 * A null argument throws NullPointerException here, so the getters never return null.
	 */
	public SensitiveProperty(final String theGroup, final IRI theProp) {
		group = Objects.requireNonNull(theGroup);
		iri = Objects.requireNonNull(theProp);
	}

	public String getGroup() {
		return group;
	}

	public IRI getIRI() {
		return iri;
	}

	/**
	 * Two properties are equal only when both the group and the IRI match; hashCode combines the
	 * same two fields.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final SensitiveProperty property = (SensitiveProperty) o;

		if (!group.equals(property.group)) {
			return false;
		}
		return iri.equals(property.iri);
	}

	@Override
	public int hashCode() {
		int result = group.hashCode();
		result = 31 * result + iri.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "(" + group + ", " + iri + ")";
	}


	/**
	 * Splits on the first '=' only, so any later '=' stays inside the IRI part; the splitter holds
	 * no state and is shared by every read.
	 */
	private static final Splitter mSplitter = Splitter.on('=').limit(2);
	public static final TextIO<SensitiveProperty> TEXT_IO = new TextIO<SensitiveProperty>() {
		@Override
		public SensitiveProperty _read(final String theValue) {
			final String[] aStr = Iterables.toArray(mSplitter.split(theValue), String.class);
			// Input without any '=' yields a single part and is rejected; for example
			// "db1=urn:a=b" gives group db1 and IRI urn:a=b.
			if (aStr.length != 2) {
				throw new IllegalArgumentException("Not a valid prefix definition: " + theValue);
			}

			return new SensitiveProperty(aStr[0], Values.iri(aStr[1]));
		}

		@Override
		public String _write(final SensitiveProperty theValue) {
			return theValue.getGroup() + "=" + theValue.getIRI();
		}
	};

	public static final GraphIO<SensitiveProperty> GRAPH_IO = new GraphIO<SensitiveProperty>() {
		@Override
		public SensitiveProperty read(final Value theValue, final Set<Statement> theGraph) {
			// The group is carried as the literal's label and the property IRI as its datatype,
			// mirroring _write below; a value that is not a literal fails with ClassCastException,
			// and the graph argument is unused.
			final Literal aLiteral = (Literal) theValue;
			final String aSchema = aLiteral.label();
			final IRI aGraph = aLiteral.datatypeIRI();

			return new SensitiveProperty(aSchema, aGraph);
		}

		@Override
		public Value _write(final SensitiveProperty theValue, final Set<Statement> theGraph, final Supplier<IRI> theValueGenerator) {
			return Values.literal(theValue.getGroup(), theValue.getIRI());
		}
	};

	public static final ByteIO<SensitiveProperty> BYTE_IO = new ByteIO<SensitiveProperty>() {
		@Override
		public SensitiveProperty read(final ByteReader theReader) throws IOException {
			// Reads the group string and then the IRI string, the same order in which write emits
			// them.
			return new SensitiveProperty(theReader.readString(), Values.iri(theReader.readString()));
		}

		@Override
		public void write(final SensitiveProperty theValue, final ByteWriter theByteWriter) throws IOException {
			theByteWriter.writeString(theValue.getGroup());
			theByteWriter.writeString(theValue.getIRI().toString());
		}
	};
}
