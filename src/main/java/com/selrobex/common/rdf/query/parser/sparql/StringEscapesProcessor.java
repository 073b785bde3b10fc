/*
 * Decodes the SPARQL escapes in every string node of a parsed query's syntax tree. process passes
 * the container an anonymous visitor. For each ASTString, that visitor stores the result of
 * unescape in the node and then lets the base visitor carry on. unescape copies the text between
 * backslashes in chunks and throws MalformedQuery when an escape is malformed.
 */
package com.selrobex.common.rdf.query.parser.sparql;

import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOperationContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTString;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.drasator.stark.query.MalformedQuery;

/**
 * Replaces the escape sequences of the strings of a syntax tree (\t, \n, \", \\uXXXX, ...) by the
 * characters they stand for. The parser keeps strings as they are written between the quotes.
 */
public final class StringEscapesProcessor {

	private StringEscapesProcessor() {
		throw new AssertionError();
	}

	public static void process(final ASTOperationContainer theContainer) throws MalformedQuery {
		theContainer.jjtAccept(new AbstractASTVisitor() {
			@Override
			public Object visit(final ASTString node, final Object data) throws VisitorException {
				// The value is replaced in place, so a tree must go through this only once. A
				// second pass would decode again: an escaped backslash followed by n would turn
				// into a newline.
				node.setValue(unescape(node.getValue()));
				return super.visit(node, data);
			}
		}, null);
	}

	/**
	 * Decodes the escapes of a SPARQL string (ECHAR and UCHAR of the SPARQL grammar).
	 */
	static String unescape(final String theValue) throws MalformedQuery {
		// A string with no backslash comes back as the same instance, and no builder is made.
		int aBackslash = theValue.indexOf('\\');
		if (aBackslash == -1) {
			return theValue;
		}

		final int aLength = theValue.length();
		// The output is never longer than the input, because every escape of two or more chars
		// yields at most two chars.
		final StringBuilder aBuilder = new StringBuilder(aLength);
		int aStart = 0;

		while (aBackslash != -1) {
			aBuilder.append(theValue, aStart, aBackslash);

			// A backslash that is the last char of the value has nothing after it to decode.
			if (aBackslash + 1 >= aLength) {
				throw new MalformedQuery("Unescaped backslash in: " + theValue);
			}

			final char aChar = theValue.charAt(aBackslash + 1);
			switch (aChar) {
				case 't': aBuilder.append('\t'); aStart = aBackslash + 2; break;
				case 'b': aBuilder.append('\b'); aStart = aBackslash + 2; break;
				case 'n': aBuilder.append('\n'); aStart = aBackslash + 2; break;
				case 'r': aBuilder.append('\r'); aStart = aBackslash + 2; break;
				case 'f': aBuilder.append('\f'); aStart = aBackslash + 2; break;
				case '"': aBuilder.append('"'); aStart = aBackslash + 2; break;
				case '\'': aBuilder.append('\''); aStart = aBackslash + 2; break;
				case '\\': aBuilder.append('\\'); aStart = aBackslash + 2; break;
				case 'u':
				case 'U': {
					final int aDigits = aChar == 'u' ? 4 : 8;
					// For example, a backslash, u, 1, 2 is four chars, and 0 + 2 + 4 = 6 > 4. The
					// escape is rejected here, before substring could run past the end.
					if (aBackslash + 2 + aDigits > aLength) {
						throw new MalformedQuery("Incomplete unicode escape in: " + theValue);
					}
					final String aHex = theValue.substring(aBackslash + 2, aBackslash + 2 + aDigits);
					try {
						// Eight hex digits above the int range make parseInt throw
						// NumberFormatException. A value past the Unicode range makes
						// appendCodePoint throw IllegalArgumentException. The catch below handles
						// both.
						aBuilder.appendCodePoint(Integer.parseInt(aHex, 16));
					}
					catch (IllegalArgumentException e) {
						throw new MalformedQuery("Illegal unicode escape \\" + aChar + aHex + " in: " + theValue, e);
					}
					aStart = aBackslash + 2 + aDigits;
					break;
				}
				default:
					throw new MalformedQuery("Unknown escape \\" + aChar + " in: " + theValue);
			}

			// The search starts at aStart, after the chars just consumed, so the second backslash
			// of an escaped backslash is never read as the start of a new escape.
			aBackslash = theValue.indexOf('\\', aStart);
		}

		aBuilder.append(theValue, aStart, aLength);
		return aBuilder.toString();
	}
}
