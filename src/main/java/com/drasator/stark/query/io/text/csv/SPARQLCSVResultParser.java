/*
 * Parses SPARQL/CSV select results with opencsv's RFC 4180 parser. The first record gives the
 * variable names, and each later record becomes one binding set handed to the handler, with start
 * before the header and end after the last row. CSV cells carry no type markers, so each value is
 * guessed from its text: a "_:" prefix means a blank node, numeric-looking text gets a numeric XSD
 * datatype when one validates, other non-empty text is tried as an IRI and otherwise kept as a
 * plain literal, and an empty cell is left as a null value.
 */
package com.drasator.stark.query.io.text.csv;

import com.selrobex.common.base.Options;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.RFC4180Parser;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.XMLDatatypes;
import com.drasator.stark.query.BindingSets;
import com.drasator.stark.query.SelectQueryResultHandler;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;
import com.drasator.stark.query.io.SelectQueryResultParser;
import com.drasator.stark.vocabs.XSD;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * A simple {@link SelectQueryResultParser} implementation for {@link QueryResultFormats#CSV SPARQL/CSV} results.
 */
public final class SPARQLCSVResultParser implements SelectQueryResultParser {
    @Override
    @Nonnull
    public QueryResultFormat format() {
        return QueryResultFormats.CSV;
    }

    @Override
    public void parse(@Nonnull InputStream theStream, @Nonnull SelectQueryResultHandler theHandler, @Nonnull Options theOptions) throws IOException {
        // try-with-resources closes the CSV reader, and with it the underlying stream, whether
        // parsing ends normally or by an exception.
        try (CSVReader aReader = new CSVReaderBuilder(new InputStreamReader(theStream, format().charset()))
                .withCSVParser(new RFC4180Parser())
                .build()) {
            theHandler.start();

            String[] aVars = aReader.readNext();
            theHandler.variables(Arrays.asList(aVars));

            String[] nextLine;

            while ((nextLine = aReader.readNext()) != null) {
                BindingSets.Builder aBuilder = BindingSets.builder();
                // Cells are bound by position: cell i goes to header name i.
                for (int i = 0; i < nextLine.length; i++) {
                    String aStr = nextLine[i];
                    Value aValue = null;
                    // For example, "_:b1" becomes a blank node with id "b1".
                    if (aStr.startsWith("_:")) {
                        aValue = Values.bnode(aStr.substring(2));
                    }
                    else if(!"".equals(aStr)) {
                        // try to parse as a number or an iri, else it's a literal

                        // if it looks like a number, try to find a numeric type for it
                        if (aStr.matches("^[\\+\\-]?[\\d\\.].*")) {
                            // The regex only checks for an optional sign followed by a digit or a
                            // dot; the XMLDatatypes checks decide the type. "-5" is a valid
                            // negative integer and gets NEGATIVE_INTEGER, "5" gets INTEGER, "3.5"
                            // gets DECIMAL, "1e3" fails the integer and decimal checks and gets
                            // DOUBLE, and "1.2.3" fails every check and stays a plain literal.
                            IRI aDatatype = null;
                            if (XMLDatatypes.isValidInteger(aStr)) {
                                if (XMLDatatypes.isValidNegativeInteger(aStr)) {
                                    aDatatype = XSD.NEGATIVE_INTEGER;
                                }
                                else {
                                    aDatatype = XSD.INTEGER;
                                }
                            }
                            else if (XMLDatatypes.isValidDecimal(aStr)) {
                                aDatatype = XSD.DECIMAL;
                            }
                            else if (XMLDatatypes.isValidDouble(aStr)) {
                                aDatatype = XSD.DOUBLE;
                            }

                            if (aDatatype != null) {
                                aValue = Values.literal(aStr, aDatatype);
                            }
                            else {
                                aValue = Values.literal(aStr);
                            }
                        }
                        else {
                            try {
                                // Text that Values.iri rejects with IllegalArgumentException falls
                                // back to a plain literal instead of failing the parse.
                                aValue = Values.iri(aStr);
                            }
                            catch(IllegalArgumentException e) {
                                // not a valid iri, treat as a string
                                aValue = Values.literal(aStr);
                            }
                        }
                    }
                    // For an empty cell aValue is still null at this point, and it is passed to
                    // the builder as is.
                    aBuilder.add(aVars[i], aValue);
                }
                theHandler.handle(aBuilder.build());
            }

            // end is only reached after every row is read; an exception from the reader or handler
            // skips it.
            theHandler.end();
        }
    }
}
