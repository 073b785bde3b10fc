/*
 * Writes UTF-8 XML to a stream as direct string output, with no well-formedness checks. Pending
 * attributes are kept in a map, attached to the next tag written and then cleared. mDepth counts
 * open elements to drive indentation. Callers pair startTag and endTag themselves and call
 * endDocument to flush the encoder.
 */
package com.drasator.stark.query.io.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A simple writer of XML: attributes are {@link #setAttribute(String, String) set} before the element
 * they belong to is written; with pretty printing, elements are indented by their depth.
 */
public class XMLWriter {

    private final Writer mWriter;

    /**
     * Keeps insertion order, so attributes come out in the order they were set; setting a name
     * twice keeps the last value.
     */
    private final Map<String, String> mAttributes = new LinkedHashMap<>();

    /**
     * On by default. When off, no indentation and no newlines are written at all.
     */
    private boolean mPrettyPrint = true;

    private int mDepth = 0;

    public XMLWriter(@Nonnull final OutputStream theStream) {
        mWriter = new OutputStreamWriter(theStream, StandardCharsets.UTF_8);
    }

    public void setPrettyPrint(final boolean thePrettyPrint) {
        mPrettyPrint = thePrettyPrint;
    }

    public void startDocument() throws IOException {
        mWriter.write("<?xml version='1.0' encoding='UTF-8'?>");
        newLine();
    }

    public void endDocument() throws IOException {
        // Only flushes the encoder's buffer into the stream; nothing is closed.
        mWriter.flush();
    }

    /**
     * Sets an attribute of the next element written.
     */
    public void setAttribute(@Nonnull final String theName, @Nonnull final String theValue) {
        mAttributes.put(theName, theValue);
    }

    public void startTag(@Nonnull final String theName) throws IOException {
        indent();
        openTag(theName);
        mWriter.write('>');
        newLine();
        mDepth++;
    }

    public void endTag(@Nonnull final String theName) throws IOException {
        // Decremented before indenting, so the end tag lines up with its start tag.
        mDepth--;
        indent();
        mWriter.write("</");
        mWriter.write(theName);
        mWriter.write('>');
        newLine();
    }

    public void emptyElement(@Nonnull final String theName) throws IOException {
        indent();
        openTag(theName);
        mWriter.write("/>");
        newLine();
    }

    public void textElement(@Nonnull final String theName, @Nonnull final String theText) throws IOException {
        indent();
        openTag(theName);
        mWriter.write('>');
        // The text stays on the tag's line, so pretty printing never adds whitespace inside a text
        // element.
        mWriter.write(escape(theText, false));
        mWriter.write("</");
        mWriter.write(theName);
        mWriter.write('>');
        newLine();
    }

    private void openTag(final String theName) throws IOException {
        mWriter.write('<');
        mWriter.write(theName);
        for (Map.Entry<String, String> aAttribute : mAttributes.entrySet()) {
            mWriter.write(' ');
            mWriter.write(aAttribute.getKey());
            mWriter.write("=\"");
            mWriter.write(escape(aAttribute.getValue(), true));
            mWriter.write('"');
        }
        // Cleared after every tag, so an attribute applies to exactly one element.
        mAttributes.clear();
    }

    private void indent() throws IOException {
        if (mPrettyPrint) {
            for (int i = 0; i < mDepth; i++) {
                mWriter.write("  ");
            }
        }
    }

    private void newLine() throws IOException {
        if (mPrettyPrint) {
            mWriter.write('\n');
        }
    }

    /**
     * Attribute mode also encodes quote, tab and newline, because XML parsers normalize whitespace
     * in attribute values to spaces. A carriage return is always encoded, because parsers rewrite
     * line ends. Other characters below 0x20 become hex references; char 0x1b, for example, gives
     * &#x1b;.
     */
    private static String escape(final String theText, final boolean theAttribute) {
        final StringBuilder aBuilder = new StringBuilder(theText.length());
        for (int i = 0; i < theText.length(); i++) {
            final char c = theText.charAt(i);
            switch (c) {
                case '&': aBuilder.append("&amp;"); break;
                case '<': aBuilder.append("&lt;"); break;
                case '>': aBuilder.append("&gt;"); break;
                case '"': aBuilder.append(theAttribute ? "&quot;" : "\""); break;
                case '\r': aBuilder.append("&#xD;"); break;
                case '\t': aBuilder.append(theAttribute ? "&#x9;" : "\t"); break;
                case '\n': aBuilder.append(theAttribute ? "&#xA;" : "\n"); break;
                default:
                    if (c < 0x20) {
                        aBuilder.append("&#x").append(Integer.toHexString(c)).append(';');
                    }
                    else {
                        aBuilder.append(c);
                    }
            }
        }
        return aBuilder.toString();
    }
}
