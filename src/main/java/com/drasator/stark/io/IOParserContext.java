/*
 * Holds the mutable state that a text RDF parser threads through its work. This covers a reader
 * with a code-point push-back stack, the line counter, and the subject, predicate, object and
 * context of the statement in progress. It also keeps the prefix table and base IRI, both seeded
 * from the options at construction. Parsers call start, read and unread code points, fill the
 * statement fields, call reportStatement, then resetStatement, and finally end.
 */
package com.drasator.stark.io;

import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.NamespacesImpl;
import com.selrobex.common.base.Options;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.annotation.Nonnull;

/**
 * The state of a parse of a text document: the input with push back, the line, the statement being
 * parsed, the namespaces and the base IRI of the document.
 */
public class IOParserContext extends ParserContext {

    private final Reader mReader;

    /**
     * A stack of pushed-back code points, served before any fresh input with the last pushed
     * coming out first.
     */
    private final Deque<Integer> mPushedBack = new ArrayDeque<>();

    /**
     * The current line (1-based); parsers advance it as they read line breaks.
     */
    public long mLineNumber = 1;

    public Resource mSubject;

    public IRI mPredicate;

    public Value mObject;

    /**
     * The context starts at the default graph and resetStatement restores it, so statements
     * without a graph name go there.
     */
    public Resource mContext = Values.DEFAULT_GRAPH;

    /**
     * The prefixes declared so far, with the namespaces given in the {@link ParserOptions#NAMESPACES options}.
     */
    public final NamespacesImpl mNamespaces = new NamespacesImpl();

    /**
     * Whether the directives ({@code PREFIX}, {@code BASE}, ...) are recognized in any case.
     */
    public boolean caseInsensitiveDirectives = true;

    /**
     * The base IRI of the document.
     */
    public String mBaseIRI;

    private final StringBuilder mBuffer = new StringBuilder();

    private final StringBuilder mLangBuffer = new StringBuilder();

    private final StringBuilder mDatatypeBuffer = new StringBuilder();

    public IOParserContext(@Nonnull final Reader theReader, @Nonnull final RDFHandler theHandler, @Nonnull final Options theOptions) {
        super(theHandler, theOptions);
        mReader = theReader;
        mNamespaces.add(theOptions.get(ParserOptions.NAMESPACES));
        mBaseIRI = theOptions.get(ParserOptions.BASE_IRI);
    }

    @Override
    public long line() {
        return mLineNumber;
    }

    /**
     * Starts the document: starts the handler.
     */
    public void start() {
        mHandler.start();
    }

    /**
     * Ends the document: ends the handler.
     */
    public void end() {
        mHandler.end();
    }

    /**
     * Reads the next code point, or -1 at the end of the input.
     */
    public int readCodePoint() throws IOException {
        final int c;
        if (!mPushedBack.isEmpty()) {
            // Pushed-back code points come first, so a peek followed by a read returns the same
            // value.
            c = mPushedBack.pop();
        }
        else {
            final int aHigh = mReader.read();
            // A high surrogate is joined with the next char into one supplementary code point; if
            // input ends after it, the lone high surrogate is returned.
            if (aHigh != -1 && Character.isHighSurrogate((char) aHigh)) {
                final int aLow = mReader.read();
                c = aLow == -1 ? aHigh : Character.toCodePoint((char) aHigh, (char) aLow);
            }
            else {
                c = aHigh;
            }
        }
        return c;
    }

    /**
     * The next code point, without consuming it.
     */
    public int peekCodePoint() throws IOException {
        final int c = readCodePoint();
        // At end of input unread ignores -1, so a peek there leaves nothing on the stack and the
        // next read asks the reader again.
        unread(c);
        return c;
    }

    /**
     * Pushes a code point back: it is the next one read. Pushing back -1 does nothing.
     */
    public void unread(final int theCodePoint) {
        if (theCodePoint != -1) {
            mPushedBack.push(theCodePoint);
        }
    }

    /**
     * Pushes a string back: it is read next.
     */
    public void unread(@Nonnull final String theString) {
        final int[] aCodePoints = theString.codePoints().toArray();
        // Pushing from the last code point to the first leaves the first on top. For example,
        // unread("ab") pushes b then a, so the next reads give a, then b.
        for (int i = aCodePoints.length - 1; i >= 0; i--) {
            unread(aCodePoints[i]);
        }
    }

    /**
     * Checks that the code point is the expected character.
     *
     * @throws InvalidRDF if it is not
     */
    public void verifyCharacterOrFail(final int theCodePoint, @Nonnull final String theExpected) {
        if (theCodePoint == -1) {
            throw error("Unexpected end of file, expected '" + theExpected + "'");
        }
        // The code point is turned into a string for the comparison, so expected text longer than
        // one code point never matches.
        if (!theExpected.equals(new String(Character.toChars(theCodePoint)))) {
            throw error("Expected '" + theExpected + "', found: " + new String(Character.toChars(theCodePoint)));
        }
    }

    /**
     * Reads the next code point and checks that it is the expected character.
     *
     * @return the code point read
     */
    public int verifyCharacterOrFail(@Nonnull final String theExpected) throws IOException {
        final int c = readCodePoint();
        verifyCharacterOrFail(c, theExpected);
        return c;
    }

    /**
     * The shared buffer of terms, emptied.
     */
    @Nonnull
    public StringBuilder resetSB() {
        // All three buffers are reused, and each call empties its buffer. Text from an earlier
        // call is lost, so a caller must copy it out before asking again.
        mBuffer.setLength(0);
        return mBuffer;
    }

    /**
     * The buffer of the language of the current literal, emptied.
     */
    @Nonnull
    public StringBuilder langBuffer() {
        mLangBuffer.setLength(0);
        return mLangBuffer;
    }

    /**
     * The buffer of the datatype of the current literal, emptied.
     */
    @Nonnull
    public StringBuilder datatypeBuffer() {
        mDatatypeBuffer.setLength(0);
        return mDatatypeBuffer;
    }

    /**
     * The statement of the current subject, predicate, object and context.
     */
    @Nonnull
    public Statement currentStatement() {
        // Only subject, predicate and object are checked; if any is null the parse fails with an
        // error instead of building a partial statement.
        if (mSubject == null || mPredicate == null || mObject == null) {
            throw error("Incomplete statement");
        }
        return Values.statement(mSubject, mPredicate, mObject, mContext);
    }

    /**
     * Reports the current statement to the handler.
     */
    public void reportStatement() {
        // The fields stay set after reporting, so a following statement can reuse the subject or
        // predicate until resetStatement clears them.
        mHandler.handle(currentStatement());
    }

    /**
     * Reports a statement to the handler.
     */
    public void handle(@Nonnull final Statement theStatement) {
        mHandler.handle(theStatement);
    }

    /**
     * Clears the current statement; the context becomes the default graph.
     */
    public void resetStatement() {
        mSubject = null;
        mPredicate = null;
        mObject = null;
        mContext = Values.DEFAULT_GRAPH;
    }
}
