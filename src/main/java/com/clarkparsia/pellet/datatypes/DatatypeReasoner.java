/*
 * Keeps the datatypes of a knowledge base and answers questions about literal values. declare and
 * define register names, getValue and getCanonicalRepresentation map literals to values and back
 * to canonical text, and isSatisfiable tests one value against a collection of data ranges, all of
 * which must contain it.
 */
package com.clarkparsia.pellet.datatypes;

import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.Literal;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.datatypes.exceptions.InvalidLiteralException;
import com.clarkparsia.pellet.datatypes.exceptions.UnrecognizedDatatypeException;

import java.util.Collection;

/**
 * Reasons about data ranges and literal values: which values belong to which data ranges, and the datatypes the
 * knowledge base declares or defines.
 */
public interface DatatypeReasoner {

	/**
	 * Declares a named datatype, so it is known even without a definition.
	 */
	boolean declare(NamedDatatype theDatatype);

	/**
	 * True for built-in names as well as declared ones, and define also declares, so defined names
	 * count too.
	 */
	boolean isDeclared(NamedDatatype theDatatype);

	/**
	 * Defines the named datatype as the data range.
	 */
	boolean define(NamedDatatype theDatatype, Datatype theDefinition);

	/**
	 * The built-in datatypes and those declared or defined.
	 */
	Collection<NamedDatatype> getDatatypes();

	/**
	 * The value of the literal (see {@link com.clarkparsia.pellet.api.term.builtins.Literals#getValue}).
	 */
	Object getValue(Literal theLiteral);

	/**
	 * The literal in the canonical lexical form of its value, e.g. "01"^^xsd:integer becomes "1"^^xsd:integer.
	 *
	 * @throws InvalidLiteralException when the lexical form is not valid for the datatype
	 * @throws UnrecognizedDatatypeException when the datatype is neither built in nor declared
	 */
	LiteralValue getCanonicalRepresentation(LiteralValue theLiteral) throws InvalidLiteralException, UnrecognizedDatatypeException;

	/**
	 * Whether the value belongs to every one of the data ranges.
	 */
	boolean isSatisfiable(Collection<? extends Datatype> theDataRanges, Object theValue);
}
