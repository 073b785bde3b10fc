/*
 * Parses SPARQL/TSV select results line by line. The header line, split on tabs, gives the
 * variable names with any leading '?' removed. Each following line is split on tabs into cells
 * that are bound by position to those names, giving one binding set per line, and start and end
 * frame the run. Each cell is classified by its form: "_:" blank node, angle-bracketed IRI, quoted
 * literal with an optional language tag or datatype, numeric-looking text with a guessed XSD type,
 * other non-empty text as a plain literal, or empty as a null value. decodeString turns the
 * backslash escapes in quoted labels back into characters.
 */
package com.drasator.stark.query.io.text.tsv;

import com.selrobex.common.base.Options;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.XMLDatatypes;
import com.drasator.stark.query.BindingSets;
import com.drasator.stark.query.SelectQueryResultHandler;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;
import com.drasator.stark.query.io.SelectQueryResultParser;
import com.drasator.stark.vocabs.XSD;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A {@link SelectQueryResultParser} implementation for {@link QueryResultFormats#TSV TSV} format.
 */
public final class SPARQLTSVResultParser implements SelectQueryResultParser {
    @Override
    @Nonnull
    public QueryResultFormat format() {
        return QueryResultFormats.TSV;
    }

    @Override
    public void parse(@Nonnull InputStream theStream, @Nonnull SelectQueryResultHandler theHandler, @Nonnull Options theOptions) throws IOException {
        // The reader wraps the caller's stream and is not closed here.
        InputStreamReader r = new InputStreamReader(theStream, format().charset());
        final BufferedReader aReader = new BufferedReader(r);
        theHandler.start();

        // The limit -1 keeps trailing empty fields, so "a\tb\t" yields three names, the last one
        // empty.
        String[] aVars = aReader.readLine().split("\t", -1);
        List<String> bindingNames = new ArrayList<>(aVars.length);
        for (String aName : aVars) {
            // binding names in TSV are supposed to start with '?', strip it off
            if ('?' == aName.charAt(0)) {
                // "?x" becomes "x"; a name without '?' is kept unchanged.
                bindingNames.add(aName.substring(1));
            }
            else {
                bindingNames.add(aName);
            }
        }
        theHandler.variables(bindingNames);

        String nextLine;

        while ((nextLine = aReader.readLine()) != null) {
            BindingSets.Builder aBuilder = BindingSets.builder();
            // need to preserve empty values in the list
            String[] aTokens = nextLine.split("\t", -1);
            // Cell i is bound to header name i, so the column order must match the header.
            for (int i = 0; i < aTokens.length; i++) {
                String aValueStr = aTokens[i];
                Value aValue = null;
                if (aValueStr.startsWith("_:")) {
                    aValue = Values.bnode(aValueStr.substring(2));
                }
                else if (aValueStr.startsWith("<") && aValueStr.endsWith(">")) {
                    try {
                        // The first and last characters, the angle brackets, are stripped; if the
                        // rest is rejected, the whole cell, brackets included, becomes a plain
                        // literal.
                        aValue = Values.iri(aValueStr.substring(1, aValueStr.length() - 1));
                    }
                    catch (IllegalArgumentException e) {
                        // wasn't a valid iri after all, just make it a literal
                        aValue = Values.literal(aValueStr);
                    }
                }
                else if (aValueStr.startsWith("\"")) {
                    // parseLiteral may throw IllegalArgumentException, which is not caught here
                    // and ends the parse without calling end.
                    aValue = parseLiteral(aValueStr);
                }
                else if (!"".equals(aValueStr)) {
                    // try to parse as a number, else it's a plain literal

                    // if it looks like a number, try to find a numeric type for it
                    if (aValueStr.matches("^[\\+\\-]?[\\d\\.].*")) {
                        // The same numeric guessing as in the CSV parser: "-7" gets
                        // NEGATIVE_INTEGER, "+7" INTEGER, "0.5" DECIMAL, and "2E1" DOUBLE.
                        IRI datatype = null;
                        if (XMLDatatypes.isValidInteger(aValueStr)) {
                            if (XMLDatatypes.isValidNegativeInteger(aValueStr)) {
                                datatype = XSD.NEGATIVE_INTEGER;
                            }
                            else {
                                datatype = XSD.INTEGER;
                            }
                        }
                        else if (XMLDatatypes.isValidDecimal(aValueStr)) {
                            datatype = XSD.DECIMAL;
                        }
                        else if (XMLDatatypes.isValidDouble(aValueStr)) {
                            datatype = XSD.DOUBLE;
                        }

                        if (datatype != null) {
                            aValue = Values.literal(aValueStr, datatype);
                        }
                        else {
                            aValue = Values.literal(aValueStr);
                        }
                    }
                    else {
                        // Unlike the CSV parser, no IRI is tried here, since TSV IRIs are
                        // recognised only in angle brackets.
                        aValue = Values.literal(aValueStr);
                    }
                }

                aBuilder.add(bindingNames.get(i), aValue);
            }

            theHandler.handle(aBuilder.build());
        }

        theHandler.end();
    }

    private Literal parseLiteral(@Nonnull String theLiteral) throws IllegalArgumentException {
        if (theLiteral.startsWith("\"")) {
            // Using the last quote lets quotes inside the label stay in it, and searching for '@'
            // and "^^" from there ignores those characters inside the label.
            int endLabelIdx = findEndOfLabel(theLiteral);
            if (endLabelIdx != -1) {
                int startLangIdx = theLiteral.indexOf("@", endLabelIdx);
                int startDtIdx = theLiteral.indexOf("^^", endLabelIdx);

                if (startLangIdx != -1 && startDtIdx != -1) {
                    throw new IllegalArgumentException("Literals can not have both a language and a datatype");
                }
                else {
                    String label = theLiteral.substring(1, endLabelIdx);
                    label = decodeString(label);

                    if (startLangIdx != -1) {
                        String language = theLiteral.substring(startLangIdx + 1);
                        return Values.literal(label, language);
                    }
                    else if (startDtIdx != -1) {
                        String datatype = theLiteral.substring(startDtIdx + 2);
                        // Strips the enclosing '<' and '>' from the datatype text.
                        datatype = datatype.substring(1, datatype.length() - 1);
                        return Values.literal(label, Values.iri(datatype));
                    }
                    else {
                        return Values.literal(label);
                    }
                }
            }
        }

        throw new IllegalArgumentException("Not a legal literal: " + theLiteral);
    }

    private int findEndOfLabel(@Nonnull  String theLiteral) {
        return theLiteral.lastIndexOf("\"");
    }

    /**
     * Decodes the backslash escape sequences in the given string.
     */
    public static String decodeString(@Nonnull String theStr) {
        // Without a backslash the input is returned unchanged, with no copying.
        final int backSlashIdx = theStr.indexOf('\\');
        if (backSlashIdx == -1) {
            // No escaped characters found
            return theStr;
        }

        int startIdx = 0;
        final int sLength = theStr.length();
        final StringBuilder sb = new StringBuilder(sLength);
        // Each pass copies the text up to the next backslash, translates the escape after it, and
        // resumes searching past the consumed escape; so "a\\tb" (a, backslash, t, b) becomes a,
        // tab, b, and an escaped backslash is never rescanned.
        for (int endIdx = backSlashIdx; endIdx != -1; endIdx = theStr.indexOf('\\', startIdx)) {
            sb.append(theStr.substring(startIdx, endIdx));

            // A backslash as the last character has nothing to escape.
            if (endIdx + 1 >= sLength) {
                throw new IllegalArgumentException("Unescaped backslash in: " + theStr);
            }

            final char c = theStr.charAt(endIdx + 1);

            if (c == 't') {
                sb.append('\t');
                startIdx = endIdx + 2;
            }
            else if (c == 'r') {
                sb.append('\r');
                startIdx = endIdx + 2;
            }
            else if (c == 'n') {
                sb.append('\n');
                startIdx = endIdx + 2;
            }
            else if (c == '"') {
                sb.append('"');
                startIdx = endIdx + 2;
            }
            else if (c == '>') {
                sb.append('>');
                startIdx = endIdx + 2;
            }
            else if (c == '\\') {
                sb.append('\\');
                startIdx = endIdx + 2;
            }
            else if (c == 'u') {
                // \\uxxxx
                if (endIdx + 5 >= sLength) {
                    throw new IllegalArgumentException("Incomplete Unicode escape sequence in: " + theStr);
                }

                final String xx = theStr.substring(endIdx + 2, endIdx + 6);

                try {
                    char cc = (char)Integer.parseInt(xx, 16);
                    sb.append(cc);
                    startIdx = endIdx + 6;
                }
                catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Illegal Unicode escape sequence '\\u" + xx + "' in: " + theStr);
                }
            }
            else if (c == 'U') {
                // \\Uxxxxxxxx
                if (endIdx + 9 >= sLength) {
                    throw new IllegalArgumentException("Incomplete Unicode escape sequence in: " + theStr);
                }

                final String xx = theStr.substring(endIdx + 2, endIdx + 10);

                try {
                    final char cc = (char)Integer.parseInt(xx, 16);
                    sb.append(cc);
                    startIdx = endIdx + 10;
                }
                catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Illegal Unicode escape sequence '\\U" + xx + "' in: " + theStr);
                }
            }
            else {
                // Escapes other than t, r, n, quote, '>', backslash, u and U are rejected.
                throw new IllegalArgumentException("Unescaped backslash in: " + theStr);
            }
        }

        // Appends the text after the last escape.
        sb.append(theStr.substring(startIdx));
        return sb.toString();
    }
}
