/*
 * Rebuilds a server failure on the client from its message and printed stack trace. Each line that
 * matches the frame pattern becomes a StackTraceElement on a ServerException, so the server's
 * frames show up in client logs.
 */
package com.selrobex.drasator.protocols.http.client;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The failure of the server, read back on the client side from the text of its stack trace (when the exception
 * class itself is not available to deserialize).
 */
final class StackTrace {

	/**
	 * A frame of a printed stack trace: <code>at pkg.Class.method(File.java:12)</code>.
	 */
	private static final Pattern FRAME = Pattern.compile("^\\s*at\\s+(.+)\\.([^.(]+)\\((?:([^:)]+)(?::(\\d+))?)?\\)\\s*$");

	/**
	 * Always throws; the class holds only static helpers.
	 */
	private StackTrace() {
		throw new AssertionError();
	}

	/**
	 * An exception with the given message whose stack trace is the one printed in the given text; frames that do
	 * not parse are skipped.
	 */
	static Throwable withStackTrace(final String theMessage, final String theStackTrace) {
		// The result is always a ServerException, whatever the server's exception class was.
		final Throwable aThrowable = new ServerException(theMessage);

		final List<StackTraceElement> aFrames = new ArrayList<>();
		// A null trace gives an exception with an empty stack trace.
		if (theStackTrace != null) {
			// Splits on both \n and \r\n line ends. Lines such as "Caused by:" or "... 3 more" do
			// not match and are skipped.
			for (String aLine : theStackTrace.split("\\r?\\n")) {
				final Matcher aMatcher = FRAME.matcher(aLine);
				if (aMatcher.matches()) {
					final String aFile = aMatcher.group(3);
					final String aLineNo = aMatcher.group(4);
					aFrames.add(new StackTraceElement(aMatcher.group(1), aMatcher.group(2),
					                                  aFile == null || aFile.equals("Native Method") || aFile.equals("Unknown Source") ? null : aFile,
					                                  aLineNo == null ? (aFile != null && aFile.equals("Native Method") ? -2 : -1) : Integer.parseInt(aLineNo)));
				}
			}
		}

		// Replaces the stack trace captured at construction, which would show only client frames,
		// with the parsed server frames.
		aThrowable.setStackTrace(aFrames.toArray(new StackTraceElement[0]));
		return aThrowable;
	}

	/**
	 * A failure that happened on the server.
	 */
	static final class ServerException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		ServerException(final String theMessage) {
			super(theMessage);
		}
	}
}
