/*
 * Rewrites the graphs of a wrapped statement source through GraphAliases, so a statement in an
 * alias graph comes out once for each graph that alias maps to. statements() and streams() each
 * handle three cases. With no fixed source context, mapping happens per statement. With a fixed
 * context that is an alias, the source is replayed once per target graph. A fixed context that is
 * not an alias passes through. getContext and estimatedCount follow the same mapping.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.rdf.DelegatingStatementSource;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.StatementIterators;
import com.selrobex.common.rdf.rio.DelegatingRDFStream;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.drasator.query.GraphAliases;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Statements;
import com.drasator.stark.io.ForwardingRDFHandler;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFHandlerException;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.collect.Iterables;

/**
 * Statement source that understands named graph aliases.
 */
class GraphMappingStatementSource extends DelegatingStatementSource {

    /**
     * Alias table, consulted on each call rather than once at construction.
     */
    private final GraphAliases mGraphAliases;

    GraphMappingStatementSource(StatementSource theSource, GraphAliases theGraphAliases) {
        super(theSource);
        mGraphAliases = theGraphAliases;
    }

    @Override
    public StatementIterator statements() {
        StatementSource source = getSource();
        // With no aliases defined at all, the source is returned untouched and no per-statement
        // lookups happen.
        if (mGraphAliases.aliases().isEmpty()) {
            return source.statements();
        }

        // Without a fixed context each statement may be in a different graph, so mapping is done
        // one statement at a time.
        if (source.getContext() == null) {
            final StatementIterator statements = source.statements();
            return StatementIterators.create(
                    new CloseableIterator.AbstractCloseableIterator<Statement>() {

                        Iterator<Statement> mapped = Collections.emptyIterator();

                        @Override
                        public void close() throws RuntimeException {
                            statements.close();
                        }

                        @Override
                        protected Statement computeNext() {
                            // Loops because a context can map to no graphs; such statements are
                            // dropped and the next one is read. Example: a statement in alias A
                            // mapped to {G1, G2} yields two copies, one per graph, before the next
                            // source statement is read.
                            while (!mapped.hasNext()) {
                                if (!statements.hasNext()) {
                                    return endOfData();
                                }
                                Statement next = statements.next();
                                // Each copy is the same statement with its context replaced by one
                                // target graph, built only as mapped is advanced.
                                mapped =  mGraphAliases.graphs(next.context())
                                                       .stream()
                                                       .map((g) -> Statements.APPLY_CONTEXT.apply(next, g))
                                                       .iterator();
                                }
                                return mapped.next();
                        }
                    });
        }

        // If the graph is not an alias, then we don't need to do anything.
        if (!mGraphAliases.aliases().contains(source.getContext())) {
            return source.statements();
        }

        // For an aliased fixed context, the source is viewed once per target graph with that graph
        // as context and the views are concatenated, so the source statements are read once per
        // target.
        Set<Resource> graphs = mGraphAliases.graphs(source.getContext());
        return StatementSources.concat(
                graphs.stream()
                      .map((g) -> StatementSources.usingContext(source, g))
                      .collect(Collectors.toList()))
                .statements();
    }

    @Override
    public List<RDFStream> streams() {
        StatementSource source = getSource();
        List<RDFStream> rdfStreams = source.streams();

        // For an aliased source context, each original stream becomes one stream per target graph.
        // Each of these parses its own original stream with that graph applied as the context.
        if(source.getContext() != null && mGraphAliases.aliases().contains(source.getContext())) {
            Set<Resource> graphs = mGraphAliases.graphs(getSource().getContext());
            return rdfStreams.stream().flatMap((rdf) -> {
                return  graphs.stream()
                        .map((g) -> {
                            return new DelegatingRDFStream(rdf) {
                                @Override
                                public Resource getContext() {
                                    return g;
                                }

                                @Override
                                public void parse(final RDFHandler handler)
                                        throws IOException, InvalidRDF, RDFHandlerException
                                {
                                    // The forwarding handler passes other events through and only
                                    // replaces each statement's context with g.
                                    rdf.parse(new ForwardingRDFHandler(handler) {
                                        @Override
                                        public void handle(@Nonnull Statement statement)
                                        {
                                            handler.handle(Statements.APPLY_CONTEXT.apply(statement, g));
                                        }
                                    });
                                }
                            };
                        });

            }).collect(Collectors.toList());
        }
        else {
            return rdfStreams.stream().flatMap((rdf) -> {
                // A stream without its own context is remapped statement by statement, as
                // statements() does for a source without one; a statement whose graph maps to
                // nothing is dropped.
                if(rdf.getContext() == null) {
                    return Stream.of( new DelegatingRDFStream(rdf) {
                        @Override
                        public void parse(final RDFHandler handler)
                                throws IOException, InvalidRDF, RDFHandlerException
                        {
                            rdf.parse(new ForwardingRDFHandler(handler) {
                                @Override
                                public void handle(@Nonnull Statement statement)
                                {
                                    final Resource context = statement.context();
                                    mGraphAliases.graphs(context)
                                            .forEach(g -> handler.handle(Statements.APPLY_CONTEXT.apply(statement, g)));
                                }
                            });
                        }
                    });
                } else if(mGraphAliases.aliases().contains(rdf.getContext())) {
                    Set<Resource> graphs = mGraphAliases.graphs(rdf.getContext());
                    return graphs.stream()
                            .map((g) -> {
                                return new DelegatingRDFStream(rdf) {
                                    @Override
                                    public Resource getContext() {
                                        return g;
                                    }
                                };
                            });
                } else {
                    // Streams whose context is not an alias are kept as they are.
                    return Stream.of(rdf);
                }
            }).collect(Collectors.toList());
        }
    }

    @Override
    public Resource getContext() {
        // A source without a fixed context has none after mapping either.
        if(getSource().getContext() == null)
            return null;
        Set<Resource> contexts = mGraphAliases.graphs(getSource().getContext());

        // Exactly one target graph becomes the context. Several targets, or none, give null, since
        // the output then has no single graph.
        if(contexts.size() == 1)
            return Iterables.getFirst(contexts, null);
        else
            return null;
    }

    @Override
    public long estimatedCount() {
        // Scales the estimate by the number of target graphs: 100 statements in a context mapped
        // to 3 graphs estimate 300. A source without a fixed context keeps its own estimate, even
        // though per-statement mapping may add or drop statements.
        return super.estimatedCount() * (getSource().getContext() == null? 1 : mGraphAliases.graphs(getSource().getContext()).size());
    }
}
