package com.drasator.stark.io.binary;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.cache.Caches;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriterFactory;
import com.drasator.stark.io.WritingFailed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Writer for {@link com.drasator.stark.io.RDFFormats#BINARY binary RDF format}.
 *
 */
public final class BinaryRDFWriter implements RDFWriter, BinaryRDFConstants {

    /**
     * Maximum size of the value-to-identifier mapping history.
     */
    private static final Option<Integer> MAX_HIST_SIZE = Option.create("binary.rdf.max.history.size", 4096);

    /**
     * Also written into the header by start(), so the stream records the history limit it was
     * written with.
     */
    private final int maxHistSize;
    
    /**
     * Maps recently seen values to -1 (seen once, written inline) or to a declared id. Entries
     * beyond maxHistSize are evicted. An evicted value loses its id; if seen again it starts over
     * at -1 and later gets a fresh id.
     */
    private final Map<Value,Integer> valueIdentifiers;
    /**
     * Next id to declare. Ids only grow and are never reused, even after eviction.
     */
    private int maxValueId = 0;
    
    private final DataOutputStream out;

    /**
     * Makes start() idempotent so the header is written once. end() clears it, so a later write
     * begins with a new header.
     */
    private boolean writingStarted = false;

    private byte[] buf;

    /**
     * Constructor
     *
     * @param theStream    An output stream.
     * @param theOptions   A set of options
     */
    private BinaryRDFWriter(@Nonnull OutputStream theStream, @Nonnull Options theOptions) {
        this.out = new DataOutputStream(theStream);
        this.maxHistSize = theOptions.get(MAX_HIST_SIZE);
        this.valueIdentifiers = Caches.newLRUCache(16, maxHistSize);
    }

    @Nonnull
    @Override
    public RDFFormat format() {
        return RDFFormats.BINARY;
    }

    @Override
    public void start() {
        // Every public write method calls start() first, so the header always precedes the first
        // record even if the caller never calls start().
        if (!writingStarted) {
            writingStarted = true;

            try {
                // Write the header: magic number, format version and history size
                out.write(BinaryRDFConstants.MAGIC_NUMBER);
                out.writeInt(3);
                out.writeInt(maxHistSize);
            } catch (IOException e) {
                // just fail fast
                throw new WritingFailed(e);
            }
        }
    }

    @Override
    public void end() {
        // Ending a writer that was never started still emits a header, giving a complete empty
        // stream.
        start();

        try {
            // Write the end-of-data marker
            out.writeByte(127);
            out.flush();

            // The value history is cleared so a later document declares its own values; the id
            // counter is kept.
            valueIdentifiers.clear();
            writingStarted = false;
        } catch (IOException e) {
            // just fail fast
            throw new WritingFailed(e);
        }
    }

    @Override
    public void namespace(@Nonnull String thePrefix, @Nonnull String theIRI) {
        start();

        try {
            // Write namespace prefix and name
            out.writeByte(0);
            writeString(thePrefix);
            writeString(theIRI);
        } catch (IOException e) {
            // just fail fast
            throw new WritingFailed(e);
        }
    }

    @Override
    public void comment(@Nonnull String theComment) {
        start();

        try {
            out.writeByte(2);
            writeString(theComment);
        } catch (IOException e) {
            // just fail fast
            throw new WritingFailed(e);
        }
    }

    @Override
    public void handle(@Nonnull Statement st) {
        start();

        try {
            // Write statement
            writeStatement(st, false);
        } catch (IOException e) {
            // just fail fast
            throw new WritingFailed(e);
        }
    }

    /**
     * Writes the supplied statement.
     *
     * @param st              A statement.
     * @param isEmbedded      Flag indicating if the statement object is embedded in another statement.
     * @throws IOException    Failed writing the statement; is thrown by this writer's underlying stream.
     */
    private void writeStatement(@Nonnull Statement st, boolean isEmbedded) throws IOException {
        // Write statement elements
        boolean canAssignId = !isEmbedded;
        // Ids are resolved before the record type byte because assigning one writes a separate
        // declaration record (type 3). Inside an embedded statement that would land mid-record, so
        // assignment is disabled there. Values that already hold an id are still written as
        // references.
        int subjId = getValueId(st.subject(), canAssignId);
        int predId = getValueId(st.predicate(), canAssignId);
        int objId = getValueId(st.object(), canAssignId);
        Resource context = st.context();
        boolean isDefault = Values.isDefaultGraph(context);
        // -1 marks the default graph, for which no context value is written.
        int contextId = isDefault ? -1 : getValueId(context, canAssignId);

        // record type: embedded or top-level, with or without context
        int type = isEmbedded ?
                        (isDefault ? 7 : 8) :
                        (isDefault ? 4 : 1);
        // 4 and 1 are top-level records without and with a context; 7 and 8 are the same for
        // embedded statements.
        out.writeByte(type);
        writeValueOrId(st.subject(), subjId);
        writeValueOrId(st.predicate(), predId);
        writeValueOrId(st.object(), objId);
        if (!isDefault) {
            writeValueOrId(context, contextId);
        }
    }

    /**
     * Retrieves the identifier for the supplied {@link Value value}.
     *
     * @param theValue           A {@link Value value}.
     * @param canAssignId        Flag indicating whether identifier assignment is allowed.
     * @return                   The identifier to which <var>theValue</var> maps. If an identifier is assigned to
     *                           <var>theValue</var> it will be non-negative. If an identifier hasn't been assigned to
     *                           <var>theValue</var> it will be negative.
     * @throws IOException       Failed writing the value; is thrown by this writer's underlying stream.
     */
    private int getValueId(@Nonnull Value theValue, boolean canAssignId) throws IOException {
        // A value is declared only on its second top-level sighting. For example, an IRI used in
        // three statements is written inline, then declared plus referenced, then referenced only.
        Integer id = valueIdentifiers.get(theValue);
        if (id == null) {
            // value hasn't been encountered before, mark it as seen without an id
            id = -1;
            // keep track of the occurrence of this value
            valueIdentifiers.put(theValue, id);
        } else if (id == -1 && canAssignId) {
            // value hasn't been assigned an id yet
            id = assignValueId(theValue);
            // keep track of the occurrence of this value and its assigned id
            valueIdentifiers.put(theValue, id);
        }
        // A negative id tells the caller to write the value inline.
        return id;
    }

    /**
     * Assigns an identifier from the allowed identifier pool to the supplied {@link Value value}.
     *
     * @param theValue           A {@link Value value}.
     * @return                   The assigned identifier.
     * @throws IOException       Failed writing the value; is thrown by this writer's underlying stream.
     */
    private Integer assignValueId(@Nonnull Value theValue) throws IOException {
        // create and write a new id for the value
        Integer id = maxValueId++;

        // write value declaration
        out.writeByte(3);
        // Declaration layout is tag 3, the int id, then the full value. A statement value is
        // written here as an embedded statement.
        out.writeInt(id);
        writeValue(theValue);

        // keep track of the occurrence of this value and its assigned id
        valueIdentifiers.put(theValue, id);
        
        return id;
    }

    /**
     * Writes the supplied {@link Value value} or its identifier (i.e., which ever one is provided).
     *
     * @param theValue        A {@link Value value}.
     * @param theId           The identifier assigned to <var>theValue</var>.
     * @throws IOException    Failed writing the value; is thrown by this writer's underlying stream.
     */
    private void writeValueOrId(@Nonnull Value theValue, int theId) throws IOException {
        // A null value is encoded as a single 0 byte.
        if (theValue == null) {
            out.writeByte(0);
        } else if (theId >= 0) {
            // reference to a previously declared value
            out.writeByte(6);
            out.writeInt(theId);
        } else {
            writeValue(theValue);
        }
    }

    /**
     * Writes the supplied {@link Value value}.
     *
     * @param theValue           A {@link Value value}.
     * @throws IOException       Failed writing the value; is thrown by this writer's underlying stream.
     */
    private void writeValue(@Nonnull Value theValue) throws IOException {
        if (theValue instanceof IRI) {
            writeURI((IRI) theValue);
        } else if (theValue instanceof BNode) {
            writeBNode((BNode) theValue);
        } else if (theValue instanceof Literal) {
            writeLiteral((Literal) theValue);
        } else if (theValue instanceof Statement) {
            // Statement values recurse with id assignment disabled.
            writeStatement((Statement) theValue, true);
        } else {
            throw new WritingFailed("Unknown Value object type: " + theValue.getClass());
        }
    }

    /**
     * Writes the supplied {@link IRI IRI}.
     *
     * @param theIRI             An {@link IRI IRI}.
     * @throws IOException       Failed writing the IRI; is thrown by this writer's underlying stream.
     */
    private void writeURI(@Nonnull IRI theIRI) throws IOException {
        out.writeByte(1);
        writeString(theIRI.toString());
    }

    /**
     * Writes the supplied {@link BNode blank node}.
     *
     * @param theBNode           A {@link BNode blank node}.
     * @throws IOException       Failed writing the blank node; is thrown by this writer's underlying stream.
     */
    private void writeBNode(@Nonnull BNode theBNode) throws IOException {
        out.writeByte(2);
        writeString(theBNode.id());
    }

    /**
     * Writes the supplied {@link Literal literal}.
     *
     * @param theLiteral         A {@link Literal literal}.
     * @throws IOException       Failed writing the literal; is thrown by this writer's underlying stream.
     */
    private void writeLiteral(@Nonnull Literal theLiteral) throws IOException {
        String label = theLiteral.label();
        IRI datatype = theLiteral.datatypeIRI();

        // Language-tagged literals carry their language tag in place of a datatype IRI.
        if (Literal.isLanguageLiteral(theLiteral)) {
            out.writeByte(4);
            writeString(label);
            writeString(theLiteral.lang().get());
        } else {
            out.writeByte(5);
            writeString(label);
            writeString(datatype.toString());
        }
    }

    /**
     * Writes the supplied {@link String string}.
     *
     * @param theStr             A {@link String string}.
     * @throws IOException       Failed writing the string; is thrown by this writer's underlying stream.
     */
    private void writeString(@Nonnull String theStr) throws IOException {
        // write the char count, then each char as two bytes (high byte first);
        // the buffer is reallocated with extra room when it isn't big enough
        int strLen = theStr.length();
        // The length is the UTF-16 char count, not a byte count. For example, "ab" is written as
        // int 2, then bytes 00 61 00 62.
        out.writeInt(strLen);
        int stringBytes = strLen << 1;
        if (buf == null || buf.length < stringBytes) {
            // Twice the needed size is allocated so somewhat longer later strings can reuse the
            // buffer. For example, 10 chars need 20 bytes and get a 40-byte buffer. The buffer
            // never shrinks.
            buf = new byte[stringBytes << 1];
        }

        int pos = 0;
        for (int i = 0; i < strLen; i++) {
            char v = theStr.charAt(i);

            buf[pos++] = (byte) ((v >>> 8) & 0xFF);
            buf[pos++] = (byte) ((v >>> 0) & 0xFF);
        }

        // Only the first stringBytes bytes are current; the rest of the shared buffer holds
        // leftovers. An empty string writes just the int 0.
        out.write(buf, 0, stringBytes);
    }

    /**
     * Binary RDF writer factory.
     *
     */
    public static final class BinaryRDFWriterFactory implements RDFWriterFactory {

        @Override
        public @Nonnull
        RDFFormat format() {
            return RDFFormats.BINARY;
        }

        @Override
        public @Nonnull
        RDFWriter create(@Nonnull OutputStream theStream, @Nonnull Options theOptions) {
            return new BinaryRDFWriter(theStream, theOptions);
        }
    }
}
