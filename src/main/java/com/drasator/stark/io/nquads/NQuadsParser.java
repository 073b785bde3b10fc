/*
 * Extends the N-Triples parser by overriding its object hook: after the inherited object parse, it
 * reads an optional graph label and stores it in the shared context field mContext. An IRI label
 * is unescaped and built as an IRI, and a blank node label goes through the context's createBNode;
 * the rest of line parsing comes from NTParser.
 */
package com.drasator.stark.io.nquads;

import com.drasator.stark.Values;
import com.drasator.stark.io.IOParserContext;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.ntriples.NTParser;
import com.drasator.stark.io.ntriples.NTriplesUtil;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Parser of <a href="https://www.w3.org/TR/n-quads/">N-Quads</a>: N-Triples lines with an optional graph
 * label (an IRI or a blank node) after the object.
 */
public class NQuadsParser extends NTParser {

    @Override
    public @Nonnull RDFFormat format() {
        return RDFFormats.NQUADS;
    }

    /**
     * Parses the object, then the graph label if one follows.
     */
    @Override
    protected int parseObject(@Nonnull final IOParserContext theContext, final int ch) throws IOException {
        // The inherited parse reads the object and returns the first character after it.
        int c = super.parseObject(theContext, ch);
        c = skipWhitespace(theContext, c);

        // A '<' followed by a second '<' is not taken as a graph IRI here; only a single '<'
        // starts an IRI label. Anything else, such as the final '.', is returned untouched.
        if (c == '<' && theContext.peekCodePoint() != '<') {
            final StringBuilder aBuilder = new StringBuilder();
            c = parseUriRef(theContext, c, aBuilder);
            try {
                theContext.mContext = Values.iri(NTriplesUtil.unescapeString(aBuilder.toString()));
            }
            catch (IllegalArgumentException e) {
                // Rethrown as the context's parse error so it is reported like other malformed
                // input.
                throw theContext.error(e.getMessage());
            }
        }
        else if (c == '_') {
            final StringBuilder aBuilder = new StringBuilder();
            c = parseNodeID(theContext, c, aBuilder);
            // Created through the context from the label text, the same way the parser builds
            // other blank nodes.
            theContext.mContext = theContext.createBNode(aBuilder.toString());
        }
        // Returns the character after the graph label, or after the object when no label follows,
        // for the caller to continue from.
        return c;
    }
}
