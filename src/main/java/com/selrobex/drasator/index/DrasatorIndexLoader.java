package com.selrobex.drasator.index;

import com.selrobex.common.rdf.rio.ProcessorContext;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreamProcessor;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.drasator.db.DatabaseOptions;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.RDFFormat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.primitives.Ints;

/**
 * <p>Utility class for reading data from a file or text and processing it through an {@link IndexBulkLoader}.</p>
 *
 */
public final class DrasatorIndexLoader {

   public static void load(final IndexBulkLoader theStore, Path... theFiles) throws IOException, InvalidRDF, IndexException {

        // One path may yield several streams. All of them are loaded in a single processor run.
        load(theStore, Stream.of(theFiles).flatMap(f -> forFile(theStore, f).stream()).collect(Collectors.toList()));
    }

    private static List<RDFStream> forFile(IndexBulkLoader theStore, Path thePath) {
        return RDFStreams.forFile(thePath)
                .config(DatabaseOptions.getParserConfig(theStore.getOptions()))
                .build();
    }

    /**
     * Load the triples specified in {@code theContents} with the {@code theFormat} format into the index
     *
     * @param theStore
     * @param theContents the RDF contents
     * @param theFormat   the format of the RDF contents
     * @throws IOException
     */
    public static void load(final IndexBulkLoader theStore, final String theContents, final RDFFormat theFormat) throws IOException, InvalidRDF {
        // The text is encoded as UTF-8, the encoding the RDF parsers read by default, so every
        // character survives.
        load(theStore, new ByteArrayInputStream(theContents.getBytes(StandardCharsets.UTF_8)), theFormat);
    }

    /**
     * <p>Load the triples specified in the file pointed to by {@code thePath}.  The file should be of a supported format.</p>
     *
     * @param theStore
     * @param thePath  the path to the file to load
     * @throws IOException
     */
    public static void load(final IndexBulkLoader theStore, final Path thePath) throws IOException, InvalidRDF {
        load(theStore, forFile(theStore, thePath));
    }

    private static void load(final IndexBulkLoader theStore, final InputStream theStream, final RDFFormat theFormat) throws IOException, InvalidRDF {
        load(theStore, RDFStreams.forStream(theStream)
                .format(theFormat)
                .config(DatabaseOptions.getParserConfig(theStore.getOptions()))
                .build());
    }

    /**
     * The call blocks until every input has been processed.
     */
    public static void load(final IndexBulkLoader theLoader, final List<RDFStream> theInputs) throws InvalidRDF, IOException {
        loader(theLoader, theInputs).process();
    }

    public static RDFStreamProcessor loader(final IndexBulkLoader theLoader, final List<RDFStream> theInputs) {
        // saturatedCast turns an estimate above Integer.MAX_VALUE into Integer.MAX_VALUE instead
        // of a wrapped negative.
        return loader(theLoader, Ints.saturatedCast(RDFStreams.estimatedCount(theInputs))).add(theInputs);
    }

    public static RDFStreamProcessor loader(final IndexBulkLoader theLoader, final int estimatedTripleCount) {
        // The cancel check is given both to the processor and to the update handler. A missing
        // progress output is passed as null, and namespaces go to the loader.
        return RDFStreamProcessor.create(ProcessorContext.shared())
                .check(theLoader.getCancelCheck())
                .handler(new IndexUpdaterHandler.Factory(theLoader::updater,
                        theLoader.getMappings(),
                        estimatedTripleCount,
                        theLoader.getCancelCheck()))
                .handler(theLoader::addNamespace)
                .monitorOutput(theLoader.getProgressOutput().orElse(null));
    }
}
