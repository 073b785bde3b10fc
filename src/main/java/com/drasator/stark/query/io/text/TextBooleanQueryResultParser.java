/*
 * Reads a boolean query result written as text: up to five characters are read in the TEXT
 * format's charset and compared, ignoring case, with "true" and "false". A match is passed to the
 * handler once, and any other content raises InvalidQueryResults.
 */
package com.drasator.stark.query.io.text;

import com.selrobex.common.base.Options;
import com.drasator.stark.query.BooleanQueryResultHandler;
import com.drasator.stark.query.io.BooleanQueryResultParser;
import com.drasator.stark.query.io.InvalidQueryResults;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.annotation.Nonnull;

/**
 * A simple {@link BooleanQueryResultParser} implementation for the format of {@link QueryResultFormats#TEXT text} query results.
 */
public final class TextBooleanQueryResultParser implements BooleanQueryResultParser {

    @Override
    @Nonnull
    public QueryResultFormat format() {
        return QueryResultFormats.TEXT;
    }

    @Override
    public void parse(@Nonnull final InputStream theStream, @Nonnull final BooleanQueryResultHandler theHandler, @Nonnull final Options theOptions) throws IOException {
        final InputStreamReader aInput = new InputStreamReader(theStream, format().charset());

        // Five characters is enough for either keyword, so the loop never needs to read more than
        // that.
        final int aLength = 5; // length of "false", longer than "true"
        int aRead = 0, aNumRead;
        char[] aBuffer = new char[aLength];

        // A single read may return fewer characters than asked for, so reading repeats until five
        // characters arrive or the stream ends; for "TRUE" the stream ends after four characters
        // and aRead stays 4.
        while (aRead < aLength) {
            aNumRead =  aInput.read(aBuffer, aRead, aLength - aRead);

            if (aNumRead == -1) {
                break;
            }

            aRead += aNumRead;
        }

        // Only the aRead characters actually filled are used, so a four-character input gives
        // "true" rather than the text plus an unused trailing slot.
        final String aValue = String.valueOf(aBuffer, 0, aRead);
        if ("true".equalsIgnoreCase(aValue)) {
            theHandler.handle(true);
        }
        else if ("false".equalsIgnoreCase(aValue)) {
            theHandler.handle(false);
        }
        else {
            throw new InvalidQueryResults("Unknown or malformed query result value, expected 'true' or 'false'", 1, -1);
        }
    }
}
