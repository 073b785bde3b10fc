/*
 * Registers DrasatorErrorParser with ErrorCodes and checks the round trip an error makes as a
 * code: from an exception to its ErrorCode, from the code's formatted string back to the same
 * code, and from code and message back to an exception of the expected class. Errors no parser
 * knows map to UNKNOWN and come back as a plain DrasatorException, as does an unknown code string.
 */
package com.selrobex.drasator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CancellationException;

import com.drasator.ErrorCode;
import com.selrobex.drasator.server.ProcessNotFoundException;
import com.selrobex.drasator.server.ShutdownException;

import org.junit.jupiter.api.Test;

public class ErrorCodesTest {

	@Test
	public void errorsTravelAsCodes() {
		// Every parse call below depends on this registration, so it comes first.
		ErrorCodes.registerParser(new DrasatorErrorParser());

		// the code of an error is found through its root cause, and the error is rebuilt from the code and message
		final ErrorCode aCode = ErrorCodes.parseCode(new RuntimeException(ProcessNotFoundException.create("p1")));
		assertSame(DrasatorErrorParser.GenericErrorCode.PROCESS_NOT_FOUND, aCode);
		// assertSame: parsing the formatted string must yield the same enum constant, not an equal
		// copy.
		assertSame(aCode, ErrorCodes.parseCode(aCode.getFormattedString()));
		final Throwable aError = ErrorCodes.parseToThrowable(aCode, "Process 'p1' not found.");
		assertTrue(aError instanceof ProcessNotFoundException);
		assertEquals("Process 'p1' not found.", aError.getMessage());

		assertSame(DrasatorErrorParser.GenericErrorCode.SHUTTING_DOWN, ErrorCodes.parseCode(new ShutdownException("going down")));
		// A shutdown is of FATAL severity, as well as mapping to SHUTTING_DOWN.
		assertEquals(ErrorCode.Severity.FATAL, DrasatorErrorParser.GenericErrorCode.SHUTTING_DOWN.getSeverity());
		assertTrue(ErrorCodes.parseToThrowable(DrasatorErrorParser.GenericErrorCode.PROCESS_CANCELLED, "stop") instanceof CancellationException);
		// a conflict between two actions on a database comes back as that conflict
		final ErrorCode aConflict = ErrorCodes.parseCode(DatabaseActionConflictException.dropConflict("db1", null));
		assertTrue(ErrorCodes.parseToThrowable(aConflict, "conflict") instanceof DatabaseActionConflictException);

		// an error no parser knows is unknown, and comes back as a plain DrasatorException
		final ErrorCode aUnknown = ErrorCodes.parseCode(new IllegalStateException("odd"));
		assertSame(DrasatorErrorParser.GenericErrorCode.UNKNOWN, aUnknown);
		assertSame(DrasatorException.class, ErrorCodes.parseToThrowable(aUnknown, "odd").getClass());
		// An unknown code string gives UNKNOWN instead of throwing.
		assertSame(DrasatorErrorParser.GenericErrorCode.UNKNOWN, ErrorCodes.parseCode("XX999"));
	}
}
