/*
 * Holds the endpoint URL and credentials for a remote SPARQL source. The URL as given, ending in
 * "query", is used for service queries embedded in plans. A trimmed form without that suffix opens
 * direct connections for metadata and full-graph reads. getFrequencyMetadata reads, from the
 * configured named graph, the subjects that carry a given frequency property.
 */
package com.selrobex.drasator.virtual.vega.sparql;

import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.eval.service.SPARQLService;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.eval.service.SparqlServiceCredentials;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;
import com.drasator.stark.query.Binding;
import com.drasator.stark.query.SelectQueryResult;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class SparqlClient {

    private final String mConnectionString;

    private final String mUpdatedConnectionString;

    private final String mUsername;

    private final String mPassword;

    private final String mGraphName;

    SparqlClient(final String connectionString, final String username, final String password, final String graphName) {
        mConnectionString = connectionString;
        // Cuts at the last "query" in any letter case, e.g. "db/query" becomes "db/"; a URL
        // without "query" makes substring throw StringIndexOutOfBoundsException, which
        // SparqlDataSource rules out by checking the suffix first.
        mUpdatedConnectionString = connectionString.substring(0, connectionString.toLowerCase(Locale.ROOT).lastIndexOf("query"));
        mUsername = username;
        mPassword = password;
        mGraphName = graphName;
    }

    public String getUpdatedConnectionString() {
        return mUpdatedConnectionString;
    }

    public Connection connect() {
        return ConnectionConfiguration.from(mUpdatedConnectionString).credentials(mUsername, mPassword).connect();
    }

    public Set<Resource> getFrequencyMetadata(final String termFrequency) {
        final String predicateFreqQueryString = "select * {\n"
                + " graph <" + mGraphName + ">\n"
                + "    {\n"
                + "        ?pred <" + termFrequency + "> ?predFreq\n"
                + "        }\n}\n";

        final Set<Resource> predPresent = new HashSet<>();
        // The connection is closed by try-with-resources once every row has been read.
        try (final Connection conn = ConnectionConfiguration.from(mUpdatedConnectionString).credentials(mUsername, mPassword).connect()) {
            final SelectQueryResult predResult = conn.select(predicateFreqQueryString).execute();
            while (predResult.hasNext()) {
                for (Binding b : predResult.next()) {
                    // Only the first "pred" binding holding a resource is kept per row; literal
                    // values are skipped, duplicates merge in the set, and an empty graph gives an
                    // empty set.
                    if (b.name().equals("pred") && b.resource().isPresent()) {
                        predPresent.add(b.resource().get());
                        break;
                    }
                }
            }
        }

        return predPresent;
    }

    public ServiceQuery newServiceQuery(PlanNode body) {
        // Uses the full query URL, a SELECT query type, no result limit and variable info derived
        // from the same body.
        return new SPARQLService.SparqlServiceQuery(Values.iri(mConnectionString),
                body,
                SPARQLUtil.QueryType.SELECT,
                new SparqlServiceCredentials(null, mUsername, mPassword, ".*"),
                null,
                SPARQLService.NO_RESULT_LIMIT,
                false,
                PlanVarInfo.create(body));
    }
}
