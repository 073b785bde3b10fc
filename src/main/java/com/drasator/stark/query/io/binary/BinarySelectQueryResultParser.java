/*
 * Reads a binary SELECT result stream. It checks the magic bytes and a format version of 5 or 6,
 * reads the column count and the column names, then consumes one-byte record markers until it
 * reaches marker 127, passing each completed row to the handler between start() and end(). Value
 * records fill a row one column at a time in header order, and the row is emitted once every
 * column has a record. Namespace records (marker 2) append to a list whose index is the namespace
 * ID, and QName records (marker 3) look that ID up, so a namespace must appear before any QName
 * that uses it.
 */
package com.drasator.stark.query.io.binary;

import com.selrobex.common.base.Options;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.BindingSets;
import com.drasator.stark.query.SelectQueryResultHandler;
import com.drasator.stark.query.io.InvalidQueryResults;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;
import com.drasator.stark.query.io.SelectQueryResultParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.io.Charsets;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.io.ByteStreams;

/**
 * A {@link com.drasator.stark.query.io.SelectQueryResultParser} implementation for reading the binary format.
 *
 */
public final class BinarySelectQueryResultParser implements SelectQueryResultParser, BinaryQueryResultConstants {

    /*
     * The maximum string length that we will accept from data being parsed (10 megabytes).
     */
    private static final long MAX_STR_LENGTH = 10 * 1024 * 1024;

    @Nonnull
    @Override
    public QueryResultFormat format() {
        return QueryResultFormats.BINARY;
    }

    /**
     * The magic and version checks throw before theHandler.start(), so a stream with the wrong
     * header never reaches the handler. An error record, an unknown marker or an early end of
     * stream throws part way through, after start() and possibly some rows, and end() is then not
     * called.
     */
    @Override
    public void parse(@Nonnull final InputStream theStream, @Nonnull final SelectQueryResultHandler theHandler, @Nonnull final Options theOptions) throws IOException {

        // DataInputStream reads the big-endian ints and signed bytes that the writer's
        // DataOutputStream produces.
        DataInputStream in = new DataInputStream(theStream);

        // Starts empty, so a repeat marker (1) in the first row finds no earlier value and binds
        // null.
        BindingSet aPrev = BindingSets.empty();

        // Read the magic number
        byte[] magicNumber = new byte[MAGIC_NUMBER.length];
        // Guava's readFully throws EOFException if the stream has fewer bytes than the magic
        // number, instead of comparing a partly filled array.
        ByteStreams.readFully(in, magicNumber);
        if (!Arrays.equals(magicNumber, BinaryQueryResultConstants.MAGIC_NUMBER)) {
            throw new InvalidQueryResults(
                    "File does not contain a binary query result");
        }

        // Read format version; versions 5 and 6 are supported
        int formatVersion = in.readInt();
        // Accepts only 5 and 6; BinarySelectQueryResultWriter always writes 5.
        if (formatVersion < 5 || formatVersion > 6) {
            throw new InvalidQueryResults(
                    "Incompatible format version: " + formatVersion);
        }

        theHandler.start();

        // Create data structure to fill with readings
        int columnCount = in.readInt();
        // A negative count is rejected. A count of 0 is allowed, but then every value record fails
        // the column check below, so only empty-row, error and end markers can follow.
        if (columnCount < 0) {
            throw new InvalidQueryResults(
                    "Illegal column count specified: " + columnCount);
        }

        // One decoder serves every string in this parse. A newly created decoder reports malformed
        // input, so invalid UTF-8 makes decode throw a CharacterCodingException, which is an
        // IOException.
        CharsetDecoder charsetDecoder = Charsets.UTF_8.newDecoder();
        // Read in the headers (the column names)
        List<String> columnHeaders = new ArrayList<>();
        for (int i = 0; i < columnCount; i++) {
            columnHeaders.add(readString(in, charsetDecoder));
        }

        // give the handler our headers
        theHandler.variables(columnHeaders);
        // readByte is signed, so 127 is the largest value a marker can hold and cannot clash with
        // any other record code.
        int recordTypeMarker = in.readByte();

        // idx is the column the next value record fills; it returns to 0 each time a row is
        // completed.
        int idx = 0;

        // Read in the bindings
        BindingSets.Builder aBuilder = BindingSets.builder();

        // A namespace table to store prefix to namespace name mappings for reuse in
        // QNames. This is a list and not a map because the prefixes are sequential integers
        List<String> namespaces = Lists.newArrayListWithExpectedSize(32);

        // 127 marks the end of the data
        while (recordTypeMarker != 127) {
            // Error records are never returned: processError always throws, which ends the parse.
            if (recordTypeMarker == 126) {
                // Error record
                processError(in, charsetDecoder);

            } else if (recordTypeMarker == 9) {
                 // Empty tuple
                 theHandler.handle(BindingSets.empty());

            } else {
                // This check comes before the value is read. With 2 columns and idx already at 2
                // it cannot fire, because the row was emitted and idx reset, so it only catches a
                // value record when there are no columns at all.
                if (idx >= columnCount) {
                    throw new InvalidQueryResults("Value record does not match any column");
                }
                // 1 means the value of the previous row is reused
                Value value = recordTypeMarker == 1 ? aPrev.value(columnHeaders.get(idx)).orElse(null) : readValue(recordTypeMarker, in, charsetDecoder, namespaces);
                // Columns are matched by position. With headers [s, o], the first value record
                // after a completed row binds s and the second binds o.
                aBuilder.add(columnHeaders.get(idx++), value);

                // For example, with columnCount 3 the third value record builds the row, stores it
                // in aPrev for later repeat markers, and starts a fresh builder.
                if (idx == columnCount) {
                    aPrev = aBuilder.build();
                    theHandler.handle(aPrev);
                    aBuilder = BindingSets.builder();
                    idx = 0;
                }
            }
            // When the stream ends before marker 127, readByte throws EOFException and the
            // handler's end() is not called.
            recordTypeMarker = in.readByte();
        }

        theHandler.end();
    }

    /**
     * Parse the value in the file and return it.
     * <p>
     * Note: this method is also used to read the object of a statement.
     */
    private Value readValue(int recordTypeMarker, DataInputStream in, CharsetDecoder charsetDecoder, List<String> namespaces) throws IOException {

        // marker may change below when a namespace record comes first, but recordTypeMarker keeps
        // the original byte.
        int marker = recordTypeMarker;
        // 2 announces a new namespace ahead of the value
        if (recordTypeMarker == 2) {
            processNamespace(in, charsetDecoder, namespaces);
            marker = in.readByte();
        }

        // Only one namespace record is taken before the value. Marker 0 gives null, which stands
        // for an unbound column.
        switch (marker) {
            case 0:
                return null;
            case 3:
                return readQName(in, charsetDecoder, namespaces);
            case 4:
                return Values.iri(readString(in, charsetDecoder));
            case 5:
                return Values.bnode(readString(in, charsetDecoder));
            case 6:
            case 7:
            case 8:
                return readLiteral(in, charsetDecoder, marker, namespaces);
            case 10:
                return readStatement(in, charsetDecoder, namespaces);
            default:
                throw new InvalidQueryResults("Unknown record type: " + marker);
        }
    }

    /**
     * Read a statement from the file.
     */
    private Statement readStatement(DataInputStream in, CharsetDecoder charsetDecoder, List<String> namespaces) throws IOException {
        // Each component reads its own marker and goes through readValue again, so it may be
        // preceded by its own namespace record. A cast fails with ClassCastException if the
        // component is of the wrong kind, for example a literal in the subject position.
        Resource subject = (Resource) readValue(in.readByte(), in, charsetDecoder, namespaces);
        IRI predicate = (IRI) readValue(in.readByte(), in, charsetDecoder, namespaces);
        Value object = readValue(in.readByte(), in, charsetDecoder, namespaces);
        Resource context;

        // The graph marker follows the three components and uses its own codes, separate from the
        // record markers.
        byte graphMarker = in.readByte();

        // 1 is the default graph, 2 is followed by an explicit graph
        if (graphMarker == 1) {
            context = Values.DEFAULT_GRAPH;
        } else if (graphMarker == 2) {
            context = (Resource) readValue(in.readByte(), in, charsetDecoder, namespaces);
        } else {
            throw new InvalidQueryResults("Invalid statement graph marker: " + graphMarker);
        }

        return Values.statement(subject, predicate, object, context);
    }

    /**
     * Always throws: an unknown type gives "Unkown error type", and types 1 and 2 read the message
     * and report it together with the type code.
     */
    private void processError(@Nonnull DataInputStream in, @Nonnull CharsetDecoder theDecoder) throws IOException {
        byte errTypeFlag = in.readByte();
        if (errTypeFlag != 1 && errTypeFlag != 2) {
            throw new InvalidQueryResults("Unkown error type: " + errTypeFlag);
        }

        String msg = readString(in, theDecoder);
        throw new InvalidQueryResults("code: " + errTypeFlag + " : " + msg);
    }

    /**
     * The ID and the string are always read so the stream stays aligned. An ID below the current
     * list size is ignored and the earlier mapping is kept; otherwise the namespace is appended,
     * which matches the writer's 0, 1, 2 numbering.
     */
    private void processNamespace(@Nonnull DataInputStream in, @Nonnull CharsetDecoder theDecoder, @Nonnull List<String> namespaces) throws IOException {
        int namespaceID = in.readInt();
        String namespace = readString(in, theDecoder);
        // There may be a repeat of a namespace so this is an attempt to filter those out
        if ( namespaceID >= namespaces.size() ) {
            namespaces.add(namespace);
        }
    }

    private IRI readQName(@Nonnull DataInputStream in, @Nonnull CharsetDecoder theDecoder, @Nonnull List<String> namespaces) throws IOException {
        int nsID = in.readInt();
        String localName = readString(in, theDecoder);
        if (nsID < 0 || nsID >= namespaces.size()) {
            throw new InvalidQueryResults("Unknown namespace id: " + nsID);
        }
        return Values.iri(namespaces.get(nsID) + localName);
    }

    private Literal readLiteral(@Nonnull DataInputStream in, @Nonnull CharsetDecoder theDecoder, int recordTypeMarker, @Nonnull List<String> theNamespaces) throws IOException {
        String label = readString(in, theDecoder);

        // Marker 8 is label then datatype, 7 is label then language tag, and 6 is a plain label
        // only. The datatype takes its own marker, 3 or 4; a namespace record in that position is
        // rejected.
        if (recordTypeMarker == 8) {
            IRI datatype = null;
            int dtTypeMarker = in.readByte();
            switch (dtTypeMarker) {
                case 3:
                    datatype = readQName(in, theDecoder, theNamespaces);
                    break;
                case 4:
                    datatype = Values.iri(readString(in, theDecoder));
                    break;
                default:
                    throw new InvalidQueryResults("Illegal record type marker for literal's datatype");
            }

            return Values.literal(label, datatype);
        } else if (recordTypeMarker == 7) {
            String language = readString(in, theDecoder);
            return Values.literal(label, language);
        }

        return Values.literal(label);
    }

    /**
     * Strings are a 4-byte length followed by that many UTF-8 bytes.
     */
    private String readString(@Nonnull DataInputStream in, @Nonnull CharsetDecoder theDecoder) throws IOException {
        int stringLength = in.readInt();
        // The check runs before allocation: -1 or 20,000,000 is rejected, and the largest length
        // accepted is 10,485,760 bytes.
        if (stringLength < 0 || stringLength > MAX_STR_LENGTH) {
            throw new InvalidQueryResults("Invalid string length");
        }

        byte[] encodedString = new byte[stringLength];
        ByteStreams.readFully(in, encodedString);

        // The decoder is reused between calls; decode(ByteBuffer) resets it each time, so state
        // does not carry over from the previous string.
        return theDecoder.decode(ByteBuffer.wrap(encodedString)).toString();
    }
}
