/*
 * Names a data model format, with two formats equal when their names are equal. Six predefined
 * formats are registered in FORMATS, keyed by their lower-case names. forName lowercases its
 * argument before the lookup and rejects unknown names. INPUTS is a fixed subset of the predefined
 * formats. OUTPUTS is the key set of the DataModelWriters registry.
 */
package com.drasator.model;

import com.selrobex.common.base.ImmutableCollectors;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * The set of supported formats for data models.
 */
public class DataModelFormat {
	
	private final String name;

	public DataModelFormat(String theName) {
		this.name = theName;
	}
	
	public String getName() {
		return name;
	}
	
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		final DataModelFormat that = (DataModelFormat) obj;
		return this.name.equals(that.name);
	}

	public int hashCode() {
		return this.name.hashCode();
	}

	public String toString() {
		return name;
	}

	/**
	 * These constants must stay declared above FORMATS. Static fields initialize in order, and
	 * FORMATS would otherwise collect nulls.
	 */
	public static final DataModelFormat TEXT = new DataModelFormat("text");
	public static final DataModelFormat OWL = new DataModelFormat("owl");
	public static final DataModelFormat SHACL = new DataModelFormat("shacl");
	public static final DataModelFormat GRAPHQL = new DataModelFormat("graphql");
	public static final DataModelFormat SQL = new DataModelFormat("sql");
	public static final DataModelFormat VIRTUAL = new DataModelFormat("virtual");

	public static final Set<DataModelFormat> INPUTS = ImmutableSet.of(OWL, SHACL, VIRTUAL);

	public static final Set<DataModelFormat> OUTPUTS = DataModelWriters.WRITERS.keySet();

	/**
	 * Only the six formats listed here can be found by forName. A format created elsewhere with
	 * new DataModelFormat is not registered.
	 */
	public static final Map<String, DataModelFormat> FORMATS = Stream.of(TEXT, OWL, SHACL, GRAPHQL, SQL, VIRTUAL)
			.collect(ImmutableCollectors.toMap(DataModelFormat::getName, Function.identity()));

	@Nonnull
	public static DataModelFormat forName(@Nonnull String theName) {
		// The lookup is case-insensitive because every registered name is lower case. For example,
		// "SHACL" becomes "shacl" and returns SHACL. An unknown name makes checkNotNull throw a
		// NullPointerException with an "Unrecognized format" message.
		return Preconditions.checkNotNull(FORMATS.get(theName.toLowerCase()), "Unrecognized format: %s", theName);
	}
}
