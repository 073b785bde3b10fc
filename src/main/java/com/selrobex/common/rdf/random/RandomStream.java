/*
 * Wraps the random statement generator as a finite RDFStream that pushes a fixed number of
 * statements to a handler, between its start and end calls. The Factory builds one such stream
 * from a seed option (default 0) and a required count option. The generator behind it uses a
 * single namespace and takes every random choice from the seed.
 */
package com.selrobex.common.rdf.random;

import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreamFactory;
import com.drasator.stark.Resource;
import com.drasator.stark.io.RDFHandler;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * {@link RDFStream} which produces statements randomly
 *
 */
public class RandomStream implements RDFStream {

    private final RandomStatementGenerator generator;

    private final long count;

    private long progress = 0;

    public RandomStream(long seed, long cnt) {
        this.generator = new RandomStatementGenerator(new RandomValueGenerator(seed, 1));
        this.count = cnt;
    }

    @Override
    public void parse(RDFHandler handler) {
        handler.start();
        // progress is not reset, so a second parse emits no statements. It also serves as the
        // bytesRead figure, counted in statements rather than bytes.
        while(progress++ < count) {
            handler.handle(generator.next());
        }
        handler.end();
    }

    @Override
    public Resource getContext() {
        return null;
    }

    @Override
    public boolean hasContext() {
        return false;
    }

    @Override
    public String getName() {
        return "Random(" + count + ")";
    }

    @Override
    public void close() {

    }

    @Override
    public long bytesRead() {
        return progress;
    }

    @Override
    public long length() {
        return count;
    }

    @Override
    public long estimatedCount() {
        return count;
    }

    public static class Factory implements RDFStreamFactory {

        @Override
        public List<RDFStream> createStreams(Map<String, String> options) {
            long seed = Long.parseLong(options.getOrDefault("seed", "0"));

            // A missing count fails with the NullPointerException from checkNotNull, and a
            // non-numeric value fails with NumberFormatException from parseLong.
            long count = Long.parseLong(Preconditions.checkNotNull(options.get("count"), "Count parameter is missing"));

            return Collections.<RDFStream>singletonList(new RandomStream(seed, count));
        }
    }
}
