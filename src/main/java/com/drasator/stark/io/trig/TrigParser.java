package com.drasator.stark.io.trig;

import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.turtle.TurtleParser;
import com.drasator.stark.io.turtle.TurtleParserContext;
import com.drasator.stark.io.turtle.TurtleUtil;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * A Trig parser.
 */
public class TrigParser extends TurtleParser {
	
	@Override
	@Nonnull
	public RDFFormat format() {
		return RDFFormats.TRIG;
	}
	
	/**
	 * Reads at most 8 characters and stops before whitespace or EOF, then tries the word as a
	 * directive. If it is not one, the whole partial word is pushed back, so parseGraph sees the
	 * input unchanged.
	 */
	@Override
	protected void parseStatement(@Nonnull TurtleParserContext theContext) throws IOException {
		// We have to read an entire WORD to determine whether or not we are beginning a directive.
		// The quickest way to do this is to just read 8 characters (the longest base directive we can have) and then compare
		// We exit out of the loop when we encounter whitespace or EOF
		StringBuilder sb = new StringBuilder(8);

		int codePoint;

		do {
			codePoint = theContext.readCodePoint();

			// Whitespace or EOF ends the word
			if (codePoint == -1 || TurtleUtil.isWhitespace(codePoint)) {
				theContext.unread(codePoint);
				break;
			}

			sb.append((char)codePoint);
		} while (sb.length() < 8);

		String directive = sb.toString();

		if (parseDirective(theContext, directive)) {
			skipWSC(theContext);
		}
		else {
			// Otherwise, put the partial keyword back and continue on
			theContext.unread(directive);
			parseGraph(theContext, false);
		}
	}

	@Override
	protected boolean parseDirective(TurtleParserContext theContext, String directive) throws IOException {
		// A word of exactly "GRAPH:" is a prefixed name with prefix GRAPH, not the keyword. It is
		// pushed back whole and read as a graph name, which must then be followed by '{'.
		if (directive.length() == 6 && directive.substring(0, 5).equalsIgnoreCase("GRAPH") && directive.substring(5, 6).equals(":")) {
			// If somebody writes
			//   GRAPH:
			// just unread and parse the graph
			theContext.unread(directive);
			parseGraph(theContext, true);
			return true;
		}
		else if (directive.length() == 5 && directive.substring(0, 5).equalsIgnoreCase("GRAPH")) {
			skipWSC(theContext);
			parseGraph(theContext, true);
			return true;
		}
		else {
			return super.parseDirective(theContext, directive);
		}
	}

	protected void parseGraph(@Nonnull TurtleParserContext theContext, boolean theGraphKeywordWasUsed) throws IOException {
		// Since turtle's syntax means this is potentially either a graph, or a
		// triple, we need to peek ahead
		int ch = theContext.readCodePoint();
		int next = theContext.peekCodePoint();

		Resource contextOrSubject = null;
		boolean foundContextOrSubject = false;

		// [] can either represent an anonymous
		// blank node graph name or a blank node subject!
		if (ch == '[') {
			// Whitespace is allowed between the brackets, so "[ ]" also gives an anonymous blank
			// node.
			skipWSC(theContext);

			next = theContext.readCodePoint();
			if (next == ']') {
				contextOrSubject = theContext.createBNode();
				foundContextOrSubject = true;
				skipWSC(theContext);
			}
			else {
				theContext.unread(next);
				theContext.unread(ch);
			}

			// This is either the character after "[]" or '[' again when the brackets held a
			// property list. The second case falls through to parseTriples below.
			ch = theContext.readCodePoint();
		}
		// IRIs and prefixed names can be either a graph name or a subject
		else if ((ch == '<' && next != '<')
				 || TurtleUtil.isPrefixStartChar(ch)
				 || (ch == ':' && next != '-')
				 || (ch == '_' && next == ':')) {
 			// Turtle Spec: '<' | '_' | PN_PREFIX
			theContext.unread(ch);

			Value value = parseValue(theContext);

			// A literal can be neither a graph name nor a subject.
			if (value instanceof Resource == false) {
				throw theContext.error("Illegal graph name: " + value);
			}

			contextOrSubject = (Resource)value;
			foundContextOrSubject = true;

			skipWSC(theContext);
			ch = theContext.readCodePoint();
		}
		// No graph name: default graph
		else {
			// Nothing that can name a graph was found, so the GRAPH keyword cannot be used here.
			if (theGraphKeywordWasUsed) {
				throw theContext.error("GRAPH is not used with the default graph");
			}

			// The current context has changed, so we need to indicate that
			theContext.mContext = Values.DEFAULT_GRAPH;
		}

		if (ch == '{')
		{
			// The current context has changed, so we need to indicate that
			theContext.mContext = contextOrSubject;

			// skipWSC returns the next character without consuming it. An empty block "{}" parses
			// no triples and leaves '}' for the final read.
			ch = skipWSC(theContext);
			if (ch != '}') {
				parseTriples(theContext);

				ch = skipWSC(theContext);
				// Triples are separated by '.', and a '.' just before '}' is accepted.
				while (ch == '.') {
					// consume the .
					theContext.readCodePoint();

					ch = skipWSC(theContext);
					if (ch == '}') {
						break; // end of the graph block
					}

					parseTriples(theContext);
					ch = skipWSC(theContext);
				}

				// The '}' is only checked here; the read at the end of the method consumes it.
				theContext.verifyCharacterOrFail(ch, "}");

				theContext.resetStatement();
			}
		}
		else {
			if (theGraphKeywordWasUsed) {
				throw theContext.error("GRAPH keyword requires {}");
			}

			theContext.mContext = Values.DEFAULT_GRAPH;

			// The element we parsed was a subject... since this we aren't actually trying to parse a graph,
			// then we need to start parsing as if this were the start of a subject
			if (foundContextOrSubject) {
				// The name read above was a subject, so only its predicate-object list is left to
				// parse.
				theContext.mSubject = contextOrSubject;
				theContext.unread(ch);
				parsePredicateObjectList(theContext);
			}
			else {
				theContext.unread(ch);
				parseTriples(theContext);
			}
		}

		// consume the closing '}' or the last '.'
		theContext.readCodePoint();
	}

	@Override
	protected void parseTriples(@Nonnull TurtleParserContext theContext) throws IOException {
		/*
			1  	tripleblock ::= triples ('.' tripleblock?)?
			2  	triples ::= subject predicateobjectlist
			            | blanknodepropertylist predicateobjectlist?
		 */
		int ch = theContext.readCodePoint();
		int next = theContext.peekCodePoint();

		if (ch == '[') {
			// [  predicateobjectlist ]  predicateobjectlist?

			skipWSC(theContext);

			ch = theContext.peekCodePoint();
			if (ch == ']') {
				// ] predicates
				ch = theContext.readCodePoint();

				theContext.mSubject = theContext.createBNode();

				skipWSC(theContext);

				parsePredicateObjectList(theContext);
			}
			else {
				theContext.unread('['); // handled by parseImplicitBlank
				theContext.mSubject = parseImplicitBlank(theContext);
			}

			// Check to see if we are at the end of the triple... if we are,
			// we're done here.
			skipWSC(theContext);
			// A blank node property list can stand alone, as in "[ :p :o ] .", so predicates are
			// parsed only when '.' or '}' does not come next.
			ch = theContext.peekCodePoint();
			if (ch != '.' && ch != '}') {
				parsePredicateObjectList(theContext);
			}
		}
		else if (ch == '<' && next == '<') {
			// embedded triple as subject
			theContext.unread(ch);

			theContext.mSubject = parseEmbeddedTriple(theContext);

			skipWSC(theContext);
			parsePredicateObjectList(theContext);
		}
		else {
			// subject predicateobjectlist

			theContext.unread(ch);

			parseSubject(theContext);
			skipWSC(theContext);
			parsePredicateObjectList(theContext);
		}

		// mContext is restored after resetStatement, so later triples in the same graph block keep
		// their graph.
		Resource aContext = theContext.mContext;
		theContext.resetStatement();
		theContext.mContext = aContext;
	}
}
