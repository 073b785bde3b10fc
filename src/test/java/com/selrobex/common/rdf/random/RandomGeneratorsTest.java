/*
 * Runs the main methods of the two random generators with standard output captured. The statement
 * output is parsed back as TriG, and the value output is counted line by line.
 */
package com.selrobex.common.rdf.random;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.drasator.stark.Statement;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;

public class RandomGeneratorsTest {

	/**
	 * Swaps standard output only while the runnable runs, and restores it in the finally block
	 * even if the runnable throws. The print stream flushes automatically, so the buffer holds
	 * everything printed.
	 */
	private static String runMain(final Runnable theMain) {
		final PrintStream aOut = System.out;
		final ByteArrayOutputStream aBuffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(aBuffer, true, StandardCharsets.UTF_8));
		try {
			theMain.run();
		}
		finally {
			System.setOut(aOut);
		}
		return aBuffer.toString(StandardCharsets.UTF_8);
	}

	@Test
	public void statementGeneratorMainWritesTrigOfOneGraph() throws Exception {
		final String aTrig = runMain(() -> RandomStatementGenerator.main(new String[0]));

		// If the output is not valid TriG, parsing fails the test.
		final Set<Statement> aStatements = RDFParsers.read(new ByteArrayInputStream(aTrig.getBytes(StandardCharsets.UTF_8)), RDFFormats.TRIG);
		// There must be more than one statement and at most 100.
		assertTrue(aStatements.size() > 1 && aStatements.size() <= 100, "statements: " + aStatements.size());
		// All statements share one context, so the output is a single graph.
		assertEquals(1, aStatements.stream().map(Statement::context).collect(Collectors.toSet()).size());
		// Either the Turtle form or the SPARQL form of the prefix declaration is accepted.
		assertTrue(aTrig.contains("@prefix a:") || aTrig.contains("PREFIX a:"), aTrig);
	}

	@Test
	public void valueGeneratorMainPrintsOneValuePerLine() {
		final String aValues = runMain(() -> RandomValueGenerator.main(new String[0]));

		// The pattern splits on \n with an optional \r before it; split drops a trailing empty
		// piece, so 100 lines give exactly 100 entries.
		assertEquals(100, aValues.split("\r?\n").length);
	}
}
