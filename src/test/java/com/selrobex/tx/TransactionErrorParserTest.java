/*
 * Checks that the parser maps transaction exceptions to its error codes and back. parse gives the
 * code for an exception, parseCode reads a code from its formatted string, and errorFor rebuilds
 * an exception of the matching type with the given message. Anything the parser does not know
 * yields an empty Optional, which leaves it to another parser.
 */
package com.selrobex.tx;

import com.drasator.ErrorCode;
import com.selrobex.tx.api.FatalException;
import com.selrobex.tx.api.HeuristicMixedException;
import com.selrobex.tx.api.HeuristicRollbackException;

import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

/**
 * Transaction failures sent as error codes and rebuilt on the other side.
 */
class TransactionErrorParserTest {

	@Test
	void errorCodesRoundTrip() {
		TransactionErrorParser aParser = new TransactionErrorParser();

		ErrorCode aCode = aParser.parse(new HeuristicMixedException("partly committed")).orElseThrow();
		assertEquals(TransactionErrorParser.TransactionErrorCode.HEURISTIC_MIXED_EXCEPTION, aCode);
		assertEquals("TX", aCode.getCategory());
		assertEquals(ErrorCode.Severity.OPERATION_FAILURE, aCode.getSeverity());

		// the formatted code names the same code, and the code rebuilds the same kind of exception
		assertEquals(Optional.of(aCode), aParser.parseCode(aCode.getFormattedString()));
		Throwable aRebuilt = aParser.errorFor(aCode, "partly committed").orElseThrow();
		assertInstanceOf(HeuristicMixedException.class, aRebuilt);
		assertEquals("partly committed", aRebuilt.getMessage());

		assertEquals(TransactionErrorParser.TransactionErrorCode.HEURISTIC_ROLLBACK, aParser.parse(new HeuristicRollbackException("x")).orElseThrow());
		assertEquals(TransactionErrorParser.TransactionErrorCode.FATAL_TRANSACTION_EXCEPTION, aParser.parse(new FatalException("x")).orElseThrow());

		// other exceptions and other parsers' codes are not this parser's
		assertFalse(aParser.parse(new IllegalStateException()).isPresent());
		assertFalse(aParser.parseCode("0D0DE1").isPresent());
		// a code of its prefix that it does not list is left to another parser
		assertFalse(aParser.parseCode("TXZZZ1").isPresent());
	}
}
