package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.rdf.rio.RDFStream;
import com.drasator.stark.Resource;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFHandlerException;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * Convert a file and its corresponding RDF parsing function into an RDF stream for loading.
 */
public abstract class ParsedFileToRdfStream implements RDFStream {
    private final Consumer<RDFHandler> mParseAndEmit;

    /**
     * @param parseAndEmit a function returns nothing but may throw an unchecked exception
     */
    protected ParsedFileToRdfStream(Consumer<RDFHandler> parseAndEmit) {
        mParseAndEmit = parseAndEmit;
    }

    @Override
    public void parse(RDFHandler rdfHandler) throws InvalidRDF, RDFHandlerException {
        // end() runs only if the parse function returns normally; an unchecked exception skips it.
        rdfHandler.start();
        mParseAndEmit.accept(rdfHandler);
        rdfHandler.end();
    }

    @Override
    public Resource getContext() {
        // Statements are emitted without a stream-level context.
        return null;
    }

    @Override
    public boolean hasContext() {
        return false;
    }

    @Override
    public long length() {
        // Reports 0 whatever the file size.
        return 0;
    }

    @Override
    public long estimatedCount() {
        return 0;
    }

    @Override
    public void close() throws IOException {
        // Nothing
    }
}
