package com.selrobex.drasator.db.tx;

import com.selrobex.common.base.Change;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.io.ByteSourceOutputStream;
import com.selrobex.common.io.ByteStreams2;
import com.selrobex.common.io.DataInputToInputStreamAdapter;
import com.selrobex.common.io.OutputStreamDataOutput;
import com.selrobex.common.io.WritableByteChannelDataOutputAdapter;
import com.selrobex.common.rdf.RDFFileSupplier;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.TransactionDataFormat;
import com.drasator.stark.BNode;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormats;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.List;

import shadow.com.google.common.google.common.base.Charsets;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.io.ByteSource;
import shadow.com.google.common.google.common.io.ByteStreams;

/**
 * Custom {@link TransactionDataFormat}s for the log
 */
public final class TxFormats {

    /**
     * We limit how much of the RDF data is read into memory.
     * If the size is larger, the data is copied to a temporary file that is read in 
     * with the {@link StreamStatementSources}.
     */
    private static final int LIMIT = 10 * 1_024 * 1_024;

    /**
     * Marker if the data has no context
     */
    private static final byte CONTEXT_NONE = 1;

    /**
     * Marker if the data has an IRI context
     */
    private static final byte CONTEXT_URI = 1 << 1;

    /**
     * Marker if the data has a BNode context
     */
	private static final byte CONTEXT_BNODE = 1 << 2;

	/**
	 * Static holder only; the throw also stops instances from being made through reflection.
	 */
	private TxFormats() {
		throw new AssertionError("No instances");
	}
	
    /**
     * Format which optimizes reading and writing of RDF information within a transaction.
     *
     * Byte layout of the data
     *
     * <table>
     *     <tr>
     *         <td>Number of bytes for the 'change type'</td>
     *         <td>ChangeType</td>
     *     </tr>
     *     <tr>
     *         <td>Context type</td>
     *     </tr>
     *     <tr>
     *         <td>Number of bytes for the context value</td>
     *         <td>Context value</td>
     *     </tr>
     *     <tr>
     *         <td>Number of bytes for the RDF data</td>
     *     </tr>
     *     <tr>
     *         <td colspan="2">RDF data</td>
     *     </tr>
     * </table>
     */
    public enum RDF implements TransactionDataFormat<Change<IndexChange, StatementSource>, TxFormats.RDF> {
        Format;

        @Override
        public TransactionData<Change<IndexChange, StatementSource>, RDF> readFrom(final DataInput theInput) throws IOException {
            // read in the 'changetype'
            final byte[] change = new byte[theInput.readInt()];
            theInput.readFully(change);

            final IndexChange changeType = ByteStreams2.fromByteArray(change, IndexChange.class);

            // and the context (if any)
            final byte contextType = theInput.readByte();
            final Resource context;

            // Any marker other than CONTEXT_NONE is followed by a length and the bytes. Only
            // CONTEXT_URI gives an IRI; every other marker value gives a BNode.
            if (contextType != CONTEXT_NONE) {
                final byte[] bytes = new byte[theInput.readInt()];
                theInput.readFully(bytes);

                final String contextString = new String(bytes, Charsets.UTF_8);

                if (contextType == CONTEXT_URI) {
                    context = Values.iri(contextString);
                }
                else {
                    context = Values.bnode(contextString);
                }
            }
            else {
                context = null;
            }

            // A length of 0 yields an empty statement source. writeTo also emits 0 when
            // serialization fails before the size is written.
            final long length = theInput.readLong();

            final Options parserConfig = ParserConfigs.lax();

            StatementSource statementSource;

            // if we have a reasonable amount of data, we'll read it into memory
            if (length < LIMIT) {
                final List<Statement> statements = Lists.newArrayList();

                if (length > 0) {
                    byte[] data = new byte[(int) length];
                    theInput.readFully(data);

                    RDFStreams.forStream(new ByteArrayInputStream(data))
                              .format(RDFFormats.BINARY)
                              .config(parserConfig)     // TODO perhaps not always? Maybe store a parser config in the stream?
                              .parseInto(statements);
                }

                statementSource = MemoryStatementSource.of(statements, context);
            }
            else {
                // Larger payloads go to a temp file so they are never held in memory.
                Path file = Files.createTempFile("data", ".tmp");

                // The limit stops the copy after exactly length bytes, so the input is left at the
                // start of the next record.
                InputStream in = ByteStreams.limit(DataInputToInputStreamAdapter.create(theInput), length);
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);

                StreamStatementSources.StatementSourceCreator sourceCreator = StreamStatementSources.reusable(RDFFormats.BINARY, parserConfig);

                statementSource = sourceCreator.create(RDFFormats.BINARY, file.toFile(), context, true);
            }

            return TransactionData.create(Format, Change.of(changeType, statementSource));
        }

        @Override
        public void writeTo(final TransactionData<Change<IndexChange, StatementSource>, RDF> theData,
                            final DataOutput theOutput) throws IOException {
            final Change<IndexChange, StatementSource> data = theData.getData();

            final byte[] changeTypeBytes = ByteStreams2.toByteArray(data.getChangeType());
            theOutput.writeInt(changeTypeBytes.length);

            theOutput.write(changeTypeBytes);

            if (data.getChange().getContext() != null) {
                // DataOutput.write(int) writes only the low byte, which is enough for the one-bit
                // marker constants.
                theOutput.write(data.getChange().getContext() instanceof BNode ? CONTEXT_BNODE : CONTEXT_URI);
                // readFrom hands this string to Values.iri or Values.bnode, so it must be the form
                // those accept.
                byte[] bytes = data.getChange().getContext().toString().getBytes(Charsets.UTF_8);
                theOutput.writeInt(bytes.length);
                theOutput.write(bytes);
            }
            else {
                theOutput.write(CONTEXT_NONE);
            }

            // A file that is already in binary RDF is streamed as-is. The size prefix is the file
            // size and nothing is re-encoded.
            if (data.getChange() instanceof RDFFileSupplier && RDFFormats.BINARY.equals(((RDFFileSupplier) data.getChange()).format())) {
                Path file = ((RDFFileSupplier) data.getChange()).get();
                try (FileChannel channel = FileChannel.open(file, StandardOpenOption.READ)) {
                    final long size = channel.size();
                    theOutput.writeLong(size);
                    final WritableByteChannel target = asWriteableByteChannel(theOutput);
                    long position = 0;
                    while (position < size) {
                        final long transferred = channel.transferTo(position, size - position, target);
                        if (transferred <= 0) {
                            throw new IOException("Could not copy the complete RDF file into the log");
                        }
                        position += transferred;
                    }
                }
            }
            else {
                // ByteSource.copyTo needs an OutputStream, so a DataOutput that is not one is
                // wrapped.
                OutputStream outputStream = theOutput instanceof OutputStream ? (OutputStream) theOutput : new OutputStreamDataOutput(theOutput);

                boolean sizeWritten = false;
                // The long size prefix must come before the data. So the statements are serialized
                // to a buffer first, and their size is known before anything is copied.
                try (ByteSourceOutputStream out = ByteSourceOutputStream.deleteOnClose(LIMIT)) {
                    StatementSources.write(data.getChange(), RDFFormats.BINARY, out, ProgressMonitor.silent());
    				ByteSource byteSource = out.asByteSource();
    				
    				theOutput.writeLong(byteSource.size());
    				sizeWritten = true;
    				
    				
    				byteSource.copyTo(outputStream);
                }
                catch (Exception e) {
                	// Only when nothing follows the context yet. After the size is written, a zero
                	// would not line up with what readFrom expects.
                	if (!sizeWritten) {
                		try {
                			// just for kicks, attempt a write, if it fails don't bother and
                			// throw the original exception
                			theOutput.writeLong(0);
                		}
                		catch (IOException theIE1) {	
                		}
                	}
                    throw new IOException("There was an error recording the data in the log", e);
                }
            }
        }

        /**
         * Uses the output directly when it already is a channel; otherwise it is adapted.
         */
        private WritableByteChannel asWriteableByteChannel(DataOutput theOutput) {
            if (theOutput instanceof WritableByteChannel) {
                return (WritableByteChannel) theOutput;
            }
            else {
                return new WritableByteChannelDataOutputAdapter(theOutput);
            }
        }
    }


}
