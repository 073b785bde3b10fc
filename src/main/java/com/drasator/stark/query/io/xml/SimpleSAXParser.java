/*
 * Adapts SAX callbacks into a simpler listener protocol. Each start tag is held back until the
 * next start or end event, so the listener gets the element together with the text before its
 * first child. A new Handler is installed on the reader for each parse and forwards document
 * events to the listener. The locator is kept on the outer instance so a listener can ask for
 * positions during the parse. setListener must be called before parse.
 */
package com.drasator.stark.query.io.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX parser that reports each element with its attributes and its text to a {@link Listener}: the text
 * of an element is the text before its first child element (or its end).
 */
public class SimpleSAXParser {

    /**
     * Receives the elements of a document.
     */
    public interface Listener {

        default void startDocument() throws SAXException {
        }

        default void endDocument() throws SAXException {
        }

        void startTag(@Nonnull String theName, @Nonnull Map<String, String> theAttributes, @Nonnull String theText) throws SAXException;

        void endTag(@Nonnull String theName) throws SAXException;
    }

    private final XMLReader mReader;

    private Listener mListener;

    private boolean mPreserveWhitespace = false;

    private Locator mLocator;

    public SimpleSAXParser(@Nonnull final XMLReader theReader) {
        mReader = theReader;
    }

    public void setListener(@Nonnull final Listener theListener) {
        mListener = theListener;
    }

    /**
     * If {@code false}, the text of elements is trimmed.
     */
    public void setPreserveWhitespace(final boolean thePreserveWhitespace) {
        mPreserveWhitespace = thePreserveWhitespace;
    }

    /**
     * The position in the document, while parsing.
     */
    public Locator getLocator() {
        return mLocator;
    }

    public void parse(@Nonnull final InputStream theStream) throws SAXException, IOException {
        // A fresh handler per parse starts with no pending element and empty text.
        mReader.setContentHandler(new Handler());
        mReader.parse(new InputSource(theStream));
    }

    private final class Handler extends DefaultHandler {

        private final StringBuilder mText = new StringBuilder();

        private String mDeferredName;

        private Map<String, String> mDeferredAttributes;

        @Override
        public void setDocumentLocator(final Locator theLocator) {
            // Stored on the outer parser, since getLocator() is how a listener reaches it.
            mLocator = theLocator;
        }

        @Override
        public void startDocument() throws SAXException {
            mListener.startDocument();
        }

        @Override
        public void endDocument() throws SAXException {
            mListener.endDocument();
        }

        @Override
        public void startElement(final String theURI, final String theLocalName, final String theQName, final Attributes theAttributes) throws SAXException {
            reportDeferred();
            final Map<String, String> aAttributes = new LinkedHashMap<>();
            for (int i = 0; i < theAttributes.getLength(); i++) {
                // Keyed by qualified name, so prefixed attributes such as xml:lang keep their
                // prefix; the map keeps document order.
                aAttributes.put(theAttributes.getQName(i), theAttributes.getValue(i));
            }
            // Readers without namespace support give an empty local name, and the qualified name
            // is used instead.
            mDeferredName = theLocalName == null || theLocalName.isEmpty() ? theQName : theLocalName;
            mDeferredAttributes = aAttributes;
            mText.setLength(0);
        }

        @Override
        public void endElement(final String theURI, final String theLocalName, final String theQName) throws SAXException {
            // An element with no children is reported here, just before its end. For element a
            // holding text x, an empty child b, then text y, the calls are startTag a with x,
            // startTag b with empty text, endTag b, endTag a; y is dropped.
            reportDeferred();
            mListener.endTag(theLocalName == null || theLocalName.isEmpty() ? theQName : theLocalName);
        }

        @Override
        public void characters(final char[] theChars, final int theStart, final int theLength) {
            // Text is collected only while a start tag is pending, so text that follows a child
            // element is discarded.
            if (mDeferredName != null) {
                mText.append(theChars, theStart, theLength);
            }
        }

        private void reportDeferred() throws SAXException {
            if (mDeferredName != null) {
                final String aText = mPreserveWhitespace ? mText.toString() : mText.toString().trim();
                final String aName = mDeferredName;
                // Cleared before the listener is called, so a listener exception cannot make the
                // same element be reported twice.
                mDeferredName = null;
                mText.setLength(0);
                mListener.startTag(aName, mDeferredAttributes, aText);
            }
        }
    }
}
