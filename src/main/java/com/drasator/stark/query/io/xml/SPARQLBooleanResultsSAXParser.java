/*
 * Listens for the boolean element of an ask-results document and passes its value to the handler
 * as soon as the element's text is known. At document end it checks that one was seen. Every
 * problem surfaces as a SAXException wrapping InvalidQueryResults, because listener methods may
 * only throw SAXException.
 */
package com.drasator.stark.query.io.xml;

import com.drasator.stark.query.BooleanQueryResultHandler;
import com.drasator.stark.query.io.InvalidQueryResults;

import java.util.Map;

import javax.annotation.Nonnull;

import org.xml.sax.SAXException;

/**
 * Reads the result of an ask query in the SPARQL XML format and reports it to a
 * {@link BooleanQueryResultHandler}.
 */
public class SPARQLBooleanResultsSAXParser implements SimpleSAXParser.Listener, SPARQLXMLConstants {

    private final BooleanQueryResultHandler mHandler;

    /**
     * Set only after a valid value has been handed over, so endDocument can detect a missing
     * boolean element.
     */
    private boolean mFound = false;

    public SPARQLBooleanResultsSAXParser(@Nonnull final BooleanQueryResultHandler theHandler) {
        mHandler = theHandler;
    }

    @Override
    public void startTag(@Nonnull final String theName, @Nonnull final Map<String, String> theAttributes, @Nonnull final String theText) throws SAXException {
        if (BOOLEAN_TAG.equals(theName)) {
            // Trimmed here too, so surrounding whitespace is accepted even when the parser
            // preserves it. TRUE in capitals is still rejected.
            final String aValue = theText.trim();
            if (aValue.equals("true")) {
                mHandler.handle(true);
            }
            else if (aValue.equals("false")) {
                mHandler.handle(false);
            }
            else {
                throw new SAXException(new InvalidQueryResults("Illegal value for the boolean element: " + aValue));
            }
            mFound = true;
        }
        else if (RESULT_SET_TAG.equals(theName)) {
            // Rejects select results as soon as their results element starts.
            throw new SAXException(new InvalidQueryResults("Found select results where a boolean result was expected"));
        }
    }

    @Override
    public void endTag(@Nonnull final String theName) {
    }

    @Override
    public void endDocument() throws SAXException {
        if (!mFound) {
            throw new SAXException(new InvalidQueryResults("The document has no boolean element"));
        }
    }
}
