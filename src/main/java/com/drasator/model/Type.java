/*
 * Describes a type term that is either a datatype or a class, with its supertypes and properties,
 * and offers static checks for whether a name is a built-in type or a parseable IRI.
 */
package com.drasator.model;

import com.drasator.stark.Datatype;
import com.drasator.stark.OWL;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDFS;

import java.util.Set;

public interface Type extends Term {
	boolean isDatatype();

	boolean isClass();

	Set<Type> getSupers();

	Set<Property> getProperties();

	/**
	 * A datatype is built-in when its name passes isBuiltinDatatype; any other type only when it
	 * names OWL thing or OWL nothing.
	 */
	default boolean isBuiltin() {
		return isDatatype()
			? isBuiltinDatatype(getName())
			: (getName().equals(OWL.THING.toString()) || getName().equals(OWL.NOTHING.toString()));
	}

	static boolean isBuiltinDatatype(String name) {
		// Any exception from parsing the name or mapping it to a datatype counts as not built-in.
		try {
			return name.equals(RDFS.LITERAL.toString()) || Datatype.of(Values.iri(name)) != Datatype.UDF;
		} catch (Exception ignore) {}
		return false;
	}

	static boolean isValidIRI(String name) {
		try {
			Values.iri(name);
			return true;
		} catch (Exception ignore) {}
		return false;
	}
}
