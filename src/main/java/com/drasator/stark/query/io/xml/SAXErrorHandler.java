/*
 * Chooses, by severity, whether a SAX problem stops parsing. Throwing from a callback aborts the
 * XMLReader's parse and sends the exception to the parse caller. Returning normally lets the
 * reader go on.
 */
package com.drasator.stark.query.io.xml;

import com.selrobex.common.base.Options;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Handles the errors of a SAX parse: warnings are logged, non fatal errors fail the parse when
 * {@link SPARQLXMLParserOptions#FAIL_ON_SAX_NON_FATAL_ERRORS} is set (else they are logged), fatal errors
 * always fail it.
 */
public class SAXErrorHandler implements ErrorHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(SAXErrorHandler.class);

    /**
     * Read on every non-fatal error, so the option's value at the time of the error decides.
     */
    private final Options mOptions;

    private final SimpleSAXParser mParser;

    public SAXErrorHandler(@Nonnull final Options theOptions, @Nonnull final SimpleSAXParser theParser) {
        mOptions = theOptions;
        mParser = theParser;
    }

    @Override
    public void warning(final SAXParseException theException) {
        // SAX reports -1 as the line number when it is not known.
        LOGGER.warn("XML warning at line {}: {}", theException.getLineNumber(), theException.getMessage());
    }

    @Override
    public void error(final SAXParseException theException) throws SAXException {
        if (mOptions.is(SPARQLXMLParserOptions.FAIL_ON_SAX_NON_FATAL_ERRORS)) {
            // Rethrowing the reader's own exception keeps its line and column for the caller.
            throw theException;
        }
        LOGGER.warn("XML error at line {}: {}", theException.getLineNumber(), theException.getMessage());
    }

    @Override
    public void fatalError(final SAXParseException theException) throws SAXException {
        throw theException;
    }
}
