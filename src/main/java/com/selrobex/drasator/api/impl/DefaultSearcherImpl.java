/*
 * Builds a full-text search as a SPARQL select over the connection and adapts its rows into search
 * results. The FROM clauses come from the searcher's contexts, and the WHERE clause depends on the
 * semantic flag. The term, threshold, limit and offset are bound as query parameters rather than
 * spliced into the text. Each result row becomes a SearchResult whose index counts up from the
 * offset.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.rdf.query.TupleQueryResultIterator;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.api.search.SearchResult;
import com.selrobex.drasator.api.search.SearchResults;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;

import java.util.function.Function;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * <p>Do not instantiate this class directly, instead use {@link com.selrobex.drasator.api.Connection#search()}</p>
 *
 */
public final class DefaultSearcherImpl extends AbstractSearcher {

    /**
     * The underlying connection
     */
    private final Connection mConn;

    /**
     * Create a new {@link DefaultSearcherImpl} over the given connection
     *
     * @param theConn the connection
     */
    public DefaultSearcherImpl(final Connection theConn) {
        mConn = theConn;
    }

    @Override
    protected SearchResults _search() throws DrasatorException {

        try {
            String theQuery = "SELECT distinct ?s ?score \n";

            final String aTemplate = "FROM <%s>%n";
            // LOCAL or ALL among the contexts gives a single FROM for the local graph; otherwise
            // NAMED wins over the listed graphs. An empty context set, the default, adds no FROM
            // clause at all.
            if (!mContexts.contains(Contexts.LOCAL) && !mContexts.contains(Contexts.ALL)) {
                if (mContexts.contains(Contexts.NAMED)) {
                    theQuery += String.format(aTemplate, Contexts.NAMED);
                }
                else {
                    for (Resource aCxt : mContexts) {
                        theQuery += String.format(aTemplate, aCxt);
                    }
                }
            }
            else {
                theQuery += String.format(aTemplate, Contexts.LOCAL);
            }

            if (mSemantic) {
                // The PREFIX is put in front because a prologue must come before SELECT.
                theQuery = "PREFIX fts: <tag:drasator:api:search:>\n" + theQuery;
                theQuery += "WHERE {\n"
                        + "?s ?p ?o .\n"
                        + "  service fts:textMatch {\n"
                        + "    [] fts:result ?o ;\n"
                        + "       fts:query ?term ;\n"
                        + "       fts:score ?score ;\n"
                        + "       fts:threshold ?threshold ;\n"
                        + "       fts:limit ?limit ;\n"
                        + "       fts:offset ?offset ;\n"
                        + "       fts:semantic true ;\n"
                        + "  }\n"
                        + "}\n"
                        + "order by desc(?score) ?s";
            }
            else {
               // The non-semantic form passes term, threshold, limit and offset as the arguments
               // of a text-match property function.
               theQuery += "WHERE { ?s ?p ?o .\n" +
                            "( ?o ?score ) <http://jena.hpl.hp.com/ARQ/property#textMatch> ( ?term ?threshold ?limit ?offset ) .\n" +
                            "}\n" +
                            "order by desc(?score) ?s";
            }

            final SelectQuery aQuery = mConn.select(theQuery);
            aQuery.parameter("term", mQuery);
            // The threshold is bound as a double, so the default of -1.0 is sent as it is.
            aQuery.parameter("threshold", mThreshold);
            aQuery.parameter("limit", mLimit);
            aQuery.parameter("offset", mOffset);

            final SelectQueryResult aResult = aQuery.execute();

            final CloseableIterator<SearchResult> aIter = CloseableIterator.transform(new TupleQueryResultIterator(aResult),
                                                                       new Function<BindingSet, SearchResult>() {

                                                                           // Counting from the offset keeps indexes unique
                                                                           // across pages: with offset 50, the first row gets
                                                                           // index 50, the next 51.
                                                                           private int index = mOffset;
                    @Override
                    public SearchResult apply(final BindingSet bs) {
                        // get() assumes every row binds both ?s and ?score.
                        Resource sRes = bs.resource("s").get();
                        Literal scoreLit = bs.literal("score").get();
                        return SearchResult.create(sRes, Literal.doubleValue(scoreLit), index++);
                    }
                });

            // The iterator is lazy, so rows are read and converted as the caller iterates.
            return new SearchResults(mQuery, aIter, ImmutableList.of(), mOffset);
        }
        catch (Exception e) {
            // Any failure, from building the query through running it, is wrapped in a
            // DrasatorException.
            throw new DrasatorException(e);
        }
    }

}
