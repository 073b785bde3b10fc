package com.drasator.stark.io.n3;

import com.selrobex.common.base.Options;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFParser;
import com.drasator.stark.io.RDFParsers;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * Read <a href="http://www.w3.org/DesignIssues/Notation3">Notation 3 (N3)</a>
 * <p>
 * Parsing is delegated to the Turtle parser.
 * </p>
 */
public final class N3Parser implements RDFParser {

    /**
     * Created on the first parse call and reused by every later call on this instance.
     */
    private RDFParser mParser;

    /**
     * Return the format this parser specifically processes.
     * @return the supported format
     * @see RDFFormats#N3
     */
    @Override
    public @Nonnull RDFFormat format() {
        return RDFFormats.N3;
    }

    @Override
    public void parse(@Nonnull InputStream theStream, @Nonnull RDFHandler theHandler, @Nonnull Options theOptions) throws IOException {
        if (mParser == null) {
            // N3 input is read by the parser registered for RDFFormats.TURTLE, while format()
            // still reports N3.
            mParser = RDFParsers.forFormat(RDFFormats.TURTLE).get();
        }
        mParser.parse(theStream, theHandler, theOptions);
    }
}
