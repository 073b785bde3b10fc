/*
 * Builds namespace-aware SAX readers from a new SAXParserFactory each time. When asked, it turns
 * on secure processing and switches off document type declarations and external entities.
 */
package com.selrobex.common.io;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Creates SAX {@link XMLReader XML readers}.
 */
public final class XMLReaders {

    private XMLReaders() {
        // Throwing here stops even reflection from creating an instance of this static utility
        // class.
        throw new AssertionError();
    }

    /**
     * Creates a namespace aware reader. A secure reader refuses document type declarations, so no external entity or
     * DTD is ever loaded.
     */
    public static XMLReader createXMLReader(final boolean theSecureProcessing) throws SAXException {
        try {
            final SAXParserFactory aFactory = SAXParserFactory.newInstance();
            aFactory.setNamespaceAware(true);
            if (theSecureProcessing) {
                aFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
                // This feature is known to Xerces-based parsers such as the JDK's. A parser that
                // does not recognize it makes setFeature throw a SAXException, which reaches the
                // caller directly.
                aFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                // External general and parameter entities are switched off as well, as a second
                // guard besides refusing doctypes.
                aFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                aFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            return aFactory.newSAXParser().getXMLReader();
        }
        catch (ParserConfigurationException e) {
            // ParserConfigurationException is wrapped so that callers handle a single SAXException
            // type.
            throw new SAXException(e);
        }
    }
}
