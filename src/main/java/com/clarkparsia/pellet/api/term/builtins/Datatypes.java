/*
 * Holds one shared NamedDatatype constant per datatype of the OWL 2 datatype map, each made by
 * TermFactory.namedDatatype from its IRI. The static block indexes them by IRI in an immutable
 * map, built once. getBuiltIns and isBuiltIn answer from that map's values, and get resolves an
 * IRI to the shared constant or else makes a new datatype. Literals and Types test datatypes
 * against these constants with equals.
 */
package com.clarkparsia.pellet.api.term.builtins;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;

import java.util.Map;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * <p>
 * Title: Datatypes
 * </p>
 * <p>
 * Description: Access the datatypes of the OWL 2 datatype map
 * </p>
 */
public class Datatypes {

	private Datatypes() {}

	/**
	 * rdfs:Literal, which TOP aliases and Types.isTop tests for.
	 */
	public static final NamedDatatype LITERAL = TermFactory.namedDatatype("http://www.w3.org/2000/01/rdf-schema#Literal");

	public static final NamedDatatype XML_LITERAL = TermFactory.namedDatatype("http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral");

	public static final NamedDatatype LANG_STRING = TermFactory.namedDatatype("http://www.w3.org/1999/02/22-rdf-syntax-ns#langString");

	/**
	 * Literals.getValue has no branch for this or the other rdf datatypes, so their literals come
	 * back as the Literal itself.
	 */
	public static final NamedDatatype PLAIN_LITERAL = TermFactory.namedDatatype("http://www.w3.org/1999/02/22-rdf-syntax-ns#PlainLiteral");

	/**
	 * Literals.getValue has no branch for owl:real or owl:rational, so their literals are returned
	 * unconverted.
	 */
	public static final NamedDatatype REAL = TermFactory.namedDatatype("http://www.w3.org/2002/07/owl#real");

	public static final NamedDatatype RATIONAL = TermFactory.namedDatatype("http://www.w3.org/2002/07/owl#rational");

	/**
	 * String-like datatypes from here to ANY_URI are returned by Literals.getValue as the Literal
	 * itself.
	 */
	public static final NamedDatatype STRING = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#string");

	public static final NamedDatatype NORMALIZED_STRING = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#normalizedString");

	public static final NamedDatatype TOKEN = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#token");

	public static final NamedDatatype LANGUAGE = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#language");

	public static final NamedDatatype NAME = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#Name");

	public static final NamedDatatype NCNAME = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#NCName");

	public static final NamedDatatype NMTOKEN = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#NMTOKEN");

	public static final NamedDatatype ANY_URI = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#anyURI");

	public static final NamedDatatype BOOLEAN = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#boolean");

	/**
	 * Literals.getValue turns xsd:decimal literals into BigDecimal.
	 */
	public static final NamedDatatype DECIMAL = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#decimal");

	/**
	 * This and the twelve integer types after it form the INTEGERS group of Literals, all
	 * converted to BigInteger, so the Java type does not show the declared width.
	 */
	public static final NamedDatatype INTEGER = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#integer");

	public static final NamedDatatype NON_NEGATIVE_INTEGER = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#nonNegativeInteger");

	public static final NamedDatatype NON_POSITIVE_INTEGER = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#nonPositiveInteger");

	public static final NamedDatatype POSITIVE_INTEGER = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#positiveInteger");

	public static final NamedDatatype NEGATIVE_INTEGER = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#negativeInteger");

	public static final NamedDatatype LONG = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#long");

	public static final NamedDatatype INT = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#int");

	public static final NamedDatatype SHORT = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#short");

	public static final NamedDatatype BYTE = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#byte");

	public static final NamedDatatype UNSIGNED_LONG = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#unsignedLong");

	public static final NamedDatatype UNSIGNED_INT = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#unsignedInt");

	public static final NamedDatatype UNSIGNED_SHORT = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#unsignedShort");

	public static final NamedDatatype UNSIGNED_BYTE = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#unsignedByte");

	/**
	 * Literals.getValue turns xsd:float into Float and xsd:double into Double, reading INF as
	 * infinity.
	 */
	public static final NamedDatatype FLOAT = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#float");

	public static final NamedDatatype DOUBLE = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#double");

	/**
	 * This and the date and time types up to G_DAY, except the binary and duration types in
	 * between, form the DATES group of Literals and become XMLGregorianCalendar.
	 */
	public static final NamedDatatype DATE_TIME = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#dateTime");

	public static final NamedDatatype DATE_TIME_STAMP = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#dateTimeStamp");

	public static final NamedDatatype DATE = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#date");

	public static final NamedDatatype TIME = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#time");

	/**
	 * Binary types have no branch in Literals.getValue and come back as the Literal itself.
	 */
	public static final NamedDatatype HEX_BINARY = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#hexBinary");

	public static final NamedDatatype BASE_64_BINARY = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#base64Binary");

	/**
	 * The three duration types become javax.xml.datatype.Duration in Literals.getValue.
	 */
	public static final NamedDatatype DURATION = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#duration");

	public static final NamedDatatype DAY_TIME_DURATION = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#dayTimeDuration");

	public static final NamedDatatype YEAR_MONTH_DURATION = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#yearMonthDuration");

	public static final NamedDatatype G_YEAR = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#gYear");

	public static final NamedDatatype G_YEAR_MONTH = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#gYearMonth");

	public static final NamedDatatype G_MONTH = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#gMonth");

	public static final NamedDatatype G_MONTH_DAY = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#gMonthDay");

	public static final NamedDatatype G_DAY = TermFactory.namedDatatype("http://www.w3.org/2001/XMLSchema#gDay");

	/**
	 * The top data range, rdfs:Literal, which holds every literal.
	 */
	public static final NamedDatatype TOP = LITERAL;

	/**
	 * Keyed by each datatype's getName(), its IRI; filled only by the static block below.
	 */
	private static final Map<String, NamedDatatype> BUILT_INS;

	static {
		// The block runs after the constant fields above because static initializers run in
		// textual order; placed earlier, every constant would still be null and getName would
		// throw.
		final ImmutableMap.Builder<String, NamedDatatype> aBuilder = ImmutableMap.builder();
		// TOP is not listed because it is the same object as LITERAL and would repeat its key;
		// Guava's builder rejects a duplicate key when build is called, so adding any IRI twice
		// fails class initialization.
		for (NamedDatatype aDatatype : new NamedDatatype[] { LITERAL, XML_LITERAL, LANG_STRING, PLAIN_LITERAL, REAL, RATIONAL, STRING, NORMALIZED_STRING, TOKEN, LANGUAGE, NAME, NCNAME, NMTOKEN, ANY_URI, BOOLEAN, DECIMAL, INTEGER, NON_NEGATIVE_INTEGER, NON_POSITIVE_INTEGER, POSITIVE_INTEGER, NEGATIVE_INTEGER, LONG, INT, SHORT, BYTE, UNSIGNED_LONG, UNSIGNED_INT, UNSIGNED_SHORT, UNSIGNED_BYTE, FLOAT, DOUBLE, DATE_TIME, DATE_TIME_STAMP, DATE, TIME, HEX_BINARY, BASE_64_BINARY, DURATION, DAY_TIME_DURATION, YEAR_MONTH_DURATION, G_YEAR, G_YEAR_MONTH, G_MONTH, G_MONTH_DAY, G_DAY }) {
			aBuilder.put(aDatatype.getName(), aDatatype);
		}
		// The map keeps the array's order, which getBuiltIns then shows.
		BUILT_INS = aBuilder.build();
	}

	/**
	 * The datatypes of the OWL 2 datatype map.
	 */
	public static Set<NamedDatatype> getBuiltIns() {
		// A new immutable copy is built on every call; callers that need it often can keep the
		// result.
		return ImmutableSet.copyOf(BUILT_INS.values());
	}

	/**
	 * Whether the datatype is one of the OWL 2 datatype map.
	 */
	public static boolean isBuiltIn(Datatype theDatatype) {
		// Matches by the datatype's equals against each value, so a datatype made separately with
		// a built-in IRI counts as built in when NamedDatatype equality compares IRIs.
		return BUILT_INS.containsValue(theDatatype);
	}

	/**
	 * The built-in datatype with the given IRI, or a new named datatype when it is not built in.
	 */
	public static NamedDatatype get(String theName) {
		// For example, the XML Schema int IRI returns the INT constant itself, while an IRI not in
		// the map reaches TermFactory.namedDatatype on every call.
		final NamedDatatype aDatatype = BUILT_INS.get(theName);
		return aDatatype != null ? aDatatype : TermFactory.namedDatatype(theName);
	}
}
