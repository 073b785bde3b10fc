/*
 * Writes SELECT results in the binary layout that BinarySelectQueryResultParser reads: magic bytes
 * and version 5, the column count and names, one record per column for each row, and a closing 127
 * byte. variables() must come before handle() and end(), and it writes the header itself if
 * start() was not called. IRIs are always written as QNames: the first use of a namespace emits a
 * marker-2 record giving it the next sequential ID, and later uses refer to that ID. A column
 * whose value equals the previous row's value is written as the single byte 1.
 */
package com.drasator.stark.query.io.binary;

import com.carrotsearch.hppc.ObjectObjectScatterMap;
import com.selrobex.common.base.Options;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.BindingSets;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;
import com.drasator.stark.query.io.QueryResultWriter;
import com.drasator.stark.query.io.QueryResultWriterFactory;
import com.drasator.stark.query.io.ResultWritingFailed;
import com.drasator.stark.query.io.SelectQueryResultWriter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A {@link QueryResultWriter} for binary SELECT query results.
 */
public final class BinarySelectQueryResultWriter implements SelectQueryResultWriter, BinaryQueryResultConstants {

    /**
     * Wraps the caller's stream. end() flushes it but never closes it, so closing stays with the
     * caller.
     */
    private final DataOutputStream mWriter;

    /**
     * Guards the header so start() and variables() together write it only once.
     */
    private boolean documentStarted = false;

    /**
     * Set by variables(); handle() and end() throw IllegalStateException until it is true.
     */
    private boolean tupleVariablesFound = false;

    private List<String> bindingNames;

    /**
     * The last non-empty row written, used to emit repeat markers (1); it starts empty, so the
     * first row never repeats.
     */
    private BindingSet previousBindings = BindingSets.empty();

    private int nextNamespaceID;

    /**
     * Namespace string to the ID already sent in a marker-2 record, so each namespace is declared
     * once per document.
     */
    private final ObjectObjectScatterMap<String, Integer> namespaceTable = new ObjectObjectScatterMap<>(32);

    /**
     * Only the stream is kept; theOptions is not read.
     */
    public BinarySelectQueryResultWriter(OutputStream theWriter, final Options theOptions) {
        mWriter = new DataOutputStream(theWriter);
    }

    /**
     * Calling start() twice throws. Calling it after variables() also throws, because variables()
     * has already set documentStarted.
     */
    @Override
    public void start() throws ResultWritingFailed {
        if (documentStarted) {
            throw new IllegalStateException("Cannot re-start a writer");
        }
        documentStarted = true;
        try {
            mWriter.write(MAGIC_NUMBER);
            // format version
            mWriter.writeInt(5);
        } catch (IOException e) {
            throw new ResultWritingFailed(e);
        }
    }

    /**
     * Prefix declarations produce no output; namespaces are written on demand by writeNamespace
     * when an IRI first uses them.
     */
    @Override
    public void namespace(@Nonnull final String thePrefix, @Nonnull final String theIRI) throws ResultWritingFailed {
    }

    @Override
    public void variables(@Nonnull final List<String> theVars) {
        tupleVariablesFound = true;
        // Lets a caller skip start(): the magic number and version are written here instead,
        // before the column count.
        if (!documentStarted) {
            documentStarted = true;
            try {
                mWriter.write(MAGIC_NUMBER);
                // format version
                mWriter.writeInt(5);
            } catch (IOException e) {
                throw new ResultWritingFailed(e);
            }
        }
        // The list is held by reference and its order fixes the column order of every row written
        // by handle().
        bindingNames = theVars;
        try {
            mWriter.writeInt(bindingNames.size());
            for (String bindingName : bindingNames) {
                writeString(bindingName);
            }

            nextNamespaceID = 0;
        } catch (IOException e) {
            throw new ResultWritingFailed(e);
        }
    }

    /**
     * A binding missing from theBindings is written as 0, and a binding not named in variables()
     * is ignored. For example, with variables [s, o] and row {s=x}, the output is the record for x
     * followed by 0.
     */
    @Override
    public void handle(@Nonnull final BindingSet theBindings) throws ResultWritingFailed {
        if (!tupleVariablesFound) {
            throw new IllegalStateException(
                    "Must call startQueryResult before handleSolution");
        }
        try {
            // An empty row is the single byte 9 no matter how many columns there are, and the
            // parser passes it on as an empty binding set.
            if (theBindings.size() == 0) {
                // Empty tuple
                mWriter.writeByte(9);
            } else {
                // Write bindings
                for (String bindingName : bindingNames) {
                    Value value = theBindings.get(bindingName);
                    if (value == null) {
                        mWriter.writeByte(0);
                    } else if (value.equals(previousBindings.value(bindingName).orElse(null))) {
                        // same value as in the previous row
                        mWriter.writeByte(1);
                    } else {
                        writeValue(value);
                    }
                }
                // previousBindings is only updated for non-empty rows; the parser likewise keeps
                // its previous row across marker 9, so repeat markers stay in step.
                previousBindings = theBindings;
            }

        } catch (IOException e) {
            throw new ResultWritingFailed(e);
        }
    }

    /**
     * Dispatch order matters only for a value that implements more than one of these types; the
     * first match decides its record.
     */
    private void writeValue(Value value) throws IOException {
        if (value instanceof IRI) {
            writeQName((IRI) value);

        } else if (value instanceof BNode) {
            writeBNode((BNode) value);

        } else if (value instanceof Literal) {
            writeLiteral((Literal) value);

        } else if (value instanceof Statement) {
            writeStatement((Statement) value);

        } else {
            throw new ResultWritingFailed("Unknown Value object type: " + value.getClass());
        }
    }

    /**
     * Matches the parser's readStatement: marker 10, then subject, predicate and object each as a
     * full value record, then graph marker 1 for the default graph or 2 followed by the context.
     */
    private void writeStatement(Statement theStatement) throws IOException {
        mWriter.writeByte(10);
        writeValue(theStatement.subject());
        writeValue(theStatement.predicate());
        writeValue(theStatement.object());
        // 1 is the default graph, 2 is followed by an explicit graph
        if (theStatement.context().equals(Values.DEFAULT_GRAPH)) {
            mWriter.writeByte(1);
        } else {
            mWriter.writeByte(2);
            writeValue(theStatement.context());
        }
    }

    /**
     * Needs variables() first, but not any rows: a result with no rows is the header followed
     * straight by 127.
     */
    @Override
    public void end() throws ResultWritingFailed {
        if (!tupleVariablesFound) {
            throw new IllegalStateException("Could not end query result as variables was not called first.");
        }
        try {
            // end of data
            mWriter.writeByte(127);
            mWriter.flush();
        } catch (IOException e) {
            throw new ResultWritingFailed(e);
        }
    }

    @Override
    public void links(@Nonnull final List<String> theLinks) throws ResultWritingFailed {
    }

    @Nonnull
    @Override
    public QueryResultFormat format() {
        return QueryResultFormats.BINARY;
    }

    /**
     * Write a QName representing the given IRI to the file.
     */
    private void writeQName(IRI uri) throws IOException {
        String namespace = uri.namespace();

        // A namespace not yet in the table is first declared with its own marker-2 record, so the
        // stream contains 2, ID, namespace, then 3, ID, local name.
        Integer nsID = namespaceTable.get(namespace);
        if (nsID == null) {
            // assign new ID to namespace
            nsID = writeNamespace(namespace);
        }

        mWriter.writeByte(3);
        mWriter.writeInt(nsID);
        writeString(uri.localName());
    }

    private void writeBNode(BNode bnode) throws IOException {
        mWriter.writeByte(5);
        writeString(bnode.id());
    }

    private void writeLiteral(Literal literal) throws IOException {
        String label = literal.label();
        IRI datatype = literal.datatypeIRI();

        int marker;
        // Whether the literal has a language decides between marker 7 (label and tag) and marker 8
        // (label and datatype QName).
        if (Literal.isLanguageLiteral(literal)) {
            marker = 7;
        } else {
            // Establish namespace for datatype

            String namespace = datatype.namespace();
            // The datatype's namespace is declared before marker 8. If writeQName declared it
            // instead, its 2 record would land between the label and the datatype, where the
            // parser accepts only 3 or 4.
            if (!namespaceTable.containsKey(namespace)) {
                writeNamespace(namespace);
            }

            marker = 8;
        }

        mWriter.writeByte(marker);
        writeString(label);

        if (Literal.isLanguageLiteral(literal)) {
            writeString(literal.lang().get());
        } else {
            writeQName(datatype);
        }
    }

    /**
     * The length counts UTF-8 bytes, not chars: "é" is written as length 2.
     */
    private void writeString(@Nonnull String s) throws IOException {
        byte[] utf8Bytes = s.getBytes(StandardCharsets.UTF_8);
        mWriter.writeInt(utf8Bytes.length);
        mWriter.write(utf8Bytes, 0, utf8Bytes.length);
    }

    /**
     * Writes the namespace record and records its ID, so a later namespaceTable lookup finds it.
     * IDs go up by one per new namespace, starting from the value variables() set.
     */
    private Integer writeNamespace(String namespace) throws IOException {
        mWriter.writeByte(2);
        mWriter.writeInt(nextNamespaceID);
        writeString(namespace);
        Integer result = nextNamespaceID;
        namespaceTable.put(namespace, result);
        nextNamespaceID++;
        return result;
    }

    /**
     * Creates a fresh writer for every call, because each writer holds per-document state such as
     * the namespace table and the previous row.
     */
    public static final class BinarySelectQueryResultWriterFactory implements QueryResultWriterFactory {

        @Nonnull
        @Override
        public QueryResultFormat format() {
            return QueryResultFormats.BINARY;
        }

        @Nonnull
        @Override
        public QueryResultWriter<BindingSet> create(@Nonnull final OutputStream theOutputStream, @Nonnull final Options theOptions) {
            return new BinarySelectQueryResultWriter(theOutputStream, theOptions);
        }
    }
}
