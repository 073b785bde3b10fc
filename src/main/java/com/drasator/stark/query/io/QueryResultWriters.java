package com.drasator.stark.query.io;

import com.selrobex.common.base.Options;
import com.selrobex.common.util.ServiceLoaders;
import com.drasator.stark.io.WriterOptions;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.QueryResult;
import com.drasator.stark.query.SelectQueryResult;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A utility class for writing RDF query results in various formats.
 */
public final class QueryResultWriters {

    /**
     * Filled once at class load from the service loader. HashSet order is unspecified, so if two
     * factories share a format, which one the lookups below pick is arbitrary.
     */
    private static final Set<QueryResultWriterFactory> WRITERS = new HashSet<>();
    static {
        // add any registered writers
        ServiceLoaders.instancesOf(QueryResultWriterFactory.class).forEach(WRITERS::add);

        // Runs after all factories are loaded, so every format passed to
        // QueryResultFormats.register has a writer here.
        WRITERS.forEach(factory -> QueryResultFormats.register(factory.format()));
    }

    /**
     * Serialize the specified result to the specified file using the specified format.
     *
     * @param theResult the result to serialize
     * @param thePath the destination of the serialized result
     * @param theQueryResultFormat a serialization format
     * @throws IOException
     * @throws ResultWritingFailed
     */
    public static void write(@Nonnull QueryResult theResult, @Nonnull Path thePath, @Nonnull QueryResultFormat theQueryResultFormat) throws IOException, ResultWritingFailed {
        // Dispatch is on the runtime type. Any other result kind fails with
        // IllegalArgumentException rather than IOException.
        if (theResult instanceof SelectQueryResult) {
            write((SelectQueryResult) theResult, thePath, theQueryResultFormat);
        } else if (theResult instanceof BooleanQueryResult) {
            write((BooleanQueryResult) theResult, thePath, theQueryResultFormat);
        } else {
            throw new IllegalArgumentException("Unsupported result type");
        }
    }

    /**
     * Serialize an RDF ASK result to a file.
     *
     * @param theResult the result to serialize
     * @param thePath the destination of the serialized result
     * @param theQueryResultFormat a serialization format
     * @throws IOException
     * @throws ResultWritingFailed
     */
    public static void write(@Nonnull BooleanQueryResult theResult, @Nonnull Path thePath, @Nonnull QueryResultFormat theQueryResultFormat) throws IOException, ResultWritingFailed {
        // FileOutputStream creates or truncates the file. The stream is closed even when writing
        // throws, so a failure can leave a partial file.
        try (OutputStream aOut = new FileOutputStream(thePath.toFile())) {
            write(theResult, aOut, theQueryResultFormat);
        }
    }

    /**
     * Serialize an RDF ASK result to an output stream.
     *
     * @param theResult the result to serialize
     * @param theOutput the output stream for the serialized result
     * @param theQueryResultFormat a serialization format
     * @throws IOException
     */
    public static void write(@Nonnull BooleanQueryResult theResult, @Nonnull OutputStream theOutput, @Nonnull QueryResultFormat theQueryResultFormat) throws IOException, ResultWritingFailed {
        // This only reaches the null check when no factory matches the format. A matching factory
        // whose writer is not a BooleanQueryResultWriter fails in the cast with
        // ClassCastException.
        BooleanQueryResultWriter aWriter = to(theOutput, theQueryResultFormat)
                .map(BooleanQueryResultWriter.class::cast)
                .orElse(null);

        if (aWriter == null) {
            throw new IllegalArgumentException("Unknown or unsupported result format");
        }

        // The writer must see start, the value, then end in this order. The stream is not closed
        // here; the caller owns it.
        aWriter.start();
        aWriter.handle(theResult.booleanValue());
        aWriter.end();
    }

    /**
     * Serialize an RDF SELECT result to a file.
     *
     * @param theResult the result to serialize
     * @param thePath the destination of the serialized result
     * @param theQueryResultFormat a serialization format
     * @throws IOException
     * @throws ResultWritingFailed
     */
    public static void write(@Nonnull SelectQueryResult theResult, @Nonnull Path thePath, @Nonnull QueryResultFormat theQueryResultFormat) throws IOException, ResultWritingFailed {
        try (OutputStream aOut = new FileOutputStream(thePath.toFile())) {
            write(theResult, aOut, theQueryResultFormat);
        }
    }

    /**
     * Serialize an RDF SELECT result to an output stream.
     *
     * @param theResult the result to serialize
     * @param theOutput the output stream for the serialized result
     * @param theQueryResultFormat a serialization format
     * @throws IOException
     */
    public static void write(@Nonnull SelectQueryResult theResult, @Nonnull OutputStream theOutput, @Nonnull QueryResultFormat theQueryResultFormat) throws IOException, ResultWritingFailed {
        // As in the boolean case, a writer of the wrong kind fails in the cast, not at the null
        // check.
        SelectQueryResultWriter aWriter = to(theOutput, theQueryResultFormat)
                .map(SelectQueryResultWriter.class::cast)
                .orElse(null);

        if (aWriter == null) {
            throw new IllegalArgumentException("Unknown or unsupported result format");
        }

        write(theResult, aWriter);
    }

    /**
     * Use the specified writer to serialize the given result. Closes the result upon completion.
     *
     * @param theResult the result to serialize
     * @param theWriter the writer to serialize the result
     */
    public static void write(@Nonnull SelectQueryResult theResult, @Nonnull SelectQueryResultWriter theWriter) throws ResultWritingFailed {
        // aResult and theResult are the same object. The try closes the result even if the writer
        // throws part way.
        try (SelectQueryResult aResult = theResult) {
            theWriter.start();
            theWriter.variables(theResult.variables());
            // The stream can be consumed only once, so writing the same result twice is not
            // possible.
            aResult.stream().forEach(theWriter::handle);
            theWriter.end();
        }
    }

    /**
     * Uses WriterOptions.defaults().
     */
    public static Optional<QueryResultWriter<BindingSet>> to(@Nonnull final OutputStream theOutput, @Nonnull QueryResultFormat theFormat) {
        return to(theOutput, theFormat, WriterOptions.defaults());
    }

    /**
     * The argument order differs from the overloads around it, which is the only thing telling
     * them apart. A non-boolean writer fails the cast.
     */
    public static Optional<BooleanQueryResultWriter> to(@Nonnull final QueryResultFormat theFormat, @Nonnull final OutputStream theOutputStream, @Nonnull final Options theOptions) {
        return WRITERS.stream()
                .filter(factory -> factory.format().equals(theFormat))
                .map(factory -> factory.create(theOutputStream, theOptions))
                .map(BooleanQueryResultWriter.class::cast)
                .findFirst();
    }

    /**
     * findFirst stops the lazy stream at the first match, so at most one writer is created per
     * call.
     */
    public static Optional<QueryResultWriter<BindingSet>> to(@Nonnull final OutputStream theOutput, @Nonnull QueryResultFormat theFormat, @Nonnull final Options theOptions) {
        return WRITERS.stream()
                .filter(theFactory -> theFactory.format().equals(theFormat))
                .map(theFactory -> theFactory.create(theOutput, theOptions))
                .findFirst();
    }

    /**
     * Throwing here also blocks instantiation through reflection.
     */
    private QueryResultWriters() {
        throw new AssertionError();
    }
}
