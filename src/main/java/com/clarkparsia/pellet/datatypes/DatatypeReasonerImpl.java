/*
 * Answers membership questions by recursing over the shape of a data range. Intersections, unions
 * and complements combine the answers for their parts, enumerations compare values, and restricted
 * datatypes check the base and then each facet. Named datatypes use a stored definition when one
 * exists, and otherwise the built-in checks by Java type, integer range or lexical form.
 * Declarations and definitions live in two instance collections filled by declare and define. The
 * static compare method orders numbers, calendars and literals, and RestrictedDataRange also uses
 * it for its bounds.
 */
package com.clarkparsia.pellet.datatypes;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.builtins.Facets;
import com.clarkparsia.pellet.api.term.builtins.Literals;
import com.clarkparsia.pellet.api.term.entity.DataAnd;
import com.clarkparsia.pellet.api.term.entity.DataNot;
import com.clarkparsia.pellet.api.term.entity.DataOneOf;
import com.clarkparsia.pellet.api.term.entity.DataOr;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.FacetRestriction;
import com.clarkparsia.pellet.api.term.entity.Literal;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.entity.RestrictedDatatype;
import com.clarkparsia.pellet.datatypes.exceptions.InvalidLiteralException;
import com.clarkparsia.pellet.datatypes.exceptions.UnrecognizedDatatypeException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Decides membership of values in data ranges by their Java values: numbers by kind and range, the XML Schema
 * string types by their lexical space, booleans, dates and durations; facets by comparing values; enumerations by
 * equal values; and intersections, unions and complements by combining those answers.
 */
public class DatatypeReasonerImpl implements DatatypeReasoner {

	/**
	 * String-valued datatypes. A value belongs to one of them only when it is a literal whose own
	 * datatype is also in this set or which carries a language tag, and whose lexical form passes
	 * inLexicalSpace.
	 */
	private static final Set<NamedDatatype> STRINGS = ImmutableSet.of(Datatypes.STRING, Datatypes.NORMALIZED_STRING, Datatypes.TOKEN,
	                                                                  Datatypes.LANGUAGE, Datatypes.NAME, Datatypes.NCNAME,
	                                                                  Datatypes.NMTOKEN, Datatypes.PLAIN_LITERAL, Datatypes.LANG_STRING,
	                                                                  Datatypes.ANY_URI, Datatypes.HEX_BINARY, Datatypes.BASE_64_BINARY,
	                                                                  Datatypes.XML_LITERAL);

	/**
	 * The datatypes of the datatype map, each derived from itself: comparisons of their values go through
	 * {@link #compare}.
	 */
	public static final Map<NamedDatatype, com.clarkparsia.pellet.datatypes.Datatype<?>> coreDatatypes;

	static {
		// Built once when the class loads, with one entry per built-in name, each an anonymous
		// datatype whose primitive datatype is itself.
		final Map<NamedDatatype, com.clarkparsia.pellet.datatypes.Datatype<?>> aDatatypes = Maps.newHashMap();
		for (NamedDatatype aName : Datatypes.getBuiltIns()) {
			aDatatypes.put(aName, new com.clarkparsia.pellet.datatypes.Datatype<Object>() {
				@Override
				public NamedDatatype getName() {
					return aName;
				}

				@Override
				public com.clarkparsia.pellet.datatypes.Datatype<?> getPrimitiveDatatype() {
					return this;
				}

				@Override
				public RestrictedDataRange asDataRange() {
					// Null bounds mean no lower and no upper limit, so
					// RestrictedDataRange.contains accepts every value for this range.
					return new RestrictedDataRange(this, null, false, null, false);
				}
			});
		}
		// Wrapped read-only so callers cannot add or replace entries in the shared static map.
		coreDatatypes = java.util.Collections.unmodifiableMap(aDatatypes);
	}

	/**
	 * Names declared beyond the built-ins; declare never adds a built-in name, so this set never
	 * holds one.
	 */
	private final Set<NamedDatatype> mDeclared = Sets.newHashSet();

	/**
	 * Definitions by name; contains consults this map before the built-in checks, so a definition
	 * overrides how the name is tested.
	 */
	private final Map<NamedDatatype, Datatype> mDefinitions = Maps.newHashMap();

	@Override
	public boolean declare(final NamedDatatype theDatatype) {
		// False for a built-in name and for a repeated declaration; true only the first time a
		// non-built-in name is added.
		return !Datatypes.isBuiltIn(theDatatype) && mDeclared.add(theDatatype);
	}

	@Override
	public boolean isDeclared(final NamedDatatype theDatatype) {
		return Datatypes.isBuiltIn(theDatatype) || mDeclared.contains(theDatatype);
	}

	@Override
	public boolean define(final NamedDatatype theDatatype, final Datatype theDefinition) {
		// Declared first so isDeclared and getDatatypes report the name. The result is ignored, so
		// a definition for a built-in name is still stored.
		declare(theDatatype);
		// True only when no definition was stored before; a later definition replaces the earlier
		// one either way.
		return mDefinitions.put(theDatatype, theDefinition) == null;
	}

	@Override
	public Collection<NamedDatatype> getDatatypes() {
		// Guava's union is a view, so declarations made later show up in a collection returned
		// earlier.
		return Sets.union(Datatypes.getBuiltIns(), mDeclared);
	}

	@Override
	public Object getValue(final Literal theLiteral) {
		return Literals.getValue(theLiteral);
	}

	@Override
	public LiteralValue getCanonicalRepresentation(final LiteralValue theValue) throws InvalidLiteralException, UnrecognizedDatatypeException {
		// Values that are not Literal instances, and language-tagged literals, come back unchanged
		// before any datatype check.
		if (!(theValue instanceof Literal) || ((Literal) theValue).getLanguage() != null) {
			return theValue;
		}
		final Literal theLiteral = (Literal) theValue;
		// A literal typed with a name that is neither built in nor declared is rejected here.
		if (!isDeclared(theLiteral.getDatatype())) {
			throw new UnrecognizedDatatypeException("Unknown datatype: " + theLiteral.getDatatype());
		}
		final Object aValue = getValue(theLiteral);
		if (aValue instanceof Literal) {
			// text, IRIs and the datatypes without a value mapping are their own canonical form
			return theLiteral;
		}
		// Decimals lose trailing zeros and are written without an exponent, e.g. 1.50 becomes 1.5
		// and 1E+2 becomes 100. Calendars use their XML form. Other values use toString, so
		// "01"^^xsd:integer, valued 1, gives "1".
		final String aLexical = aValue instanceof BigDecimal
		                        ? ((BigDecimal) aValue).stripTrailingZeros().toPlainString()
		                        : aValue instanceof XMLGregorianCalendar
		                          ? ((XMLGregorianCalendar) aValue).toXMLFormat()
		                          : aValue.toString();
		// The canonical literal keeps the original datatype, so an xsd:int literal stays xsd:int.
		return TermFactory.literal(aLexical, theLiteral.getDatatype());
	}

	@Override
	public boolean isSatisfiable(final Collection<? extends Datatype> theDataRanges, final Object theValue) {
		// An empty collection of ranges is satisfied by any value; the loop stops at the first
		// range that rejects the value.
		for (Datatype aRange : theDataRanges) {
			if (!contains(aRange, theValue)) {
				return false;
			}
		}
		return true;
	}

	private boolean contains(final Datatype theRange, final Object theValue) {
		// Dispatches on the kind of range; any kind not listed here contains nothing.
		if (theRange instanceof DataAnd) {
			return isSatisfiable(((DataAnd) theRange).getArgs(), theValue);
		}
		else if (theRange instanceof DataOr) {
			// Union: true as soon as one argument contains the value, so an empty union contains
			// nothing.
			for (Datatype aArg : (DataOr) theRange) {
				if (contains(aArg, theValue)) {
					return true;
				}
			}
			return false;
		}
		else if (theRange instanceof DataNot) {
			// Complement: holds for every value the argument rejects, including values of
			// unrelated kinds, e.g. a Boolean is in the complement of xsd:integer.
			return !contains(((DataNot) theRange).getArg(), theValue);
		}
		else if (theRange instanceof DataOneOf) {
			// Enumeration: members are matched by value through equal, so a BigInteger 1 and a
			// BigDecimal 1.0 match because compare gives 0. Members that are not Literal instances
			// are skipped.
			for (LiteralValue aMember : (DataOneOf) theRange) {
				if (aMember instanceof Literal && equal(getValue((Literal) aMember), theValue)) {
					return true;
				}
			}
			return false;
		}
		else if (theRange instanceof RestrictedDatatype) {
			final RestrictedDatatype aRestricted = (RestrictedDatatype) theRange;
			// The base datatype must accept the value before any facet is tried, so facets only
			// see values of the base type.
			if (!contains(aRestricted.getDatatype(), theValue)) {
				return false;
			}
			for (FacetRestriction aFacet : aRestricted.getRestrictions()) {
				if (!satisfies(aFacet, theValue)) {
					return false;
				}
			}
			return true;
		}
		else if (theRange instanceof NamedDatatype) {
			// A stored definition wins over the built-in checks, so defining a name changes what
			// it contains.
			final Datatype aDefinition = mDefinitions.get(theRange);
			return aDefinition != null ? contains(aDefinition, theValue) : containsBuiltIn((NamedDatatype) theRange, theValue);
		}
		return false;
	}

	private static boolean containsBuiltIn(final NamedDatatype theDatatype, final Object theValue) {
		// The LITERAL datatype, and any name that is not built in and has no definition, accepts
		// every value.
		if (theDatatype.equals(Datatypes.LITERAL) || !Datatypes.isBuiltIn(theDatatype)) {
			return true;
		}
		else if (theDatatype.equals(Datatypes.BOOLEAN)) {
			return theValue instanceof Boolean;
		}
		else if (theDatatype.equals(Datatypes.FLOAT)) {
			return theValue instanceof Float;
		}
		else if (theDatatype.equals(Datatypes.DOUBLE)) {
			return theValue instanceof Double;
		}
		else if (theDatatype.equals(Datatypes.DECIMAL) || theDatatype.equals(Datatypes.REAL) || theDatatype.equals(Datatypes.RATIONAL)) {
			return theValue instanceof BigDecimal || theValue instanceof BigInteger;
		}
		else if (theValue instanceof BigInteger) {
			return integerRange(theDatatype, (BigInteger) theValue);
		}
		else if (STRINGS.contains(theDatatype)) {
			// e.g. a language-tagged literal "en-US" belongs to xsd:language, while a Literal
			// value whose datatype is outside this set and which has no language tag is rejected.
			return theValue instanceof Literal && (STRINGS.contains(((Literal) theValue).getDatatype()) || ((Literal) theValue).hasLanguage())
			       && inLexicalSpace(theDatatype, ((Literal) theValue).getLexicalValue());
		}
		else if (theValue instanceof XMLGregorianCalendar) {
			// Calendar values match by datatype name alone: any name containing #date, #time or #g
			// accepts them, whichever calendar kind the value has.
			return theDatatype.getName().contains("#date") || theDatatype.getName().contains("#time") || theDatatype.getName().contains("#g");
		}
		else if (theValue instanceof Duration) {
			// Duration values match every datatype whose name ends with "uration".
			return theDatatype.getName().endsWith("uration");
		}
		// Values of unknown Java kinds, and known kinds paired with a datatype of another kind,
		// are rejected.
		return false;
	}

	private static boolean inLexicalSpace(final NamedDatatype theDatatype, final String theLexical) {
		// Character class shared by the name patterns: NMTOKEN and Name add the colon to it,
		// NCName does not.
		final String aNameChars = "\\p{L}\\p{Nd}\\p{Mn}\\p{Mc}._\\-\\u00B7";
		if (theDatatype.equals(Datatypes.NORMALIZED_STRING)) {
			// Only tab, line feed and carriage return are excluded; ordinary spaces are allowed.
			return theLexical.indexOf('\t') < 0 && theLexical.indexOf('\n') < 0 && theLexical.indexOf('\r') < 0;
		}
		else if (theDatatype.equals(Datatypes.TOKEN)) {
			// Adds the rules of no leading, trailing or doubled spaces, e.g. "a b" passes while "
			// a" and "a  b" fail.
			return inLexicalSpace(Datatypes.NORMALIZED_STRING, theLexical) && !theLexical.startsWith(" ") && !theLexical.endsWith(" ")
			       && !theLexical.contains("  ");
		}
		else if (theDatatype.equals(Datatypes.LANGUAGE)) {
			// A first part of one to eight letters, then hyphen-separated parts of one to eight
			// letters or digits. For example, "en-US" passes and "abcdefghi" fails.
			return theLexical.matches("[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*");
		}
		else if (theDatatype.equals(Datatypes.NMTOKEN)) {
			return theLexical.matches("[" + aNameChars + ":]+");
		}
		else if (theDatatype.equals(Datatypes.NAME)) {
			// A Name must begin with a letter, underscore or colon; NMTOKEN has no first-character
			// rule, so "1a" is an NMTOKEN but not a Name.
			return theLexical.matches("[\\p{L}_:][" + aNameChars + ":]*");
		}
		else if (theDatatype.equals(Datatypes.NCNAME)) {
			return theLexical.matches("[\\p{L}_][" + aNameChars + "]*");
		}
		else if (theDatatype.equals(Datatypes.HEX_BINARY)) {
			// Requires an even number of hex digits, so the empty string passes and "abc" fails.
			return theLexical.matches("([0-9a-fA-F]{2})*");
		}
		else if (theDatatype.equals(Datatypes.BASE_64_BINARY)) {
			// Spaces are removed first, then full four-character groups are matched, with an
			// optional padded last group; e.g. "QQ==" passes and "QQ=" fails.
			return theLexical.replace(" ", "").matches("([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?");
		}
		// The remaining string datatypes accept any lexical form.
		return true;
	}

	private static boolean integerRange(final NamedDatatype theDatatype, final BigInteger theValue) {
		// Only the sign and bit length are needed. bitLength excludes the sign bit, so a signed
		// type of n bits needs a bitLength below n and an unsigned one at most n.
		final int aSign = theValue.signum();
		if (theDatatype.equals(Datatypes.INTEGER)) {
			return true;
		}
		else if (theDatatype.equals(Datatypes.NON_NEGATIVE_INTEGER)) {
			return aSign >= 0;
		}
		else if (theDatatype.equals(Datatypes.POSITIVE_INTEGER)) {
			return aSign > 0;
		}
		else if (theDatatype.equals(Datatypes.NON_POSITIVE_INTEGER)) {
			return aSign <= 0;
		}
		else if (theDatatype.equals(Datatypes.NEGATIVE_INTEGER)) {
			return aSign < 0;
		}
		else if (theDatatype.equals(Datatypes.LONG)) {
			return theValue.bitLength() < 64;
		}
		else if (theDatatype.equals(Datatypes.INT)) {
			return theValue.bitLength() < 32;
		}
		else if (theDatatype.equals(Datatypes.SHORT)) {
			return theValue.bitLength() < 16;
		}
		else if (theDatatype.equals(Datatypes.BYTE)) {
			// e.g. 127 and -128 have bitLength 7 and are bytes, while 128 has bitLength 8 and is
			// not.
			return theValue.bitLength() < 8;
		}
		else if (theDatatype.equals(Datatypes.UNSIGNED_LONG)) {
			return aSign >= 0 && theValue.bitLength() <= 64;
		}
		else if (theDatatype.equals(Datatypes.UNSIGNED_INT)) {
			return aSign >= 0 && theValue.bitLength() <= 32;
		}
		else if (theDatatype.equals(Datatypes.UNSIGNED_SHORT)) {
			return aSign >= 0 && theValue.bitLength() <= 16;
		}
		else if (theDatatype.equals(Datatypes.UNSIGNED_BYTE)) {
			// e.g. 255 has bitLength 8 and passes; 256 has 9 and fails.
			return aSign >= 0 && theValue.bitLength() <= 8;
		}
		// A name that reaches here with an integer value, such as a string or date type, is
		// rejected.
		return false;
	}

	private boolean satisfies(final FacetRestriction theFacet, final Object theValue) {
		// A facet whose value is not a Literal instance rejects every value.
		if (!(theFacet.getValue() instanceof Literal)) {
			return false;
		}
		final Object aBound = getValue((Literal) theFacet.getValue());
		if (theFacet.getFacet().equals(Facets.PATTERN)) {
			// The facet's value, as text, is used as a Java regular expression that must match the
			// whole lexical form, so only literal values can satisfy a pattern.
			return theValue instanceof Literal && ((Literal) theValue).getLexicalValue().matches(lexical(aBound));
		}
		if (theFacet.getFacet().equals(Facets.LENGTH) || theFacet.getFacet().equals(Facets.MIN_LENGTH) || theFacet.getFacet().equals(Facets.MAX_LENGTH)) {
			if (!(theValue instanceof Literal) || !(aBound instanceof BigInteger)) {
				return false;
			}
			// Length is counted in UTF-16 chars of the lexical form, e.g. "abc" against maxLength
			// 2 compares 3 with 2, gives 1 and fails.
			final int aCompare = BigInteger.valueOf(((Literal) theValue).getLexicalValue().length()).compareTo((BigInteger) aBound);
			return theFacet.getFacet().equals(Facets.LENGTH) ? aCompare == 0 : theFacet.getFacet().equals(Facets.MIN_LENGTH) ? aCompare >= 0 : aCompare <= 0;
		}
		// Bound facets need values that compare can order; incomparable kinds, such as a Boolean
		// against a numeric bound, fail.
		final Integer aCompare = compare(theValue, aBound);
		if (aCompare == null) {
			return false;
		}
		else if (theFacet.getFacet().equals(Facets.MIN_INCLUSIVE)) {
			return aCompare >= 0;
		}
		else if (theFacet.getFacet().equals(Facets.MIN_EXCLUSIVE)) {
			return aCompare > 0;
		}
		else if (theFacet.getFacet().equals(Facets.MAX_INCLUSIVE)) {
			return aCompare <= 0;
		}
		else if (theFacet.getFacet().equals(Facets.MAX_EXCLUSIVE)) {
			return aCompare < 0;
		}
		// Unknown facets reject the value.
		return false;
	}

	private static String lexical(final Object theValue) {
		// Literal values supply their lexical form; other values supply their string form.
		return theValue instanceof Literal ? ((Literal) theValue).getLexicalValue() : String.valueOf(theValue);
	}

	private static boolean equal(final Object theValue1, final Object theValue2) {
		final Integer aCompare = compare(theValue1, theValue2);
		// Values that compare cannot order fall back to equals, e.g. two Duration values.
		return aCompare != null ? aCompare == 0 : theValue1.equals(theValue2);
	}

	/**
	 * Compares numbers by value, whatever their kind, and dates and strings among themselves; null when the values
	 * are not comparable.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Integer compare(final Object theValue1, final Object theValue2) {
		// If either number is a Float or Double, both become doubles, so Float 0.5 and BigDecimal
		// 0.5 compare as 0. Otherwise both are parsed from their strings as BigDecimal, so
		// BigInteger 2 and BigDecimal 2.00 compare as 0.
		if (theValue1 instanceof Number && theValue2 instanceof Number) {
			if (theValue1 instanceof Double || theValue1 instanceof Float || theValue2 instanceof Double || theValue2 instanceof Float) {
				return Double.compare(((Number) theValue1).doubleValue(), ((Number) theValue2).doubleValue());
			}
			return new BigDecimal(theValue1.toString()).compareTo(new BigDecimal(theValue2.toString()));
		}
		else if (theValue1 instanceof XMLGregorianCalendar && theValue2 instanceof XMLGregorianCalendar) {
			final int aCompare = ((XMLGregorianCalendar) theValue1).compare((XMLGregorianCalendar) theValue2);
			// Calendars are only partly ordered, e.g. with and without a time zone; the
			// INDETERMINATE result becomes null, meaning not comparable.
			return aCompare == javax.xml.datatype.DatatypeConstants.INDETERMINATE ? null : aCompare;
		}
		else if (theValue1 instanceof Literal && theValue2 instanceof Literal) {
			// Equal literals give 0; others are ordered by their lexical forms alone, ignoring
			// datatype and language.
			return ((Literal) theValue1).equals(theValue2) ? Integer.valueOf(0)
			                                              : Integer.valueOf(((Literal) theValue1).getLexicalValue().compareTo(((Literal) theValue2).getLexicalValue()));
		}
		else if (theValue1 instanceof Comparable && theValue1.getClass().equals(theValue2.getClass())) {
			// Any other Comparable is compared only with a value of exactly the same class, e.g.
			// two Booleans.
			return ((Comparable) theValue1).compareTo(theValue2);
		}
		return null;
	}
}
