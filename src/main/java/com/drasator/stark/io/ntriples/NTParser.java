/*
 * Parses N-Triples text into statements, reading one code point at a time from an IOParserContext
 * and handing each complete triple to the context's handler. Every parse and skip method takes the
 * current, not yet processed code point and returns the next one, so the caller always holds one
 * code point of lookahead, and -1 marks end of input. The subject, predicate and object of the
 * triple in progress live in fields of the shared context, which parseTriple reports and then
 * resets once per line. A subject may also be an embedded triple between "<<" and ">>", parsed
 * recursively into the same fields. Bad lines either abort parsing or are logged and dropped,
 * depending on FAIL_ON_INVALID_LINES.
 */
package com.drasator.stark.io.ntriples;

import com.selrobex.common.base.Options;
import com.drasator.stark.Values;
import com.drasator.stark.io.IOParserContext;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RDFParser implementation that parses files in the <a
 * href="http://www.w3.org/TR/rdf-testcases/#ntriples">N-Triples</a> format. This is a line-based format that does not
 * allow abbreviations or relative URIs.
 */
public class NTParser implements RDFParser {

    protected static final Logger LOGGER = LoggerFactory.getLogger(NTParser.class);

    /**
     * Returns a {@link RDFFormats#NTRIPLES} RDFFormat.
     * @return {@link RDFFormats#NTRIPLES}
     */
    @Override
    public @Nonnull RDFFormat format() {
        return RDFFormats.NTRIPLES;
    }

    @Override
    public void parse(@Nonnull final InputStream theStream, @Nonnull final RDFHandler theRDFHandler, @Nonnull final Options theOptions) throws IOException {
        // The stream is decoded with the N-Triples charset and wrapped in a fresh context, so no
        // parse state carries over between calls.
        IOParserContext aContext = new IOParserContext(new InputStreamReader(theStream, RDFFormats.NTRIPLES.charset()), theRDFHandler, theOptions);
        parse(aContext);
    }

    public void parse(@Nonnull final IOParserContext theContext) throws IOException {
        // start() and end() bracket the whole document; end() runs only when the loop reaches end
        // of input without an exception.
        theContext.start();

        int c = theContext.readCodePoint();

        c = skipWhitespace(theContext, c);

        // Each pass consumes one full line: a comment, an empty line, or a triple together with
        // its line break.
        while (c != -1) {
            if (c == '#') {
                // Comment line
                c = skipLine(c, theContext);
            }
            else if (c == '\r' || c == '\n') {
                // Empty line, ignore
                c = skipLine(c, theContext);
            }
            else {
                c = parseTriple(theContext, c);
            }

            c = skipWhitespace(theContext, c);
        }

        theContext.end();
    }

    /**
     * @return The next character that hasn't been processed
     */
    private int parseTriple(@Nonnull final IOParserContext theContext, final int theChar) throws IOException {
        int c = theChar;

        // Set when a bad line was logged rather than thrown, so its partial triple is not
        // reported.
        boolean ignoredAnError = false;

        try {
            c = parseSubject(theContext, c);

            c = skipWhitespace(theContext, c);

            c = parsePredicate(theContext, c);

            c = skipWhitespace(theContext, c);

            c = parseObject(theContext, c);

            c = skipWhitespace(theContext, c);

            if (c == -1) {
                throw theContext.error("Unexpected end of file");
            }
            else if (c != '.') {
                throw theContext.error("Expected '.', found: " + new String(Character.toChars(c)));
            }

            // Here c is '.'; the check reads past it and returns the first code point after
            // trailing spaces, which must start a comment or end the line. For "<a> <b> <c> . #
            // note" it returns '#', and skipLine below discards the comment and the line break.
            c = assertLineTerminates(theContext);
        } catch(final InvalidRDF e) {
            // On an error, c still holds the code point returned by the last step that succeeded,
            // and skipLine below reads from there to the next line break, dropping the rest of the
            // bad line.
            if (theContext.is(ParserOptions.FAIL_ON_INVALID_LINES)) {
                throw e;
            } else {
                LOGGER.warn("Skipping triple: {}", e.getMessage());
                ignoredAnError = true;
            }
        }

        c = skipLine(c, theContext);

        if (!ignoredAnError) {
            theContext.reportStatement();
        }
        // The context is cleared after every line, reported or not, so values from a rejected
        // triple cannot leak into the next one.
        theContext.resetStatement();

        return c;
    }

    protected int parseSubject(@Nonnull final IOParserContext theContext, final int theChar) throws IOException {
        int c = theChar;

        // Peeked before anything is consumed, so "<<" can be told apart from an IRI opened by a
        // single '<'.
        final int peeked = theContext.peekCodePoint();
        StringBuilder sb = theContext.resetSB();

        // '<<' starts an embedded triple used as the subject
        if (c == '<' && peeked == '<') {
            // c already holds the first '<'; this consumes the second one.
            theContext.readCodePoint(); // throwaway one '<'

            c = theContext.readCodePoint(); // now the other throwaway one

            // The embedded triple is parsed into the same context fields and then stored as the
            // subject.
            c = parseEmbeddedTriple(theContext, c);

            c = skipWhitespace(theContext, c);
        }
        else if (c == '<') {
            // subject is an uri
            c = parseUriRef(theContext, c, sb);

            try {
                theContext.mSubject = Values.iri(NTriplesUtil.unescapeString(sb.toString()));
            }
            catch (final IllegalArgumentException theE) {
                throw theContext.error(theE.getMessage());
            }
        }
        else if (c == '_') {
            // subject is a bNode
            c = parseNodeID(theContext, c, sb);

            // The label text, without "_:", is handed to the context, which creates the blank
            // node.
            theContext.mSubject = theContext.createBNode(sb.toString());
        }
        else if (c == -1) {
            throw theContext.error("Unexpected end of file");
        }
        else {
            throw theContext.error("Expected '<' or '_', found: " + new String(Character.toChars(c)));
        }

        return c;
    }

    /**
     * Called with c already past "<<". The nested subject, predicate and object overwrite the
     * context fields, and currentStatement() captures them as the subject before the outer
     * parsePredicate and parseObject replace the predicate and object fields, so this capture has
     * to happen before those calls. Recursion through parseSubject lets embedded triples nest.
     */
    private int parseEmbeddedTriple(final IOParserContext theContext, int c) throws IOException {
        // We have already consumed the << and the first character of the next value
        c = skipWhitespace(theContext, c);

        try {
            c = parseSubject(theContext, c);
            c = skipWhitespace(theContext, c);
            c = parsePredicate(theContext, c);
            c = skipWhitespace(theContext, c);
            c = parseObject(theContext, c);
            c = skipWhitespace(theContext, c);
            // Together the two checks require the closing ">>": the first tests the current code
            // point against '>', the second requires a further '>' from the input.
            theContext.verifyCharacterOrFail(c, ">");
            c = theContext.verifyCharacterOrFail(">");

            if (c == -1) {
                throw theContext.error("Unexpected end of file");
            }
        } catch (final InvalidRDF e) {
            if (theContext.is(ParserOptions.FAIL_ON_INVALID_LINES)) {
                throw e;
            } else {
                throw e;
            }
        }

        theContext.mSubject = theContext.currentStatement();

        return theContext.readCodePoint();
    }

    protected int parsePredicate(@Nonnull final IOParserContext theContext, final int ch) throws IOException {
        int c = ch;
        final StringBuilder sb = theContext.resetSB();

        // Only an IRI can be a predicate; a blank node or literal in this position fails here.
        if (c == '<') {
            // predicate is an uri
            c = parseUriRef(theContext, c, sb);
            try {
                theContext.mPredicate = Values.iri(NTriplesUtil.unescapeString(sb.toString()));
            }
            catch (final IllegalArgumentException theE) {
                throw theContext.error(theE.getMessage());
            }
        }
        else if (c == -1) {
            throw theContext.error("Unexpected end of file");
        }
        else {
            throw theContext.error("Expected '<', found: " + new String(Character.toChars(c)));
        }

        return c;
    }

    protected int parseObject(@Nonnull final IOParserContext theContext, final int ch) throws IOException {
        int c = ch;
        final StringBuilder sb = theContext.resetSB();

        if (c == '<') {
            // Object is an uri
            c = parseUriRef(theContext, c, sb);

            try {
                theContext.mObject = Values.iri(NTriplesUtil.unescapeString(sb.toString()));
            }
            catch (final IllegalArgumentException e) {
                throw theContext.error(e.getMessage());
            }
        }
        else if (c == '_') {
            // Object is a bNode
            c = parseNodeID(theContext, c, sb);

            theContext.mObject = theContext.createBNode(sb.toString());
        }
        else if (c == '"') {
            // Object is a literal

            final StringBuilder lang = theContext.langBuffer();
            // Empty language or datatype buffers mean absence and become null below; parseLiteral
            // fills at most one of them, since it reads either "@" or "^^" after the closing
            // quote.
            final StringBuilder datatype = theContext.datatypeBuffer();
            c = parseLiteral(theContext, c, sb, lang, datatype);

            try {
                // The lexical form is unescaped here, while the datatype text goes to Values.iri
                // exactly as parseUriRef collected it.
                theContext.mObject = theContext.createLiteral(NTriplesUtil.unescapeString(sb.toString()),
                                                       lang.length() > 0 ? lang.toString() : null,
                                                       datatype.length() > 0 ? Values.iri(datatype.toString()) : null);
            }
            catch (final IllegalArgumentException e) {
                throw theContext.error(e.getMessage());
            }
        }
        else if (c == -1) {
            throw theContext.error("Unexpected end of file");
        }
        else {
            throw theContext.error("Expected '<', '_' or '\"', found: " + new String(Character.toChars(c)));
        }

        return c;
    }

    protected int parseUriRef(@Nonnull final IOParserContext theContext, final int ch, final StringBuilder theUriRef) throws IOException {
        int c = ch;
        if (c != '<') {
            throw theContext.error("Supplied char should be a '<', is: " + new String(Character.toChars(c)));
        }

        c = theContext.readCodePoint();
        while (c != '>') {
            if (c == -1) {
                throw theContext.error("Unexpected end of file");
            }
            else if (c == ' ') {
                throw theContext.error("IRI included an unencoded space: " + new String(Character.toChars(c)));
            }

            theUriRef.appendCodePoint(c);

            if (c == '\\') {
                // This escape will be decoded by unescapeString
                c = theContext.readCodePoint();
                if (c == -1) {
                    throw theContext.error("Unexpected end of file");
                }
                else if (c == 'u' || c == 'U') {
                    // Only the escape letter is copied here; the hex digits after it are taken by
                    // the loop as ordinary characters.
                    theUriRef.appendCodePoint(c);
                }
                else {
                    throw theContext.error("IRI includes string escapes: '\\" + c + "'");
                }
            }

            c = theContext.readCodePoint();
        }

        // Read ending '>'
        c = theContext.readCodePoint();

        return c;
    }

    /**
     * Requires "_:" followed by a valid starting label character, and appends the label, without
     * "_:", to name. A '.' belongs to the label only when another label character follows it: for
     * "_:b1." followed by a space the label is "b1", and the '.' is returned as the current code
     * point for parseTriple to read as the statement terminator.
     */
    protected int parseNodeID(@Nonnull final IOParserContext theContext, final int c, @Nonnull final StringBuilder name)
            throws IOException {
        if (c != '_') {
            throw theContext.error("Supplied char should be a '_', is: " + new String(Character.toChars(c)));
        }
        int c2 = theContext.readCodePoint();
        if (c2 == -1) {
            throw theContext.error("Unexpected end of file");
        }
        else if (c2 != ':') {
            throw theContext.error("Expected ':', found: " + new String(Character.toChars(c2)));
        }

        // Read the first letter of the node-ID
        c2 = theContext.readCodePoint();
        if (c2 == -1) {
            throw theContext.error("Unexpected end of file");
        }
        else if (!NTriplesUtil.isStartingBnodeLabelChar(c2)) {
            throw theContext.error("Expected bnode label to start with a letter, number or underscore, found: " + new String(
                    Character.toChars(c2)));
        }
        name.appendCodePoint(c2);

        // Read the rest of the node-ID
        c2 = theContext.readCodePoint();
        while ((c2 != -1) && NTriplesUtil.isBnodeLabelChar(c2)) {
            if (c2 == '.') {
                // Peeking does not consume, so the '.' stays current and the character after it
                // remains unread.
                final int next = theContext.peekCodePoint();
                if (!NTriplesUtil.isBnodeLabelChar(next)) {
                    // done (the period ends the nodeID)
                    return c2;
                }
            }
            name.appendCodePoint(c2);
            c2 = theContext.readCodePoint();
        }

        return c2;
    }

    private int parseLiteral(@Nonnull final IOParserContext theContext, final int ch, @Nonnull final StringBuilder value, @Nonnull final StringBuilder lang, @Nonnull final StringBuilder datatype)
            throws IOException {
        int c = ch;
        if (c != '"') {
            throw theContext.error("Supplied char should be a '\"', is: " + c);
        }

        // Read up to the next '"', ignoring escaped '\"'s
        c = theContext.readCodePoint();
        while (c != '"') {
            if (c == -1) {
                throw theContext.error("Unexpected end of file");
            }

            // This escape will be decoded by unescapeString
            value.appendCodePoint(c);

            // An escaped character is copied along with its backslash, so an escaped quote does
            // not end the literal; unescapeString decodes the pair later.
            if (c == '\\') {
                // Read past escaped character
                c = theContext.readCodePoint();
                if (c == -1) {
                    throw theContext.error("Unexpected end of file");
                }

                value.appendCodePoint(c);
            }

            c = theContext.readCodePoint();
        }

        c = theContext.readCodePoint();
        if (c == '@') {
            // Read language
            c = theContext.readCodePoint();
            if (!NTriplesUtil.isLetter(c)) {
                throw theContext.error("Expected a letter, found: " + new String(Character.toChars(c)));
            }

            // The tag runs until end of input, '.', '^', a space or a tab, so for "x"@en followed
            // by " ." the tag is "en" and the space is returned.
            while (c != -1 && c != '.' && c != '^' && c != ' ' && c != '\t') {
                lang.appendCodePoint(c);
                c = theContext.readCodePoint();
            }
        }
        else if (c == '^') {
            // Read datatype
            c = theContext.readCodePoint();
            if (c == -1) {
                throw theContext.error("Unexpected end of file");
            }
            else if (c != '^') {
                throw theContext.error("Expected '^', found: " + new String(Character.toChars(c)));
            }

            c = theContext.readCodePoint();
            if (c == -1) {
                throw theContext.error("Unexpected end of file");
            }
            else if (c != '<') {
                throw theContext.error("Expected '<', found: " + new String(Character.toChars(c)));
            }

            // parseUriRef returns the code point after the datatype's closing '>'.
            c = parseUriRef(theContext, c, datatype);
        }

        return c;
    }

    /**
     * Called with '.' as the current code point; the single read moves past it.
     */
    protected int assertLineTerminates(@Nonnull final IOParserContext theContext) throws IOException {
        int c = theContext.readCodePoint();
        c = skipWhitespace(theContext, c);

        if (c == '#' || c == -1 || c == '\r' || c == '\n') {
            return c;
        }
        else {
            throw theContext.error("Content after '.' is not allowed");
        }
    }

    /**
     * Stops on a line break without consuming it and without counting a line, unlike skipLine.
     */
    protected int skipToEndOfLine(@Nonnull final IOParserContext theContext, final int theChar) throws IOException {
        int c = theChar;
        while (c != -1 && c != '\r' && c != '\n') {
            c = theContext.readCodePoint();
        }

        return c;
    }

    /**
     * Consumes the rest of the current line together with its break and returns the first code
     * point of the next line, counting one line for "\n", "\r" or "\r\n". At end of input it
     * returns -1 without counting.
     */
    protected int skipLine(final int theChar, @Nonnull final IOParserContext theContext) throws IOException {
        int c = theChar;
        while (c != -1 && c != '\r' && c != '\n') {
            c = theContext.readCodePoint();
        }

        if (c == '\n') {
            theContext.mLineNumber++;
            c = theContext.readCodePoint();
        }
        else if (c == '\r') {
            theContext.mLineNumber++;

            c = theContext.readCodePoint();
            // A "\r" followed by "\n" is a single line break, so the counter above went up once
            // for both.
            if (c == '\n') {
                // Skip both \r and \n
                c = theContext.readCodePoint();
            }
        }

        return c;
    }

    /**
     * Only spaces and tabs are skipped; line breaks end a triple and are left for the callers to
     * handle.
     */
    protected int skipWhitespace(@Nonnull final IOParserContext theContext, final int theChar) throws IOException {
        int aChar = theChar;
        while (aChar == ' ' || aChar == '\t') {
            aChar = theContext.readCodePoint();
        }

        return aChar;
    }
}
