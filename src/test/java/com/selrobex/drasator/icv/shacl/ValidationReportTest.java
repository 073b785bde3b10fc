/*
 * Builds three ValidationResult objects and writes them with ValidationResultWriter as the
 * statements of a SHACL report. It checks how the report header is laid out, then reads the
 * statements back with ValidationResultReader and expects an equal list. The results differ in
 * which optional fields are set, so absent fields must also survive the round trip. The test also
 * writes an empty report that must conform and hold no results. Finally it reads a report with its
 * header cut off, which must fail.
 */
package com.selrobex.drasator.icv.shacl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;

import java.util.List;

import org.junit.jupiter.api.Test;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * SHACL validation reports as the server writes them and the client reads them: the results of violations of
 * several constraint kinds, with their paths, values, messages and severities, and a conforming report.
 */
class ValidationReportTest {

	private static final String EX = "urn:ex:";

	private static IRI ex(final String theName) {
		return Values.iri(EX + theName);
	}

	/**
	 * The writer is drained into a list; try-with-resources closes the writer and, with it, the
	 * wrapped iterator of results.
	 */
	private static List<Statement> write(final List<ValidationResult> theResults) {
		try (ValidationResultWriter aWriter = new ValidationResultWriter(CloseableIterator.toCloseable(theResults.iterator()))) {
			return Lists.newArrayList(aWriter);
		}
	}

	private static List<ValidationResult> read(final List<Statement> theReport) {
		// Reading is lazy through the iterator, so Lists.newArrayList is where any parse error
		// surfaces, inside this try block.
		try (ValidationResultReader aReader = new ValidationResultReader(CloseableIterator.toCloseable(theReport.iterator()))) {
			return Lists.newArrayList(aReader);
		}
	}

	@Test
	void reportsWrittenAndRead() {
		// The first result has a constraint and a message but no value node. The second has a
		// value node, a sequence path of an inverse and a predicate, and Warning severity. The
		// third has no path at all.
		final List<ValidationResult> aResults = ImmutableList.of(
			ValidationResult.builder().focusNode(ex("alice")).shape(ex("PersonShape")).constraint(ex("PersonShape"))
			                .component(SHACL.MinCountConstraintComponent).path(PropertyPaths.predicate(ex("name")))
			                .severity(SHACL.Violation).message(Values.literal("Less than 1 values")).build(),
			ValidationResult.builder().focusNode(ex("bob")).shape(ex("PersonShape")).component(SHACL.ClassConstraintComponent)
			                .path(PropertyPaths.sequence(PropertyPaths.inverse(PropertyPaths.predicate(ex("knows"))), PropertyPaths.predicate(ex("name"))))
			                .valueNode(Values.literal("x")).severity(SHACL.Warning).build(),
			ValidationResult.builder().focusNode(ex("carol")).shape(ex("AdultShape")).component(SHACL.NotConstraintComponent)
			                .valueNode(ex("carol")).severity(SHACL.Violation).build());

		final List<Statement> aReport = write(aResults);
		// The first statement types the report node as sh:ValidationReport, and the second carries
		// the conformance flag, which is false because there are results.
		assertEquals(Values.statement(aReport.get(0).subject(), RDF.TYPE, SHACL.ValidationReport), aReport.get(0));
		assertEquals(Values.literal(false), aReport.get(1).object());
		// Equality on lists requires the reader to give the results back in the order they were
		// written.
		assertEquals(aResults, read(aReport));

		// no violation: the report conforms and holds no result
		final List<Statement> aConforming = write(ImmutableList.of());
		// With no results the report is just its two header statements, and the flag is true.
		assertEquals(2, aConforming.size());
		assertEquals(Values.literal(true), aConforming.get(1).object());
		assertFalse(read(aConforming).iterator().hasNext());

		// Dropping the type and conformance statements leaves result statements without a report,
		// which the reader rejects with DrasatorException.
		assertThrows(DrasatorException.class, () -> read(aReport.subList(2, aReport.size())));
	}
}
