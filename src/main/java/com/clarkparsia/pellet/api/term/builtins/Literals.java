/*
 * Supplies the xsd:boolean TRUE and FALSE literals and converts literals to Java values. getValue
 * picks a conversion by the literal's datatype, using the INTEGERS and DATES groups to cover the
 * many integer and date types, and returns the Literal itself when no branch applies or parsing
 * fails. getBooleanValue builds on getValue for xsd:boolean, and FunctionAtomRewriter uses FALSE
 * for an empty enumeration.
 */
package com.clarkparsia.pellet.api.term.builtins;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.Literal;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;

import java.math.BigDecimal;
import java.math.BigInteger;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * <p>
 * Title: Literals
 * </p>
 * <p>
 * Description: Built-in literals and the Java values of literals
 * </p>
 */
public class Literals {

	private Literals() {}

	public static final Literal TRUE = TermFactory.literal("true", Datatypes.BOOLEAN);

	public static final Literal FALSE = TermFactory.literal("false", Datatypes.BOOLEAN);

	/**
	 * All of these are parsed the same way into BigInteger, whatever their declared bounds.
	 */
	private static final ImmutableSet<NamedDatatype> INTEGERS = ImmutableSet.of(Datatypes.INTEGER, Datatypes.NON_NEGATIVE_INTEGER,
	                                                                             Datatypes.NON_POSITIVE_INTEGER, Datatypes.POSITIVE_INTEGER,
	                                                                             Datatypes.NEGATIVE_INTEGER, Datatypes.LONG, Datatypes.INT,
	                                                                             Datatypes.SHORT, Datatypes.BYTE, Datatypes.UNSIGNED_LONG,
	                                                                             Datatypes.UNSIGNED_INT, Datatypes.UNSIGNED_SHORT,
	                                                                             Datatypes.UNSIGNED_BYTE);

	/**
	 * All of these are parsed through DatatypeFactory into an XMLGregorianCalendar.
	 */
	private static final ImmutableSet<NamedDatatype> DATES = ImmutableSet.of(Datatypes.DATE_TIME, Datatypes.DATE_TIME_STAMP, Datatypes.DATE,
	                                                                          Datatypes.TIME, Datatypes.G_YEAR, Datatypes.G_YEAR_MONTH,
	                                                                          Datatypes.G_MONTH, Datatypes.G_MONTH_DAY, Datatypes.G_DAY);

	/**
	 * The Java value of the literal: a Boolean, BigInteger, BigDecimal, Float, Double, XMLGregorianCalendar or
	 * Duration for the XML Schema types of those values, and the literal itself for any other datatype (strings,
	 * IRIs, language-tagged text). A lexical form that is not valid for its datatype gives the literal too.
	 */
	public static Object getValue(final LiteralValue theValue) {
		// Any LiteralValue that is not a Literal is returned unchanged.
		if (!(theValue instanceof Literal)) {
			return theValue;
		}
		final Literal theLiteral = (Literal) theValue;
		final NamedDatatype aDatatype = theLiteral.getDatatype();
		// Surrounding whitespace is trimmed first, so " 42 " as xsd:int gives 42.
		final String aLex = theLiteral.getLexicalValue().trim();
		try {
			if (Datatypes.BOOLEAN.equals(aDatatype)) {
				// The lexical forms 1 and 0 are accepted alongside true and false; any other form
				// falls through to the end and returns the literal.
				if (aLex.equals("true") || aLex.equals("1")) {
					return Boolean.TRUE;
				}
				else if (aLex.equals("false") || aLex.equals("0")) {
					return Boolean.FALSE;
				}
			}
			else if (INTEGERS.contains(aDatatype)) {
				// A leading plus sign is removed before parsing, so +42 gives BigInteger 42.
				return new BigInteger(aLex.startsWith("+") ? aLex.substring(1) : aLex);
			}
			else if (Datatypes.DECIMAL.equals(aDatatype)) {
				// BigDecimal keeps the scale of the lexical form, so 1.50 and 1.5 give values of
				// different scale.
				return new BigDecimal(aLex);
			}
			else if (Datatypes.FLOAT.equals(aDatatype)) {
				// INF is rewritten to Infinity so that -INF parses as negative infinity; NaN
				// parses as it stands.
				return Float.valueOf(aLex.replace("INF", "Infinity"));
			}
			else if (Datatypes.DOUBLE.equals(aDatatype)) {
				return Double.valueOf(aLex.replace("INF", "Infinity"));
			}
			else if (DATES.contains(aDatatype)) {
				// A factory is obtained on every call; DatatypeConfigurationException when none is
				// available and IllegalArgumentException for a bad lexical form are both caught
				// below.
				return DatatypeFactory.newInstance().newXMLGregorianCalendar(aLex);
			}
			else if (Datatypes.DURATION.equals(aDatatype) || Datatypes.DAY_TIME_DURATION.equals(aDatatype)
			         || Datatypes.YEAR_MONTH_DURATION.equals(aDatatype)) {
				return DatatypeFactory.newInstance().newDuration(aLex);
			}
		}
		catch (IllegalArgumentException | DatatypeConfigurationException e) {
			// not a valid lexical form for the datatype; the lexical form stands for the value
		}
		// Reached for unhandled datatypes, invalid lexical forms and booleans that are neither
		// true, false, 1 nor 0; NumberFormatException from the number parsers is an
		// IllegalArgumentException and lands here too.
		return theLiteral;
	}

	/**
	 * The boolean value of an xsd:boolean literal, or null for a variable or a literal of another datatype.
	 */
	public static Boolean getBooleanValue(final LiteralValue theValue) {
		if (theValue instanceof Literal && Datatypes.BOOLEAN.equals(((Literal) theValue).getDatatype())) {
			final Object aValue = getValue((Literal) theValue);
			// An xsd:boolean literal with a form such as yes comes back from getValue as the
			// Literal, so this gives null.
			return aValue instanceof Boolean ? (Boolean) aValue : null;
		}
		return null;
	}
}
