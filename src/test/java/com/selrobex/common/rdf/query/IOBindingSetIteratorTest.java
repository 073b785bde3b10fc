/*
 * Checks that a failed background parse reaches the caller: a boolean result format is given empty
 * input, and hasNext must throw NoSuchElementException rather than block.
 */
package com.selrobex.common.rdf.query;

import com.drasator.stark.query.io.QueryResultFormats;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

/**
 * Failures of the background parse reach the reader of the iterator.
 */
class IOBindingSetIteratorTest {

	@Test
	void formatWithoutSelectParserFailsTheRead() {
		IOBindingSetIterator aIterator = new IOBindingSetIterator(new ByteArrayInputStream(new byte[0]), QueryResultFormats.XML_BOOLEAN);
		// The preemptive ten-second limit turns a hang into a test failure.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(NoSuchElementException.class, aIterator::hasNext));
		aIterator.close();
	}
}
