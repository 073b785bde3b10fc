/*
 * Checks the in-memory value model with no I/O. It covers literals of every XML Schema datatype,
 * conversion of labels to Java numbers, booleans and calendars, label validity and normalization,
 * and value-based equality with matching hash codes. It also covers IRIs split into namespace and
 * local name, blank nodes, statements with contexts and pattern matching, and the prefix table.
 * Values are built through the Values factory and read through static helpers on Literal,
 * Statements, Value and XMLDatatypes.
 */
package com.drasator.stark;

import com.drasator.stark.impl.NamespacesImpl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;

import javax.xml.datatype.DatatypeConstants;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Values, literals of the XML datatypes and namespaces are built in memory.
 */
class ValuesTest {

    @Test
    void literalsOfEachXMLDatatype() {
        // Each constant must map back from its IRI to the same constant and tag literals with
        // itself. UDF is checked below with a custom IRI.
        for (Datatype aDatatype : Datatype.values()) {
            if (aDatatype != Datatype.UDF && aDatatype != Datatype.LANG_STRING) {
                assertSame(aDatatype, Datatype.of(aDatatype.iri()));
                // The constant's name is the failure message, so a failing run names the datatype.
                assertSame(aDatatype, Values.literal("x", aDatatype.iri()).datatype(), aDatatype.name());
            }
        }

        assertEquals(42, Literal.intValue(Values.literal("42", Datatype.INT)));
        // A value past the long range must come back as an exact BigInteger.
        assertEquals(new BigInteger("123456789012345678901234567890"), Literal.integerValue(Values.literal("123456789012345678901234567890", Datatype.INTEGER)));
        // BigDecimal equality compares scale, so the label 1.50 must keep scale 2 here, though as
        // literals 1.50 and 1.5 are equal below.
        assertEquals(new BigDecimal("1.50"), Literal.decimalValue(Values.literal("1.50", Datatype.DECIMAL)));
        assertEquals(1500.0, Literal.doubleValue(Values.literal("1.5E3", Datatype.DOUBLE)));
        // The lexical form 1 is a true boolean.
        assertTrue(Literal.booleanValue(Values.literal("1", Datatype.BOOLEAN)));
        assertEquals(2024, Literal.calendarValue(Values.literal("2024-02-29", Datatype.DATE)).getYear());
        // A date literal yields a calendar of schema type date, not dateTime.
        assertEquals(DatatypeConstants.DATE, Literal.calendarValue(Values.literal("2024-02-29", Datatype.DATE)).getXMLSchemaType());
        // A one-hour duration has only a time part, so the literal gets the dayTime duration
        // datatype.
        assertEquals(Datatype.DURATION_DAYTIME, Values.literal(Values.DATATYPE_FACTORY.newDuration("PT1H")).datatype());

        // equal by value within an implementation, by label across them
        assertEquals(Values.literal("05", Datatype.INT), Values.literal(5));
        assertEquals("\"chat\"@fr", Values.literal("chat", "fr").toString());
        // toString writes the label in quotes, then ^^ and the datatype IRI in angle brackets; a
        // language literal uses @ and its tag instead.
        assertEquals("\"5\"^^<http://www.w3.org/2001/XMLSchema#int>", Values.literal(5).toString());

        // a label that is not valid for its datatype is kept as it is, and is not valid
        final Literal aInvalid = Values.literal("abc", Datatype.INT);
        assertEquals("abc", aInvalid.label());
        assertFalse(Values.isValid(aInvalid));
        // Conversion does not check validity, so the bad label reaches number parsing and throws
        // there.
        assertThrows(NumberFormatException.class, () -> Literal.intValue(aInvalid));
        assertTrue(Values.isValid(Values.literal("-3", Datatype.NEGATIVE_INTEGER)));
        // 3 is a valid integer but not below zero.
        assertFalse(Values.isValid(Values.literal("3", Datatype.NEGATIVE_INTEGER)));
        // An IRI containing a space can be built, but it is reported as not valid.
        assertFalse(Values.isValid(Values.iri("urn:ex:has space")));

        // a user defined datatype keeps its IRI
        final Literal aCustom = Values.literal("x", Values.iri("urn:ex:dt"));
        assertSame(Datatype.UDF, aCustom.datatype());
        assertEquals(Values.iri("urn:ex:dt"), aCustom.datatypeIRI());

        // Double is normalized to one leading digit and an exponent, so 1000.0 becomes 1.0E3.
        assertEquals("1.0E3", XMLDatatypes.normalize("1000.0", Datatype.DOUBLE));
        // The sign, the leading zero and the trailing zero are all dropped.
        assertEquals("1.5", XMLDatatypes.normalize("+01.50", Datatype.DECIMAL));
        // Boolean 1 is normalized to true.
        assertEquals("true", XMLDatatypes.normalize("1", Datatype.BOOLEAN));
    }

    @Test
    void equalLiteralsHashAlike() {
        // Each inner list holds literals that must equal the first and share its hash code. The
        // cases are leading zeros and a plus sign, labels against Java numbers, trailing decimal
        // zeros, and dateTimes at the same instant in different offsets: 10:00 at +02:00 is 08:00
        // in UTC, with or without milliseconds.
        final List<List<Literal>> aEqualLiterals = List.of(
                List.of(Values.literal("007", Datatype.INTEGER), Values.literal(7L, Datatype.INTEGER)),
                List.of(Values.literal("+123456789012345678901234567890", Datatype.INTEGER), Values.literal(new BigInteger("123456789012345678901234567890"))),
                List.of(Values.literal(BigInteger.valueOf(5)), Values.literal("5", Datatype.INTEGER)),
                List.of(Values.literal("1.50", Datatype.DECIMAL), Values.literal(new BigDecimal("1.5")), Values.literal("1.5", Datatype.DECIMAL)),
                List.of(Values.literal("2024-01-02T10:00:00+02:00", Datatype.DATETIME), Values.literal("2024-01-02T08:00:00.000Z", Datatype.DATETIME),
                        Values.literal("2024-01-02T08:00:00Z", Datatype.DATETIME)));
        for (List<Literal> aLiterals : aEqualLiterals) {
            for (Literal aLiteral : aLiterals) {
                assertEquals(aLiterals.get(0), aLiteral);
                // Equal literals with different hash codes would be missed by hash set and map
                // lookups; the literal's text is the failure message.
                assertEquals(aLiterals.get(0).hashCode(), aLiteral.hashCode(), aLiteral.toString());
            }
        }
    }

    @Test
    void valuesAndStatements() {
        final IRI aIRI = Values.iri("http://example.org/ns#name");
        // The namespace runs up to and includes the #, and the local name is what follows it.
        assertEquals("http://example.org/ns#", aIRI.namespace());
        assertEquals("name", aIRI.localName());
        // A string with no separator to split into namespace and local name is rejected.
        assertThrows(IllegalArgumentException.class, () -> Values.iri("noseparator"));
        assertEquals("_:b1", Values.bnode("b1").toString());
        // resource reads the _: prefix as a blank node with the label that follows.
        assertEquals(Values.bnode("b1"), Values.resource("_:b1"));

        final Statement aStmt = Values.statement(aIRI, aIRI, Values.literal("v"));
        // A statement built without a context is in the default graph.
        assertTrue(Values.isDefaultGraph(aStmt.context()));
        // The statement from applyContext carries the new graph as its context.
        assertEquals(Values.iri("urn:g"), Statements.applyContext(aStmt, Values.iri("urn:g")).context());
        // A null position in a pattern matches any value.
        assertTrue(Statements.matches(null, aIRI, null).test(aStmt));
        // a null context selects the default graph
        assertTrue(Statements.matches(null, aIRI, null, Values.iri("urn:g"), null).test(aStmt));
        assertTrue(Values.isVirtual(Values.iri("virtual://vg")));
        // lex gives the bare label, without quotes or datatype.
        assertEquals("v", Value.lex(aStmt.object()));
    }

    @Test
    void namespaces() {
        // The table starts as a copy of DEFAULT, so only the new prefix adds to its size, even
        // after ex is rebound.
        final NamespacesImpl aNamespaces = new NamespacesImpl(Namespaces.DEFAULT);
        aNamespaces.add("ex", "urn:ex:");
        assertEquals("urn:ex:", aNamespaces.iri("ex").get());
        // Lookup also works from namespace IRI to prefix.
        assertEquals("rdf", aNamespaces.prefix("http://www.w3.org/1999/02/22-rdf-syntax-ns#").get());
        // a prefix is bound once: adding it again rebinds it
        aNamespaces.add("ex", "urn:other:");
        assertEquals("urn:other:", aNamespaces.iri("ex").get());
        // offer returns false for a prefix that is already bound.
        assertFalse(aNamespaces.offer(Values.namespace("ex", "urn:third:")));
        assertEquals(Namespaces.DEFAULT.size() + 1, aNamespaces.size());
        assertTrue(Namespaces.EXTENDED.contains("owl"));
        // Namespaces order by prefix first: a comes before b even though its IRI sorts later.
        assertTrue(Values.namespace("a", "urn:z:").compareTo(Values.namespace("b", "urn:a:")) < 0);
    }
}
