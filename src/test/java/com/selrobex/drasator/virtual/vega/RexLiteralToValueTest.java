/*
 * Checks how RexLiteralToValue.rexLiteralToValue converts Calcite literals, built by a RexBuilder
 * over the default type system, into RDF values. Strings and booleans map directly, exact numbers
 * split on whether they are integral, dates and timestamps become xsd date and dateTime lexical
 * forms, and a SQL NULL gives null.
 */
package com.selrobex.drasator.virtual.vega;

import com.drasator.stark.Datatype;
import com.drasator.stark.Values;

import java.math.BigDecimal;

import org.apache.calcite.rel.type.RelDataTypeSystem;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.sql.type.SqlTypeFactoryImpl;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.DateString;
import org.apache.calcite.util.TimestampString;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class RexLiteralToValueTest {

	@Test
	void sqlConstantsOfAPushedFilterBecomeRdfValues() {
		RexBuilder aBuilder = new RexBuilder(new SqlTypeFactoryImpl(RelDataTypeSystem.DEFAULT));

		assertEquals(Values.literal("Alice"), RexLiteralToValue.rexLiteralToValue(aBuilder.makeLiteral("Alice")));
		assertEquals(Values.literal(true), RexLiteralToValue.rexLiteralToValue(aBuilder.makeLiteral(true)));
		// integral numbers are integers, others decimals
		assertEquals(Values.literal(new java.math.BigInteger("42")),
		             RexLiteralToValue.rexLiteralToValue(aBuilder.makeExactLiteral(new BigDecimal("42"))));
		assertEquals(Values.literal(new BigDecimal("4.25")),
		             RexLiteralToValue.rexLiteralToValue(aBuilder.makeExactLiteral(new BigDecimal("4.25"))));
		assertEquals(Values.literal("2020-02-29", Datatype.DATE),
		             RexLiteralToValue.rexLiteralToValue(aBuilder.makeDateLiteral(new DateString("2020-02-29"))));
		// Calcite's space between date and time becomes the T separator, and precision 0 leaves no
		// fractional seconds in the lexical form.
		assertEquals(Values.literal("2020-02-29T10:11:12", Datatype.DATETIME),
		             RexLiteralToValue.rexLiteralToValue(aBuilder.makeTimestampLiteral(new TimestampString("2020-02-29 10:11:12"), 0)));
		// A typed NULL maps to no value at all rather than to a literal, so callers must handle a
		// null result.
		assertNull(RexLiteralToValue.rexLiteralToValue(aBuilder.makeNullLiteral(aBuilder.getTypeFactory().createSqlType(SqlTypeName.INTEGER))));
	}
}
